/*
 * Builds the settings home page: seven headed sections, each a rounded glass panel of tappable
 * category rows. The NAMES, GLYPHS, DESCS and COLORS arrays are parallel and indexed by a category
 * id from 0 to 12, and SEC_ROWS lists which ids each section shows. Every row's click runs open
 * with its id, which opens the matching screen through MainActivity. The sizes used here match the
 * OLD_ constants in Settings451, whose compactMain can later shrink this same page by recognising
 * the label, group and row structure built below.
 */
package com.privonex.ucturbo;

import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class SettingsDiscovery {
    final MainActivity a;

    SettingsDiscovery(MainActivity activity) {
        a = activity;
    }

    /**
     * Index i of NAMES, GLYPHS, DESCS and COLORS all describe category i, so the four arrays must
     * keep the same length and order.
     */
    static final String[] NAMES = {
            "Personalize Rabex Browser", "Browser & Tabs", "Home, tabs & toolbar",
            "Privacy & Security", "Privacy tools", "Network & Connectivity",
            "Downloads & Files", "Media & Smart Tools", "Sound & Accessibility",
            "Notifications", "Advanced & System", "Backup & Data Control",
            "About Rabex Browser"
    };
    static final String[] GLYPHS = {
            "themePalette", "search", "tabsq", "adShield", "key", "data",
            "download", "videosLibrary", "vol", "sliders", "gear", "up",
            "info"
    };
    static final String[] DESCS = {
            "Theme, night, wallpaper, display", "Search engine, site and tab controls",
            "Toolbar, Speed Dial, workspaces", "Protection, app lock, history, cookies",
            "Ad Block, vault, passwords, audit", "Images, Wi-Fi downloads, data saver",
            "Downloads, files, storage, retry", "Video, music, PDF, OCR",
            "Speech, voice commands, haptics", "Website and local notifications",
            "Automation, diagnostics, labs, repair", "Backup, export and import",
            "Version, terms, feature list"
    };
    static final int[] COLORS = {
            0xFF00B878, 0xFF006BE9, 0xFF3975CB, 0xFF8655EC, 0xFFBA3FAB,
            0xFF147AE4, 0xFF24AB94, 0xFFCC985A, 0xFFA44573, 0xFFF4B400,
            0xFF657D94, 0xFF459ACC, 0xFF3AAB72
    };
    static final String[] SECTIONS = {
            "Look & feel", "Browsing", "Privacy", "Media & files",
            "Sound & access", "System", "About"
    };
    /**
     * One array per entry of SECTIONS; ids 0 to 12 each appear exactly once, so every category
     * shows on the page.
     */
    static final int[][] SEC_ROWS = {
            {0}, {1, 2}, {3, 4, 5}, {6, 7}, {8, 9}, {10, 11}, {12}
    };

    /**
     * For each section it adds a label view, then one group panel holding that section's rows. The
     * panel is added after its rows are filled.
     */
    void populate(LinearLayout page) {
        for (int s = 0; s < SECTIONS.length; s++) {
            page.addView(label(SECTIONS[s]));
            LinearLayout group = group();
            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final int[] members = SEC_ROWS[s];
            for (int m = 0; m < members.length; m++) {
                // A final copy per iteration, so each click handler opens its own category rather
                // than the loop's last value.
                final int id = members[m];
                row(group, GLYPHS[id], COLORS[id], NAMES[id], DESCS[id],
                        new Runnable() {
                            public void run() {
                                open(id);
                            }
                        });
                // Dividers go only between rows, so a one-row section such as {0} or {12} has
                // none.
                if (m < members.length - 1) {
                    divider(group);
                }
            }
            page.addView(group, glp);
        }
    }

    /**
     * Maps a category id to the MainActivity screen it opens; an id outside 0 to 12 does nothing.
     */
    void open(int id) {
        switch (id) {
            case 0:
                a.showPersonalize();
                break;
            case 1:
                a.showBrowserTabs();
                break;
            case 2:
                a.showHomeTabsToolbar();
                break;
            case 3:
                a.showPrivacySecurity();
                break;
            case 4:
                a.showPrivacyTools();
                break;
            case 5:
                a.rabexCategory(1);
                break;
            case 6:
                a.rabexCategory(4);
                break;
            case 7:
                a.showMediaPreferences();
                break;
            case 8:
                a.rabexCategory(5);
                break;
            case 9:
                a.showNotificationsSettings();
                break;
            case 10:
                a.showAdvancedSystem();
                break;
            case 11:
                a.showBackupCategory();
                break;
            case 12:
                a.showAbout();
                break;
        }
    }

    /**
     * The grouped flag on the background is what Settings451.compactMain checks to pick this panel
     * out for compaction.
     */
    LinearLayout group() {
        LinearLayout g = new LinearLayout(a);
        g.setOrientation(LinearLayout.VERTICAL);
        g.setPadding(a.dp(10), a.dp(3), a.dp(10), a.dp(3));
        SettingsFinish bg = new SettingsFinish(a.dark(), a.dp(24), 0)
                .glass(a, 4);
        bg.grouped = true;
        g.setBackground(bg);
        return g;
    }

    /**
     * Builds a heading as a bar plus text in a horizontal wrapper, the two-child shape
     * Settings451.isLabel matches.
     */
    View label(String text) {
        LinearLayout wrap = new LinearLayout(a);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setPadding(a.dp(6), a.dp(14), 0, a.dp(6));

        int accent = FeatureTheme.readableAccent(a, 4);
        View bar = new View(a);
        GradientDrawable barShape = new GradientDrawable();
        barShape.setColor(accent);
        barShape.setCornerRadius(a.dp(2));
        bar.setBackground(barShape);
        // The bar is a plain View, 3 × 11 dp, coloured with the same accent as the heading text.
        wrap.addView(bar, new LinearLayout.LayoutParams(a.dp(3), a.dp(11)));

        // The text passed to tv is overwritten right after by the upper-cased form, translated as
        // a heading (its upper-case key), so "System" does not take the theme choice's Hindi.
        TextView title = a.tv(text, 11.5f, accent);
        title.setText(a.tr(text.toUpperCase(Locale.ROOT)).toUpperCase(Locale.getDefault()));
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setLetterSpacing(0.06f);
        // This tag is one of the conditions Settings451.isLabel uses to recognise the heading.
        title.setTag("rabexKeepInk");
        title.setPadding(a.dp(7), 0, 0, 0);
        wrap.addView(title);
        return wrap;
    }

    /**
     * A plain View 1 dp high, so Settings451.group tells it from rows by its exact class and
     * resets its 48 dp left inset to 40 dp.
     */
    void divider(LinearLayout group) {
        View line = new View(a);
        line.setBackgroundColor(a.dark() ? 0xFF243344 : 0xFFDCE8E5);
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(1));
        dlp.leftMargin = a.dp(48);
        dlp.rightMargin = a.dp(12);
        group.addView(line, dlp);
    }

    /**
     * Builds a row as icon tile, text column and chevron, in that order; Settings451.row relies on
     * the tile being first and the chevron last.
     */
    void row(LinearLayout group, String glyph, int color,
             String title, String sub, Runnable action) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(a.dp(6), a.dp(7), a.dp(4), a.dp(7));
        r.setMinimumHeight(a.dp(60));
        IconView iv = new IconView(a, glyph, 0xFFFFFFFF).stroke(1.7f);
        int tpad = a.dp(7);
        iv.setPadding(tpad, tpad, tpad, tpad);
        iv.setBackground(new SettingsFinish(a.dark(), a.dp(10), color));
        iv.setElevation(a.dp(2));
        // Lets the elevated icon tile draw outside its own bounds inside the row.
        r.setClipChildren(false);
        r.addView(iv, new LinearLayout.LayoutParams(a.dp(30), a.dp(30)));

        LinearLayout text = new LinearLayout(a);
        text.setOrientation(LinearLayout.VERTICAL);
        text.setPadding(a.dp(12), 0, a.dp(8), 0);
        TextView t = a.tv(title, 14f, a.cText());
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setTag("rabexKeepInk");
        text.addView(t);
        if (sub != null) {
            TextView s = a.tv(sub, 12f, a.cSub());
            s.setTag("rabexKeepInk");
            text.addView(s);
        }
        // Zero width with weight 1 makes the text column take the space left between the 30 dp
        // tile and the 22 dp chevron.
        r.addView(text, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        int chevronColor = FeatureTheme.readableAccent(a, 4);
        IconView chevron = new IconView(a, "fwd", chevronColor);
        chevron.setPadding(a.dp(5), a.dp(5), a.dp(5), a.dp(5));
        GradientDrawable chBg = new GradientDrawable();
        chBg.setShape(GradientDrawable.OVAL);
        chBg.setColor(FeatureTheme.withAlpha(chevronColor, a.dark() ? 46 : 22));
        chevron.setBackground(chBg);
        LinearLayout.LayoutParams clp = new LinearLayout.LayoutParams(a.dp(22), a.dp(22));
        clp.rightMargin = a.dp(4);
        r.addView(chevron, clp);

        // Gives accessibility services the title and description read as one sentence, since the
        // whole row is the focusable, clickable element.
        r.setContentDescription(title + ". " + sub);
        r.setFocusable(true);
        r.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                action.run();
            }
        });
        RabexMotion.press(r);
        // Only the About row gets this extra attachment, matched by its exact title string.
        if ("About Rabex Browser".equals(title)) VersionIntro441.attach(a, r);
        group.addView(r);
    }
}
