/*
 * Edits and adds bookmark entries in the JSON array saved under "bookmarks". Each change is
 * mirrored into the KnowledgeDb index after the JSON save, and index failures are ignored.
 */
package com.privonex.ucturbo;

import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

/** Bookmark list helpers. */
final class Bm449 {
    private Bm449() {}

    /**
     * Returns the first entry whose url matches exactly, or -1. Null entries are skipped.
     */
    static int find(JSONArray marks, String url) {
        for (int i = 0; i < marks.length(); i++) {
            JSONObject bookmark = marks.optJSONObject(i);
            if (bookmark != null && bookmark.optString("url").equals(url)) return i;
        }
        return -1;
    }

    /**
     * The url is normalized by Misc452r3.bmUrl, and a blank title falls back to that url. The old
     * url is removed from the index before the new one is indexed.
     */
    static boolean edit(MainActivity a, JSONArray marks, int i,
                        String title, String url) {
        String clean = Misc452r3.bmUrl(url);
        String shown = title == null ? "" : title.trim();
        if (clean.isEmpty()) {
            RabexToast.show(a, "Enter a web address", Toast.LENGTH_SHORT);
            return false;
        }
        // Copy the old entry so any extra keys it has are kept.
        try {
            JSONObject old = marks.optJSONObject(i);
            // A round trip through toString copies the entry without sharing the original object.
            JSONObject edited = old == null ? new JSONObject() : new JSONObject(old.toString());
            String oldUrl = old == null ? null : old.optString("url");
            edited.put("title", shown.isEmpty() ? clean : shown)
                .put("url", clean);
            // An existing timestamp is kept, so editing does not reorder by time.
            if (!edited.has("t")) edited.put("t", System.currentTimeMillis());
            marks.put(i, edited);
            a.save("bookmarks", marks);
            try {
                KnowledgeDb db = KnowledgeDb.get(a);
                if (oldUrl != null && !oldUrl.isEmpty()) db.remove("bookmark", oldUrl);
                db.index("bookmark", edited.optString("title"), clean, "",
                    edited.optLong("t", System.currentTimeMillis()));
            } catch (Throwable ignored) { /* JSON bookmark is authoritative */ }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The duplicate check compares the raw url exactly, without normalizing it first.
     */
    static void fromHistory(MainActivity a, String title, String url) {
        if (url == null || url.trim().isEmpty()) return;
        JSONArray marks = a.arr("bookmarks");
        if (find(marks, url) >= 0) {
            RabexToast.show(a, "Already bookmarked", Toast.LENGTH_SHORT);
            return;
        }
        try {
            marks.put(new JSONObject()
                .put("title", title == null ? "" : title)
                .put("url", url)
                .put("t", System.currentTimeMillis()));
            a.save("bookmarks", marks);
            try {
                KnowledgeDb.get(a).index("bookmark", title == null ? "" : title,
                    url, "", System.currentTimeMillis());
            } catch (Throwable ignored) { /* JSON bookmark is authoritative */ }
            RabexToast.show(a, "Bookmarked", Toast.LENGTH_SHORT);
        } catch (Exception ignored) {}
    }
}
