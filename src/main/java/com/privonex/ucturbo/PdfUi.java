/*
 * Builds the shared look and plumbing for the PDF tool pages. Theme colours and icon-font glyphs
 * feed small view factories (labels, buttons, chips, list rows, fields), and hero() and page()
 * assemble these into a full-screen Dialog whose body and bottom containers callers fill. work()
 * runs a Job on the two-thread POOL behind a cancelable progress dialog, then posts a toast or
 * done.ok(result) back to the main thread. pick() stores one static pending callback that result()
 * consumes when MainActivity receives RC_PICK. Working files come from toCache() or temp(); save()
 * publishes them through MediaStore on API 29+ or as a numbered file on older versions, and
 * doneSheet() and share() hand them on.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/** Shared presentation + window controller for the self-managed PDF tools. */
final class PdfUi {
    /**
     * Request code that result() matches. For any other code result() returns false, so
     * MainActivity can route that result elsewhere.
     */
    static final int RC_PICK = 7790;
    /**
     * Right-hand stop of the left-to-right hero gradient that hero() paints when heroArt() returns
     * null.
     */
    static final int PEACH = 0xFFFFD9CC;

//region TUNING block
    static boolean HERO_MENU_LINES440 = true;
//endregion


    static Typeface iconFace;

    /* ---------------- theme ---------------- */

    static boolean dark(Context c) { return FeatureTheme.dark(c); }

    /**
     * Each colour getter picks one of two fixed values from dark(c) at call time. Views built
     * before a theme change keep the colours they were given and must be rebuilt or re-styled to
     * follow it.
     */
    static int bg(Context c) { return dark(c) ? 0xFF16100F : 0xFFFFF6F3; }   // page background
    static int card(Context c) { return dark(c) ? 0xFF231A18 : 0xFFFFFFFF; }  // elevated card
    static int line(Context c) { return dark(c) ? 0xFF3B2C29 : 0xFFF0DEDA; }  // soft divider
    static int text(Context c) { return dark(c) ? 0xFFF3EAE8 : 0xFF1E1A19; }
    static int sub(Context c) { return dark(c) ? 0xFFB9AAA6 : 0xFF6E6461; }
    static int title(Context c) { return dark(c) ? 0xFFEE6A5F : 0xFF8E1B16; }   // hero title

    /**
     * Fixed regardless of theme. Accent buttons, the progress bar tint and the hero fallback
     * gradient use it directly, while accent() swaps to a lighter value in dark mode.
     */
    static final int RED = 0xFFE53935;
    static int accent(Context c) { return dark(c) ? 0xFFFF7A70 : RED; }
    static int soft(Context c) { return dark(c) ? 0xFF3A2220 : 0xFFFDE7E4; }

    /* ---------------- metrics & icons ---------------- */

    static int dp(Context c, float v) {
        // Rounds to the nearest whole pixel. For example, 14dp at density 2.75 is 38.5, which
        // Math.round turns into 39. At very low densities small values can round to 0, which is
        // why stroke widths elsewhere are wrapped in Math.max(1, ...).
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }

    static Typeface iconFace(Context c) {
        // Loaded lazily into the static field on first use and reused for the life of the process.
        // A failed load caches Typeface.DEFAULT, so later calls never retry the asset.
        if (iconFace == null) {
            try { iconFace = Typeface.createFromAsset(c.getAssets(), "fonts_pdf_icons.ttf"); }
            catch (Throwable t) { iconFace = Typeface.DEFAULT; }
        }
        return iconFace;
    }

    /** Material icon name → codepoint in the bundled icon font. */
    static String glyph(String name) {
        // Any name not listed below returns this bullet, so a misspelled icon name shows a dot
        // instead of failing.
        String c = "•"; // bullet for unknown names
        // A string switch compares with equals(), so a null name throws NullPointerException here.
        switch (name) {
            case "picture_as_pdf": c = "\ue415"; break;
            case "info": c = "\ue88e"; break;
            case "auto_awesome": c = "\ue65f"; break;
            case "merge": c = "\ueb98"; break;
            case "call_split": c = "\ue0b6"; break;
            case "image": c = "\ue251"; break;
            case "photo_camera": c = "\ue3b0"; break;
            case "photo_library": c = "\ue413"; break;
            case "text_snippet": c = "\uf1c6"; break;
            case "document_scanner": c = "\ue5fa"; break;
            case "menu_book": c = "\uea19"; break;
            case "content_cut": c = "\ue14e"; break;
            case "contrast": c = "\ueb37"; break;
            case "edit_note": c = "\ue745"; break;
            case "crop": c = "\ue3be"; break;
            case "rotate_right": c = "\ue41a"; break;
            case "swap_vert": c = "\ue0c3"; break;
            case "lock": c = "\ue88d"; break;
            case "lock_open": c = "\ue898"; break;
            case "key": c = "\ue73c"; break;
            case "shield": c = "\ue75b"; break;
            case "branding_watermark": c = "\ue06b"; break;
            case "signature": c = "\uf74c"; break;
            case "water_drop": c = "\ue798"; break;
            case "zoom_in": c = "\ue8ff"; break;
            case "arrow_back": c = "\ue5c4"; break;
            case "expand_more": c = "\ue5cf"; break;
            case "keyboard_arrow_up": c = "\ue316"; break;
            case "keyboard": c = "\ue312"; break;
            case "visibility": c = "\ue417"; break;
            case "visibility_off": c = "\ue8f5"; break;
            case "filter_b_and_w": c = "\ue3db"; break;
            case "keyboard_arrow_down": c = "\ue313"; break;
            case "filter_list": c = "\ue152"; break;
            case "warning": c = "\ue002"; break;
            case "stylus": c = "\uf604"; break;
            case "pan_tool": c = "\ue925"; break;
            case "highlight": c = "\ue25f"; break;
            case "add_photo_alternate": c = "\ue43e"; break;
            case "font_download": c = "\ue167"; break;
            case "delete": c = "\ue872"; break;
            case "format_line_spacing": c = "\ue240"; break;
            case "format_list_numbered": c = "\ue242"; break;
            case "add_circle": c = "\ue147"; break;
            case "drag_indicator": c = "\ue945"; break;
            case "draw": c = "\ue746"; break;
            case "format_underlined": c = "\ue249"; break;
            case "ink_eraser": c = "\ue6d0"; break;
            case "edit": c = "\ue150"; break;
            case "gesture": c = "\ue155"; break;
            case "layers": c = "\ue53b"; break;
            case "numbers": c = "\ueac7"; break;
            case "undo": c = "\ue166"; break;
            case "interests": c = "\ue7c8"; break;
            case "auto_fix_high": c = "\ue662"; break;
            case "redo": c = "\ue15a"; break;
            case "grid_view": c = "\ue9b0"; break;
            case "ink_pen": c = "\ue6d3"; break;
            case "lasso_select": c = "\ueb03"; break;
            case "ink_marker": c = "\ue6d2"; break;
            case "ink_highlighter": c = "\ue6d1"; break;
            case "check": c = "\ue5ca"; break;
            case "first_page": c = "\ue5dc"; break;
            case "sticky_note_2": c = "\uf1fc"; break;
            case "last_page": c = "\ue5dd"; break;
            case "summarize": c = "\uf071"; break;
            case "text_fields": c = "\ue262"; break;
            case "content_copy": c = "\ue14d"; break;
            case "task_alt": c = "\ue2e6"; break;
            case "compress": c = "\ue94d"; break;
            case "share": c = "\ue80d"; break;
            case "print": c = "\ue555"; break;
            case "star": c = "\ue838"; break;
            case "more_vert": c = "\ue5d4"; break;
            case "bookmark_add": c = "\ue598"; break;
            case "sort": c = "\ue164"; break;
            case "article": c = "\uef42"; break;
            case "chevron_right": c = "\ue409"; break;
            case "add": c = "\ue145"; break;
            case "schedule": c = "\ue192"; break;
            case "category": c = "\ue574"; break;
            case "folder_open": c = "\ue2c8"; break;
            case "download": c = "\ue171"; break;
            case "flash_on": c = "\ue3e7"; break;
            case "flash_off": c = "\ue3e6"; break;
            case "history": c = "\ue28e"; break;
            case "search": c = "\ue8b6"; break;
            case "close": c = "\ue14c"; break;
            case "description": c = "\ue873"; break;
            case "file_copy": c = "\ue173"; break;
            case "dark_mode": c = "\ue51c"; break;
            case "bookmark": c = "\ue866"; break;
            case "settings": c = "\ue8b8"; break;
            case "note_add": c = "\ue89c"; break;
            case "tune": c = "\ue429"; break;
        }
        // Returns the string for one codepoint, which only draws as an icon when the TextView uses
        // iconFace().
        return c;
    }

    /** Glyph icon as a tinted TextView instead of bitmap icons. */
    static TextView icon(Context c, String name, float dpSize, int color) {
        TextView t = new TextView(c);
        t.setTypeface(iconFace(c));
        t.setText(glyph(name));
        // setTextSize(float) reads the value as scaled pixels, so glyph icons grow with the user's
        // font scale.
        t.setTextSize(dpSize);
        t.setTextColor(color);
        t.setGravity(Gravity.CENTER);
        // Font padding is dropped so the glyph sits centred inside fixed square boxes, such as the
        // 40dp listRow icon and the 48dp hero back button.
        t.setIncludeFontPadding(false);
        // Glyph views are hidden from accessibility by default. hero() turns this back to YES on
        // the back and menu buttons, which carry their own content descriptions.
        t.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return t;
    }

    /** Themed text block; medium=true for headings/labels. */
    static TextView label(Context c, CharSequence t, float sp, int color, boolean medium) {
        TextView tv = new TextView(c);
        tv.setText(UiText.t(t));
        tv.setTextSize(sp);
        tv.setTextColor(color);
        // Picks the weight by family name: "sans-serif-medium" gives the medium face for headings,
        // and plain "sans-serif" gives body text.
        tv.setTypeface(Typeface.create(medium ? "sans-serif-medium" : "sans-serif",
                Typeface.NORMAL));
        return tv;
    }



    /* ---------------- surfaces & controls ---------------- */

    /** Rounded surface: solid corners, no stroke unless strokeWidth>0. */
    static GradientDrawable round(int color, float radiusPx, int stroke, int strokeWidth) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(radiusPx);
        // The stroke is applied only for a positive width, so callers such as listRow's icon
        // backdrop pass 0, 0 to get a plain fill.
        if (strokeWidth > 0) d.setStroke(strokeWidth, stroke);
        return d;
    }

    /** Ripple-tapped copy of any background drawable. */
    static Drawable press(Context c, Drawable content) {
        // In light mode the ripple is RED at low alpha; in dark mode it is translucent white. The
        // content drawable stays underneath unchanged.
        int r = dark(c) ? 0x33FFFFFF : 0x22E53935;
        return new RippleDrawable(ColorStateList.valueOf(r), content, null);
    }

    /** Vertical block on the glass-card surface with the standard internal padding. */
    static LinearLayout cardBox(Context c) {
        LinearLayout v = new LinearLayout(c);
        v.setOrientation(LinearLayout.VERTICAL);
        // The background comes from SettingsFinish with the same 14dp value used for the side
        // padding. The 19 passed to glass() is the same number page() registers in
        // FeatureTheme.pages and passes to FeatureTheme.surface.
        v.setBackground(new SettingsFinish(dark(c), dp(c, 14f), 0)
                .glass(c, 19));
        int p = dp(c, 14f);
        v.setPadding(p, dp(c, 12f), p, dp(c, 12f));
        return v;
    }

    /** Full-width params with a top margin in dp. */
    static LinearLayout.LayoutParams gap(Context c, int dp) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only valid inside a LinearLayout parent. The width always fills the parent, and only the
        // top margin varies.
        lp.topMargin = dp(c, dp);
        return lp;
    }

    /** Horizontal row, children centred vertically. */
    static LinearLayout row(Context c) {
        LinearLayout r = new LinearLayout(c);
        r.setOrientation(LinearLayout.HORIZONTAL);
        r.setGravity(Gravity.CENTER_VERTICAL);
        return r;
    }

    /** Small section heading. */
    static TextView section(Context c, String text) {
        // A medium-weight label in the subtitle colour. Its extra top padding (16dp against 6dp
        // below) separates it from the block above rather than from the content it heads.
        TextView t = label(c, text, 13f, sub(c), true);
        t.setPadding(dp(c, 4f), dp(c, 16f), dp(c, 4f), dp(c, 6f));
        t.setLetterSpacing(0.02f);
        return t;
    }

    /** Labeled, ripple-tapped rounded button. accentBtn=true paints it red with white text. */
    static LinearLayout button(Context c, String iconName, String text, boolean accentBtn,
                               View.OnClickListener onClick) {
        LinearLayout b = row(c);
        b.setGravity(Gravity.CENTER);
        b.setMinimumHeight(dp(c, 48f));
        b.setPadding(dp(c, 14f), dp(c, 6f), dp(c, 14f), dp(c, 6f));
        // Accent buttons get white on RED with no stroke (width 0). Plain buttons get accent text
        // on a card fill with a line-coloured stroke of at least one pixel. A 24dp radius on the
        // 48dp minimum height makes a pill shape.
        int fg = accentBtn ? 0xFFFFFFFF : accent(c);
        int bg = accentBtn ? RED : card(c);
        b.setBackground(press(c, round(bg, dp(c, 24f), accentBtn ? RED : line(c),
                accentBtn ? 0 : Math.max(1, dp(c, 1f)))));
        if (iconName != null) {
            b.addView(icon(c, iconName, 20f, fg));
            // An empty TextView used purely as an 8dp-wide spacer between the glyph and the label.
            // It exists only when an icon is present.
            TextView gap = new TextView(c);
            b.addView(gap, new LinearLayout.LayoutParams(dp(c, 8f), 1));
        }
        TextView l = label(c, text, 15f, fg, true);
        // The label may wrap to two lines before it is cut with an ellipsis, so long button texts
        // stay readable.
        centre(l, 2);
        b.addView(l, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        b.setClickable(true);
        b.setFocusable(true);
        b.setContentDescription(text);
        b.setOnClickListener(onClick);
        return b;
    }

    /** Selectable pill. Inactive sits on a card, active takes the accent colour. */
    static TextView chip(Context c, String text, boolean active,
                         View.OnClickListener onClick) {
        // The text colour choice here must match chipState() exactly. Otherwise a chip toggled by
        // chipState() would look different from one freshly built in the same state.
        TextView t = label(c, text, 13f,
                active ? (dark(c) ? 0xFF2A0F0D : 0xFFFFFFFF) : text(c), true);
        centre(t, 1);
        t.setPadding(dp(c, 14f), 0, dp(c, 14f), 0);
        t.setMinHeight(dp(c, 36f));
        t.setBackground(press(c, round(active ? accent(c) : card(c), dp(c, 18f),
                active ? accent(c) : line(c), active ? 0 : Math.max(1, dp(c, 1f)))));
        t.setOnClickListener(onClick);
        t.setSelected(active);
        return t;
    }

    /** Centred single-line (or N-line) label, ellipsized at the end. */
    static TextView centre(TextView t, int maxLines) {
        // TEXT_ALIGNMENT_GRAVITY makes the view's gravity decide horizontal alignment, so the
        // CENTER gravity set just above takes effect.
        t.setGravity(Gravity.CENTER);
        t.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        // Any maxLines of 1 or less, including 0 and negative values, becomes a single line.
        if (maxLines <= 1) {
            t.setSingleLine(true);
        } else {
            t.setMaxLines(maxLines);
        }
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        return t;
    }

    /** Mode/format tile: glyph on top, centred caption below.
     *  The caption names the tool for accessibility. */
    static LinearLayout iconTile(Context c, String iconName, float glyph, int glyphColor,
                                 int glyphDp, String label, float labelSp, int labelColor,
                                 int maxLines) {
        // Named c2 because c is already the Context. The glyph row is full width with a fixed
        // height of glyphDp, and the caption below may wrap up to maxLines.
        LinearLayout c2 = new LinearLayout(c);
        c2.setOrientation(LinearLayout.VERTICAL);
        c2.setGravity(Gravity.CENTER);
        TextView g = icon(c, iconName, glyph, glyphColor);
        c2.addView(g, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                dp(c, glyphDp)));
        TextView l = label(c, label, labelSp, labelColor, true);
        centre(l, maxLines);
        l.setPadding(0, dp(c, 4f), 0, 0);
        c2.addView(l, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // The description is set on the container because icon() hides the glyph from
        // accessibility. A screen reader therefore announces the whole tile once by its caption.
        c2.setContentDescription(label);
        c2.setClickable(true);
        c2.setFocusable(true);
        return c2;
    }

    /** Re-styles an existing segmented chip (accent shading) without rebuilding it. */
    static void chipState(Context c, TextView t, boolean active) {
        // Mirrors the colours and background that chip() builds, so an existing chip can switch
        // state in place without being replaced in its parent.
        t.setTextColor(active ? (dark(c) ? 0xFF2A0F0D : 0xFFFFFFFF) : text(c));
        t.setBackground(press(c, round(active ? accent(c) : card(c), dp(c, 18f),
                active ? accent(c) : line(c), active ? 0 : Math.max(1, dp(c, 1f)))));
        t.setSelected(active);
    }

    /** Standard list row: optional tinted leading icon, title + subtitle stack,
     *  optional trailing view (switch/badge/chevron) and ripple tap. */
    static LinearLayout listRow(Context c, String iconName, String title, String subtitle,
                                View trailing, View.OnClickListener onClick) {
        LinearLayout r = row(c);
        // The right padding is 8dp against 12dp on the left so a trailing switch or chevron sits
        // closer to the edge.
        r.setPadding(dp(c, 12f), dp(c, 10f), dp(c, 8f), dp(c, 10f));
        r.setMinimumHeight(dp(c, 60f));
        if (iconName != null) {
            TextView ic = icon(c, iconName, 22f, accent(c));
            // A 20dp radius on the 40dp box below turns the soft backdrop into a circle behind the
            // glyph.
            ic.setBackground(round(soft(c), dp(c, 20f), 0, 0));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    dp(c, 40f), dp(c, 40f));
            r.addView(ic, lp);
        }
        LinearLayout col = new LinearLayout(c);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(dp(c, 12f), 0, dp(c, 8f), 0);
        TextView t = label(c, title, 15f, text(c), true);
        t.setSingleLine(true);
        // Titles are cut in the middle, which keeps both the start of a long file name and its
        // extension visible.
        t.setEllipsize(android.text.TextUtils.TruncateAt.MIDDLE);
        col.addView(t);
        // Without a subtitle (null or empty), the column holds only the title and the row stays at
        // its 60dp minimum height.
        if (subtitle != null && !subtitle.isEmpty()) {
            TextView s = label(c, subtitle, 12.5f, sub(c), false);
            s.setSingleLine(true);
            s.setEllipsize(android.text.TextUtils.TruncateAt.END);
            col.addView(s);
        }
        // Zero width with weight 1 lets the text column take all space left after the icon, which
        // pushes the trailing view to the right edge.
        r.addView(col, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        if (trailing != null) r.addView(trailing);
        // Rows without a handler get no ripple background and are not made clickable, so they read
        // as static.
        if (onClick != null) {
            // A transparent ColorDrawable gives the ripple a surface to draw over without adding
            // any visible fill.
            r.setBackground(press(c, new ColorDrawable(0)));
            r.setOnClickListener(onClick);
            r.setClickable(true);
        }
        return r;
    }

    /** Hairline divider for the inside of lists. */
    static View divider(Context c) {
        View v = new View(c);
        v.setBackgroundColor(line(c));
        // At least one pixel tall, so the divider never disappears on low-density screens where
        // 1dp would round to 0.
        v.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, Math.max(1, dp(c, 1f))));
        return v;
    }

    /** Themed switch row. The whole row forwards taps to the switch.
     *  Returns the switch so callers read isChecked(). */
    static Switch toggle(Context c, LinearLayout into, String title, String sub,
                         boolean on) {
        // RabexSwitch is a Switch, as the assignment shows. Its checked state is set before the
        // row exists, and no change listener is attached here.
        Switch sw = new RabexSwitch(c);
        sw.setChecked(on);
        // A tap on the row body toggles the switch. The switch also handles its own taps, so
        // either area changes the same state.
        LinearLayout r = listRow(c, null, title, sub, sw, vv -> sw.toggle());
        // Replaces the padding listRow set, because toggle rows sit flush inside a card that
        // already has its own padding.
        r.setPadding(dp(c, 2f), dp(c, 6f), 0, dp(c, 6f));
        into.addView(r);
        return sw;
    }

    /** Outlined single-line text field. Callers setInputType as needed. */
    static EditText field(Context c, String hint, String value) {
        EditText f = new EditText(c);
        f.setHint(UiText.t(hint));
        // A null value becomes an empty field rather than reaching setText.
        f.setText(value == null ? "" : value);
        f.setSingleLine(true);
        f.setTextSize(15f);
        f.setTextColor(text(c));
        f.setHintTextColor(sub(c));
        f.setBackground(round(dark(c) ? 0xFF2B201E : 0xFFFFFBFA, dp(c, 12f),
                line(c), Math.max(1, dp(c, 1f))));
        f.setPadding(dp(c, 14f), dp(c, 10f), dp(c, 14f), dp(c, 10f));
        return f;
    }

    /* ---------------- hero ---------------- */

    /** Header art from assets/hero/hero-pdf-{0,1}.png, one per theme (1=dark);
     *  null when missing. */
    static Bitmap heroArt(Context c) {
        Bitmap bmp = null;
        // The asset name is built from the theme: index 1 for dark and 0 for light.
        // try-with-resources closes the stream. decodeStream can return null for data it cannot
        // decode, and any exception also leaves bmp null.
        try (InputStream is = c.getAssets().open("hero/hero-pdf-" + (dark(c) ? 1 : 0) + ".png")) {
            bmp = BitmapFactory.decodeStream(is);
        } catch (Throwable ignored) {
            // fallback (gradient) set by hero()
        }
        return bmp;
    }

    static int statusBar(Context c) {
        // Looks up the framework dimension by name. getIdentifier returns 0 when it is absent, and
        // then the height falls back to 24dp.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? c.getResources().getDimensionPixelSize(id) : dp(c, 24f);
    }

    /** Hero header: art (or a red-to-peach gradient), centred title, optional back
     *  arrow at the top left and optional feature menu at the top right.
     *  titleHolder[0], when given, receives the title view. */
    static View hero(Context c, String heading, Runnable onBack, Runnable menu,
                     TextView[] titleHolder) {
        // Children stack in the order added: art, title, optional overlay, back arrow and menu.
        // Later children draw on top, so the small buttons take taps before the full-size title
        // layer beneath them.
        FrameLayout h = new FrameLayout(c);
        ImageView art = new ImageView(c);
        Bitmap bmp = heroArt(c);
        if (bmp != null) {
            art.setImageBitmap(bmp);
        } else {
            art.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{RED, PEACH}));
        }
        // CENTER_CROP fills the header at any width, trimming the art instead of letterboxing it.
        // The gradient fallback is a background and is stretched regardless.
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        h.addView(art, new FrameLayout.LayoutParams(-1, -1));

        int st = statusBar(c);
        TextView title = label(c, heading, 20f, title(c), true);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        title.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // The 56dp side padding keeps the centred title clear of the 48dp buttons and their
        // margins. The top padding equal to the status bar height pushes it below the bar, because
        // page() lays content out behind it.
        title.setPadding(dp(c, 56f), st, dp(c, 56f), 0);
        h.addView(title, new FrameLayout.LayoutParams(-1, -1));
        // The holder receives the TextView even when it is later made invisible, so callers can
        // still change its text.
        if (titleHolder != null) titleHolder[0] = title;
        // Matches the raw heading exactly, before any UiText.t call. INVISIBLE keeps the hidden
        // title's layout while a FeatureTheme.HeroTitle is drawn over it, offset by the status bar
        // height.
        if ("PDF Tools".equals(heading)) {
            title.setVisibility(View.INVISIBLE);
            FrameLayout.LayoutParams ov = new FrameLayout.LayoutParams(-1, -1);
            ov.topMargin = st;
            h.addView(new FeatureTheme.HeroTitle(c, "PDF", title(c)), ov);
        }
        // back arrow + optional feature menu
        int actionColor = dark(c) ? 0xFFFFFFFF : 0xFF5A1410;
        if (onBack != null) {
            TextView back = icon(c, "arrow_back", 24f, actionColor);
            back.setContentDescription(UiText.t("Back"));
            // Turns accessibility back on, because icon() hid the glyph, and the back arrow needs
            // to be announced with its description.
            back.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            back.setBackground(press(c, new ColorDrawable(0)));
            back.setOnClickListener(vv -> onBack.run());
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(
                    dp(c, 48f), dp(c, 48f), Gravity.TOP | Gravity.LEFT);
            // Offset from the status bar by 6dp, so on screens with a notch or a tall bar the
            // button still sits just under it.
            bp.topMargin = st + dp(c, 6f);
            bp.leftMargin = dp(c, 4f);
            h.addView(back, bp);
        }
        if (menu != null) {
            // HERO_MENU_LINES440 paints the three-line menu icon instead of the overflow dots.
            final View menuView;
            FrameLayout.LayoutParams mp;
            // The static flag is read each time a hero is built. Changing it affects only heroes
            // built afterwards, not ones already on screen.
            if (HERO_MENU_LINES440) {
                IconView lines = new IconView(c, "menu", actionColor);
                lines.setPadding(dp(c, 8f), dp(c, 8f), dp(c, 8f), dp(c, 8f));
                menuView = lines;
                lines.setContentDescription(UiText.t("Feature menu"));
                lines.setFocusable(true);
                mp = new FrameLayout.LayoutParams(dp(c, 44f), dp(c, 44f), Gravity.TOP | Gravity.RIGHT);
                mp.topMargin = st + dp(c, 8f);
                mp.rightMargin = dp(c, 6f);
            } else {
                menuView = icon(c, "more_vert", 24f, actionColor);
                menuView.setContentDescription(UiText.t("More"));
                mp = new FrameLayout.LayoutParams(dp(c, 48f), dp(c, 48f), Gravity.TOP | Gravity.RIGHT);
                mp.topMargin = st + dp(c, 6f);
                mp.rightMargin = dp(c, 4f);
            }
            menuView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            menuView.setBackground(press(c, new ColorDrawable(0)));
            // HeroMenu.tap runs first, then the caller's menu callback.
            menuView.setOnClickListener(vv -> {
                HeroMenu.tap(vv);
                menu.run();
            });
            h.addView(menuView, mp);
        }
        // Total height is the status bar plus 92dp. With the 24dp fallback at density 2, that is
        // 48 + 184 = 232 pixels.
        h.setLayoutParams(new LinearLayout.LayoutParams(-1, st + dp(c, 92f)));
        return h;
    }

    /** A self-managed, scrollable, full-screen tool page. All PDF feature pages
     *  build their entire UI into body (the scroll) and bottom (pinned action
     *  row below it). */
    static final class Page {
        /**
         * One Page object owns its dialog and every view in it. Callers add their content to body
         * and bottom after page() returns.
         */
        Dialog dialog;
        FrameLayout root;
        LinearLayout column;
        TextView titleView;
        ScrollView scroll;
        LinearLayout body;
        FrameLayout bottom;
        /** Fired when the page's dialog is dismissed, for cleanup that must
         *  outlive the page's views. */
        Runnable onClose;
        /**
         * Set both by close() and by the dismiss listener in page(), so close() does nothing once
         * the dialog has gone by any route.
         */
        boolean closed;

        void close() {
            if (closed) return; // guard against a double close
            closed = true;
            // Goes through the fade-out, which dismisses at the end. The dismiss listener then
            // runs onClose.
            fadeOutDismiss(dialog, root);
        }
    }

    /** Creates the page shell: themed surface, hero header, an empty scroll
     *  body (Page.body) and a pinned bottom container (Page.bottom). */
    static Page page(MainActivity a, String heading, Runnable menu) {
        Dec452r4.pdfStorage(a);
        Page p = new Page();
        // The dialog uses a full-screen theme without an action bar. The window settings below
        // then let it draw under the status bar.
        p.dialog = a.regAlert(new Dialog(a,
                android.R.style.Theme_Material_NoActionBar_Fullscreen));
        // Registers this dialog with the value 19, the same number used for FeatureTheme.surface
        // below and for cardBox's glass background.
        FeatureTheme.pages.put(p.dialog, 19);
        Window w = p.dialog.getWindow();
        if (w != null) {
            // System window animations are turned off because the page runs its own entrance,
            // either through CardOpen435 or the fade and slide at the end of this method.
            w.setWindowAnimations(0);
            // Draw behind a transparent status bar with icons matching the theme.
            w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Clearing FULLSCREEN keeps the status bar visible. LAYOUT_FULLSCREEN and
            // LAYOUT_STABLE let content extend under it, and hero() pads its title and buttons by
            // statusBar() to compensate. Dark icons are requested only in the light theme.
            w.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.getDecorView().setSystemUiVisibility((dark(a) ? 0 : View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        p.root = new FrameLayout(a);
        p.root.setBackground(FeatureTheme.surface(a, 19, false));

        p.column = new LinearLayout(a);
        p.column.setOrientation(LinearLayout.VERTICAL);

        TextView[] hold = new TextView[1];
        // The hero back arrow closes the page through p.close(), so the arrow and the back key
        // both take the same fade-out path.
        p.column.addView(hero(a, heading, () -> p.close(), menu, hold));
        p.titleView = hold[0];

        p.scroll = new ScrollView(a);
        // fillViewport stretches the body to at least the scroll's height. clipToPadding false
        // lets content draw into the padding while scrolling.
        p.scroll.setFillViewport(true);
        p.scroll.setClipToPadding(false);
        p.body = new LinearLayout(a);
        p.body.setOrientation(LinearLayout.VERTICAL);
        p.body.setPadding(dp(a, 16f), dp(a, 12f), dp(a, 16f), dp(a, 24f));
        p.scroll.addView(p.body, new FrameLayout.LayoutParams(-1, -2));
        // Zero height with weight 1 gives the scroll all space between the hero and the bottom
        // container, so bottom stays pinned even when the body is short.
        p.column.addView(p.scroll, new LinearLayout.LayoutParams(-1, 0, 1f));

        p.bottom = new FrameLayout(a);
        p.column.addView(p.bottom, new LinearLayout.LayoutParams(-1, -2));

        p.root.addView(p.column, new FrameLayout.LayoutParams(-1, -1));
        p.dialog.setContentView(p.root);
        Fix439e.keys(p.dialog, (d, keyCode, event) -> {
            // Every back-key event is consumed, but close runs only on ACTION_UP, so one press
            // closes once. Other keys return false and pass on.
            if (keyCode != KeyEvent.KEYCODE_BACK) return false;
            if (event.getAction() == KeyEvent.ACTION_UP) p.close();
            return true;
        });
        // Runs for every dismissal, including ones not started by close(). Errors from onClose are
        // swallowed so a failing cleanup cannot break the dismissal.
        p.dialog.setOnDismissListener(d -> {
            p.closed = true;
            if (p.onClose != null) { try { p.onClose.run(); } catch (Throwable ignored) {} }
        });
        // When CardOpen435.prepare returns true the dialog is shown at once and the built-in
        // entrance below is skipped.
        if (CardOpen435.prepare(a, p.dialog)) {
            p.dialog.show();
            return p;
        }
        // Otherwise the page fades and slides in on its own.
        p.root.setAlpha(0f);
        p.root.setTranslationY(dp(a, 18f));
        p.dialog.show();
        p.root.animate().alpha(1f).translationY(0f).setDuration(fadeMs(a, 220L))
                .setInterpolator(new DecelerateInterpolator()).start();
        return p;
    }

    /** Fades the root out and down by 14dp over 170 ms, then dismisses the dialog;
     *  dismisses at once when there is no root or the dialog is not showing. */
    static void fadeOutDismiss(Dialog d, View root) {
        // A null dialog is a no-op. Without a root, or when the dialog is not showing, it is
        // dismissed at once with errors ignored, for example when its window is already gone.
        if (d == null) return;
        if (root == null || !d.isShowing()) {
            try { d.dismiss(); } catch (Throwable ignored) {}
            return;
        }
        // The 14dp offset is computed from density without rounding. The fixed 170ms duration is
        // not passed through fadeMs().
        root.animate().alpha(0f)
                .translationY(root.getResources().getDisplayMetrics().density * 14f)
                .setDuration(170L)
                .withEndAction(() -> {
                    try { d.dismiss(); } catch (Throwable ignored) {}
                })
                .start();
    }

    /**
     * Reads the system animator duration scale, defaulting to 1. A scale of 0 or less (animations
     * off) returns 0. Larger scales are capped at 3, so a 220ms base with scale 5 gives 660ms. Any
     * failure to read the setting returns the base unchanged.
     */
    static long fadeMs(Activity a, long base) {
        try {
            float s = Settings.Global.getFloat(a.getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            if (s <= 0f) return 0L;
            return (long) (base * Math.min(3f, s));
        } catch (Throwable t) { return base; }
    }

    /** In-page view swap (settings-style): fade out, swap, fade in. */
    static void swap(ViewGroup container, View next) {
        // With an empty container, next is added and faded in over 160ms. Otherwise only the first
        // child fades out over 110ms, then every child is removed and next fades in over 170ms.
        if (container.getChildCount() == 0) {
            container.addView(next);
            next.setAlpha(0f);
            next.animate().alpha(1f).setDuration(160).start();
        } else {
            View old = container.getChildAt(0);
            old.animate().alpha(0f).setDuration(110).withEndAction(() -> {
                container.removeAllViews();
                container.addView(next);
                next.setAlpha(0f);
                next.animate().alpha(1f).setDuration(170).start();
            }).start();
        }
    }

    /* ---------------- progress + cancel ---------------- */

    interface Job<T> { T run(Progress progress) throws Exception; }
    interface Done<T> { void ok(T result); }

    /**
     * cancelled is set on the main thread by the dialog's Cancel button and read by the worker
     * through check(). text and pct are volatile because set() writes them on the worker while
     * posted UI code reads them.
     */
    static final class Progress {
        final AtomicBoolean cancelled = new AtomicBoolean();
        volatile String text = "";
        volatile int pct = -1;
        Handler ui;
        TextView label;
        ProgressBar bar;

        /**
         * The fields are written first and the posted runnable reads them when it runs. Several
         * quick calls may therefore all show the newest values. Without a Handler the values are
         * stored but nothing on screen changes.
         */
        void set(String text, int percent) {
            this.text = UiText.t(text);
            pct = percent;
            if (ui != null) {
                ui.post(() -> {
                    if (label != null) label.setText(this.text);
                    if (bar != null) {
                        // A negative percent switches the bar to indeterminate, so set("Reading",
                        // -1) shows an animated bar with no fill. Values from 0 upward fill
                        // against the maximum of 100 that work() sets.
                        if (pct < 0) { bar.setIndeterminate(true); }
                        else { bar.setIndeterminate(false); bar.setProgress(pct); }
                    }
                });
            }
        }
        void check() throws InterruptedIOException {
            // Jobs call this between steps to stop early. A thread interrupt counts the same as
            // the Cancel button, and both surface as InterruptedIOException.
            if (cancelled.get() || Thread.currentThread().isInterrupted()) {
                throw new InterruptedIOException("Cancelled");
            }
        }
    }

    /** Worker pool for PDF jobs: two threads, slightly below normal priority. */
    static final ExecutorService POOL = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "rabex-pdf");
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    });

    /** Runs job off the main thread behind a cancelable progress dialog, then
     *  hands the result to done() on the main thread. A cancel only wins when the
     *  result shows nothing was saved; failures are reported as toasts. */
    static <T> Progress work(MainActivity a, String title, Job<T> job, Done<T> done) {
        // p.ui is the activity's handler, so Progress.set() posts its updates to the main thread.
        Progress p = new Progress();
        p.ui = a.ui;
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(a, 22f), dp(a, 18f), dp(a, 22f), dp(a, 8f));
        p.label = label(a, "Working…", 14f, text(a), false);
        p.bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        p.bar.setIndeterminate(true);
        p.bar.setMax(100);
        p.bar.setProgressTintList(ColorStateList.valueOf(RED));
        p.bar.setIndeterminateTintList(ColorStateList.valueOf(RED));
        v.addView(p.label);
        v.addView(p.bar, gap(a, 10));
        // The dialog is not cancelable, so back and outside taps do nothing. Only the Cancel
        // button sets the flag, and the job stops only when it next calls check().
        final AlertDialog dlg = a.ab()
                .setTitle(UiText.t(title)).setView(v).setCancelable(false)
                .setNegativeButton(UiText.t("Cancel"),
                        (d, w) -> p.cancelled.set(true)).create();
        // A failed show, for example while the activity is finishing, is ignored and the job still
        // runs.
        try { dlg.show(); } catch (Throwable ignored) {}
        POOL.execute(() -> {
            T out = null;
            Throwable err = null;
            // Catches every Throwable, including OutOfMemoryError, so a worker thread never dies
            // from a job failure and the dialog is always dismissed.
            try { out = job.run(p); } catch (Throwable t) { err = t; }
            final T result = out;
            final Throwable failure = err;
            a.ui.post(() -> {
                try { dlg.dismiss(); } catch (Throwable ignored) {}
                // The order of checks decides the outcome. A cancel with nothing saved shows the
                // cancel toast and drops the result, and no failure message appears. A cancel
                // after saving only warns, then continues to the failure check and done().
                if (p.cancelled.get() && !Pdf450Share.savedAnyway(result)) {
                    toast(a, "Cancelled. Nothing was saved.");
                    return;
                }
                // A cancel tapped after the output was saved does not undo the save.
                if (p.cancelled.get()) {
                    toast(a, "Cancel came too late: the file was already saved.");
                }
                if (failure != null) {
                    String m = failure.getMessage();
                    // An OutOfMemoryError gets a fixed advice message. Any other failure with a
                    // null or empty message gets the generic text.
                    if (failure instanceof OutOfMemoryError) {
                        m = "Not enough memory for this file. Try fewer pages.";
                    }
                    if (m == null || m.isEmpty()) m = "Something went wrong. Original file unchanged.";
                    toast(a, m);
                    return;
                }
                // Runs on the main thread, and only when there was no failure and no effective
                // cancel.
                if (done != null) done.ok(result);
            });
        });
        // Returned so callers can also push progress or set the cancel flag themselves.
        return p;
    }


    /** One toast surface for the whole PDF suite: RabexToast, never the system Toast. */
    static void toast(Context c, String s) {
        RabexToast.show(c, s, 1);
    }

    /* ---------------- pickers ---------------- */

    interface Picked { void got(List<Uri> uris); }

    /**
     * A single static slot. A second pick() before the first result replaces this callback, and
     * the earlier one is never called.
     */
    static Picked pending;
    static WeakReference<MainActivity> pendingFor = new WeakReference<>(null);

    /** Opens the system document picker. MIME may be a single type or a
     *  comma-separated list of types. */
    static void pick(MainActivity a, String mime, boolean multi, Picked got) {
        // The callback is stored before the picker launches so result() can find it when
        // MainActivity forwards the result.
        pending = got;
        pendingFor = new WeakReference<>(a);
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(mime);
        if (mime.contains(",")) {
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, mime.split(","));
        }
        if (multi) i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try {
            a.startActivityForResult(i, RC_PICK);
        } catch (Throwable t) {
            pending = null;
            toast(a, "No file picker found on this phone");
        }
    }

    /** Called from MainActivity on result. Takes persistable read permission */
    static boolean result(MainActivity a, int req, int res, Intent data) {
        // Returns true for every RC_PICK result, even when nothing is delivered, to tell
        // MainActivity the result was handled.
        if (req != RC_PICK) return false;
        Picked got = pending;
        // Cleared before any check, so a cancelled pick or missing data also drops the stored
        // callback.
        pending = null;
        if (res != Activity.RESULT_OK || data == null || got == null) return true;
        ArrayList<Uri> uris = new ArrayList<>();
        // Multi-select results arrive as ClipData, which is read first. A single pick arrives in
        // getData().
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                uris.add(data.getClipData().getItemAt(i).getUri());
            }
        } else if (data.getData() != null) {
            uris.add(data.getData());
        }
        // When no Uris arrive, the callback is not called.
        if (uris.isEmpty()) return true;
        for (Uri u : uris) {
            // Persistable read access is requested for each Uri. Providers that did not grant it
            // throw, which is ignored so the Uris are still delivered.
            try {
                a.getContentResolver().takePersistableUriPermission(
                        u, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } catch (Throwable ignored) {}
        }
        got.got(uris);
        return true;
    }

    /* ---------------- names, caches, output ---------------- */

    static String nameOf(Context c, Uri u) {
        // Asks the provider for its display name, falls back to the last path segment, and finally
        // to "Document.pdf".
        String n = null;
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cur != null && cur.moveToFirst()) n = cur.getString(0);
        } catch (Throwable ignored) {}
        if (n == null) n = u.getLastPathSegment();
        return n == null ? "Document.pdf" : n;
    }

    /**
     * Returns -1 when the provider gives no size or the query fails. size() turns -1 into an empty
     * string.
     */
    static long sizeOf(Context c, Uri u) {
        try (Cursor cur = c.getContentResolver().query(u,
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cur != null && cur.moveToFirst() && !cur.isNull(0)) {
                return cur.getLong(0);
            }
        } catch (Throwable ignored) {}
        return -1;
    }

    /** Copies a content Uri into a cache-dir temp file with the given extension
     *  so engines that need a real path/array can read it. Caller deletes it. */
    static File toCache(Context c, Uri u, String ext) throws Exception {
        // Lands in the cache directory itself, not in pdf-work. For example, ext ".pdf" gives a
        // name starting rabex_pdf_ and ending .pdf.
        File out = File.createTempFile("rabex_pdf_", ext, c.getCacheDir());
        try {
            PdfInput.copy(c.getContentResolver().openInputStream(u), out);
        } catch (Throwable t) {
            out.delete();
            throw t;
        }
        return out;
    }

    /** A fresh working file under cacheDir/pdf-work. Caller-managed. */
    static File temp(Context c, String ext) throws IOException {
        File dir = new File(c.getCacheDir(), "pdf-work");
        // The mkdirs() result is not checked. If the directory still does not exist,
        // createTempFile throws IOException.
        dir.mkdirs();
        return File.createTempFile("rabex_pdf_", ext, dir);
    }

    /** Makes a file name safe everywhere: replaces path separators, reserved and
     *  control characters, guarantees the extension, and caps the length. */
    static String safeName(String raw, String ext) {
        String base = raw == null ? "" : raw;
        // For example, "Report: Q1.pdf" becomes "Report_ Q1.pdf" before the extension is handled.
        base = base.replaceAll("[\\\\/:*?\"<>|\\n\\r\\t]", "_").trim();
        // The extension match is case-insensitive on the name, so "Scan.PDF" with ext ".pdf" loses
        // its suffix. The correct-case ext is then appended once, and a name without it gains it.
        if (base.toLowerCase(Locale.ROOT).endsWith(ext)) {
            base = base.substring(0, base.length() - ext.length());
        }
        // An empty name, or one that was only the extension, becomes a timestamp such as RABEX_
        // followed by date and time, formatted in Locale.US so the digits are always ASCII.
        if (base.isEmpty()) {
            base = "RABEX_" + new SimpleDateFormat("yyyyMMdd_HHmmss",
                    Locale.US).format(new Date());
        }
        // Only the base is capped at 80 characters. The extension is added afterwards, so the full
        // name can be longer than 80.
        if (base.length() > 80) base = base.substring(0, 80);
        return base + ext;
    }

    /**
     * The outcome of save(): the published Uri, the name actually used after collision handling,
     * and the byte count of the temp file.
     */
    static final class Saved {
        final Uri uri;
        final String name;
        final long bytes;
        Saved(Uri u, String n, long b) { uri = u; name = n; bytes = b; }
    }

    static String where() {
        return Store451.where();
    }

    /** Publishes a temp file to the PDF output folder with collision-safe naming
     *  and the correct scoped/legacy strategy for the Android version.  */
    static Saved save(Context c, File temp, String rawName, String mime) throws Exception {
        String name = rawName;
        // Read from the temp file before any copying, so bytes reports the source size rather than
        // what the store later shows.
        long bytes = temp.length();
        // On API 29+ the file is written through MediaStore Downloads into the relative path
        // Store451 gives for this MIME section.
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues cv = new ContentValues();
            cv.put(MediaStore.Downloads.DISPLAY_NAME, name);
            cv.put(MediaStore.Downloads.MIME_TYPE, mime);
            cv.put(MediaStore.Downloads.RELATIVE_PATH, Store451.rel(Store451.pdfSection(mime)));
            // The item is created as pending so it stays hidden from other apps while bytes are
            // written, and is published by clearing IS_PENDING below.
            cv.put(MediaStore.Downloads.IS_PENDING, 1);
            Uri item = c.getContentResolver().insert(
                    MediaStore.Downloads.EXTERNAL_CONTENT_URI, cv);
            if (item == null) throw new IOException("Could not create the output file");
            try {
                try (FileInputStream in = new FileInputStream(temp);
                     OutputStream out = c.getContentResolver().openOutputStream(item)) {
                    if (out == null) throw new IOException("Output unavailable");
                    // Copies in 64 KiB chunks. try-with-resources closes both streams before
                    // IS_PENDING is cleared.
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
                }
                cv.clear();
                cv.put(MediaStore.Downloads.IS_PENDING, 0);
                c.getContentResolver().update(item, cv, null, null);
            } catch (Throwable t) {
                // Any failure while writing or publishing deletes the inserted item and rethrows,
                // so no half-written entry is left in Downloads.
                try { c.getContentResolver().delete(item, null, null); } catch (Throwable ignored) {}
                throw t;
            }
            // DISPLAY_NAME may have changed after collision; re-read it.
            try (Cursor cur = c.getContentResolver().query(item,
                    new String[]{MediaStore.Downloads.DISPLAY_NAME}, null, null, null)) {
                if (cur != null && cur.moveToFirst()) name = cur.getString(0);
            } catch (Throwable ignored) {}
            // The file goes into the PdfRecent list only when listable440 accepts its MIME, name
            // and temp file.
            if (PdfRecent.listable440(mime, name, temp))
                PdfRecent.add(c, item, name, bytes, "rabex");
            return new Saved(item, name, bytes);
        }
        // Before API 29 the folder comes from Store451.legacyDir, given a default of RABEX under
        // the app's external Documents directory.
        File dir = Store451.legacyDir(c, Store451.pdfSection(mime),
                new File(c.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "RABEX"));
        dir.mkdirs();
        File out = new File(dir, name);
        // The regex strips only a trailing extension of letters and digits. "Scan.pdf" splits into
        // "Scan" and ".pdf", while a name with no extension gets an empty ext.
        String stem = name.replaceFirst("(\\.[A-Za-z0-9]+)$", "");
        String ext = name.substring(stem.length());
        // The numbering starts at 1 and keeps rising until a free name is found. If "Scan.pdf" and
        // "Scan (1).pdf" exist, the output becomes "Scan (2).pdf".
        for (int i = 1; out.exists(); i++) {
            out = new File(dir, stem + " (" + i + ")" + ext);
        }
        Fix439e.copyNew(temp, out);
        // The Uri returned is whatever Store451.scanned gives for the copied file, and that Uri is
        // what Saved and PdfRecent carry.
        Uri item = Store451.scanned(c, out);
        if (PdfRecent.listable440(mime, out.getName(), temp))
            PdfRecent.add(c, item, out.getName(), bytes, "rabex");
        return new Saved(item, out.getName(), bytes);
    }

    /** Shares a finished file through ImageShareProvider with a chooser. */
    static void share(MainActivity a, File file, String mime, String title) {
        try {
            // The file is turned into a shareable Uri by ImageShareProvider. Read permission is
            // flagged on both the inner send intent and the chooser so the receiving app can open
            // it.
            Uri uri = ImageShareProvider.add(a, file);
            a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TITLE, title)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    UiText.t("Share")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Throwable t) {
            // Any failure, including no app matching the chooser, ends in this toast rather than
            // an exception.
            toast(a, "No app to share with");
        }
    }

    /** Share a saved file by Uri; file:// Uris go through ImageShareProvider first. */
    static void shareUri(MainActivity a, Uri uri, String mime) {
        try {
            Uri shared = uri != null && "file".equals(uri.getScheme())
                    ? ImageShareProvider.add(a, new File(uri.getPath())) : uri;
            a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                    .setType(mime)
                    .putExtra(Intent.EXTRA_STREAM, shared)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                    UiText.t("Share")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        } catch (Throwable t) {
            toast(a, "No app to share with");
        }
    }

    /** Human file size. */
    static String size(long bytes) {
        // Negative sizes, such as -1 from sizeOf, give an empty string. 1536 bytes gives "2 KB"
        // because %.0f rounds 1.5 up, and 5242880 bytes gives "5.0 MB".
        if (bytes < 0) return "";
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** Shows a result sheet: name, size, save location, and actions to open or
     *  share. extraLines is optional extra info (pages, word count, etc.). */
    static void doneSheet(MainActivity a, Saved s, String headline, String extraLines) {
        LinearLayout v = new LinearLayout(a);
        v.setOrientation(LinearLayout.VERTICAL);
        v.setPadding(dp(a, 22f), dp(a, 8f), dp(a, 22f), 0);
        TextView t1 = label(a, s.name, 15f, text(a), true);
        v.addView(t1);
        // The second line joins the human size with where(), which reads the output location from
        // Store451.
        TextView t2 = label(a, size(s.bytes) + UiText.t(" · saved to ") + where(), 13f, sub(a), false);
        v.addView(t2);
        // The extra block is shown only when there is text.
        if (extraLines != null && !extraLines.isEmpty()) {
            TextView t3 = label(a, extraLines, 13f, text(a), false);
            t3.setPadding(0, dp(a, 8f), 0, 0);
            v.addView(t3);
        }
        a.ab().setTitle(UiText.t(headline)).setView(v)
                .setPositiveButton(UiText.t("Open"),
                        (d, w) -> PdfHub.openUri(a, s.uri, s.name))
                .setNeutralButton(UiText.t("Share"),
                        (d, w) -> shareUri(a, s.uri,
                                s.name.toLowerCase(Locale.ROOT).endsWith(".pdf")
                                        ? "application/pdf" : "*/*"))
                .setNegativeButton(UiText.t("Done"), null)
                .show();
    }


    /** Whether the Rabex output stamp is on. Defaults ON. */
    static boolean stampOn(Context c) {
        // Stored in the private "rabex_pdf" preferences under PREF_STAMP. With no stored value
        // this returns true.
        return c.getSharedPreferences("rabex_pdf", Context.MODE_PRIVATE)
                .getBoolean(PREF_STAMP, true);
    }

    static void setStamp(Context c, boolean on) {
        // apply() writes in the background. stampOn() still sees the new value at once, because
        // the in-memory preferences are updated immediately.
        c.getSharedPreferences("rabex_pdf", Context.MODE_PRIVATE)
                .edit().putBoolean(PREF_STAMP, on).apply();
    }
    static final String PREF_STAMP = "pdf_rabex_stamp";


    /** Base colour with evenly spaced diagonal lines that fade out downwards. */
    static final class FaintLines extends android.graphics.drawable.Drawable {
        /**
         * One Paint is reused for every line. draw() sets its stroke, colour and shader on each
         * call, so nothing carries over between draws.
         */
        final android.graphics.Paint p = new android.graphics.Paint(
                android.graphics.Paint.ANTI_ALIAS_FLAG);
        final int base;
        final int ink;
        FaintLines(int base, int ink) {
            this.base = base;
            this.ink = ink;
            p.setStyle(android.graphics.Paint.Style.STROKE);
        }
        @Override public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect r = getBounds();
            canvas.drawColor(base);
            // Sizes are scaled to the width against a 1080 reference. At 1080 pixels wide, s is 1,
            // the stroke is 3.2 pixels and the pitch is 172 pixels. The stroke never drops below
            // one pixel.
            float s = r.width() / 1080f;
            float stroke = Math.max(1f, s * 1.6f * 2f);       // "slightly bold"
            p.setStrokeWidth(stroke);
            p.setColor(ink);
            float pitch = 86f * s * 2f;
            int h = r.height();
            // Starting at -h and ending at width + h means slanted lines that begin outside the
            // bounds still cross the visible area. Each line runs from (x, 0) down to (x + 0.55h,
            // h).
            for (float x = -h; x < r.width() + h; x += pitch) {
                // The gradient is vertical, from ink at the top to the same colour with zero alpha
                // at 62% of the height. CLAMP keeps everything below that point fully transparent,
                // so every line fades the same way.
                p.setShader(new android.graphics.LinearGradient(
                        0, 0, 0, h * 0.62f,
                        ink,
                        ink & 0xFFFFFF,        // fade to nothing
                        android.graphics.Shader.TileMode.CLAMP));
                canvas.drawLine(x, 0, x + 0.55f * h, h, p);
            }
            // The shader is removed after the loop so the shared Paint holds no gradient between
            // draws.
            p.setShader(null);
        }
        @Override public void setAlpha(int a) {}
        @Override public void setColorFilter(android.graphics.ColorFilter f) {}
        /**
         * Reported as opaque because drawColor(base) fills the canvas before any line is drawn.
         * setAlpha and setColorFilter above do nothing.
         */
        @Override public int getOpacity() {
            return android.graphics.PixelFormat.OPAQUE;
        }
    }
}
