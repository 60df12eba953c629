/*
 * Builds and renders settings search. index merges two live registries of titles and actions with
 * a static catalog into a cached SearchIndex443. typed debounces keystrokes into render, which
 * lists matching entries, or up to three nearest ones, as rows built by row. Each row either runs
 * its action through the home screen or, for SAFE_TOGGLES preferences, flips an inline switch. The
 * index cache and the pending render are static, so every SettingsHome shares them.
 */
package com.privonex.ucturbo;

import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.privonex.ucturbo.history.Status;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

final class SettingsSearch443 {
    static final boolean ON = true;
    /**
     * Delay after a keystroke before rendering; each new keystroke cancels and restarts it.
     */
    static final long DEBOUNCE_MS = 120L;

    /**
     * render appends the hit count after this prefix.
     */
    static final String MATCH_EN = "Matching settings \u00b7 ";
    /**
     * Used instead of MATCH_EN when hi() is true; each _HI string pairs with its _EN one the same
     * way.
     */
    static final String MATCH_HI = "\u092e\u093f\u0932\u0924\u0940 \u0938\u0947\u091f\u093f\u0902\u0917\u094d\u0938 \u00b7 ";
    static final String DID_EN = "Did you mean";
    static final String DID_HI = "\u0915\u094d\u092f\u093e \u0906\u092a \u092f\u0939 \u0922\u0942\u0901\u0922 \u0930\u0939\u0947 \u0925\u0947?";
    static final String TRY_HEAD_EN = "Try searching";
    static final String TRY_HEAD_HI = "\u0910\u0938\u0947 \u0916\u094b\u091c\u0947\u0902";

    /**
     * Chips for the empty-query state; suggest uses TRY_HI when hi() is true, and both arrays hold
     * eight entries.
     */
    static final String[] TRY_EN = {"Dark mode", "Language", "Block ads", "Clear cache",
            "Text size", "Private Space", "Data saver", "Download folder"};
    static final String[] TRY_HI = {"\u0921\u093e\u0930\u094d\u0915 \u092e\u094b\u0921", "\u092d\u093e\u0937\u093e",
            "\u0935\u093f\u091c\u094d\u091e\u093e\u092a\u0928", "\u0915\u0948\u0936 \u0938\u093e\u092b\u093c",
            "\u0905\u0915\u094d\u0937\u0930 \u092c\u0921\u093c\u093e",
            "\u092a\u094d\u0930\u093e\u0907\u0935\u0947\u091f \u0938\u094d\u092a\u0947\u0938",
            "\u0921\u0947\u091f\u093e \u0938\u0947\u0935\u0930",
            "\u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u092b\u093c\u094b\u0932\u094d\u0921\u0930"};

    // Preference switches that may be flipped inline from a search result.
    static final java.util.Set<String> SAFE_TOGGLES = new java.util.HashSet<>(
            java.util.Arrays.asList("desktop", "js", "images", "wifiOnly",
                    "blockPopups", "adblock", "trackers", "httpsOnly", "stripTrack", "block3p",
                    "incogKb", "saveHistory", "autoNight", "haptics",
                    "mediaFab", "autoRetry", "plSafe", "strictMixed", "autoHideBottom",
                    "pullRefresh", "gestures"));

    /**
     * Last index built by index(), reused while cacheKey still matches the live registries.
     */
    static SearchIndex443 cache;
    static String cacheKey;
    /**
     * The single queued debounced render; because it is static, a keystroke on any SettingsHome
     * cancels the previous one.
     */
    static Runnable pending;
    /**
     * Weak, so remembering the view the render was posted on does not keep that view alive.
     */
    static java.lang.ref.WeakReference<android.view.View> pendingOn = new java.lang.ref.WeakReference<>(null);

    /**
     * True only when the stored "lang" is exactly "hi"; a missing value defaults to "en".
     */
    static boolean hi(MainActivity a) {
        return "hi".equals(a.sp.getString("lang", "en"));
    }

    /**
     * Maps registry section names to page titles, so "Home, tabs and toolbar" becomes "Home, tabs
     * & toolbar"; two names share one title and unknown names pass through.
     */
    static String section(String s) {
        switch (s) {
            case "General": return "Settings";
            case "Appearance": return "Personalize Rabex Browser";
            case "Home, tabs and toolbar": return "Home, tabs & toolbar";
            case "Backup and transfer": return "Backup & Data Control";
            case "Assistant and automation":
            case "Advanced": return "Advanced & System";
            case "About": return "About Rabex Browser";
            default: return s;
        }
    }

    /**
     * Registry entries come first, paired with actions by position; catalog-only rows follow.
     * Registry entries win on title clashes because the catalog pass skips titles already in seen,
     * and n numbers entries in insertion order.
     */
    static SearchIndex443 index(MainActivity a) {
        // Cache keyed by registry sizes and the identity of each registry's first action.
        String key = a.sIdx.size() + "/" + a.sIdxX.size() + "/"
                + (a.sRun.isEmpty() ? 0 : System.identityHashCode(a.sRun.get(0)))
                + "/" + (a.sRunX.isEmpty() ? 0 : System.identityHashCode(a.sRunX.get(0)));
        // With 12 and 3 registry entries the key starts "12/3/"; an empty action list contributes
        // 0, so resizing either registry or replacing either first action forces a rebuild.
        if (cache != null && key.equals(cacheKey)) return cache;

        SearchIndex443 idx = new SearchIndex443();
        // Keyed by the trimmed text before each row's first '|'; registry titles are looked up
        // here to borrow the catalog's hi text, preference key and boost.
        HashMap<String, String> byRoute = new HashMap<>();
        for (String row : SearchCatalog443.ROWS) {
            byRoute.put(row.substring(0, row.indexOf('|')).trim(), row);
        }
        HashSet<String> seen = new HashSet<>();
        int n = 0;
        for (int src = 0; src < 2; src++) {
            ArrayList<String[]> reg = (src == 0) ? a.sIdx : a.sIdxX;
            ArrayList<Runnable> acts = (src == 0) ? a.sRun : a.sRunX;
            // Stops at the shorter list, so a registry row without a matching action is dropped.
            for (int i = 0; i < reg.size() && i < acts.size(); i++) {
                String[] e = reg.get(i);
                String en = e[1];
                // Skips a missing title or action, and any repeated title, since seen.add returns
                // false on a duplicate.
                if (en == null || acts.get(i) == null || !seen.add(en)) continue;
                String row = byRoute.get(en);
                SearchIndex443.Entry p = row == null ? null : SearchIndex443.parse(row, n);
                // Registry columns are section, English title and subtitle; an empty subtitle
                // falls back to the catalog's.
                String sub = e[2] == null ? "" : e[2];
                if (sub.isEmpty() && p != null) sub = p.subEn;
                // The catalog's hi subtitle is reused only when the subtitle is the catalog's own
                // English one; otherwise UiText supplies it.
                String subHi = (p != null && sub.equals(p.subEn) && !p.subHi.isEmpty())
                        ? p.subHi : UiText.text("hi", sub);
                String section = section(e[0]);
                SearchIndex443.Entry add = new SearchIndex443.Entry(
                        en, en, p != null ? p.hi : UiText.text("hi", en),
                        sub, subHi, section, UiText.text("hi", section),
                        p == null ? "" : p.nKeys,
                        p == null ? null : p.pref, p != null && p.prefDef,
                        p == null ? null : p.history, null, n++);
                if (p != null) add.boost = p.boost;
                add.action = acts.get(i);
                idx.add(add);
            }
        }
        // parse receives the current n, and n advances only when a row is added, so numbering
        // stays gap-free.
        for (String row : SearchCatalog443.ROWS) {
            SearchIndex443.Entry p = SearchIndex443.parse(row, n);
            if (p == null || p.route == null || seen.contains(p.en)) continue;
            // A null route, such as an unknown key or an unavailable VPN, keeps the row out of the
            // index.
            Runnable act = route(a, p.route);
            if (act == null) continue;
            seen.add(p.en);
            p.action = act;
            idx.add(p);
            n++;
        }
        cache = idx;
        cacheKey = key;
        return idx;
    }

    /** Stable route key -> live effect; null (row omitted) when the target is unavailable. */
    static Runnable route(MainActivity a, String r) {
        // "page:3" opens SettingsDiscovery on mode 3; a non-numeric suffix yields null.
        if (r.startsWith("page:")) {
            int mode;
            try { mode = Integer.parseInt(r.substring(5)); } catch (NumberFormatException e) { return null; }
            return () -> new SettingsDiscovery(a).open(mode);
        }
        // Known keys map to activity entry points; settingsTarget pairs a setting name with the
        // page that hosts it. Any other key returns null.
        switch (r) {
            case "language": return a.settingsTarget("Language", a::showPersonalize);
            case "motion": return a.settingsTarget("Animation speed", a::showPersonalize);
            case "readaloud": return a.settingsTarget("Read aloud", () -> a.rabexCategory(5));
            case "whatsnew": return () -> a.showWhatsNew(null);
            case "downloads": return a::showDownloads;
            case "tool:dl": return a::toolVideo;
            case "tool:qr": return a::toolQr;
            case "tool:media": return () -> new MediaLibrary(a).open(false, false);
            case "tool:speed": return a::toolSpeed;
            case "tool:pdf": return () -> PdfHub.open(a);
            case "tool:priv": return a::enterPrivate;
            case "lib:0": return () -> a.showLibrary(0);
            case "lib:1": return () -> a.showLibrary(1);
            case "vpn": return vpnBuilt() ? (() -> openVpn(a)) : null;
            default: return null;
        }
    }

    /** True when the VPN page and tunnel classes exist and both are enabled; looked up reflectively. */
    static boolean vpnBuilt() {
        // Both fields are static, read with a null receiver; any failure, such as a missing class
        // or field, counts as not built.
        try {
            Class<?> page = Class.forName("com.privonex.ucturbo.VpnPage440");
            Class<?> tun = Class.forName("com.privonex.ucturbo.Vpn439");
            java.lang.reflect.Field a1 = page.getDeclaredField("AD_PAGE_VPN");
            a1.setAccessible(true);
            java.lang.reflect.Field v = tun.getDeclaredField("VPN_ENABLED");
            v.setAccessible(true);
            return a1.getBoolean(null) && v.getBoolean(null);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Initializes the tunnel class with the activity as Context, then opens its page; if either
     * reflective call fails, ad settings open instead.
     */
    static void openVpn(MainActivity a) {
        try {
            Class.forName("com.privonex.ucturbo.Vpn439")
                    .getDeclaredMethod("init", android.content.Context.class).invoke(null, a);
            java.lang.reflect.Method m = Class.forName("com.privonex.ucturbo.VpnPage440")
                    .getDeclaredMethod("openVpn", MainActivity.class);
            m.setAccessible(true);
            m.invoke(null, a);
        } catch (Throwable t) {
            a.showAdSettings();
        }
    }

    /** Debounces keystrokes; an empty query or missing field renders at once. */
    static void typed(SettingsHome home, String q) {
        // A blank query renders at once, and cancel runs first so a stale delayed render cannot
        // overwrite that result.
        if (home.input == null || q.trim().isEmpty()) {
            cancel(home);
            home.render(q);
            return;
        }
        cancel(home);
        // pending is cleared before rendering so it only ever names a still-queued render; nothing
        // renders if the home screen began closing during the delay.
        pending = () -> {
            pending = null;
            if (!home.closing) home.render(q);
        };
        pendingOn = new java.lang.ref.WeakReference<>(home.input);
        home.input.postDelayed(pending, DEBOUNCE_MS);
    }

    /** Drops any pending debounced render. */
    static void cancel(SettingsHome home) {
        // removeCallbacks only reaches callbacks posted on this input; pending is cleared either
        // way.
        if (pending != null && home.input != null) home.input.removeCallbacks(pending);
        pending = null;
    }

    /**
     * With hits, shows a count label and one card of highlighted rows; otherwise a no-match line
     * and up to three nearest entries. guideOffer runs in both cases.
     */
    static void render(SettingsHome home, String q) {
        MainActivity a = home.activity;
        boolean hi = hi(a);
        SearchIndex443 idx = index(a);
        List<SearchIndex443.Hit> hits = idx.search(q);
        if (!hits.isEmpty()) {
            home.label((hi ? MATCH_HI : MATCH_EN) + hits.size());
            LinearLayout card = home.card();
            for (int i = 0; i < hits.size(); i++) {
                row(home, card, hits.get(i).e, q, hi, i < hits.size() - 1);
            }
            home.content.addView(card);
        } else {
            TextView t = home.text("No setting matches that name.", 13, false);
            t.setPadding(a.dp(4), a.dp(10), 0, a.dp(4));
            home.content.addView(t);
            // Nearest entries as suggestions.
            List<SearchIndex443.Entry> near = idx.closest(q, 3);
            if (!near.isEmpty()) {
                home.label(hi ? DID_HI : DID_EN);
                LinearLayout card = home.card();
                for (int i = 0; i < near.size(); i++) {
                    // The empty query leaves suggestion text unhighlighted.
                    row(home, card, near.get(i), "", hi, i < near.size() - 1);
                }
                home.content.addView(card);
            }
        }
        home.guideOffer(q);
    }

    /**
     * Colours and bolds each end-exclusive range from SearchIndex443.highlight; reversed, empty or
     * out-of-bounds ranges are skipped rather than passed to setSpan, which would throw.
     */
    static CharSequence marked(String s, String q, int accent) {
        SpannableString out = new SpannableString(s);
        if (q == null || q.trim().isEmpty()) return out;
        for (int[] r : SearchIndex443.highlight(s, q)) {
            if (r[0] < 0 || r[1] > s.length() || r[0] >= r[1]) continue;
            out.setSpan(new ForegroundColorSpan(accent), r[0], r[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            out.setSpan(new StyleSpan(Typeface.BOLD), r[0], r[1], Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return out;
    }

    /**
     * One row holds a title and breadcrumb column, then either a switch or a forward arrow, and
     * optionally a divider below.
     */
    static void row(SettingsHome home, LinearLayout card, SearchIndex443.Entry e,
                    String q, boolean hi, boolean divider) {
        MainActivity a = home.activity;
        int accent = FeatureTheme.readableAccent(a, 4);
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setMinimumHeight(a.dp(54));
        r.setPadding(a.dp(6), a.dp(7), a.dp(2), a.dp(7));

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        String title = e.title(hi);
        TextView t = a.tv("", 14.0f, a.cText());
        t.setText(marked(title, q, accent));
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setTag("rabexSettingsInk");
        col.addView(t);
        String crumb = e.section(hi);
        String sub = e.sub(hi);
        // Joins section and subtitle with " › ", or uses whichever is non-empty; with both empty
        // no second line appears.
        if (!sub.isEmpty()) crumb = crumb.isEmpty() ? sub : crumb + " \u203a " + sub;
        if (!crumb.isEmpty()) {
            TextView c = a.tv("", 12.0f, a.cSub());
            c.setText(marked(crumb, q, accent));
            c.setMaxLines(2);
            c.setEllipsize(android.text.TextUtils.TruncateAt.END);
            c.setPadding(0, a.dp(2), 0, 0);
            col.addView(c);
        }
        r.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        // An entry without a Runnable action still renders but ignores taps.
        Runnable act = e.action instanceof Runnable ? (Runnable) e.action : null;
        if (e.pref != null && SAFE_TOGGLES.contains(e.pref)) {
            // Flip the preference in place and reapply settings.
            RabexSwitch sw = new RabexSwitch(a);
            sw.setChecked(a.sp.getBoolean(e.pref, e.prefDef));
            sw.setContentDescription(title);
            // The switch writes the preference without running the row action; the row itself
            // stays clickable.
            sw.setOnCheckedChangeListener((b, on) -> {
                a.sp.edit().putBoolean(e.pref, on).apply();
                a.applySettingsAll();
                remember(home, q, e);
            });
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            sp.rightMargin = a.dp(6);
            r.addView(sw, sp);
        } else {
            IconView go = new IconView(a, "fwd", a.cSub()).stroke(1.7f);
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(a.dp(18), a.dp(18));
            gp.leftMargin = a.dp(6);
            gp.rightMargin = a.dp(8);
            r.addView(go, gp);
        }
        r.setContentDescription(title + ". " + crumb);
        r.setFocusable(true);
        final Runnable action = act;
        r.setOnClickListener(v -> {
            if (action == null) return;
            Haptics445.tap(v);
            // The query is recorded before home.run receives the English title and action.
            remember(home, q, e);
            home.run(e.en, action);
        });
        RabexMotion.press(r);
        card.addView(r);
        if (act != null) home.actions.add(action);
        if (divider) {
            View line = new View(a);
            line.setBackgroundColor(a.dark() ? 0xFF243344 : 0xFFDCE8F5);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, a.dp(1));
            lp.leftMargin = a.dp(6);
            lp.rightMargin = a.dp(6);
            card.addView(line, lp);
        }
    }

    /** Records the typed query in recent searches, falling back to the entry's history term if rejected. */
    static void remember(SettingsHome home, String q, SearchIndex443.Entry e) {
        try {
            if (q == null || q.trim().isEmpty()) return;
            // Only a REJECTED_NOT_ALLOWED result makes the entry's history term replace the typed
            // query, and only when the entry has one.
            if (home.searches.submit(q).status == Status.REJECTED_NOT_ALLOWED
                    && e.history != null) home.searches.submit(e.history);
        } catch (RuntimeException ignored) {
            // Recording is best-effort.
        }
    }

    /** Empty-query offer: a few common searches as chips. */
    static void suggest(SettingsHome home) {
        MainActivity a = home.activity;
        boolean hi = hi(a);
        LinearLayout card = home.card();
        TextView head = a.tv(hi ? TRY_HEAD_HI : TRY_HEAD_EN, 14.0f, a.cText());
        head.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        head.setTag("rabexSettingsInk");
        card.addView(head);
        RoundTwoUi.ChipFlow flow = new RoundTwoUi.ChipFlow(a);
        for (String s : hi ? TRY_HI : TRY_EN) {
            // The label comes from Search446.chip, while a tap writes Search446.query for the same
            // term into the input.
            TextView chip = a.tv(Search446.chip(s), 12.0f, 0xFF00D9FF);
            chip.setText(Search446.chip(s));
            chip.setMinHeight(a.dp(44));
            chip.setGravity(Gravity.CENTER);
            chip.setPadding(a.dp(10), 0, a.dp(10), 0);
            chip.setBackgroundColor(0);
            chip.setOnClickListener(v -> {
                if (home.input != null) {
                    home.input.setText(Search446.query(s));
                    home.input.setSelection(home.input.length());
                }
            });
            RabexMotion.press(chip);
            flow.addView(chip);
        }
        card.addView(flow);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = a.dp(8);
        home.content.addView(card, lp);
    }
}
