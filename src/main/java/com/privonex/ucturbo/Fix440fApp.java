/*
 * Routes the app's tab list between SharedPreferences and the file-backed store. migrate runs once
 * per process and turns the store on when its marker exists with the "off" flag clear, or after it
 * copies the preference tabs into the store and commits the flags. tabsRead, tabsPut and tabsSave
 * check the on flag and otherwise use the "tabs" preference. When a debounced write fails, failed
 * copies the in-memory tabs back to preferences and switches the store off. It also keeps the
 * history and bookmark index in step with deletions and restores.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class Fix440fApp {
    private Fix440fApp() { }

    /**
     * on says whether tab state goes to the file store now; checked makes migrate run at most
     * once, even after it fails.
     */
    static volatile boolean on;
    static volatile boolean checked;

    /**
     * Drops a deleted item's URL from the index only when no row left in the list has that URL; a
     * missing "url" field reads as empty and is skipped.
     */
    static void indexDrop(MainActivity a, String key, JSONObject item) {
        try {
            String url = item == null ? "" : item.optString("url", "");
            JSONArray xs = a.arr(key);
            ArrayList<String> current = new ArrayList<>();
            for (int i = 0; i < xs.length(); i++) {
                JSONObject x = xs.optJSONObject(i);
                if (x != null) current.add(x.optString("url", ""));
            }
            if (!Fix440f.indexDropAllowed(key, url, current)) return;
            Priv450.kdbRemove(a, Fix440f.indexKind(key), url);
        } catch (Throwable t) { }
    }

    /**
     * Re-indexes a restored item with its title and its "t" time, using the current time when "t"
     * is absent.
     */
    static void indexBack(MainActivity a, String key, JSONObject item) {
        try {
            String kind = Fix440f.indexKind(key);
            String url = item == null ? "" : item.optString("url", "");
            if (kind == null || url.isEmpty()) return;
            Priv450.kdbIndex(a, kind, item.optString("title", ""), url,
                    item.optLong("t", System.currentTimeMillis()));
        } catch (Throwable t) { }
    }

    static Fix440f.TabStore store(Context c) {
        return Fix440f.shared(c.getFilesDir());
    }

    static SharedPreferences flags(Context c) {
        return c.getSharedPreferences(Fix440f.TAB_PREFS, Context.MODE_PRIVATE);
    }

    static void migrate(MainActivity a) {
        if (checked) return;
        checked = true;
        on = false;
        try {
            Fix440f.TabStore store = store(a);
            Context app = a.getApplicationContext();
            SharedPreferences flags = flags(a);
            // The failure callback holds the application context rather than the activity.
            store.onFail = () -> failed(app);
            // A marked store is used only while "off" is unset; failed() and tabsPut set it, so
            // the next run copies from preferences again.
            if (store.migrated() && !flags.getBoolean("off", false)) {
                on = true;
                return;
            }
            String json = a.sp.getString("tabs", "[]");
            // The file store is used only after all of its files were written
            // and read back, and the flags were committed.
            if (store.migrate(json)
                    && flags.edit().putBoolean("off", false)
                                       .putLong("migratedAt", System.currentTimeMillis())
                                       .commit()) {
                on = true;
            }
        } catch (Throwable t) {
            on = false;
        }
    }

    /**
     * Posts to the main thread. The store is switched off and "off" is set only after the newest
     * tabs were committed under "tabs" in the "uct" preferences.
     */
    static void failed(Context c) {
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                if (!on) return;
                Fix440f.TabStore store = store(c);
                String json = store.latest();
                if (json == null) return;
                // The marker is deleted only after the tabs were committed
                // back to preferences.
                if (!c.getSharedPreferences("uct", Context.MODE_PRIVATE)
                        .edit().putString("tabs", json).commit()) return;
                on = false;
                flags(c).edit().putBoolean("off", true).commit();
                store.mark.delete();
            } catch (Throwable t) { }
        });
    }

    /**
     * Reads memory, then the primary file, then the backup while on; a null result or an error
     * falls back to the preference value, or "[]" when that is unset.
     */
    static String tabsRead(MainActivity a) {
        migrate(a);
        if (on) {
            try {
                String json = store(a).read();
                if (json != null) return json;
            } catch (Throwable t) { }
        }
        return a.sp.getString("tabs", "[]");
    }

    /**
     * On success the editor is returned unchanged, so the tabs are not also written to
     * preferences. On failure the store is switched off, its marker is removed, and the value goes
     * into the editor.
     */
    static android.content.SharedPreferences.Editor tabsPut(
            MainActivity a, android.content.SharedPreferences.Editor e, String v) {
        migrate(a);
        if (on) {
            try {
                if (store(a).saveNow(v)) return e;
            } catch (Throwable t) { }
            on = false;
            try {
                flags(a).edit().putBoolean("off", true).commit();
                store(a).mark.delete();
            } catch (Throwable t) { }
        }
        return e.putString("tabs", v);
    }

    /**
     * The store call only queues the write here, so write failures surface later through onFail
     * instead.
     */
    static android.content.SharedPreferences.Editor tabsSave(
            MainActivity a, android.content.SharedPreferences.Editor e, JSONArray arr) {
        String v = arr.toString();
        migrate(a);
        if (on) {
            try {
                store(a).save(v);
                return e;
            } catch (Throwable t) { }
        }
        return e.putString("tabs", v);
    }

    /** Copies the tabs without their "nav" entries. */
    static String slim(JSONArray tabs) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject o = tabs.optJSONObject(i);
            if (o == null) continue;
            JSONObject c;
            try { c = new JSONObject(o.toString()); } catch (Exception recoverable) {
                out.put(o);
                continue;
            }
            c.remove("nav");
            out.put(c);
        }
        return out.toString();
    }

    /** Writes any pending debounced tab state now. */
    static void flush() {
        // Uses sharedOrNull, so flushing never creates a store.
        if (!on) return;
        Fix440f.TabStore store = Fix440f.sharedOrNull();
        if (store != null) store.flush();
    }
}
