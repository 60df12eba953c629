package com.privonex.ucturbo;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pure rules shared by the player, its service, the library and the media tools. */
final class Pl450 {
    private Pl450() {}

    private static String indexedRaw;
    private static Map<String, JSONObject> indexed = Collections.emptyMap();

    /**
     * Watch history keyed by media key. The stored array is newest first, so the first entry of a
     * key wins. The last parse is kept, so repeated lookups on unchanged history parse once.
     */
    static synchronized Map<String, JSONObject> histIndex(String raw) {
        if (raw != null && raw.equals(indexedRaw)) return indexed;
        Map<String, JSONObject> out = new HashMap<>();
        try {
            JSONArray a = new JSONArray(raw == null ? "[]" : raw);
            for (int i = 0; i < a.length(); i++) {
                JSONObject item = a.optJSONObject(i);
                if (item == null) continue;
                String key = item.optString("key", "");
                if (!key.isEmpty() && !out.containsKey(key)) out.put(key, item);
            }
        } catch (Exception ignored) {
            out.clear();
        }
        indexedRaw = raw;
        indexed = out;
        return out;
    }

    /**
     * The item after idx, or -1 at the end of the list or with no list. A private queue never moves
     * on to an item that is not local (content, file or resource).
     */
    static int nextIndex(String[] list, int idx, boolean privateSource) {
        if (list == null || idx < 0 || idx + 1 >= list.length || list[idx + 1] == null) return -1;
        if (privateSource && !local(list[idx + 1])) return -1;
        return idx + 1;
    }

    static boolean local(String uri) {
        String scheme = Uri.parse(uri).getScheme();
        return "content".equalsIgnoreCase(scheme) || "file".equalsIgnoreCase(scheme)
                || "android.resource".equalsIgnoreCase(scheme);
    }

    /**
     * Delay of the next page-chrome poll in inline fullscreen: quick just after a tap, steady while
     * the controls show, slower while hidden, and slowest without window focus.
     */
    static long fsPollDelay(boolean shown, long sinceTapMs, boolean focused) {
        if (!focused) return 1000L;
        if (sinceTapMs >= 0 && sinceTapMs < 1500L) return 120L;
        return shown ? 250L : 400L;
    }

    /** A session key with any encryption method other than NONE marks protected (DRM) media. */
    static boolean protectedSessionKey(Map<String, String> attrs) {
        String method = attrs == null ? null : attrs.get("METHOD");
        return method != null && !"NONE".equalsIgnoreCase(method.trim());
    }

    /**
     * A variant whose audio comes from a separate group has no sound of its own, so the master
     * playlist is played instead; any other variant is played as it is.
     */
    static String hlsPlayUrl(String url, String master, String audio) {
        boolean separate = audio != null && audio.startsWith("separate audio");
        return separate && master != null && !master.isEmpty() ? master : url;
    }

    /** The free-space check of a mux runs on the first sample and every 512th after it. */
    static boolean dueSpaceCheck(long samples) {
        return samples % 512 == 0;
    }

    /**
     * Delay of the playback service's next refresh: every second while playing, then slower the
     * longer playback stays paused, and 0 (go idle) after ten minutes of pause.
     */
    static long serviceTickDelay(boolean playing, long pausedMs) {
        if (playing) return 1000L;
        if (pausedMs < 60_000L) return 1000L;
        if (pausedMs < 10 * 60_000L) return 10_000L;
        return 0L;
    }

    /** History is saved on a play or pause edge, and otherwise every 15 seconds. */
    static boolean dueHistSave(long nowMs, long lastSavedMs, boolean edge) {
        return edge || lastSavedMs <= 0 || nowMs - lastSavedMs >= 15_000L;
    }

    private static final String[] AUDIO = {".mp3", ".m4a", ".aac", ".flac", ".wav", ".ogg", ".oga",
            ".opus", ".amr", ".wma"};
    private static final String[] VIDEO = {".mp4", ".m4v", ".mkv", ".webm", ".3gp", ".3gpp", ".mov",
            ".avi", ".ts", ".flv", ".mpg", ".mpeg", ".wmv"};

    /**
     * Audio (true) or video (false) as told by an Audius stream address or a file extension of the
     * name or the key's path; null when neither tells.
     */
    static Boolean kindFromKey(String key, String name) {
        if (key != null && AudiusCatalog.isStream(key)) return Boolean.TRUE;
        String path = key == null ? null : Uri.parse(key).getPath();
        for (String s : new String[]{name, path}) {
            if (s == null) continue;
            String lower = s.trim().toLowerCase(Locale.ROOT);
            for (String ext : AUDIO) if (lower.endsWith(ext)) return Boolean.TRUE;
            for (String ext : VIDEO) if (lower.endsWith(ext)) return Boolean.FALSE;
        }
        return null;
    }

    /**
     * How a source is shared: 0 as its address (web media), 1 as content with a read grant,
     * -1 not at all (files, live downloads and other private schemes).
     */
    static int shareKind(String scheme) {
        String s = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        if (s.equals("http") || s.equals("https")) return 0;
        if (s.equals("content")) return 1;
        return -1;
    }

    /**
     * The canonical favourite key: trimmed, with scheme and authority in lower case and the query
     * and fragment of content addresses dropped.
     */
    static String favoriteKey(String key) {
        String k = key == null ? "" : key.trim();
        if (k.isEmpty()) return k;
        Uri u = Uri.parse(k);
        if (u.getScheme() == null) return k;
        Uri.Builder b = u.buildUpon().scheme(u.getScheme().toLowerCase(Locale.ROOT));
        if (u.getEncodedAuthority() != null)
            b.encodedAuthority(u.getEncodedAuthority().toLowerCase(Locale.ROOT));
        if ("content".equalsIgnoreCase(u.getScheme())) b.clearQuery().fragment(null);
        return b.build().toString();
    }

    /** The power-of-two sample size that brings both sides down to at most max pixels. */
    static int sampleSize(int width, int height, int max) {
        int size = 1;
        if (max <= 0) return size;
        while (width / size > max || height / size > max) size *= 2;
        return size;
    }

    /**
     * Moves key to the newest end of a comma-joined index (or drops it when removing) and keeps at
     * most cap keys; keys pushed out, oldest first, are added to expired.
     */
    static List<String> touchIndex(String raw, String key, boolean remove, int cap,
                                   List<String> expired) {
        ArrayList<String> keys = new ArrayList<>();
        if (raw != null) for (String k : raw.split(",")) {
            String t = k.trim();
            if (!t.isEmpty() && !t.equals(key) && !keys.contains(t)) keys.add(t);
        }
        if (!remove && key != null && !key.isEmpty()) keys.add(key);
        while (keys.size() > Math.max(0, cap)) {
            String old = keys.remove(0);
            if (expired != null) expired.add(old);
        }
        return keys;
    }
}
