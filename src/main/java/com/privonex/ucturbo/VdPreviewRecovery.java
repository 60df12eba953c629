package com.privonex.ucturbo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps pair-preview working files (files/dl/preview-<sha256>..., with their ".stream" folder) in
 * the engine's stream recovery root instead of deleting them, which frees a preview slot. A kept
 * set is an ordinary StreamRecovery set whose ledger names job -1 and action "preview-retain"; its
 * phase is "retaining" until every file has moved, then "complete". Files are only moved (never
 * copied over or deleted), so an interrupted move is finished by resume.
 */
final class VdPreviewRecovery {
    private VdPreviewRecovery() {}

    static final String ACTION = "preview-retain";

    /**
     * The preview working sets directly under root, newest first, each named by its base file
     * (which may be missing while only its ".stream" folder exists). Links are skipped.
     */
    static List<File> inventory(File root) {
        Map<String, File> sets = new LinkedHashMap<>();
        File[] items = root.listFiles();
        if (items != null) for (File item : items) {
            if (Files.isSymbolicLink(item.toPath()) || Vd450.previewKey(item.getName()) == null) continue;
            String base = item.getName().endsWith(".stream")
                    ? item.getName().substring(0, item.getName().length() - ".stream".length()) : item.getName();
            if (Vd450.previewKey(base) != null) sets.put(base, new File(root, base));
        }
        List<File> out = new ArrayList<>(sets.values());
        out.sort((a, b) -> Long.compare(touched(b), touched(a)));
        return out;
    }

    /** Newest change of the set's base file and its ".stream" folder itself. */
    static long touched(File f) {
        return Math.max(f.lastModified(), new File(f + ".stream").lastModified());
    }

    /** "Preview 1a2b3c4d · 2024-05-01 14:30": the start of its key and when it last changed. */
    static String label(File f) {
        String key = Vd450.previewKey(f.getName());
        String hash = key == null ? f.getName() : key.substring("preview-".length(), "preview-".length() + 8);
        return UiText.t("Preview") + " " + hash + " \u00b7 "
                + new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date(touched(f)));
    }

    /**
     * SHA-256 over the set's files as they stand: path, size and change time of the base file and
     * of every file in its ".stream" folder (six levels deep). Any change gives another value.
     */
    static String fingerprint(File f) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        feed(digest, f, f.getName(), 0);
        feed(digest, new File(f + ".stream"), f.getName() + ".stream", 0);
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 255));
        return hex.toString();
    }

    private static void feed(MessageDigest digest, File f, String name, int depth) {
        if (depth > 6 || !f.exists()) return;
        digest.update((name + "|" + (f.isDirectory() ? "d" : f.length()) + "|" + f.lastModified() + "\n")
                .getBytes(StandardCharsets.UTF_8));
        File[] kids = f.isDirectory() ? f.listFiles() : null;
        if (kids == null) return;
        Arrays.sort(kids);
        for (File k : kids) feed(digest, k, name + "/" + k.getName(), depth + 1);
    }

    /**
     * Moves one preview set into a new kept set under recovery and returns that folder. Refused
     * while a preview still runs, for a file outside root or a link, and when the files changed
     * since authority (their fingerprint) was read.
     */
    static File retain(File root, File recovery, File file, boolean previewsStopped, String authority) throws Exception {
        stopped(previewsStopped);
        if (Vd450.previewKey(file.getName()) == null || file.getName().endsWith(".stream"))
            throw new IOException("Not a preview working file");
        inside(root, file);
        File stream = new File(file + ".stream");
        if (Files.isSymbolicLink(file.toPath()) || Files.isSymbolicLink(stream.toPath()))
            throw new IOException("Preview files are links; nothing moved");
        if (authority == null || !authority.equals(fingerprint(file)))
            throw new IOException("Preview files changed since the list was read; nothing moved");
        if (!recovery.isDirectory() && !recovery.mkdirs()) throw new IOException("Stream recovery storage unavailable");
        // A preview is no queue row: job -1 marks it, and its working file is the preview file.
        DlCore.Item preview = new DlCore.Item();
        preview.id = -1;
        preview.tmp = file.getAbsolutePath();
        preview.name = label(file);
        File set = StreamRecovery.retain(recovery, root, preview, ACTION);
        if (set == null) throw new IOException("Preview files are already gone");
        return set;
    }

    /**
     * Finishes an interrupted kept preview set: the files still in root move under it, then its
     * phase becomes "complete". A complete set is returned as it is.
     */
    static File resume(File root, File recovery, File set, boolean previewsStopped) throws Exception {
        stopped(previewsStopped);
        StreamRecovery.inside(recovery, set);
        JSONObject ledger = StreamRecovery.detail(set);
        if (ledger.optLong("job") != -1 || !ACTION.equals(ledger.optString("action")))
            throw new IOException("Not a kept preview set");
        JSONArray sources = ledger.optJSONArray("sources");
        for (int i = 0; sources != null && i < sources.length(); i++)
            inside(root, new File(sources.getJSONObject(i).optString("path")));
        StreamRecovery.finish(set);
        return set;
    }

    private static void stopped(boolean previewsStopped) throws IOException {
        if (!previewsStopped || VdPairPreviewJob.flight.get()) throw new IOException("Preview is still stopping");
    }

    private static void inside(File root, File file) throws IOException {
        if (!file.getAbsoluteFile().getParentFile().getCanonicalFile().equals(root.getCanonicalFile()))
            throw new IOException("Preview file is outside preview storage");
    }
}
