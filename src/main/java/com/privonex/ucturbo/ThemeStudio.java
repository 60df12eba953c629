package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Static skin state read by the painters, the walker that recolours and re-fonts view trees, and
 * the Themes page with its theme files.
 */
final class ThemeStudio {

    // ---- Preset accents ----
    static final int DEFAULT_ACCENT = 0xFF0878FF;          // Rabex blue

    /**
     * The live ARGB accent. Only load() assigns it.
     */
    static int accent = DEFAULT_ACCENT;       // ARGB

    static final int[] PRESETS = {
            0xFF0878FF,  // Rabex blue
            0xFF00897B,  // teal
            0xFF2E9E4F,  // green
            0xFFEF7A00,  // orange
            0xFFD93A3A,  // red
            0xFFC2185B,  // pink
            0xFF6A4FC8,  // purple
            0xFF455A64   // graphite
    };
    /**
     * Parallel to PRESETS: index i names PRESETS[i], so both must keep the same length and order.
     */
    static final String[] PRESET_NAMES = {"Rabex Browser blue", "Teal", "Green", "Orange", "Red",
            "Pink", "Purple", "Graphite"};

    // ---- Text-size steps (app text scale; 1.0 = the default size) ----
    static final float[] TEXT_STEPS = {0.85f, 0.90f, 1.00f, 1.10f, 1.20f, 1.30f};

    // ---- Font pairs: regular and semibold asset files ----
    static final String[] FONT_NAMES = {"System", "Poppins", "Hind"};
    /**
     * Indexed by font, in parallel with FONT_NAMES. Each pair is regular then semibold. Entry 0 is
     * never read, because load() opens assets only when font > 0.
     */
    static final String[][] FONT_FILES = {
            null,
            {"fonts/Poppins-Regular.ttf", "fonts/Poppins-SemiBold.ttf"},
            {"fonts/Hind-Regular.ttf", "fonts/Hind-SemiBold.ttf"}
    };

    // ---- Home icon size (dp), corner steps and their names ----
    static final int[] ICON_DP = {40, 48, 56};
    /**
     * Indexed by corner; must stay the same length as CORNER_NAMES.
     */
    static final float[] CORNER_K = {0.55f, 1.0f, 1.45f};   // multiplies card radii
    static final String[] ICON_SIZE_NAMES = {"Small", "Medium", "Large"};
    static final String[] SHAPE_NAMES = {"Rounded", "Circle", "Square"};
    static final String[] CORNER_NAMES = {"Subtle", "Medium", "Round"};

    // ---- Live state, read by the painters ----
    static int font = 0;
    /**
     * Indexes into ICON_DP, SHAPE_NAMES and CORNER_K, kept in range by load().
     */
    static int iconSize = 1, shape = 0, corner = 1;
    /**
     * Always CORNER_K[corner]; both are set together in load().
     */
    static float cornerK = 1f;
    /**
     * The text scale in effect since the last load(). The text preview divides by it.
     */
    static float text = 1f;
    static boolean loaded = false;
    /**
     * Both are null unless font > 0 and both assets loaded.
     */
    static Typeface faceRegular, faceBold;
    static Typeface[] systemFaces;

    static final int CARD_PAD_DP = 14;

    // ---- Inner text sizes and dimensions of the page ----
    static final float SECTION_SP = 13f;    // "CHOOSE AN APPEARANCE" / "PERSONALISE"
    static final float ROW_SP = 14.5f;
    static final float SUB_SP = 12f;

    static final int SWATCH_DP = 34;
    static final int PREVIEW_W_DP = 84;
    static final int PREVIEW_H_DP = 168;
    static final int CARD_RADIUS_DP = 22;
    /**
     * Weak keys let views dropped by their window be collected. hooked stops hook() from adding a
     * second pair of listeners to the same root.
     */
    static final WeakHashMap<View, Boolean> hooked = new WeakHashMap<>();
    /**
     * Roots whose whole subtree walk() skips.
     */
    static final WeakHashMap<View, Boolean> protectedRoots = new WeakHashMap<>();
    /**
     * One dirty flag per hooked root, shared with that root's layout and pre-draw listeners.
     */
    final static WeakHashMap<View, boolean[]> dirty = new WeakHashMap<>();

    private ThemeStudio() {
    }

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("uct", Context.MODE_PRIVATE);
    }

    /** Loads the saved skin values into the static state. */
    static void load(Context c) {
        // Fills every static field from preferences and sets loaded. A stored accent of 0 means
        // none was saved; DynamicAccent435.resolve receives DEFAULT_ACCENT as its fallback, and
        // refresh is called before it.
        SharedPreferences sp = prefs(c);
        int stored = sp.getInt("tsAccent", 0);
        DynamicAccent435.refresh(c);
        accent = DynamicAccent435.resolve(c, stored, DEFAULT_ACCENT);
        // Each index is clamped so a stale or hand-edited value can never index past its array.
        font = clamp(sp.getInt("tsFont", 0), 0, FONT_NAMES.length - 1);
        iconSize = clamp(sp.getInt("tsIcon", 1), 0, ICON_DP.length - 1);
        shape = clamp(sp.getInt("tsShape", 0), 0, SHAPE_NAMES.length - 1);
        corner = clamp(sp.getInt("tsCorner", 1), 0, CORNER_K.length - 1);
        cornerK = CORNER_K[corner];
        text = clampF(sp.getFloat("tsText", 1f));

        // Faces are cleared first, so switching back to font 0 drops the previous pair.
        faceRegular = faceBold = null;
        if (font > 0) {
            try {
                // Both faces load in one try. If the semibold file fails, the regular face is
                // dropped too, so walk() never mixes a custom regular face with a system bold.
                faceRegular = Typeface.createFromAsset(c.getAssets(), FONT_FILES[font][0]);
                faceBold = Typeface.createFromAsset(c.getAssets(), FONT_FILES[font][1]);
            } catch (Throwable e) {
                faceRegular = faceBold = null;   // never strand a broken asset
                font = 0;
            }
        }
        // This is set even after falling back to font 0, so ensure() does not retry a broken
        // asset.
        loaded = true;
    }

    static void ensure(Context c) {
        if (!loaded) load(c);
    }

    /**
     * Bounds v to lo..hi when lo <= hi. For example, clamp(5, 0, 2) is 2 and clamp(-1, 0, 2) is 0.
     */
    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    /**
     * NaN maps to 1 because Math.max and Math.min would pass NaN through. The range matches the
     * ends of TEXT_STEPS, so 1.5 becomes 1.30 and 0.5 becomes 0.85.
     */
    static float clampF(float v) {
        return Float.isNaN(v) ? 1f : Math.max(0.85f, Math.min(1.30f, v));
    }

    /** True when the accent is not the default blue. */
    static boolean accentCustom() {
        return accent != DEFAULT_ACCENT;
    }

    /**
     * A configuration whose font scale is multiplied by the saved text size, or null while the
     * text size is the default.
     */
    static Configuration fontOverride(Context c) {
        // Saves the clamped scale in Ui450.appliedText even when it returns null. Within 0.01 of 1
        // counts as the default. For example, a device fontScale of 1.15 with a saved 1.10 gives
        // 1.265. Any throwable yields null, meaning no override.
        try {
            float scale = clampF(prefs(c).getFloat("tsText", 1f));
            Ui450.appliedText = scale;
            if (Math.abs(scale - 1f) < 0.01f) return null;
            Configuration o = new Configuration();
            o.fontScale = c.getResources().getConfiguration().fontScale * scale;
            return o;
        } catch (Throwable e) {
            return null;
        }
    }

    static boolean schedOn(SharedPreferences sp) {
        return sp != null && sp.getBoolean("tsSched", false);
    }

    /**
     * Times are minutes since midnight, so the defaults 1140 and 360 are 19:00 and 06:00. Equal
     * ends mean no dark window.
     */
    static boolean schedDark(SharedPreferences sp) {
        java.util.Calendar cal = java.util.Calendar.getInstance();
        int now = cal.get(java.util.Calendar.HOUR_OF_DAY) * 60 + cal.get(java.util.Calendar.MINUTE);
        int from = sp.getInt("nightFrom", 1140);
        int to = sp.getInt("nightTo", 360);
        if (from == to) return false;
        // The start minute is inclusive and the end minute exclusive. When from > to, the window
        // wraps midnight: with 1140..360, 23:00 (1380) and 05:00 (300) are dark, while 12:00 (720)
        // is not.
        return from < to ? (now >= from && now < to) : (now >= from || now < to);
    }

    /** Home tile size in dp for the chosen icon size. */
    static int tileDp() {
        return ICON_DP[iconSize];
    }

    /**
     * The rounded shape uses 14/48 of the tile: 48 dp gives 14 dp and 56 dp gives about 16.3 dp. A
     * circle uses half the tile. Square is a fixed 6 dp at every size.
     */
    static float tileRadiusDp() {
        float base = tileDp();
        if (shape == 1) return base / 2f;                   // circle
        if (shape == 2) return 6f;                          // square
        return base * 14f / 48f;                            // rounded
    }

    static int tilePadDp() {
        // 11/48 of the tile, rounded. 40 dp gives 9, 48 gives 11 and 56 gives 13.
        return Math.round(tileDp() * 11f / 48f);
    }

    /** Scales a card radius by the chosen corner step. */
    static float r(float baseDp) {
        // For example, a 22 dp radius with Subtle (0.55) gives 12.1 dp, and with Round (1.45)
        // gives 31.9 dp.
        return baseDp * cornerK;
    }

    /** True when any skin value is off its default. */
    static boolean skinActive() {
        // Only the accent and the font start the walker. A change limited to icon size, shape,
        // corners or text size leaves hook() inactive.
        return accentCustom() || font > 0;
    }

    // ============================================================ the walker

    /** Marks a root the walker must never touch. */
    static void protect(View v) {
        if (v != null) protectedRoots.put(v, Boolean.TRUE);
    }

    /** Recolours the accent and swaps fonts in the window's views, again after each layout. */
    static void hook(Window w) {
        try {
            if (w == null || !skinActive()) return;
            hook(w.getDecorView());
        } catch (Throwable ignored) {
        }
    }

    static void hook(Dialog d) {
        if (d != null) hook(d.getWindow());
    }

    /**
     * Registers the listeners at most once per root. If the skin is at its defaults, the root is
     * not recorded in hooked, so a later call made once a custom accent or font is active can
     * still hook it. Once registered, the listeners stay for the root's lifetime. If the skin
     * later returns to defaults, walk() still runs but changes nothing.
     */
    static void hook(View root) {
        if (root == null || hooked.containsKey(root) || !skinActive()) return;
        hooked.put(root, Boolean.TRUE);
        // Starts dirty so the first pre-draw after hooking walks the tree.
        final boolean[] dirty = {true};
        ThemeStudio.dirty.put(root, dirty);
        ViewTreeObserver vto = root.getViewTreeObserver();
        // A layout pass marks the tree dirty; the walk then runs before the next draw, and when
        // it changed something the frame is skipped and walked again, at most twice.
        vto.addOnGlobalLayoutListener(() -> dirty[0] = true);
        vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            int guard = 0;

            @Override
            public boolean onPreDraw() {
                // A clean tree draws at once and resets the count of skipped frames.
                if (!dirty[0]) {
                    guard = 0;
                    return true;
                }
                dirty[0] = false;
                boolean again = false;
                try {
                    again = walk(root, 0);
                } catch (Throwable ignored) {
                }
                // guard counts frames skipped in a row. After two skips, a walk that still reports
                // changes draws anyway rather than holding the frame back.
                if (again && guard++ < 2) return false;   // skip this frame and draw the next
                guard = 0;
                return true;
            }
        });
    }

    /**
     * Built once and cached. Styles 0 to 3 are NORMAL, BOLD, ITALIC and BOLD_ITALIC. Matching is
     * by reference, so a face counts as system only if it is one of these exact instances.
     */
    static Typeface[] systemFaces() {
        if (systemFaces != null) return systemFaces;
        java.util.ArrayList<Typeface> out = new java.util.ArrayList<>();
        out.add(Typeface.DEFAULT);
        out.add(Typeface.DEFAULT_BOLD);
        out.add(Typeface.SANS_SERIF);
        for (int s = 0; s < 4; s++) {
            out.add(Typeface.create(Typeface.DEFAULT, s));
            out.add(Typeface.create(Typeface.SANS_SERIF, s));
            out.add(Typeface.create((String) null, s));
            out.add(Typeface.create("sans-serif", s));
            out.add(Typeface.create("sans-serif-medium", s));
        }
        systemFaces = out.toArray(new Typeface[0]);
        return systemFaces;
    }

    static boolean isSystemFace(Typeface tf) {
        // A view with no face set counts as system, so plain TextViews also get the custom font.
        if (tf == null) return true;
        for (Typeface s : systemFaces()) if (s == tf) return true;
        return false;
    }

    static boolean isMediumFace(Typeface tf) {
        return tf == Typeface.create("sans-serif-medium", Typeface.NORMAL)
                || tf == Typeface.create("sans-serif-medium", Typeface.BOLD);
    }

    /**
     * Exact ARGB values treated as the stock blue. The first entry equals DEFAULT_ACCENT.
     */
    static final int[] DEFAULT_BLUES = {0xFF0878FF, 0xFF006BE9, 0xFF1A73E8};

    static boolean isDefaultBlue(int c) {
        for (int b : DEFAULT_BLUES) if (c == b) return true;
        return false;
    }

    /**
     * Walks one subtree and returns true when it changed any view, which hook() uses to decide
     * whether to redraw. It stops at depth 60, at WebViews, at protected roots and at views tagged
     * "rabex332PageHeader" or "tsKeep". A skipped view's children are skipped too, so tagging a
     * container keeps everything under it as it is.
     */
    static boolean walk(View v, int depth) {
        if (v == null || depth > 60 || protectedRoots.containsKey(v)) return false;
        if (v instanceof android.webkit.WebView) return false;
        if ("rabex332PageHeader".equals(v.getTag())) return false;
        if ("tsKeep".equals(v.getTag())) return false;       // opted out of the walker
        boolean changed = false;
        if (accentCustom()) changed |= tint(v);
        // EditTexts with input type 0 keep their face; every other TextView is considered.
        // faceRegular is checked as well because load() leaves it null whenever the assets failed.
        if (font > 0 && faceRegular != null && v instanceof android.widget.TextView
                && (!(v instanceof android.widget.EditText) || ((android.widget.EditText) v).getInputType() != 0)) {
            android.widget.TextView tv = (android.widget.TextView) v;
            Typeface tf = tv.getTypeface();
            // Only faces in systemFaces(), or no face at all, are replaced. An app-set face
            // outside that list stays. After one swap the view holds faceRegular or faceBold,
            // which are not system faces, so it is never swapped again.
            if (isSystemFace(tf)) {
                // This reads as (tf != null && tf.isBold()) || isMediumFace(tf). A medium weight
                // therefore maps to faceBold.
                boolean bold = tf != null && tf.isBold() || isMediumFace(tf);
                tv.setTypeface(bold ? faceBold : faceRegular);
                changed = true;
            }
        }
        if (v instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) v;
            // All children are walked even after a change, so one pass covers the whole tree.
            for (int i = 0; i < vg.getChildCount(); i++) changed |= walk(vg.getChildAt(i), depth + 1);
        }
        return changed;
    }

    /**
     * The empty state set matches every state, so it must stay last; placed first, it would hide
     * the checked colour.
     */
    static ColorStateList checkedList(int accent, int off) {
        return new ColorStateList(
                new int[][]{{android.R.attr.state_checked}, {}},
                new int[]{accent, off});
    }

    static int withAlpha(int color, int alpha) {
        // Replaces the alpha byte and keeps RGB; alpha is expected in 0..255. For example,
        // withAlpha(0xFF0878FF, 0x55) is 0x550878FF.
        return (alpha << 24) | (color & 0x00FFFFFF);
    }

    /**
     * Returns true only for changes that should trigger another walk. Link and highlight colours
     * are set without raising the flag, so they never cause a skipped frame. Switch is tested
     * before CompoundButton, and SeekBar before ProgressBar, because each is a subclass of the
     * other; swapping the order would tint them with the wrong calls.
     */
    static boolean tint(View v) {
        int a = accent;
        boolean did = false;
        if (v instanceof android.widget.Switch) {
            android.widget.Switch sw = (android.widget.Switch) v;
            ColorStateList have = sw.getThumbTintList();
            // Comparing the checked colour with the accent makes a second walk a no-op. That no-op
            // is what lets hook() stop skipping frames.
            if (have == null || have.getColorForState(new int[]{android.R.attr.state_checked}, 0) != a) {
                // The unchecked colour is kept from the existing list when there is one; otherwise
                // it falls back to a fixed grey.
                sw.setThumbTintList(checkedList(a, have != null ? have.getDefaultColor() : 0xFF8798AF));
                ColorStateList tracks = sw.getTrackTintList();
                // The checked track is the accent at 0x66 alpha, for example 0x660878FF for the
                // default blue.
                sw.setTrackTintList(checkedList(withAlpha(a, 0x66),
                        tracks == null ? 0xFFDCE8F5 : tracks.getDefaultColor()));
                did = true;
            }
        } else if (v instanceof android.widget.CompoundButton) {
            android.widget.CompoundButton cb = (android.widget.CompoundButton) v;
            ColorStateList have = cb.getButtonTintList();
            if (have == null || have.getColorForState(new int[]{android.R.attr.state_checked}, 0) != a) {
                cb.setButtonTintList(checkedList(a, have != null ? have.getDefaultColor() : 0xFF8798AF));
                did = true;
            }
        }
        if (v instanceof android.widget.SeekBar) {
            android.widget.SeekBar sb = (android.widget.SeekBar) v;
            ColorStateList have = sb.getProgressTintList();
            if (have == null || have.getDefaultColor() != a) {
                sb.setProgressTintList(ColorStateList.valueOf(a));
                sb.setThumbTintList(ColorStateList.valueOf(a));
                did = true;
            }
        } else if (v instanceof android.widget.ProgressBar) {
            android.widget.ProgressBar pb = (android.widget.ProgressBar) v;
            ColorStateList have = pb.getProgressTintList();
            if (have == null || have.getDefaultColor() != a) {
                pb.setProgressTintList(ColorStateList.valueOf(a));
                pb.setIndeterminateTintList(ColorStateList.valueOf(a));
                did = true;
            }
        }
        if (v instanceof android.widget.TextView) {
            android.widget.TextView tv = (android.widget.TextView) v;
            // Only text that is exactly one of DEFAULT_BLUES is recoloured. Any other colour,
            // including a blue with different alpha, is kept.
            if (isDefaultBlue(tv.getCurrentTextColor())) {
                tv.setTextColor(a);
                did = true;
            }
            // Links and the selection highlight follow the accent too.
            ColorStateList links = tv.getLinkTextColors();
            if (links == null || links.getDefaultColor() != a) tv.setLinkTextColor(a);
            if (tv.getHighlightColor() != withAlpha(a, 0x55)) tv.setHighlightColor(withAlpha(a, 0x55));
        }
        // Filled backgrounds whose colour is a default blue are repainted with the accent.
        Drawable bg = v.getBackground();
        if (bg instanceof GradientDrawable) {
            GradientDrawable gd = (GradientDrawable) bg;
            // Throwable is caught so a drawable that cannot report its fill never stops the rest
            // of the walk.
            try {
                ColorStateList fill = gd.getColor();
                if (fill != null && isDefaultBlue(fill.getDefaultColor())) {
                    // mutate() comes before setColor so the new fill does not spread to other
                    // views that share this drawable's state.
                    gd.mutate();
                    gd.setColor(a);
                    did = true;
                }
            } catch (Throwable ignored) {
            }
        }
        return did;
    }

    // ============================================================ the draft (pending choices, saved on Apply)

    static final class Draft {
        int theme;
        int acc;
        float text;
        int font, icon, shape, corner;
        boolean sched, smooth;
        int from, to;

        boolean differs(Draft o) {
            // Text is compared with a 0.01 tolerance. That is safely below the 0.05 gap between
            // TEXT_STEPS.
            return acc != o.acc || font != o.font || icon != o.icon || shape != o.shape
                    || corner != o.corner || Math.abs(text - o.text) > 0.01f;
        }
    }

    /**
     * Values are clamped to 0..2 because each choice has three entries. Theme 2 is "System" in the
     * page's labels. acc is the raw stored value, where 0 means no saved accent; accentOf()
     * resolves it.
     */
    static Draft current(MainActivity a) {
        SharedPreferences sp = a.sp;
        Draft d = new Draft();
        d.theme = clamp(sp.getInt("theme", 2), 0, 2);
        d.acc = sp.getInt("tsAccent", 0);
        d.font = clamp(sp.getInt("tsFont", 0), 0, 2);
        d.icon = clamp(sp.getInt("tsIcon", 1), 0, 2);
        d.shape = clamp(sp.getInt("tsShape", 0), 0, 2);
        d.corner = clamp(sp.getInt("tsCorner", 1), 0, 2);
        d.text = clampF(sp.getFloat("tsText", 1f));
        d.sched = sp.getBoolean("tsSched", false);
        d.smooth = !sp.getBoolean("reduceAnim", false);
        d.from = sp.getInt("nightFrom", 1140);
        d.to = sp.getInt("nightTo", 360);
        return d;
    }

    /** The accent a pending choice resolves to. */
    static int accentOf(Draft d) {
        return DynamicAccent435.resolve(null, d.acc, DEFAULT_ACCENT);
    }

    // ============================================================ the page

    /** Builds and shows the Themes page. */
    static void show(MainActivity a) {
        ensure(a);
        LinearLayout body = a.mbody();
        Dialog dlg = a.mpage("Themes", body);

        final Draft snapshot = current(a);         // the values at open
        final Draft s = current(a);
        final boolean darkAtOpen = a.dark();
        final int text1 = a.cText();
        final int sub = a.cSub();

        // Runnables that repaint the previews for the pending choices.
        final java.util.ArrayList<Runnable> live = new java.util.ArrayList<>();
        final java.util.ArrayList<MiniHome> minis = new java.util.ArrayList<>();
        // The Apply refresher is created after repaint, so repaint reaches it through this holder.
        // It stays null until near the end of show().
        final Runnable[] chrome = new Runnable[1];   // refreshes the Apply button
        final Runnable repaint = () -> {
            for (Runnable r : live) r.run();
            for (MiniHome m : minis) {
                m.acc = accentOf(s);
                m.shape = s.shape;
                m.icon = s.icon;
                m.selected = s.theme == minis.indexOf(m) && !s.sched;
                m.invalidate();
            }
            if (chrome[0] != null) chrome[0].run();
        };

        // ================= Choose an appearance =================
        body.addView(section(a, "Choose an appearance"));
        LinearLayout cardA = card(a);
        LinearLayout row = new LinearLayout(a);
        row.setGravity(Gravity.CENTER_HORIZONTAL);
        row.setPadding(0, a.dp(4), 0, a.dp(2));
        final String[] labels = {"Light", "Dark", "System"};
        final java.util.ArrayList<Radio> radios = new java.util.ArrayList<>();
        for (int i = 0; i < 3; i++) {
            LinearLayout cell = new LinearLayout(a);
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);

            MiniHome ph = new MiniHome(a, i == 1, i == 2);
            ph.acc = accentOf(s);
            ph.shape = s.shape;
            ph.icon = s.icon;
            // Outline the preview of the current mode.
            ph.selected = s.theme == i && !s.sched;
            minis.add(ph);
            cell.addView(ph, new LinearLayout.LayoutParams(a.dp(PREVIEW_W_DP), a.dp(PREVIEW_H_DP)));

            TextView lb = a.tv(labels[i], ROW_SP - 1.5f, text1);
            lb.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            llp.topMargin = a.dp(8);
            cell.addView(lb, llp);

            Radio r = new Radio(a, s.theme == i && !s.sched, sub);
            radios.add(r);
            LinearLayout.LayoutParams rlp = new LinearLayout.LayoutParams(a.dp(22), a.dp(22));
            rlp.topMargin = a.dp(6);
            cell.addView(r, rlp);

            final int idx = i;
            // A mode choice is saved and applied at once, not through Apply.
            cell.setOnClickListener(v -> pickTheme(a, idx));
            RabexMotion.press(cell);
            cell.setContentDescription(UiText.f("%s appearance", UiText.t(labels[i])));
            row.addView(cell, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        }
        live.add(() -> {
            for (int i = 0; i < radios.size(); i++) radios.get(i).on = s.theme == i && !s.sched;
            for (Radio r : radios) r.invalidate();
        });
        cardA.addView(row);
        body.addView(cardA, cardLp(a));

        // ================= Personalise =================
        body.addView(section(a, "Personalise"));
        LinearLayout cardP = card(a);

        cardP.addView(label(a, "palette_fallback", "Accent colour",
                "Buttons, switches, links and progress. The top header keeps its colour."));
        android.widget.HorizontalScrollView hs = new android.widget.HorizontalScrollView(a);
        hs.setHorizontalScrollBarEnabled(false);
        LinearLayout strip = new LinearLayout(a);
        strip.setPadding(a.dp(2), a.dp(8), a.dp(2), a.dp(6));
        hs.addView(strip);
        java.util.ArrayList<Swatch> swatches = new java.util.ArrayList<>();
        for (int i = 0; i < PRESETS.length; i++) {
            final int c = PRESETS[i];
            Swatch sw = new Swatch(a, c, false);
            sw.setContentDescription(UiText.t(PRESET_NAMES[i]));
            swatches.add(sw);
            sw.setOnClickListener(v -> {
                // DEFAULT_ACCENT is stored as 0, the same value as no saved accent. Picking blue
                // on a fresh install therefore does not count as a change in differs().
                s.acc = c == DEFAULT_ACCENT ? 0 : c;
                repaint.run();
            });
            RabexMotion.press(sw);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(a.dp(SWATCH_DP), a.dp(SWATCH_DP));
            lp.rightMargin = a.dp(10);
            strip.addView(sw, lp);
        }
        final Swatch custom = new Swatch(a, 0, true);
        custom.setContentDescription(UiText.t("Custom colour"));
        custom.setOnClickListener(v -> colorPicker(a, accentOf(s), c -> {
            s.acc = c == DEFAULT_ACCENT ? 0 : c;
            repaint.run();
        }));
        RabexMotion.press(custom);
        strip.addView(custom, new LinearLayout.LayoutParams(a.dp(SWATCH_DP), a.dp(SWATCH_DP)));
        live.add(() -> {
            int have = accentOf(s);
            boolean named = false;
            for (Swatch sw : swatches) {
                sw.on = sw.color == have;
                named |= sw.on;
                sw.invalidate();
            }
            // The custom swatch is selected only when no preset matches the pending accent
            // exactly.
            custom.on = !named;
            custom.color = named ? 0 : have;   // 0 = the rainbow wheel
            custom.invalidate();
        });
        cardP.addView(hs);
        DynamicAccent435.row(a, cardP, () -> s.acc, () -> { s.acc = 1; repaint.run(); },
                live, swatches, custom);

        cardP.addView(divider(a));

        final TextView percent = a.tv("", SUB_SP + 0.5f, sub);
        LinearLayout textRow = labelWithValue(a, "text_fields", "Text size",
                "Rabex Browser menus and pages (not websites)", percent);
        cardP.addView(textRow);
        LinearLayout trackRow = new LinearLayout(a);
        trackRow.setGravity(Gravity.CENTER_VERTICAL);
        trackRow.setPadding(0, a.dp(4), 0, a.dp(4));
        TextView lo = a.tv("A", SUB_SP, sub);
        TextView hi = a.tv("A", ROW_SP + 4.5f, sub);
        // Tagged so the walker keeps these size markers in their own face and colour.
        lo.setTag("tsKeep");
        hi.setTag("tsKeep");
        final SeekBar seek = new SeekBar(a);
        // Progress 0..5 indexes TEXT_STEPS.
        seek.setMax(TEXT_STEPS.length - 1);
        seek.setProgress(stepOf(s.text));
        tintSeek(seek, accentOf(s));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar sb, int p, boolean u) {
                s.text = TEXT_STEPS[p];
                repaint.run();
            }

            public void onStartTrackingTouch(SeekBar sb) {
            }

            public void onStopTrackingTouch(SeekBar sb) {
            }
        });
        trackRow.addView(lo);
        trackRow.addView(seek, new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        trackRow.addView(hi);
        cardP.addView(trackRow);

        final TextView sample = a.tv(UiText.t("Aa \u2014 sample text"), ROW_SP, text1);
        sample.setPadding(a.dp(4), 0, 0, a.dp(4));
        cardP.addView(sample);
        live.add(() -> {
            // For example, 1.10 shows "110%".
            percent.setText(Math.round(s.text * 100f) + "%");
            // Divide by the scale already applied so the sample is not scaled twice.
            sample.setTextSize(s.text * ROW_SP / Math.max(0.5f, ThemeStudio.text));
            tintSeek(seek, accentOf(s));
        });
        // Website text zoom, separate from the app text size above.
        cardP.addView(a.mrow("Website text size", a.sp.getInt("textZoom", 90) + "%", () ->
                a.ab().setTitle(UiText.t("Website text size"))
                        .setItems(UiText.t(SettingsRoutePolicy.textZoomLabels()), (d, w) -> {
                            // The chosen index w indexes both the zoom labels and these values.
                            int[] zoomValues = SettingsRoutePolicy.textZoomValues();
                            a.sp.edit().putInt("textZoom", zoomValues[w]).apply();
                            a.applySettingsAll();
                            RabexToast.show(a, UiText.t("Website text ") + zoomValues[w] + "%", 0);
                        }).show()));

        cardP.addView(divider(a));

        cardP.addView(label(a, "font_download", "Font style", "Hindi and English supported"));
        cardP.addView(chips(a, FONT_NAMES, () -> s.font, v -> {
            s.font = v;
            repaint.run();
        }, live, s));

        cardP.addView(divider(a));

        cardP.addView(label(a, "grid_view", "Home icon size", null));
        cardP.addView(chips(a, ICON_SIZE_NAMES, () -> s.icon, v -> {
            s.icon = v;
            repaint.run();
        }, live, s));
        cardP.addView(label(a, "interests", "Home icon shape", null));
        cardP.addView(chips(a, SHAPE_NAMES, () -> s.shape, v -> {
            s.shape = v;
            repaint.run();
        }, live, s));

        cardP.addView(divider(a));

        cardP.addView(label(a, "layers", "Card corners", null));
        cardP.addView(chips(a, CORNER_NAMES, () -> s.corner, v -> {
            s.corner = v;
            repaint.run();
        }, live, s));

        body.addView(cardP, cardLp(a));

        // ================= Wallpaper =================
        body.addView(section(a, "Wallpaper"));
        LinearLayout cardW = card(a);
        cardW.addView(a.mrow("Wallpapers", "Rabex Browser, album and colour",
                () -> a.showWallpaperPage()));
        cardW.addView(a.mrow("Choose from gallery", null, () -> {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_GET_CONTENT);
            i.setType("image/*");
            try {
                a.startActivityForResult(i, 7701);
            } catch (Exception e) {
                RabexToast.show(a, "No gallery app", 0);
            }
        }));
        body.addView(cardW, cardLp(a));

        // ================= Dark mode =================
        body.addView(section(a, "Dark mode"));
        LinearLayout cardD = card(a);
        final View[] schedRows = new View[2];
        // The schedule switch is saved at once. If it flips the current mode, the whole theme
        // switches; otherwise only the page repaints.
        cardD.addView(a.mtog("Dark mode on a schedule",
                "Turns Rabex Browser dark between the times below. Choose System above to follow the phone.",
                s.sched, (b, on) -> {
                    a.sp.edit().putBoolean("tsSched", on).apply();
                    s.sched = on;
                    for (View r : schedRows) {
                        if (r != null) r.setAlpha(on ? 1f : 0.45f);
                    }
                    if (a.dark() != darkAtOpen) a.themeModeSwitch("themestudio");
                    else repaint.run();
                }));
        schedRows[0] = a.mrow("Starts", a.hm(s.from), () -> a.themedTimePicker((tp, h, m) -> {
            // Stored as minutes since midnight, so 19:30 becomes 1170.
            a.sp.edit().putInt("nightFrom", h * 60 + m).apply();
            afterSched(a, dlg, darkAtOpen);
        }, s.from / 60, s.from % 60, false).show());
        schedRows[1] = a.mrow("Ends", a.hm(s.to), () -> a.themedTimePicker((tp, h, m) -> {
            a.sp.edit().putInt("nightTo", h * 60 + m).apply();
            afterSched(a, dlg, darkAtOpen);
        }, s.to / 60, s.to % 60, false).show());
        for (View r : schedRows) {
            // Both rows exist here. They are dimmed to 0.45 alpha while the schedule is off.
            r.setAlpha(s.sched ? 1f : 0.45f);
            cardD.addView(r);
        }
        body.addView(cardD, cardLp(a));

        // ================= Motion =================
        body.addView(section(a, "Motion"));
        LinearLayout cardM = card(a);
        cardM.addView(a.mtog("Smooth animations", "Fades, page slides and moving wallpaper",
                s.smooth, (b, on) -> {
                    // Stored inverted: reduceAnim true means smooth animations are off.
                    a.sp.edit().putBoolean("reduceAnim", !on).apply();
                    LogoSheen.resumed();
                    if (!on) a.stopParallax();
                    else a.startParallax();
                }));
        body.addView(cardM, cardLp(a));

        // ================= Theme file =================
        body.addView(section(a, "Theme file"));
        LinearLayout cardF = card(a);
        cardF.addView(a.mrow("Export theme", "Save as a file", () -> exportTheme(a)));
        cardF.addView(a.mrow("Import theme", "From a Rabex Browser theme file", () -> importTheme(a, dlg)));
        cardF.addView(a.mrow("Reset to default", null, () ->
                a.ab().setTitle(UiText.t("Reset theme?"))
                        .setMessage(UiText.t("Accent, text size, font, icons, corners and the dark schedule go back to Rabex Browser defaults. Your wallpaper stays."))
                        .setPositiveButton(UiText.t("Reset"), (d2, w) -> reset(a))
                        .setNegativeButton(UiText.t("Cancel"), null).show()));
        body.addView(cardF, cardLp(a));

        // ================= Apply button =================
        // A spacer so the last card never sits under the floating button.
        body.addView(new View(a), new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(84)));

        FrameLayout frame = new FrameLayout(a);
        // Tagged so the walker leaves the Apply button's face and colours to the chrome runnable.
        frame.setTag("tsKeep");
        final TextView apply = a.tv("Apply changes", ROW_SP + 0.5f, 0xFFFFFFFF);
        apply.setGravity(Gravity.CENTER);
        apply.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(a.dp(26));
        apply.setBackground(fill);
        apply.setElevation(a.dp(4));
        apply.setOnClickListener(v -> commit(a, s));
        RabexMotion.press(apply);
        FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, a.dp(52), Gravity.BOTTOM);
        // Keeps the button above the navigation bar.
        bp.setMargins(a.dp(20), 0, a.dp(20), a.dp(20) + navBar(a));
        frame.addView(apply, bp);

        chrome[0] = () -> {
            // Apply shows only while a saved field differs from the values at open. The fade-in
            // runs only on the hidden-to-visible edge, so repeated repaints do not restart it.
            boolean dirty = s.differs(snapshot);
            // The button fill follows the pending accent even while the button is hidden.
            fill.setColor(accentOf(s));
            if (dirty && apply.getVisibility() != View.VISIBLE) {
                apply.setVisibility(View.VISIBLE);
                apply.setAlpha(0f);
                apply.setTranslationY(a.dp(24));
                apply.animate().alpha(1f).translationY(0f).setDuration(220).start();
            } else if (!dirty) apply.setVisibility(View.GONE);
        };
        apply.setVisibility(View.GONE);
        try {
            Window w = dlg.getWindow();
            // The frame covers the whole decor view so Gravity.BOTTOM places the button at the
            // window's bottom. If adding it throws, the page opens without an Apply button.
            if (w != null) ((ViewGroup) w.getDecorView()).addView(frame,
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT));
        } catch (Throwable ignored) {
        }
        frame.setClickable(false);   // only the button itself takes a tap
        frame.setFocusable(false);

        // The first repaint runs before show(), so radios, chips, the percent label and the Apply
        // state are right on the first frame.
        repaint.run();
        dlg.show();
        // Runs after show() so the dialog window exists. With default skin values, hook() does
        // nothing.
        hook(dlg);   // recolour this page's controls
    }

    /**
     * If the saved times change the mode, the theme switches. Otherwise the page is dismissed and
     * rebuilt from saved preferences, which drops choices not yet applied.
     */
    static void afterSched(MainActivity a, Dialog dlg, boolean darkAtOpen) {
        // If the new schedule changes the mode now, switch themes; else rebuild the page.
        if (a.dark() != darkAtOpen) a.themeModeSwitch("themestudio");
        else {
            try {
                dlg.dismiss();
            } catch (Throwable ignored) {
            }
            show(a);
        }
    }

    /** Picks Light, Dark or System and turns the dark schedule off. */
    static void pickTheme(MainActivity a, int mode) {
        SharedPreferences.Editor e = a.sp.edit();
        boolean turningOffSchedule = a.sp.getBoolean("tsSched", false);
        // Returns early only when the mode is unchanged and the schedule is already off. Otherwise
        // it writes both values and switches.
        if (a.sp.getInt("theme", 2) == mode && !turningOffSchedule) return;
        e.putInt("theme", mode).putBoolean("tsSched", false);
        e.apply();
        a.themeModeSwitch("themestudio");
    }

    static void commit(MainActivity a, Draft s) {
        // noSplash and reopen are written in the same edit as the skin values. load() then
        // refreshes the static state before Ui450.applyTheme runs.
        a.sp.edit()
                .putInt("tsAccent", s.acc)
                .putFloat("tsText", s.text)
                .putInt("tsFont", s.font)
                .putInt("tsIcon", s.icon)
                .putInt("tsShape", s.shape)
                .putInt("tsCorner", s.corner)
                .putBoolean("noSplash", true)
                .putString("reopen", "themestudio")
                .apply();
        load(a);
        a.persistTabs();
        Ui450.applyTheme(a);
    }

    static void reset(MainActivity a) {
        SharedPreferences.Editor e = a.sp.edit();
        // Removing the keys makes load() fall back to accent 0, font 0, icon 1, shape 0, corner 1
        // and text 1. The night times and the wallpaper are not touched; only the schedule switch
        // is removed.
        for (String k : new String[]{"tsAccent", "tsText", "tsFont", "tsIcon", "tsShape",
                "tsCorner", "tsSched"}) e.remove(k);
        e.putInt("theme", 2).putBoolean("reduceAnim", false).putBoolean("noSplash", true)
                .putString("reopen", "themestudio").apply();
        load(a);
        a.persistTabs();
        Ui450.applyTheme(a);
    }

    // ============================================================ theme files

    /** Preference keys written to and read from a theme file. */
    static final String[] KEYS_INT = {"theme", "tsAccent", "tsFont", "tsIcon", "tsShape",
            "tsCorner", "nightFrom", "nightTo"};
    /**
     * Export writes only keys that are present, so an import leaves the receiver's values for any
     * keys absent from the file.
     */
    static final String[] KEYS_BOOL = {"tsSched", "reduceAnim"};

    static void exportTheme(MainActivity a) {
        try {
            JSONObject j = new JSONObject();
            // applyImport rejects any file whose version marker is not exactly 1.
            j.put("rabexTheme", 1);
            SharedPreferences sp = a.sp;
            for (String k : KEYS_INT) if (sp.contains(k)) j.put(k, sp.getInt(k, 0));
            for (String k : KEYS_BOOL) if (sp.contains(k)) j.put(k, sp.getBoolean(k, false));
            // tsText is always written, clamped, because it is a float and not in KEYS_INT.
            j.put("tsText", clampF(sp.getFloat("tsText", 1f)));
            int wall = sp.getInt("wall", -1);
            // Uses the same 25..44 range that applyImport accepts.
            if (wall >= 25 && wall <= 44) j.put("wall", wall);
            File f = new File(a.getCacheDir(), "rabex-theme.json");
            try (FileOutputStream fos = new FileOutputStream(f)) {
                fos.write(j.toString(2).getBytes("UTF-8"));
            }
            PdfUi.Saved saved = PdfUi.save(a, f, "RABEX-theme.json", "application/json");
            RabexToast.show(a, UiText.t(Store451.themeSaved()) + saved.name, 1);
        } catch (Throwable e) {
            RabexToast.show(a, "Could not save the theme file", 0);
        }
    }

    static void importTheme(MainActivity a, Dialog dlg) {
        try {
            PdfUi.pick(a, "application/json,text/plain,application/octet-stream", false, uris -> {
                // Only the first picked file is used.
                if (uris == null || uris.isEmpty()) return;
                Uri u = uris.get(0);
                Misc452r3.themeImport(a, u);
            });
        } catch (Throwable e) {
            RabexToast.show(a, "No file picker", 0);
        }
    }

    /**
     * Any throwable before apply() rejects the whole file and leaves preferences unchanged. That
     * includes a wrong type for any key, because the edits are only staged in the editor until
     * then.
     */
    static void applyImport(MainActivity a, Uri u) {
        try {
            byte[] all;
            try (InputStream in = a.getContentResolver().openInputStream(u)) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                byte[] b = new byte[4096];
                int n;
                while ((n = in.read(b)) > 0) {
                    o.write(b, 0, n);
                    // Reading fails once more than 65536 bytes have arrived.
                    if (o.size() > 65536) throw new Exception("too big");
                }
                all = o.toByteArray();
            }
            JSONObject j = new JSONObject(new String(all, "UTF-8"));
            if (j.optInt("rabexTheme", 0) != 1) throw new Exception("not a theme");
            SharedPreferences.Editor e = a.sp.edit();
            // Values are clamped to the same ranges as current() and load(). tsAccent is taken
            // unchanged.
            if (j.has("theme")) e.putInt("theme", clamp(j.getInt("theme"), 0, 2));
            if (j.has("tsAccent")) e.putInt("tsAccent", j.getInt("tsAccent"));
            for (String k : new String[]{"tsFont", "tsIcon", "tsShape", "tsCorner"})
                if (j.has(k)) e.putInt(k, clamp(j.getInt(k), 0, 2));
            // 0..1439 covers every minute of a day.
            for (String k : new String[]{"nightFrom", "nightTo"})
                if (j.has(k)) e.putInt(k, clamp(j.getInt(k), 0, 1439));
            for (String k : KEYS_BOOL) if (j.has(k)) e.putBoolean(k, j.getBoolean(k));
            if (j.has("tsText")) e.putFloat("tsText", clampF((float) j.getDouble("tsText")));
            // Only wallpaper numbers 25 to 44 are taken from a file.
            if (j.has("wall")) {
                int w = j.getInt("wall");
                if (w >= 25 && w <= 44) e.putInt("wall", w);
            }
            e.putBoolean("noSplash", true).putString("reopen", "themestudio").apply();
            load(a);
            a.persistTabs();
            Ui450.applyTheme(a);
        } catch (Throwable e) {
            RabexToast.show(a, "This is not a Rabex Browser theme file", 0);
        }
    }

    // ============================================================ small view factories

    static int navBar(Context c) {
        try {
            int id = c.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            // Returns 0 when the platform has no such dimen.
            return id > 0 ? c.getResources().getDimensionPixelSize(id) : 0;
        } catch (Throwable e) {
            return 0;
        }
    }

    static TextView section(MainActivity a, String s) {
        TextView t = a.tv(s, SECTION_SP, a.cSub());
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setPadding(a.dp(18), a.dp(16), 0, a.dp(6));
        return t;
    }

    static LinearLayout card(MainActivity a) {
        LinearLayout l = new LinearLayout(a);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(a.dp(CARD_PAD_DP), a.dp(10), a.dp(CARD_PAD_DP), a.dp(10));
        SettingsFinish finish = new SettingsFinish(a.dark(), a.dp(CARD_RADIUS_DP), 0)
                .glass(a, 14);
        finish.grouped = true;
        l.setBackground(finish);
        return l;
    }

    static LinearLayout.LayoutParams cardLp(MainActivity a) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, a.dp(2), 0, a.dp(6));
        return lp;
    }

    static View divider(MainActivity a) {
        View v = new View(a);
        v.setBackgroundColor(a.dark() ? 0x22FFFFFF : 0x14000000);
        // A hairline.
        int h = Math.max(1, a.dp(1) / 2 + 1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, h);
        lp.setMargins(0, a.dp(8), 0, a.dp(8));
        v.setLayoutParams(lp);
        return v;
    }

    /** A glyph tinted with the accent. */
    static View icon(MainActivity a, String gem) {
        // "palette_fallback" is shown with the "water_drop" glyph.
        if ("palette_fallback".equals(gem)) gem = "water_drop";
        // Painted with the accent saved at build time and tagged so the walker never recolours it.
        TextView t = PdfUi.icon(a, gem, ROW_SP + 5.5f, accent);
        t.setTag("tsKeep");   // kept out of the walker
        return t;
    }

    /** icon + title/sub column + optional trailing view */
    static LinearLayout label(MainActivity a, String gem, String title, String sub) {
        return labelWithValue(a, gem, title, sub, null);
    }

    static LinearLayout labelWithValue(MainActivity a, String gem, String title, String sub, TextView value) {
        LinearLayout r = new LinearLayout(a);
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(0, a.dp(6), 0, a.dp(2));
        r.addView(icon(a, gem), new LinearLayout.LayoutParams(a.dp(28), a.dp(28)));
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(a.dp(10), 0, 0, 0);
        col.addView(a.tv(title, ROW_SP, a.cText()));
        if (sub != null) col.addView(a.tv(sub, SUB_SP, a.cSub()));
        r.addView(col, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        if (value != null) r.addView(value);
        return r;
    }

    interface IntGet {
        int get();
    }

    interface IntSet {
        void set(int v);
    }

    interface ColorCb {
        void picked(int c);
    }

    /** A row of chips of which one is selected. */
    static LinearLayout chips(MainActivity a, String[] names, IntGet get, IntSet set,
                              java.util.ArrayList<Runnable> live, Draft s) {
        // The selected chip's index comes from get. Its fill and stroke follow the pending accent,
        // not the saved one.
        LinearLayout row = new LinearLayout(a);
        row.setPadding(a.dp(38), a.dp(6), 0, a.dp(6));
        final java.util.ArrayList<TextView> chips = new java.util.ArrayList<>();
        for (int i = 0; i < names.length; i++) {
            TextView c = a.tv(names[i], SUB_SP + 1f, a.cText());
            c.setGravity(Gravity.CENTER);
            c.setPadding(a.dp(14), 0, a.dp(14), 0);
            c.setTag("tsKeep");
            final int idx = i;
            c.setOnClickListener(v -> set.set(idx));
            RabexMotion.press(c);
            chips.add(c);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, a.dp(34));
            lp.rightMargin = a.dp(8);
            row.addView(c, lp);
        }
        // Repaints every chip for the current selection.
        live.add(() -> {
            int sel = get.get();
            int acc = accentOf(s);
            for (int i = 0; i < chips.size(); i++) {
                TextView c = chips.get(i);
                boolean on = i == sel;
                // A new drawable is created on each repaint, so chips never share background
                // state.
                GradientDrawable g = new GradientDrawable();
                g.setCornerRadius(a.dp(17));
                g.setColor(on ? acc : (a.dark() ? 0xFF22313F : 0xFFF1F5FA));
                g.setStroke(Math.max(1, a.dp(0.7f)),
                        on ? acc : (a.dark() ? 0xFF2F4255 : 0xFFDCE6F0));
                c.setBackground(g);
                c.setTextColor(on ? 0xFFFFFFFF : a.cText());
            }
        });
        return row;
    }

    /**
     * Returns the index of the nearest step. The comparison is strict, so a tie keeps the lower
     * index. For example, 1.04 gives 2 (1.00) and 1.06 gives 3 (1.10).
     */
    static int stepOf(float v) {
        int best = 2;
        float bd = 9f;
        for (int i = 0; i < TEXT_STEPS.length; i++) {
            if (Math.abs(TEXT_STEPS[i] - v) < bd) {
                bd = Math.abs(TEXT_STEPS[i] - v);
                best = i;
            }
        }
        return best;
    }

    /** Tints a seek bar and tags it so the walker leaves it alone. */
    static void tintSeek(SeekBar sb, int color) {
        sb.setProgressTintList(ColorStateList.valueOf(color));
        sb.setThumbTintList(ColorStateList.valueOf(color));
        // The tag keeps the walker from overriding the preview colour with the saved accent.
        sb.setTag("tsKeep");
    }

    // ============================================================ the inline colour picker

    /** A small HSV picker: a live preview, three sliders and a hex field. */
    static void colorPicker(MainActivity a, int current, ColorCb cb) {
        // Hue runs 0..360. Saturation and value run 0..100 on the sliders and map to 0..1 in hsv.
        // upd stops the hex field and the sliders from feeding each other in a loop.
        final float[] hsv = new float[3];
        android.graphics.Color.colorToHSV(current, hsv);
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(a.dp(22), a.dp(10), a.dp(22), 0);

        View preview = new View(a);
        GradientDrawable pg = new GradientDrawable();
        pg.setCornerRadius(a.dp(14));
        pg.setColor(current);
        preview.setBackground(pg);
        root.addView(preview, new LinearLayout.LayoutParams(-1, a.dp(48)));

        EditText hex = new EditText(a);
        hex.setSingleLine(true);
        hex.setTextColor(a.cText());
        hex.setText(String.format("#%06X", 0xFFFFFF & current));
        hex.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        SeekBar[] bars = new SeekBar[3];
        String[] names = {"Colour", "Strength", "Brightness"};
        int[] maxes = {360, 100, 100};
        final boolean[] upd = {false};
        Runnable refresh = () -> {
            int c = android.graphics.Color.HSVToColor(hsv);
            pg.setColor(c);
            for (SeekBar s : bars) if (s != null) tintSeek(s, c);
            // upd is held while the hex text is rewritten, so afterTextChanged ignores that edit.
            if (!upd[0]) {
                upd[0] = true;
                hex.setText(String.format("#%06X", 0xFFFFFF & c));
                upd[0] = false;
            }
        };
        for (int i = 0; i < 3; i++) {
            root.addView(a.tv(names[i], SUB_SP + 0.5f, a.cSub()));
            SeekBar s = new SeekBar(a);
            s.setMax(maxes[i]);
            s.setProgress(Math.round(i == 0 ? hsv[0] : hsv[i] * 100f));
            bars[i] = s;
            final int ix = i;
            s.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar s2, int p, boolean u) {
                    // Only drags change hsv. Progress set from the hex field does not feed rounded
                    // values back.
                    if (!u) return;
                    hsv[ix] = ix == 0 ? p : p / 100f;
                    refresh.run();
                }

                public void onStartTrackingTouch(SeekBar s2) {
                }

                public void onStopTrackingTouch(SeekBar s2) {
                }
            });
            root.addView(s);
        }
        root.addView(hex);
        hex.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence q, int st, int c, int af) {
            }

            public void onTextChanged(CharSequence q, int st, int b, int c) {
            }

            public void afterTextChanged(Editable ed) {
                if (upd[0]) return;
                try {
                    String h = ed.toString().trim();
                    if (!h.startsWith("#")) h = "#" + h;
                    // Only full #RRGGBB input is used. Partial text waits, and an 8-digit ARGB
                    // value (length 9) is ignored.
                    if (h.length() != 7) return;
                    android.graphics.Color.colorToHSV(android.graphics.Color.parseColor(h), hsv);
                    // While upd is set, refresh leaves the hex text as the user typed it.
                    upd[0] = true;
                    bars[0].setProgress(Math.round(hsv[0]));
                    bars[1].setProgress(Math.round(hsv[1] * 100));
                    bars[2].setProgress(Math.round(hsv[2] * 100));
                    refresh.run();
                    upd[0] = false;
                } catch (Throwable ignored) {
                }
            }
        });

        refresh.run();
        a.ab().setTitle(UiText.t("Custom accent")).setView(root)
                .setPositiveButton(UiText.t("Use colour"), (d, w) -> {
                    int picked = android.graphics.Color.HSVToColor(hsv);
                    // Refuse near-white colours: buttons draw white text on the accent.
                    float[] chk = new float[3];
                    android.graphics.Color.colorToHSV(picked, chk);
                    // For example, #F0F0F0 has value about 0.94 and saturation 0, so it is
                    // refused.
                    if (chk[2] > 0.92f && chk[1] < 0.15f) {
                        RabexToast.show(a, "Too light for buttons; pick a deeper colour", 0);
                        return;
                    }
                    // The alpha is forced opaque whatever the HSV conversion returned.
                    cb.picked(picked | 0xFF000000);
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    // ============================================================ preview views

    /** A colour swatch with a tick when selected; the custom one shows a colour wheel. */
    static final class Swatch extends View {
        /**
         * On the custom swatch, color 0 means the wheel is drawn instead of a solid fill.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        int color;
        boolean on;
        final boolean custom;
        final MainActivity a;

        Swatch(MainActivity act, int c, boolean custom) {
            super(act);
            a = act;
            color = c;
            this.custom = custom;
            setTag("tsKeep");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth(), h = getHeight(), r = Math.min(w, h) / 2f;
            float s = a.dp(1);
            if (custom && color == 0) {
                // the rainbow wheel, because "custom" must look like a picker
                int[] wheel = {0xFFE53935, 0xFFFFB300, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA};
                RectF oval = new RectF(3 * s, 3 * s, w - 3 * s, h - 3 * s);
                p.setStyle(Paint.Style.FILL);
                for (int i = 0; i < 5; i++) {
                    p.setColor(wheel[i]);
                    // Five 72° sectors starting at the top fill the full circle.
                    canvas.drawArc(oval, i * 72f - 90f, 72f, true, p);
                }
                p.setColor(a.dark() ? 0xFF1E2A36 : 0xFFFFFFFF);
                canvas.drawCircle(w / 2f, h / 2f, r * 0.42f, p);
                p.setColor(a.cText());
                p.setStrokeWidth(1.6f * s);
                float m = r * 0.22f;
                canvas.drawLine(w / 2f - m, h / 2f, w / 2f + m, h / 2f, p);
                canvas.drawLine(w / 2f, h / 2f - m, w / 2f, h / 2f + m, p);
            } else {
                p.setStyle(Paint.Style.FILL);
                p.setColor(color);
                canvas.drawCircle(w / 2f, h / 2f, r - 3 * s, p);
            }
            if (on) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(2 * s);
                // The ring takes the swatch's own colour, or the text colour around the wheel.
                p.setColor(custom && color == 0 ? a.cText() : color);
                canvas.drawCircle(w / 2f, h / 2f, r - s, p);
                // The tick is drawn only over a solid colour.
                if (!custom || color != 0) {
                    p.setColor(0xFFFFFFFF);
                    p.setStrokeWidth(2.2f * s);
                    android.graphics.Path ck = new android.graphics.Path();
                    ck.moveTo(w * 0.34f, h * 0.52f);
                    ck.lineTo(w * 0.45f, h * 0.63f);
                    ck.lineTo(w * 0.67f, h * 0.40f);
                    canvas.drawPath(ck, p);
                }
            }
        }
    }

    /** A single-select ring, drawn in the accent when on. */
    static final class Radio extends View {
        /**
         * The ring reads the static saved accent, not the pending one.
         */
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        boolean on;
        final int off;

        Radio(Context c, boolean on, int off) {
            super(c);
            this.on = on;
            this.off = off;
            setTag("tsKeep");
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The stroke scales with the size. A 66 px view gives t = 6, a 6.6 px stroke and a
            // ring radius of 27.
            float s = getWidth(), r = s / 2f, t = s / 11f;
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(t * 1.1f);
            p.setColor(on ? accent : off);
            canvas.drawCircle(r, r, r - t, p);
            if (on) {
                p.setStyle(Paint.Style.FILL);
                canvas.drawCircle(r, r, r * 0.45f, p);
            }
        }
    }

    /**
     * A small phone preview: the real wallpaper (cached per view) with a home screen drawn over
     * it in the pending accent, icon size and shape.
     */
    static final class MiniHome extends View {
        final MainActivity a;
        final boolean night, split;
        boolean selected;
        int acc = DEFAULT_ACCENT, shape, icon = 1;
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Path clip = new Path();
        final RectF rr = new RectF();
        /**
         * Each wallpaper is loaded on first draw and kept for this view's lifetime. A null result
         * is retried on the next draw.
         */
        Bitmap day, dark;

        MiniHome(MainActivity act, boolean night, boolean split) {
            super(act);
            a = act;
            this.night = night;
            this.split = split;
            setTag("tsKeep");
            setLayerType(LAYER_TYPE_HARDWARE, null);
        }

        Bitmap wallBitmap(boolean nightFace) {
            try {
                int wall = a.wallEff();
                // 2x the drawn size.
                int w = a.dp(PREVIEW_W_DP) * 2, h = a.dp(PREVIEW_H_DP) * 2;
                if (nightFace) {
                    // The night wallpaper when there is one, else the day art dimmed.
                    String np = a.wallNightPath(wall);
                    if (np != null) {
                        Bitmap nb = a.rabexWallBitmapRaw(np, w, h);
                        if (nb != null) return nb;
                    }
                    Bitmap raw = a.rabexWallBitmapDay(wall, w, h);
                    return raw == null ? null : a.galleryNightDim(raw);
                }
                return a.rabexWallBitmapDay(wall, w, h);
            } catch (Throwable e) {
                return null;   // a missing wallpaper must never stop the theme page opening
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            final float w = getWidth(), h = getHeight(), s = a.dp(1), r = 12 * s;
            rr.set(1.5f * s, 1.5f * s, w - 1.5f * s, h - 1.5f * s);
            clip.rewind();
            clip.addRoundRect(rr, r, r, Path.Direction.CW);

            if (split) {
                // Split preview: light on the left half, dark on the right.
                canvas.save();
                canvas.clipPath(clip);
                canvas.clipRect(0, 0, w / 2f, h);        // light
                screen(canvas, w, h, false);
                canvas.restore();
                canvas.save();
                canvas.clipPath(clip);
                canvas.clipRect(w / 2f, 0, w, h);        // dark
                screen(canvas, w, h, true);
                canvas.restore();
            } else {
                canvas.save();
                canvas.clipPath(clip);
                screen(canvas, w, h, night);
                canvas.restore();
            }

            // the screen edge; on the selected one, the accent ring
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(selected ? 2.2f * s : 1f * s);
            // The pending accent rings the selected preview; the others get a faint edge for the
            // current mode.
            p.setColor(selected ? acc : (a.dark() ? 0x55FFFFFF : 0x33000000));
            canvas.drawRoundRect(rr, r, r, p);
            p.setStyle(Paint.Style.FILL);
        }

        void screen(Canvas canvas, float w, float h, boolean nightFace) {
            float s = a.dp(1);

            // 1) the wallpaper, day or night, cached in this view
            Bitmap b = nightFace ? (dark != null ? dark : (dark = wallBitmap(true)))
                    : (day != null ? day : (day = wallBitmap(false)));
            if (b != null) {
                // Centre-crop scaling. A 252x504 view with a 600x900 bitmap gives sc = max(0.42,
                // 0.56) = 0.56, so the image is 336 px wide and shifted left by 42.
                float sc = Math.max(w / b.getWidth(), h / b.getHeight());
                Matrix m = new Matrix();
                m.setScale(sc, sc);
                m.postTranslate((w - b.getWidth() * sc) / 2f, (h - b.getHeight() * sc) / 2f);
                canvas.drawBitmap(b, m, p);
            } else {
                p.setColor(nightFace ? 0xFF0E1620 : 0xFFDDEBF7);
                canvas.drawRect(0, 0, w, h, p);
            }

            // 2) status bar marks and the search bar
            p.setColor(nightFace ? 0xCCFFFFFF : 0xCC17233D);
            canvas.drawRect(w * .08f, h * .03f, w * .22f, h * .03f + 1.5f * s, p);
            canvas.drawRect(w * .78f, h * .03f, w * .92f, h * .03f + 1.5f * s, p);
            p.setColor(nightFace ? 0xE61E2A36 : 0xF2FFFFFF);
            RectF search = new RectF(w * .08f, h * .20f, w * .92f, h * .20f + 13 * s);
            canvas.drawRoundRect(search, 6.5f * s, 6.5f * s, p);
            p.setColor(acc);   // the pending accent
            canvas.drawCircle(search.left + 6.5f * s, search.centerY(), 2.4f * s, p);
            p.setColor(nightFace ? 0x66FFFFFF : 0x3317233D);
            canvas.drawRoundRect(new RectF(search.left + 12 * s, search.centerY() - 1.2f * s,
                    search.left + w * .45f, search.centerY() + 1.2f * s), s, s, p);

            // 3) the icon grid, drawn with the pending icon size and shape
            final int[] tileClr = {0xFFFFFFFF, 0xFFFF0000, 0xFF1877F2, 0xFFE1306C, 0xFF232F3E,
                    0xFFFFFFFF, 0xFF111111, 0, 0xFF20C978, 0};
            // 40 dp gives about 0.83, 48 gives 1 and 56 gives about 1.17.
            final float dp = ICON_DP[icon] / 48f;   // tile size relative to the medium size
            // The tile is capped at 74% of a fifth of 84% of the width, so large icons never
            // overlap.
            float cellW = w * .84f / 5f, tile = Math.min(cellW * .74f, 11.5f * s * dp);
            float top = h * .36f;
            for (int i = 0; i < 10; i++) {
                int col = i % 5, row = i / 5;
                float cx = w * .08f + col * cellW + cellW / 2f, cy = top + row * (tile + 9 * s) + tile / 2f;
                RectF t = new RectF(cx - tile / 2f, cy - tile / 2f, cx + tile / 2f, cy + tile / 2f);
                // 0 tiles take the accent; tile 9 is drawn translucent white.
                int c = tileClr[i];
                if (c == 0) c = acc;
                if (i == 9) c = nightFace ? 0x66FFFFFF : 0x99FFFFFF;
                p.setColor(c);
                // The same ratios as tileRadiusDp: 0.29 is close to 14/48, and a circle is half
                // the tile.
                float rad = shape == 1 ? tile / 2f : (shape == 2 ? 1.2f * s : tile * .29f);
                canvas.drawRoundRect(t, rad, rad, p);
                p.setColor(nightFace ? 0x99FFFFFF : 0xB3FFFFFF);
                canvas.drawRoundRect(new RectF(cx - tile * .35f, t.bottom + 2.4f * s,
                        cx + tile * .35f, t.bottom + 3.6f * s), s, s, p);
            }

            // 4) the bottom bar; the middle dot takes the accent
            p.setColor(nightFace ? 0xF2111A24 : 0xF7FFFFFF);
            canvas.drawRect(0, h - 17 * s, w, h, p);
            for (int i = 0; i < 5; i++) {
                float cx = w * (i + .5f) / 5f;
                p.setColor(i == 2 ? acc : (nightFace ? 0x99FFFFFF : 0x8017233D));
                canvas.drawCircle(cx, h - 8.5f * s, (i == 2 ? 3f : 2.2f) * s, p);
            }
        }
    }
}
