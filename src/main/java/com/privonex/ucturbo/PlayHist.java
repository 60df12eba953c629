/*
 * Keeps watch history, the last played audio and video item, and saved playlists as JSON strings
 * in the "uct" shared preferences. History sits under "wh" as an array, newest first, holding one
 * entry per key with position, duration and save time. Every put or remove rewrites the whole
 * array.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Stores watch history, the last played items and playlists in shared preferences. */
public class PlayHist {
    final SharedPreferences prefs;

    public PlayHist(Context c) {
        prefs = c.getSharedPreferences("uct", Context.MODE_PRIVATE);
    }

    JSONArray arr(String key) {
        // A missing key parses as "[]"; stored text that fails to parse gives an empty array
        // instead of an exception.
        try { return new JSONArray(prefs.getString(key, "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    public JSONObject find(String key) {
        if (key == null) return null;
        // Looks the key up in whatever Pl450.histIndex builds from the raw stored string, casting
        // the match to JSONObject.
        return (JSONObject) Pl450.histIndex(prefs.getString("wh", "[]")).get(key);
    }

    public void put(String key, String name, long pos, long dur) {
        // Entries need a key and a positive duration; anything else is ignored.
        if (dur <= 0 || key == null) return;
        try {
            JSONArray old = arr("wh");
            JSONArray out = new JSONArray();
            out.put(new JSONObject()
                    .put("key", key).put("name", name).put("pos", pos)
                    .put("dur", dur).put("t", System.currentTimeMillis()));
            // The new entry goes first and older entries follow in order, with any entry of the
            // same key dropped. Copying stops at 100 entries in total, so older ones beyond that
            // are discarded.
            for (int i = 0; i < old.length() && out.length() < 100; i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null && !key.equals(item.optString("key"))) out.put(item);
            }
            // The write comes last, so if anything above throws, the stored history is left
            // unchanged.
            prefs.edit().putString("wh", out.toString()).apply();
        } catch (Exception ignored) {}
    }

    public List<JSONObject> list() {
        List<JSONObject> out = new ArrayList<>();
        JSONArray a = arr("wh");
        for (int i = 0; i < a.length(); i++) {
            JSONObject item = a.optJSONObject(i);
            if (item != null) out.add(item);
        }
        return out;
    }

    public void remove(String key) {
        JSONArray old = arr("wh"), out = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            JSONObject item = old.optJSONObject(i);
            // Drops every entry with this key and keeps the rest in order.
            if (item != null && !key.equals(item.optString("key"))) out.put(item);
        }
        prefs.edit().putString("wh", out.toString()).apply();
    }

    public void clear() { prefs.edit().remove("wh").apply(); }

    public void setLast(boolean audio, String key, String name) {
        if (key == null || key.isEmpty()) return;
        // Audio and video keep separate key and name prefs. An empty key is ignored and a null
        // name is stored as empty.
        prefs.edit().putString(audio ? "lpaKey" : "lpvKey", key)
                .putString(audio ? "lpaName" : "lpvName", name == null ? "" : name).apply();
    }

    public String lastKey(boolean audio) { return prefs.getString(audio ? "lpaKey" : "lpvKey", null); }
    public String lastName(boolean audio) { return prefs.getString(audio ? "lpaName" : "lpvName", ""); }

    public static String time(long ms) {
        // Negative input clamps to zero. For example, 3725000 ms is 3725 s, giving "1:02:05",
        // while 125000 ms gives "2:05".
        long s = Math.max(0, ms / 1000);
        return s >= 3600
                ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    /**
     * Playlists are stored as raw JSON under "pls" with no checks on their shape.
     */
    public JSONArray playlists() { return arr("pls"); }
    public void savePlaylists(JSONArray value) {
        prefs.edit().putString("pls", value.toString()).apply();
    }
}
