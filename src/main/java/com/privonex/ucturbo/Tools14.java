/*
 * Helper for MainActivity that gathers several browser features around the activity's shared
 * preferences and its JSON-array store (`arr`/`save`). It records per-tab page-load durations,
 * linking `started` to `finished` through the `starts` map. It keeps newest-first, size-capped
 * event and automation logs and rebuilds a dead renderer's tab. It also prompts for a password,
 * runs PBKDF2 plus AES-GCM on byte arrays, and builds the Automation permissions and Browser
 * memory pages. Those pages read and write the same `auto_*`, `autolog`, `memOn` and `memHidden`
 * keys that the other methods use.
 */
package com.privonex.ucturbo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class Tools14 {
    Uri pendingUri;
    final MainActivity activity;
    /**
     * Keyed by the tab's identity hash, so `started` must run before `finished` for the same Tab
     * object to pair a start time with it.
     */
    final HashMap<Integer, Long> starts = new HashMap<>();
    Tools14(MainActivity a) { activity = a; }

    /**
     * With HindiTime443.hi() true the date uses the "d MMM yyyy" pattern in the default zone and
     * locale; otherwise it is a medium date with a short time.
     */
    String when(long t) { return HindiTime443.hi() ? HindiTime443.dateTime("d MMM yyyy", t, TimeZone.getDefault(),  Locale.getDefault()) :  java.text.DateFormat.getDateTimeInstance(java.text.DateFormat.MEDIUM, java.text.DateFormat.SHORT).format(new Date(t)); }
    void toast(String s) { RabexToast.show(activity, s, 1); }
    String pendingPw = "";

    void started(MainActivity.Tab t) {
        // Incognito tabs leave no start entry, so `finished` finds null and stores nothing.
        if (t.incognito) return;
        starts.put(System.identityHashCode(t), System.currentTimeMillis());
    }

    // Local-only page-load timing. Incognito: skipped. Only short,
    // plausible durations kept; counts are halved at 200 so the stored
    // data stays bounded.
    void finished(MainActivity.Tab t, String url) {
        // The entry is removed before any check, so a start time is consumed even when the load is
        // then discarded.
        Long s = starts.remove(Integer.valueOf(System.identityHashCode(t)));
        if (t.incognito || s == null || url == null || !url.startsWith("http")) return;
        long dur = System.currentTimeMillis() - s;
        // A negative duration (clock moved back) or anything over two minutes is dropped.
        if (dur < 0 || dur > 120000) return;
        SharedPreferences p = activity.sp;
        int n = p.getInt("pl_n", 0); long sum = p.getLong("pl_sum", 0);
        // Example: n=200 and sum=400000 become 100 and 200000, then 101 and 200000+dur are stored,
        // so sum/n keeps roughly the same average.
        if (n >= 200) { n /= 2; sum /= 2; }   // decay: stays bounded
        p.edit().putInt("pl_n", n + 1).putLong("pl_sum", sum + dur)
         .putLong("pl_last", dur).apply();
    }

    // Logs only a sanitized event type and its fixed message; keeps the
    // newest 80 entries.
    void event(String type, String message) {
        // The caller's message is replaced by the fixed text SafeReport gives for the normalized
        // key.
        type = SafeReport.eventKey(type);
        message = SafeReport.event(type);
        try {
            JSONArray old = activity.arr("evlog"), n = new JSONArray();
            n.put(new JSONObject().put("t", System.currentTimeMillis())
                    .put("type", type).put("msg", message));
            // The new entry goes first and older ones are copied until 80, so the array stays
            // newest-first; with 80 stored, the oldest one falls off.
            for (int i = 0; i < old.length() && n.length() < 80; i++) n.put(old.get(i));
            activity.save("evlog", n);
            // The per-type counter sits apart from the log and is not capped.
            activity.sp.edit().putInt("ev_" + type,
                    activity.sp.getInt("ev_" + type, 0) + 1).apply();
        } catch (Exception ignored) {}
    }

    // The render process died. Log it, drop the broken WebView and, if this
    // is the current tab, show it again (or let Crash453 show its card).
    void renderGone(MainActivity.Tab t, boolean crashed) {
        if (!t.incognito) {
            event("render", crashed ? "Page process crashed" : "Page process stopped (reason unavailable)");
        }
        // A value of -1 means the tab is no longer in the list, and then nothing is reshown below.
        int idx = activity.tabs.indexOf(t);
        Sess451.renderGone(activity, t);
        // Destroy the dead view via WebViewLife445.
        try {
            if (t.wv != null) {
                // Detaching can throw if the view has no parent; the inner catch lets destruction
                // still go ahead.
                try { ((ViewGroup) t.wv.getParent()).removeView(t.wv); } catch (Throwable ig) {}
                WebViewLife445.destroy(t, t.wv);
                t.wv = null;
            }
        } catch (Throwable ig) { /* never take the app down */ }
        // Background tabs only lose their view here; only the current tab is redisplayed.
        if (idx < 0 || t != activity.tab()) return;
        // Crash453 may hold the page with its own card instead of reloading.
        if (Crash453.crashed(t, System.currentTimeMillis())) {
            // When Crash453 shows its card, the tab is not reshown and no toast appears.
            if (Crash453.card(activity, t, idx)) {
                return;
            }
        }
        activity.showTab(idx);
        toast(crashed ? "The page process crashed and was reloaded." : "The page process stopped and was reloaded.");
    }

    private void onExportDone(String p) {}

    void exportEnc() {}

    void importEnc() {}

    interface Pw { void ok(String password); }

    /**
     * Callers receive only passwords of six or more characters; a shorter one shows a toast and
     * the callback never runs.
     */
    void pass(String msg, Pw cb) {
        android.widget.EditText et = new android.widget.EditText(activity);
        et.setHint(UiText.t("Password"));
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        activity.ab().setTitle(UiText.t("Password")).setMessage(UiText.t(msg)).setView(et)
                .setPositiveButton(UiText.t("OK"), (d, w) -> {
                    String s = et.getText().toString();
                    if (s.length() < 6) toast("Use at least 6 characters");
                    else cb.ok(s);
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    byte[] crypt(boolean enc, String pw, byte[] data, byte[] salt, byte[] iv) throws Exception {
        // The key is re-derived on each call: 60000 iterations of PBKDF2-HMAC-SHA1 over the
        // password and salt, giving a 256-bit AES key.
        javax.crypto.spec.PBEKeySpec ks = new javax.crypto.spec.PBEKeySpec(pw.toCharArray(), salt, 60000, 256);
        byte[] key = javax.crypto.SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(ks).getEncoded();
        javax.crypto.Cipher c = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding");
        // Decryption needs the same salt and iv used to encrypt; in GCM mode a wrong password or
        // altered data makes doFinal throw instead of returning bytes.
        c.init(enc ? javax.crypto.Cipher.ENCRYPT_MODE : javax.crypto.Cipher.DECRYPT_MODE,
                new javax.crypto.spec.SecretKeySpec(key, "AES"),
                new javax.crypto.spec.GCMParameterSpec(128, iv));
        return c.doFinal(data);
    }

              String backupJson() throws Exception {
        throw new IllegalStateException("Unavailable in public build");
    }

    boolean onResult(int req, int res, Intent data) {
        // Returns true only for these two request codes, so the caller treats them as handled;
        // every other code gets false.
        return req == 7760 || req == 7761;
    }

    private void onResultDone(byte[] raw, String serialized) {}

    /**
     * Each row pairs a command key, stored as "auto_" + key, with its toggle label.
     */
    static final String[][] AUTO = {
            {"CLOSE_TAB", "Close tabs"}, {"DOWNLOAD", "Start downloads"},
            {"CREATE_NOTE", "Create notes"}, {"DARK_SITE", "Change a site's dark mode"},
            {"SAVE_BOOKMARK", "Add bookmarks"}, {"CREATE_WORKSPACE", "Save tabs as workspace"},
            {"WATCH_PAGE", "Start watching a page"}
    };

    /**
     * A listed command defaults to allowed until its toggle is turned off; a command not in AUTO
     * is always allowed.
     */
    boolean allowed(String command) {
        for (String[] a : AUTO) if (a[0].equals(command))
            return activity.sp.getBoolean("auto_" + command, true);
        return true;
    }

    void log(String command, String what) {
        try {
            JSONArray old = activity.arr("autolog"), n = new JSONArray();
            n.put(new JSONObject().put("t", System.currentTimeMillis()).put("c", command).put("i", what));
            // The same newest-first trimming as `event`, capped at 40 to match the "Last 40
            // commands" row.
            for (int i = 0; i < old.length() && n.length() < 40; i++) n.put(old.get(i));
            activity.save("autolog", n);
        } catch (Exception ignored) {}
    }

    void automation() {
        LinearLayout b = activity.mbody();
        activity.mpage("Automation permissions", b).show();
        b.addView(activity.tv("What the Command Center may do for you. Closing tabs and downloads still ask first. Nothing runs in the background.", 13, activity.cSub()));
        // Each toggle writes its preference as soon as it changes; the lambda captures that loop's
        // row.
        for (String[] a : AUTO) b.addView(activity.mtog(a[1], null, activity.sp.getBoolean("auto_" + a[0], true),
                (v, c2) -> activity.sp.edit().putBoolean("auto_" + a[0], c2).apply()));
        b.addView(activity.mrow("Command history", "Last 40 commands", () -> {
            JSONArray l = activity.arr("autolog");
            if (l.length() == 0) { toast("No commands yet"); return; }
            StringBuilder sb = new StringBuilder();
            // Each entry renders as its formatted time, then an indented command with its detail
            // in brackets.
            for (int i = 0; i < l.length(); i++) sb.append(when(l.optJSONObject(i).optLong("t")))
                    .append("\n  ").append(l.optJSONObject(i).optString("c"))
                    .append("  [").append(l.optJSONObject(i).optString("i")).append("]\n");
            PlainPopupCard.present(activity, activity.ab(), "Command history", sb.toString())
                    .setPositiveButton(UiText.t("OK"), null)
                    .setNeutralButton(UiText.t("Clear"), (x, y) -> activity.save("autolog", new JSONArray())).show();
        }));
    }

    void memory() {
        LinearLayout b = activity.mbody();
        android.app.Dialog d = activity.mpage("Browser memory", b);
        b.addView(activity.tv("A list of what Rabex Browser can show you about your own habits. It is built on this phone from your history. It never includes incognito pages, passwords, OTPs or payment details. It is not an AI model.", 13, activity.cSub()));
        b.addView(activity.mtog("Remember frequent sites", null, activity.sp.getBoolean("memOn", true),
                (v, c) -> activity.sp.edit().putBoolean("memOn", c).apply()));
        // With memory off, no frequent-site list is built at all, though the toggle itself stays
        // visible.
        if (activity.sp.getBoolean("memOn", true)) {
            HashMap<String, Integer> h = new HashMap<>();
            JSONArray hist = activity.arr("history");
            java.util.HashSet<String> hidden = new java.util.HashSet<>();
            JSONArray hd = activity.arr("memHidden");
            for (int i = 0; i < hd.length(); i++) hidden.add(hd.optString(i));
            for (int i = 0; i < hist.length(); i++) {
                // Non-object history entries become an empty URL; hosts that come out empty or are
                // on the hidden list are not counted.
                String u = hist.optJSONObject(i) == null ? "" : hist.optJSONObject(i).optString("url");
                String hoststr = activity.hostOf(u);
                if (hoststr.isEmpty() || hidden.contains(hoststr)) continue;
                h.put(hoststr, h.getOrDefault(hoststr, Integer.valueOf(0)) + 1);
            }
            ArrayList<Map.Entry<String, Integer>> top = new ArrayList<>(h.entrySet());
            // Sorts by visit count in descending order, e.g. a.com=5 and b.org=3 put a.com first.
            Collections.sort(top, (a1, b1) -> b1.getValue() - a1.getValue());
            b.addView(activity.msec("Frequent sites"));
            if (top.isEmpty()) b.addView(activity.tv("Nothing yet.", 13, activity.cSub()));
            // At most the top ten hosts get a row.
            for (int i = 0; i < top.size() && i < 10; i++) {
                String hoststr = top.get(i).getKey();
                b.addView(activity.mrow(hoststr, top.get(i).getValue() + UiText.t(" visits"),
                        () -> PlainPopupCard.present(activity, activity.ab(), "", UiText.t("Hide ") + hoststr + UiText.t(" from this list?"))
                                .setPositiveButton(UiText.t("Hide"), (x, y) -> {
                                    JSONArray h2 = activity.arr("memHidden");
                                    h2.put(hoststr); activity.save("memHidden", h2);
                                    // Hiding appends the host, then closes and rebuilds the page
                                    // so the counts are recomputed without it.
                                    d.dismiss(); memory();
                                }).setNegativeButton(UiText.t("Cancel"), null).show()));
            }
        }
        b.addView(activity.msec("Saved preferences (read from your settings)"));
        b.addView(activity.mrow("Search engine", activity.t8().defName(), null));
        b.addView(activity.mrow("Text size", activity.sp.getInt("textZoom", 90) + "%", null));
        // The stored theme is clamped to 0..2 before indexing, so 5 shows System and -1 shows
        // Light.
        b.addView(activity.mrow("Theme", new String[]{"Light", "Dark", "System"}[Math.max(0, Math.min(2, activity.sp.getInt("theme", 2)))], null));
        b.addView(activity.mrow("Clear hidden list and counters", null, () -> {
            // Only the hidden list is stored; visit counts come from history on each rebuild, so
            // clearing and reopening restores all hosts.
            activity.save("memHidden", new JSONArray()); toast("Cleared"); d.dismiss(); memory();
        }));
        // Shown only after every row is added, unlike the automation page, which is shown first
        // and then filled.
        d.show();
    }

}
