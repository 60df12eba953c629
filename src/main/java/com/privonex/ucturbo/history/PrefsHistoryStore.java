package com.privonex.ucturbo.history;

import android.content.SharedPreferences;

import org.json.JSONArray;

import java.util.ArrayList;
import java.util.List;

/** Keeps a history list, newest first, as a JSON array in its own preference file. */
public final class PrefsHistoryStore {
    static final String KEY = "names";
    final SharedPreferences prefs;

    public PrefsHistoryStore(SharedPreferences prefs) { this.prefs = prefs; }

    /** The stored names; an unreadable value reads as empty. */
    List<String> load() {
        ArrayList<String> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(prefs.getString(KEY, "[]"));
            for (int i = 0; i < a.length(); i++) out.add(a.optString(i, ""));
        } catch (Exception ignored) {}
        return out;
    }

    void save(List<String> names) {
        if (names.isEmpty()) prefs.edit().remove(KEY).apply();
        else prefs.edit().putString(KEY, new JSONArray(names).toString()).apply();
    }
}
