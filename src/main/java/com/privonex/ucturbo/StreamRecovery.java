package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stream recovery: the working files of stream downloads kept when a stream is cancelled,
 * restarted, removed or cleared, instead of being deleted. Each kept copy is a set, a directory
 * under the engine's recovery root holding ledger.json and, under work/, the files moved out of
 * the download folder. The ledger reads
 * {"schema":"rabex-stream-recovery-1","job":item id (-1 for preview sets),"action":"cancel",
 * "phase":"retaining"|"complete"|"restored","name":...,"plan":...,"created":ms,
 * "sources":[{"path":original path,"as":name under work/}]}.
 * Preview sets (job -1, action "preview-retain") are written by VdPreviewRecovery in its own form.
 * The ledger is synced before the first move and after the last, so an interrupted retention shows as
 * "retaining" and can be finished; nothing here ever deletes working bytes, and links are never
 * followed.
 */
final class StreamRecovery {
    static final String SCHEMA = "rabex-stream-recovery-1", LEDGER = "ledger.json", WORK = "work";
    static final long MAX_LEDGER = 1 << 20;
    static final int MAX_DEPTH = 8, MAX_ENTRIES = 200_000;

    private StreamRecovery() {}

    /** The sets under root that hold a ledger, newest first. */
    static List<File> inventory(File root) throws IOException {
        List<File> out = new ArrayList<>();
        File[] sets = root.listFiles();
        if (sets == null) return out;
        for (File set : sets) {
            if (!set.isDirectory() || !new File(set, LEDGER).isFile()) continue;
            try { inside(root, set); } catch (IOException link) { continue; }
            out.add(set);
        }
        out.sort((x, y) -> Long.compare(new File(y, LEDGER).lastModified(), new File(x, LEDGER).lastModified()));
        return out;
    }

    /** The set's ledger. */
    static JSONObject detail(File set) throws IOException, JSONException {
        File ledger = new File(set, LEDGER);
        if (!ledger.isFile() || !ledger.getAbsoluteFile().equals(ledger.getCanonicalFile()))
            throw new IOException("Recovery ledger missing");
        if (ledger.length() > MAX_LEDGER) throw new IOException("Recovery ledger too large");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(ledger)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (bytes.size() + n > MAX_LEDGER) throw new IOException("Recovery ledger too large");
                bytes.write(buffer, 0, n);
            }
        }
        // Preview sets (VdPreviewRecovery, job -1) keep their own ledger form in the same file.
        return new JSONObject(bytes.toString("UTF-8"));
    }

    /** Bytes of a file or of a whole tree; 0 when it does not exist. Links are refused. */
    static long bytes(File f) throws IOException {
        if (!f.exists()) return 0;
        if (!f.getAbsoluteFile().equals(f.getCanonicalFile())) throw new IOException("Linked working file refused");
        if (f.isFile()) return f.length();
        long[] total = {0};
        walk(f, 0, new int[1], total);
        return total[0];
    }

    /** Bytes of the set's sources still in the download folder dl (an unfinished retention leaves some there). */
    static long activeBytes(File dl, File set) throws IOException, JSONException {
        JSONArray sources = detail(set).optJSONArray("sources");
        long total = 0;
        for (int i = 0; sources != null && i < sources.length(); i++) {
            File source = new File(sources.getJSONObject(i).optString("path"));
            try {
                inside(dl, source);
                total += bytes(source);
            } catch (IOException outside) {
                // Only sources inside the download folder count.
            }
        }
        return total;
    }

    /** Throws unless every entry under dir is a plain file or directory (no links, no special files) within the depth and count bounds. */
    static void checkTree(File dir) throws IOException {
        if (!dir.getAbsoluteFile().equals(dir.getCanonicalFile())) throw new IOException("Linked working folder refused");
        if (dir.isDirectory()) walk(dir, 0, new int[1], new long[1]);
        else if (dir.exists() && !dir.isFile()) throw new IOException("Unexpected working file type");
    }

    static void walk(File dir, int depth, int[] count, long[] total) throws IOException {
        if (depth > MAX_DEPTH) throw new IOException("Working folder too deep");
        File[] children = dir.listFiles();
        if (children == null) throw new IOException("Working folder unreadable");
        for (File c : children) {
            if (++count[0] > MAX_ENTRIES) throw new IOException("Too many working files");
            if (!c.getAbsoluteFile().equals(c.getCanonicalFile())) throw new IOException("Linked working file refused");
            if (c.isDirectory()) walk(c, depth + 1, count, total);
            else if (c.isFile()) total[0] += c.length();
            else throw new IOException("Unexpected working file type");
        }
    }

    /** Throws unless file lies strictly inside root, without links on its path. */
    static void inside(File root, File file) throws IOException {
        String parent = root.getCanonicalPath();
        if (!file.getAbsoluteFile().equals(file.getCanonicalFile())
                || !file.getCanonicalPath().startsWith(parent.endsWith(File.separator) ? parent : parent + File.separator))
            throw new IOException("Path outside owned storage");
    }

    /** Writes the ledger whole: a synced ".next" copy renamed over the old one. */
    static void write(File set, JSONObject ledger) throws IOException {
        File next = new File(set, LEDGER + ".next");
        try (FileOutputStream out = new FileOutputStream(next)) {
            out.write(ledger.toString().getBytes(StandardCharsets.UTF_8));
            out.getFD().sync();
        }
        if (!next.renameTo(new File(set, LEDGER))) throw new IOException("Recovery ledger not saved");
    }

    /**
     * Moves the item's stream working files (the ".stream" folder and the working file, those that
     * exist under dl) into a new set under root, for action. Null when there is nothing to keep.
     */
    static File retain(File root, File dl, DlCore.Item item, String action) throws IOException, JSONException {
        String[][] candidates = {{item.tmp + ".stream", "stream"}, {item.tmp, "output"}};
        JSONArray sources = new JSONArray();
        for (String[] c : candidates) {
            File f = new File(c[0]);
            if (!f.exists()) continue;
            inside(dl, f);
            checkTree(f);
            sources.put(new JSONObject().put("path", f.getPath()).put("as", c[1]));
        }
        if (sources.length() == 0) return null;
        File set = new File(root, item.id + "-" + System.currentTimeMillis());
        if (!new File(set, WORK).mkdirs()) throw new IOException("Recovery storage unavailable");
        JSONObject ledger = new JSONObject().put("schema", SCHEMA).put("job", item.id).put("action", action)
                .put("phase", "retaining").put("name", item.name == null ? "" : item.name)
                .put("plan", item.streamPlan).put("created", System.currentTimeMillis()).put("sources", sources);
        write(set, ledger);
        finish(set);
        return set;
    }

    /**
     * Completes a set: sources still in place move under work/ (a source whose copy is already
     * there stays untouched), then the phase becomes "complete". Returns the ledger.
     */
    static JSONObject finish(File set) throws IOException, JSONException {
        JSONObject ledger = detail(set);
        if (!"retaining".equals(ledger.optString("phase"))) return ledger;
        JSONArray sources = ledger.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++) {
            JSONObject s = sources.getJSONObject(i);
            File source = new File(s.getString("path")), target = work(set, s.getString("as"));
            if (!source.exists()) continue;
            if (target.exists()) throw new IOException("Working files exist in both places; nothing moved");
            checkTree(source);
            if (!source.renameTo(target)) throw new IOException("Working files could not be moved; bytes kept in place");
        }
        ledger.put("phase", "complete");
        write(set, ledger);
        return ledger;
    }

    /**
     * Moves a complete set's files back as the working files of item (its current working paths),
     * which must not exist: active data is never overwritten. The set keeps only its ledger,
     * phase "restored".
     */
    static void restore(File set, DlCore.Item item) throws IOException, JSONException {
        JSONObject ledger = detail(set);
        if (!"complete".equals(ledger.optString("phase"))) throw new IOException("Only a complete kept copy can be restored");
        JSONArray sources = ledger.getJSONArray("sources");
        List<File[]> moves = new ArrayList<>();
        for (int i = 0; i < sources.length(); i++) {
            String as = sources.getJSONObject(i).getString("as");
            File from = work(set, as), to = new File(as.equals("stream") ? item.tmp + ".stream" : item.tmp);
            if (!from.exists()) continue;
            if (to.exists()) throw new IOException("Active working data exists; nothing overwritten");
            checkTree(from);
            moves.add(new File[]{from, to});
        }
        for (File[] m : moves) {
            File parent = m[1].getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("Download folder unavailable");
            if (!m[0].renameTo(m[1])) throw new IOException("Working bytes could not be moved back");
        }
        ledger.put("phase", "restored");
        write(set, ledger);
    }

    static File work(File set, String as) throws IOException {
        if (!as.matches("[a-z]{1,16}")) throw new IOException("Invalid recovery ledger");
        return new File(new File(set, WORK), as);
    }

    /** A zip of a complete set (ledger and kept files) into out. */
    static void export(File set, OutputStream out) throws IOException, JSONException {
        if (!"complete".equals(detail(set).optString("phase")))
            throw new IOException("Only a complete kept copy can be exported");
        checkTree(set);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            add(zip, set, "");
        }
    }

    static void add(ZipOutputStream zip, File f, String path) throws IOException {
        File[] children = f.listFiles();
        if (children == null) throw new IOException("Working folder unreadable");
        for (File c : children) {
            String name = path + c.getName();
            if (c.isDirectory()) add(zip, c, name + "/");
            else if (!c.getName().equals(LEDGER + ".next")) entry(zip, c, name);
        }
    }

    /** Copies one file into the zip under name. */
    static void entry(ZipOutputStream zip, File f, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(f)) {
            byte[] buffer = new byte[65536];
            for (int n; (n = in.read(buffer)) != -1; ) zip.write(buffer, 0, n);
        }
        zip.closeEntry();
    }
}
