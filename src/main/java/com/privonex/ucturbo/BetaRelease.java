/*
 * Parses and checks one release record from the update manifest, and verifies files against it.
 * The constructor demands exact JSON types, bounded numbers and strict patterns for version name,
 * hash and path, then builds the download URL on base() and passes it through allowed(). json()
 * writes the same fields back, which BetaHandoff stores and later re-parses through the
 * constructor. hash() and verify() compare a file's length and SHA-256 with the record.
 */
package com.privonex.ucturbo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class BetaRelease {
    static final String ENDPOINT = "https://lumora.example/release-lumora.json";
    /**
     * The release server: ENDPOINT's origin, or the one the "rabex.update.base" system property
     * names (runs and tests point it at a local server). Manifest, APK and redirects all stay on it.
     */
    static String base() {
        String b = System.getProperty("rabex.update.base", "");
        return b == null || b.isEmpty() ? ENDPOINT.substring(0, ENDPOINT.indexOf('/', 8)) : b.replaceAll("/+$", "");
    }
    /** The release manifest's address on base(). */
    static String endpoint() { return base() + ENDPOINT.substring(ENDPOINT.indexOf('/', 8)); }
    /**
     * Caps apkSizeBytes at 128 MiB.
     */
    static final long MAX = 128L << 20;
    final int code, minCode; final String name, sha, path, url, variant;
    final long size; final List<String> notesEn, notesHi;

    BetaRelease(JSONObject reference) throws Exception {
        // get() throws when a key is absent, so all five of these fields are required.
        Object codeValue = reference.get("versionCode");
        Object nameValue = reference.get("versionName");
        Object sizeValue = reference.get("apkSizeBytes");
        Object shaValue = reference.get("sha256");
        Object pathValue = reference.get("apkPath");
        // No coercion: only Integer or Long numbers are accepted; the range is checked next.
        if (!(codeValue instanceof Integer) && !(codeValue instanceof Long)
                || !(sizeValue instanceof Integer) && !(sizeValue instanceof Long)
                || !(nameValue instanceof String) || !(shaValue instanceof String)
                || !(pathValue instanceof String)) throw new IOException("Invalid update metadata types");
        long parsedCode = ((Number) codeValue).longValue(),
                parsedSize = ((Number) sizeValue).longValue();
        // The code must fit a positive int and the size must lie between 1 and MAX.
        if (parsedCode < 1 || parsedCode > Integer.MAX_VALUE || parsedSize < 1 || parsedSize > MAX)
            throw new IOException("Invalid update size or version");
        code = (int) parsedCode; name = (String) nameValue;
        // Lowercased so it compares equal to the lowercase hex that hash() returns.
        sha = ((String) shaValue).toLowerCase(Locale.ROOT);
        path = (String) pathValue; size = parsedSize;
        // "1.2.3" passes while "1" or "1.2.3.4.5" fail; "downloads/app-beta.apk" passes, while
        // ".." segments or extra slashes fail.
        if (!name.matches("[0-9]+(?:\\.[0-9]+){1,3}") || !sha.matches("[0-9a-f]{64}")
                || !path.matches("downloads/[A-Za-z0-9_-]+(?:\\.[A-Za-z0-9_-]+)*\\.apk"))
            throw new IOException("Invalid update metadata");
        Object labelValue = reference.get("version");
        if (!(labelValue instanceof String) || !Upd451.label(labelValue, name))
            throw new IOException("This is not a Rabex Browser update file");
        // The URL is built from base() and the checked path, then must pass allowed().
        url = base() + "/" + path; allowed(url);
        Object editionValue = reference.opt("variant");
        if (!UpdateEditionPolicy.accepts(editionValue))
            throw new IOException("This update is for the other Rabex Browser edition");
        variant = (String) editionValue;
        notesEn = notes(reference.optJSONArray("notes_en"));
        notesHi = notes(reference.optJSONArray("notes_hi"));
        // A missing or negative minCode becomes 0.
        minCode = Math.max(0, reference.optInt("minCode", 0));
    }
    JSONObject json() throws Exception {
        // The "version" label is rebuilt from name rather than kept from the input.
        return new JSONObject().put("versionCode", code).put("versionName", name)
                .put("version", name + "-beta").put("apkSizeBytes", size).put("sha256", sha)
                .put("apkPath", path).put("variant", variant)
                .put("notes_en", new JSONArray(notesEn)).put("notes_hi", new JSONArray(notesHi))
                .put("minCode", minCode);
    }
    /**
     * Accepts only https on base()'s exact host and port and no user info, query or fragment.
     * Unparsable input gets the same message.
     */
    static void allowed(String value) throws IOException {
        try {
            URI uri = new URI(value), server = new URI(base());
            if (!"https".equals(uri.getScheme()) || uri.getHost() == null || !uri.getHost().equals(server.getHost())
                    || uri.getPort() != server.getPort() || uri.getRawUserInfo() != null
                    || uri.getRawQuery() != null || uri.getRawFragment() != null)
                throw new IOException("Update address rejected");
        } catch (URISyntaxException ignored) {
            throw new IOException("Update address rejected");
        }
    }
    static List<String> notes(JSONArray values) {
        ArrayList<String> notes = new ArrayList<>();
        // Keeps at most 3 non-blank notes, each cut to 140 characters; blank entries do not count
        // toward the 3.
        if (values != null) for (int i = 0; i < values.length() && notes.size() < 3; i++) {
            String note = values.optString(i, "").trim();
            if (!note.isEmpty()) notes.add(note.length() > 140 ? note.substring(0, 140) : note);
        }
        return Collections.unmodifiableList(notes);
    }
    static boolean same(BetaRelease a, BetaRelease b) {
        // Only identity fields are compared; notes and minCode are ignored.
        return a.code == b.code && a.name.equals(b.name) && a.sha.equals(b.sha)
                && a.path.equals(b.path) && a.size == b.size && a.variant.equals(b.variant);
    }
    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(file)) {
            byte[] buffer = new byte[64 * 1024];
            for (int read; (read = in.read(buffer)) != -1;) digest.update(buffer, 0, read);
        }
        StringBuilder out = new StringBuilder();
        // Two lowercase hex digits per byte give 64 characters for SHA-256.
        for (byte value : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        return out.toString();
    }
    void verify(File file) throws Exception {
        // Length is checked first, so a size mismatch is caught without hashing the file.
        if (!file.isFile() || file.length() != size || !sha.equals(hash(file)))
            throw new IOException("Update size or SHA-256 did not match. Installation blocked; saved file kept.");
    }
}
