package com.privonex.ucturbo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The MP3 conversion work kept in the download folder: each conversion journal
 * ("<source>.mp3-journal", VdConversionState) names its kept source and MP3 work file. Listed,
 * described and exported here; nothing is deleted.
 */
final class VdMp3Retention {
    static final String SUFFIX = ".mp3-journal";
    static final long MAX_JOURNAL = 65536;

    private VdMp3Retention() {}

    /** The journals under files/dl, newest first; unless withUnreadable, only those that read as a journal. */
    static List<File> inventory(File filesDir, boolean withUnreadable) throws IOException {
        File dl = new File(filesDir, "dl");
        List<File> out = new ArrayList<>();
        File[] files = dl.listFiles();
        if (files == null) return out;
        for (File f : files) {
            if (!f.isFile() || !f.getName().endsWith(SUFFIX)) continue;
            if (!withUnreadable) try { read(dl, f); } catch (IOException | JSONException unreadable) { continue; }
            out.add(f);
        }
        out.sort((x, y) -> Long.compare(y.lastModified(), x.lastModified()));
        return out;
    }

    /**
     * What one journal records: stage, source and output paths with their sizes, the published
     * URI, and the name of the download it belongs to when the engine has that row.
     */
    static JSONObject detail(File filesDir, File journal) throws IOException, JSONException {
        File dl = new File(filesDir, "dl");
        VdConversionState state = read(dl, journal);
        File source = new File(state.source), output = new File(state.output);
        JSONObject o = new JSONObject().put("stage", state.stage.name()).put("source", state.source)
                .put("output", state.output).put("sourceBytes", source.isFile() ? source.length() : 0)
                .put("outputBytes", output.isFile() ? output.length() : 0).put("publishedUri", state.publishedUri);
        DlEngine engine = DlEngine.peek450();
        if (engine != null) for (DlCore.Item item : engine.items)
            if (state.source.equals(new File(item.tmp).getAbsolutePath()) && !item.priv) { o.put("name", item.name); break; }
        return o;
    }

    /** A zip of the journal, its kept source and its MP3 work file (those inside files/dl that exist). */
    static void export(File filesDir, File journal, OutputStream out) throws IOException, JSONException {
        File dl = new File(filesDir, "dl");
        VdConversionState state = read(dl, journal);
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            StreamRecovery.entry(zip, journal, journal.getName());
            for (String path : new String[]{state.source, state.output}) {
                File f = new File(path);
                if (!f.isFile()) continue;
                StreamRecovery.inside(dl, f);
                StreamRecovery.entry(zip, f, f.getName());
            }
        }
    }

    /** The journal, which must be a plain file inside dl of at most 64 KiB. */
    static VdConversionState read(File dl, File journal) throws IOException, JSONException {
        StreamRecovery.inside(dl, journal);
        if (!journal.isFile() || journal.length() > MAX_JOURNAL) throw new IOException("Conversion journal unreadable");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = new FileInputStream(journal)) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                if (bytes.size() + n > MAX_JOURNAL) throw new IOException("Conversion journal too large");
                bytes.write(buffer, 0, n);
            }
        }
        return VdConversionState.read(new JSONObject(bytes.toString("UTF-8")));
    }
}
