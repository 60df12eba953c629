package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.LinearLayout;

import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

/**
 * Website notification choices per origin (1 allow, 2 block; none means ask every time), kept in
 * their own preferences file, and the notification prompts open for each tab.
 */
final class SiteNotify {
    static final int ALLOW = 1, BLOCK = 2;

    /** The saved choices, origin to ALLOW or BLOCK. */
    static final class Store {
        private final Context app;

        Store(Context c) { app = c.getApplicationContext(); }

        SharedPreferences prefs() { return app.getSharedPreferences("siteNotify", Context.MODE_PRIVATE); }

        void set(String origin, int choice) {
            if (origin == null || origin.isEmpty() || (choice != ALLOW && choice != BLOCK)) return;
            prefs().edit().putInt(origin, choice).apply();
        }

        void clear(String origin) { if (origin != null) prefs().edit().remove(origin).apply(); }

        /** Origins with a saved choice, sorted. */
        Map<String, Integer> all() {
            TreeMap<String, Integer> out = new TreeMap<>();
            for (Map.Entry<String, ?> e : prefs().getAll().entrySet())
                if (e.getValue() instanceof Integer) out.put(e.getKey(), (Integer) e.getValue());
            return out;
        }
    }

    final MainActivity a;
    final Store store;
    /** The permission prompt a page of the tab has open. */
    final WeakHashMap<MainActivity.Tab, Dialog> prompts = new WeakHashMap<>();

    SiteNotify(MainActivity a) {
        this.a = a;
        store = new Store(a);
    }

    /** Closes the tab's open prompt, unanswered, when the tab goes away. */
    void clearFor(MainActivity.Tab tab) {
        Dialog d = prompts.remove(tab);
        if (d != null && d.isShowing()) d.dismiss();
    }

    /** The page of saved choices: tap a site to allow, block, or ask again. */
    void showSettings() {
        LinearLayout body = a.mbody();
        Dialog d = a.mpage("Website notifications", body);
        fill(body);
        d.show();
    }

    private void fill(LinearLayout body) {
        body.removeAllViews();
        Map<String, Integer> all = store.all();
        if (all.isEmpty()) {
            body.addView(a.empty("No saved website notification choice"));
            return;
        }
        for (Map.Entry<String, Integer> e : all.entrySet()) {
            String origin = e.getKey();
            body.addView(a.mrow(origin.replaceFirst("^https?://", ""), e.getValue() == ALLOW ? "Allowed" : "Blocked",
                    () -> a.ab().setTitle(origin).setItems(UiText.t(new String[]{"Allow", "Block", "Ask every time"}), (x, which) -> {
                        if (which == 0) store.set(origin, ALLOW);
                        else if (which == 1) store.set(origin, BLOCK);
                        else store.clear(origin);
                        fill(body);
                    }).show()));
        }
    }
}
