/*
 * Builds a full-screen onboarding overlay from a hero strip with SKIP, a horizontal pager of nine
 * pages, page dots and a NEXT button, all driven by one float position, pos. Pages 0 to 7 are
 * built here, each with a canvas-drawn Art card above a text block, and the ninth page comes from
 * IntroFinale440.page(this). Dragging, flinging and NEXT all change pos through go() or the Pager.
 * applyPos() then places every page, text block and card, sets the button label and redraws the
 * dots from that value. Pager.onSizeChanged calls arrange() once real sizes are known, and
 * finish() fades the overlay out, removes it and runs the done callback.
 */
package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

/**
 * Onboarding pager: a welcome slide and seven feature slides with art drawn on a
 * {@link android.graphics.Canvas}, followed by a finale page. Swipe or tap NEXT to move on.
 * With {@code reduceAnim} set, the art shows one still frame and page changes are instant.
 */
final class IntroV2 {
    static final boolean INTRO_V2 = true;
    static final boolean MODEL4 = true;
    static final float MARK_OPTICAL_X = 0.047f;
    static final float MARK_OPTICAL_Y = 0.027f;

    /**
     * Every array indexed by page is sized from this count, and pos runs from 0 to PAGES-1.
     */
    static final int PAGES = 9;
    static final int WELCOME = 0;
    // welcome + feature slides with animated art; the last page is the finale
    static final int ANIMATED = 8;

    /**
     * Badge glyph per animated page, indexed by page number; buildPage reads it only for pages
     * other than WELCOME, so entry 0 is never shown as a badge.
     */
    static final String[] ICON = {
            "star", "adShield", "download", "lock", "speed", "book",
            "qr", "themePalette"};
    // page copy: labels, titles, descriptions
    static final String[][] EN = {
            {"WELCOME", "AD BLOCK", "VIDEO DOWNLOADER", "PRIVATE SPACE",
                    "TURBO SPEED", "SAVED PAGES", "TOOLS", "THEMES"},
            {"Welcome to Rabex Browser", "Fewer ads, no pop-ups",
                    "Save videos in one tap", "Your private photos, locked",
                    "Faster pages, less data", "Save, read, listen",
                    "Handy tools, built in", "Make it yours"},
            {"A fast, clean and private browser. Swipe to see what's inside.",
                    "Most ads, trackers and pop-ups are blocked while pages load.",
                    "Download videos from a page. Pick the network for each download.",
                    "Hide photos and videos behind your fingerprint or PIN.",
                    "Turbo speed (Data saver) skips heavy images and background data.",
                    "Keep pages for offline, read without clutter, translate or listen.",
                    "Scan, copy text, make PDFs and watch pages, all inside Rabex Browser.",
                    "Pick a colour, wallpaper and glossy finish. Night mode after dark."}};
    /**
     * Same shape as EN: row 0 holds the badge labels, row 1 the titles and row 2 the descriptions,
     * each indexed by page 0 to 7; buildPage reads t[row][page] from whichever table pack()
     * returns.
     */
    static final String[][] HI = {{"स्वागत", "विज्ञापन ब्लॉक", "वीडियो डाउनलोडर", "प्राइवेट स्पेस",
            "टर्बो स्पीड", "सेव पेज", "टूल", "थीम"}, {"Rabex Browser में आपका स्वागत है", "कम विज्ञापन, कोई पॉप-अप नहीं",
            "एक टैप में वीडियो सेव करें", "आपकी निजी फ़ोटो, लॉक", "तेज़ पेज, कम डेटा", "सेव करें, पढ़ें, सुनें",
            "काम के टूल, ऐप में ही", "इसे अपना बनाएँ"}, {
                    "तेज़, साफ़ और प्राइवेट ब्राउज़र। अंदर क्या है, देखने के लिए स्वाइप करें।",
            "पेज खुलते समय ज़्यादातर विज्ञापन, ट्रैकर और पॉप-अप रुक जाते हैं।",
            "पेज से वीडियो डाउनलोड करें। हर डाउनलोड का नेटवर्क चुनें।",
            "फ़ोटो और वीडियो को फ़िंगरप्रिंट या PIN के पीछे छिपाएँ।",
            "टर्बो स्पीड (डेटा सेवर) भारी फ़ोटो और बैकग्राउंड डेटा बचाती है।",
            "पेज ऑफ़लाइन रखें, साफ़ पढ़ें, अनुवाद करें या सुनें।",
            "स्कैन, फ़ोटो से टेक्स्ट, PDF और पेज मॉनिटर, सब Rabex Browser में।",
            "रंग, वॉलपेपर और ग्लॉसी फ़िनिश चुनें। रात में नाइट मोड।",}};
    /**
     * Read by fixed ids: 0 SKIP, 1 and 2 the button labels via buttonLabel, 3 the blocked-count
     * format, 4 the finished-download label, 5 the file name, 7 and 8 the private-space pill, 9
     * data saver, 10 reader mode, 11 the network card title.
     */
    static final String[] UI_EN = {"Skip", "Next", "Get started", "%d blocked", "Saved",
            "Video.mp4", "Page saved for offline", "Fingerprint lock", "Hidden from gallery",
            "Data saver", "Reader mode", "5G / 4G network"};
    /**
     * Must keep the same order and length as UI_EN, because word() only picks the array and
     * indexes both with the same id.
     */
    static final String[] UI_HI = {"छोड़ें", "आगे", "शुरू करें", "%d रोके गए", "सेव हो गया",
            "Video.mp4", "पेज ऑफ़लाइन सेव", "फ़िंगरप्रिंट लॉक", "गैलरी से छिपा", "डेटा सेवर", "रीडर मोड",
            "5G / 4G नेटवर्क",};
    /**
     * The video art draws four network tabs 47 units wide and slides the selection over indexes 0
     * to 3, so both arrays need exactly four entries.
     */
    static final String[] NET_EN = {"Any", "Wi-Fi", "Mobile", "5G"};
    static final String[] NET_HI = {"कोई भी", "Wi-Fi", "मोबाइल", "5G"};
    /**
     * Heading and subtitle of the feature grid; buildAll fills the %d with the length of F_EN.
     */
    static final String[] ALL_EN = {"Everything in Rabex Browser", "%d features, all built in."};
    static final String[] ALL_HI = {"Rabex Browser में सब कुछ", "%d फ़ीचर, सब ऐप में।"};
    // full feature list, index-aligned with F_HI, F_ICON and F_FAMILY
    static final String[] F_EN = {"Turbo speed", "5G / 4G network", "Speed test", "Data usage",
            "Ad Block", "Cookie banners", "Private Space", "Incognito", "App lock", "Passwords",
            "Video Downloader", "Rabex Player", "Music", "Downloads",
            "Saved pages", "Reader mode", "Read aloud",
            "PDF tools", "Text from image", "QR codes", "Page monitor", "Time Machine", "Workspaces", "DO + Voice",
            "Themes", "Glossy finish", "Wallpapers", "Night mode",
            "Backup"};
    /**
     * Must stay the same length and order as F_EN, F_ICON and F_FAMILY, because buildAll and
     * welcomeChips index all four arrays with one feature id.
     */
    static final String[] F_HI = {"टर्बो स्पीड", "5G / 4G नेटवर्क", "स्पीड टेस्ट", "डेटा उपयोग",
            "विज्ञापन ब्लॉक", "कुकी बैनर", "प्राइवेट स्पेस", "गुप्त", "ऐप लॉक", "पासवर्ड",
            "वीडियो डाउनलोडर", "Rabex प्लेयर", "म्यूज़िक", "डाउनलोड",
            "सेव पेज", "रीडर मोड", "पढ़कर सुनाएँ",
            "PDF टूल", "फ़ोटो से टेक्स्ट", "QR कोड", "पेज मॉनिटर", "टाइम मशीन", "वर्कस्पेस", "DO + आवाज़",
            "थीम", "ग्लॉसी फ़िनिश", "वॉलपेपर", "नाइट मोड",
            "बैकअप",};
    static final String[] F_ICON = {"data", "wifi", "speed", "sliders", "adShield",
            "eye", "lock", "incog", "lock", "key",
            "download", "play", "music", "folderVideo", "archive",
            "translate", "vol",
            "doc", "scan", "qr", "monitor", "clock", "tabsq", "mic",
            "themePalette", "theme", "image", "moon", "file"};
    // FeatureTheme.tile() family per feature
    static final int[] F_FAMILY = {3, 7, 3, 11, 20, 20, 18, 18, 4, 4,
            0, 1, 1, 7, 7, 9, 9, 19, 19, 6, 15, 10, 11, 11,
            14, 14, 14, 4, 4};

    /**
     * Feature ids into the F_ arrays, not page numbers; each chip takes its label, glyph and tile
     * colour from those arrays.
     */
    static final int WELCOME_CHIPS[] = {4, 10, 6}; // Ad Block · Video Downloader · Private Space

    // loop length and still-frame time (seconds) per animated page
    static final float[] LOOP = {4.4f, 3.8f, 4.6f, 4.6f, 4.0f, 4.2f, 4.0f, 4.8f};
    /**
     * With reduceAnim set, time() returns this fixed moment for the page instead of a clock value.
     * For the ad page, 3.0 s is past the pop-up fly-off, which completes at t = 1.45, and past
     * both ad collapses.
     */
    static final float[] STILL_T = {3.0f, 3.0f, 3.2f, 3.0f, 3.0f, 3.0f, 3.0f, 0.5f};

    static final String[] ORB_ICON = {"adShield", "download", "lock", "speed", "book", "qr", "themePalette"};
    static final int ORB_FAMILY[] = {20, 0, 18, 3, 9, 11, 14};
    /**
     * tools() draws one tile per entry in a three-column grid, coloured through TOOL_FAMILY at the
     * same index; tile 0 gets the sweeping scan line and tile 3 the dot drawn after 1.4 s.
     */
    static final String[] TOOL_ICON = {"qr", "scan", "doc", "monitor", "clock", "tabsq"};
    static final int TOOL_FAMILY[] = {6, 19, 19, 15, 10, 11};

    final MainActivity a;
    final Runnable done;
    /**
     * These are read once in the constructor and are final, so a theme or language change is only
     * reflected by a new instance.
     */
    final boolean still, dark, hindi;
    /**
     * Screen density. cardHeight uses it to convert between pixels and dp, and Art.onDraw uses it
     * to scale the 340x330 design space.
     */
    final float d;

    final FrameLayout root;
    final TextView skip, next;
    /**
     * Per-page views that applyPos() transforms: words slide with parallax and fade, cards shrink,
     * pages slide a full width. arts stays null for the finale slot, and inner holds each animated
     * page's content column for arrange().
     */
    final View[] words = new View[PAGES];
    final View[] cards = new View[PAGES];
    final View[] pages = new View[PAGES];
    final Art[] arts = new Art[PAGES];
    final LinearLayout[] inner = new LinearLayout[PAGES];
    final Pager pager;
    final Dots dots;
    GridLayout grid;                 // finale feature grid

    IntroOrbit440.Halo halo440;
    IntroLogo440 logo440;
    IntroFinale440.FinaleView finale440;
    Bitmap markBmp;                            // rabex_clean_mark, null if decoding failed
    Bitmap markShadowBmp;                      // blurred alpha silhouette of the mark
    /**
     * These flags are set before each decode is attempted, so a failed decode is not retried on
     * every drawn frame.
     */
    boolean markTried, shadowTried;
    Drawable wordDr;                           // wordmark, decoded once on demand
    boolean wordTried;

    float pos = 0;                   // 0..PAGES-1, page i <-> pos i
    int page = 0;                    // last target page
    /**
     * The running page transition. It is cancelled before any new go(), drag or finish, so two
     * animators never write pos at once.
     */
    ValueAnimator anim;
    /**
     * Set by finish() so a repeated tap on NEXT or SKIP cannot start a second fade-out or run done
     * twice.
     */
    boolean closing = false;
    /** Set when the intro is replayed; finish() then leaves the onboarded flag alone. */
    boolean replay441 = false;

    final android.graphics.Paint bp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    /**
     * Receives the offset that extractAlpha reports for the blurred silhouette, because the blur
     * makes the result larger than the mark itself.
     */
    final int[] shOff = new int[2];
    final android.graphics.Paint sp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);

    /**
     * Both tables share the [row][page] layout, so callers can index either one the same way.
     */
    static String[][] pack(boolean hindi) {
        return hindi ? HI : EN;
    }

    /** Short UI strings (buttons and art labels). */
    static String word(boolean hindi, int id) {
        return (hindi ? UI_HI : UI_EN)[id];
    }

    /** "Next" on the feature pages, "Get started" on the last one. */
    static String buttonLabel(boolean hindi, int pageIndex) {
        // The finale index (ANIMATED and above) gets id 2, and every other page gets id 1.
        return word(hindi, pageIndex >= ANIMATED ? 2 : 1);
    }

    /** A fast fling moves one page in its direction; otherwise the nearest page wins. */
    static int settle(int current, float position, float velocity) {
        // Rounding picks the nearest page, and a fling faster than 0.9 pages per second overrides
        // it. For example, pos 2.3 with velocity 1.2 gives floor + 1 = 3, while velocity 0.5
        // rounds to 2. The target is then held within one page of current and within 0..ANIMATED,
        // so a hard fling from page 2 that reached pos 4.6 still lands on 3.
        int target = Math.round(position);
        if (velocity > 0.9f) target = (int) Math.floor(position) + 1;
        else if (velocity < -0.9f) target = (int) Math.ceil(position) - 1;
        return Math.max(0, Math.min(ANIMATED, Math.max(current - 1, Math.min(current + 1, target))));
    }

    /** Allows a little overscroll past the first and last page. */
    static float clampPos(float value) {
        // Allows up to 0.12 of a page beyond either end. Dragging right on page 0 stops at -0.12,
        // and settle() later pulls it back to 0.
        return Math.max(-.12f, Math.min(ANIMATED + .12f, value));
    }

    /** Accent colour of each page, used by its art, badge and dot. */
    static int pageColor(int index) {
        // Each feature page maps to one FeatureTheme tile family. The default branch covers both
        // page 0 and the finale index 8, so the finale dot also takes the selected accent, forced
        // opaque.
        switch (index) {
            case 1: return FeatureTheme.tile(20);
            case 2: return FeatureTheme.tile(0);
            case 3: return FeatureTheme.tile(18);
            case 4: return FeatureTheme.tile(3);
            case 5: return FeatureTheme.tile(9);
            case 6: return FeatureTheme.tile(11);
            case 7: return FeatureTheme.tile(14);
            default: return ThemeStudio.accent | 0xFF000000;  // WELCOME uses the selected accent
        }
    }

    // detail rows for pages 1-7: title, subtitle pairs
    static final String[][] ROWS_EN = {
            {"Block pop-ups", "Pop-up windows stopped", "Trackers blocked", "A count on every site", "Cookie banners", "Hides cookie boxes", "Protection level", "Choose how strict"},
            {"Downloads", "Pause, resume, offline", "5G / 4G network", "Any, Wi-Fi, Mobile, 5G", "Rabex Player", "Background play, speed", "Music", "Audio and playlists"},
            {"Fingerprint lock", "Fingerprint, PIN backup", "Hidden from gallery", "Never shows in Gallery", "Incognito", "No history saved", "App lock", "PIN for the whole app"},
            {"Data saver", "Lighter pages on mobile", "Speed test", "Check your network", "Data usage", "See the data you use"},
            {"Saved pages", "Read later, even offline", "Reader mode", "Clean text, no clutter", "Translate", "Translate the page", "Read aloud", "Rabex Browser reads it to you"},
            {"QR codes", "Scan or share a link", "Text from image", "Copy text from a photo", "PDF tools", "Images to PDF, merge", "Page monitor", "Alerts when it changes", "Time Machine", "History by day", "Workspaces", "Save tabs, reopen later"},
            {"Glossy finish", "Shiny glass look", "Night mode", "Easy on the eyes", "Wallpapers", "Your photo on home", "Font style", "System, Poppins or Hind"},
    };

    /**
     * Entry pg-1 belongs to feature page pg. Each row flattens title and subtitle pairs, so item j
     * sits at 2j and 2j+1, and a page with n icons in ROWS_ICON needs 2n strings here and in
     * ROWS_EN.
     */
    static final String[][] ROWS_HI = {
            {"पॉप-अप ब्लॉक", "पॉप-अप विंडो बंद", "ट्रैकर ब्लॉक", "हर साइट पर गिनती", "कुकी बैनर", "कुकी बॉक्स छिपें", "सुरक्षा लेवल", "कितना सख़्त, आप चुनें"},
            {"डाउनलोड", "रोकें, फिर चालू, ऑफ़लाइन", "5G / 4G नेटवर्क", "Wi-Fi, मोबाइल या 5G", "Rabex प्लेयर", "बैकग्राउंड में चलाएँ", "म्यूज़िक", "ऑडियो और प्लेलिस्ट"},
            {"फ़िंगरप्रिंट लॉक", "पहले फ़िंगरप्रिंट, फिर PIN", "गैलरी से छिपा", "गैलरी में नहीं दिखता", "गुप्त", "हिस्ट्री सेव नहीं होती", "ऐप लॉक", "पूरे ऐप पर PIN"},
            {"डेटा सेवर", "मोबाइल पर हल्के पेज", "स्पीड टेस्ट", "नेटवर्क स्पीड जाँचें", "डेटा उपयोग", "कितना डेटा लगा"},
            {"सेव पेज", "बाद में, ऑफ़लाइन भी", "रीडर मोड", "साफ़ टेक्स्ट, बिना झंझट", "अनुवाद", "पेज का अनुवाद करें", "पढ़कर सुनाएँ", "Rabex Browser पढ़कर सुनाता है"},
            {"QR कोड", "स्कैन या लिंक शेयर", "फ़ोटो से टेक्स्ट", "फ़ोटो से टेक्स्ट कॉपी", "PDF टूल", "फ़ोटो से PDF, जोड़ें", "पेज मॉनिटर", "पेज बदले तो बताए", "टाइम मशीन", "दिन के हिसाब से हिस्ट्री", "वर्कस्पेस", "टैब सेव, बाद में खोलें"},
            {"ग्लॉसी फ़िनिश", "चमकदार ग्लास लुक", "नाइट मोड", "आँखों को आराम", "वॉलपेपर", "होम पर आपकी फ़ोटो", "फ़ॉन्ट स्टाइल", "सिस्टम, पॉपिन्स या हिंद"},
    };

    static String[] rows(boolean hindi, int pg) {
        // Any page outside 1..7, including WELCOME and the finale, gets an empty array; miniGrid
        // is only called for pages 1 to 7.
        return pg >= 1 && pg <= ROWS_EN.length ? (hindi ? ROWS_HI : ROWS_EN)[pg - 1] : new String[]{};
    }

    // detail row icons and tile families, same index as rows()
    static final String[][] ROWS_ICON = {
            {"close", "eye", "file", "sliders"},
            {"folderVideo", "wifi", "play", "music"},
            {"finger", "image", "incog", "lock"},
            {"data", "speed", "sliders"},
            {"archive", "book", "translate", "vol"},
            {"qr", "scan", "doc", "monitor", "clock", "tabsq"},
            {"theme", "moon", "image", "doc"},
    };

    /**
     * Tile family per detail item, index-aligned with ROWS_ICON. miniGrid takes its item count
     * from ROWS_ICON, so this array and rows() need at least that many entries per page.
     */
    static final int ROWS_FAMILY[][] = {
            {20, 20, 20, 20}, {7, 7, 1, 1}, {18, 18, 18, 4}, {3, 3, 11}, {7, 9, 9, 9},
            {6, 19, 19, 15, 10, 11}, {14, 4, 14, 14},
    };

    /** Network choice labels shown on the video page. */
    static String net(boolean hindi, int i) {
        return (hindi ? NET_HI : NET_EN)[i];
    }

    /**
     * Builds the views in vertical order: hero, handle bar, pager with all nine pages, dots, then
     * NEXT. It wires the clicks and positions everything once. All of these views must exist
     * before applyPos() runs, because it touches every page, text block, card and the dots.
     */
    IntroV2(MainActivity aa, Runnable onDone) {
        a = aa;
        done = onDone;
        // Runs before any ThemeStudio value is read below, such as the accent, the fonts and the
        // corner factor.
        ThemeStudio.ensure(a);
        still = a.sp.getBoolean("reduceAnim", false);
        dark = a.dark();
        // Only the exact stored value "hi" selects Hindi; a missing preference falls back to "en".
        hindi = "hi".equals(a.sp.getString("lang", "en"));
        d = a.getResources().getDisplayMetrics().density;

        root = new FrameLayout(a);
        root.setClickable(true);        // eat stray taps between slides
        android.graphics.drawable.Drawable pb = FeatureTheme.popupSheet(a, 11);
        // Only a GlossCard background gets its pattern lining switched on; any other drawable is
        // used as returned.
        if (pb instanceof FeatureTheme.GlossCard) ((FeatureTheme.GlossCard) pb).pattern.lining = true;
        root.setBackground(pb);

        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));

        // Hero strip: art (or accent fill) with the wordmark centred and SKIP at the end.
        FrameLayout hero = new FrameLayout(a);
        // stripArt may return null, in which case the strip falls back to a flat fill in the same
        // family's accent.
        Bitmap strip = FeatureTheme.stripArt(a, 11);
        ImageView stripImg = new ImageView(a);
        if (strip != null) {
            stripImg.setImageBitmap(strip);
            stripImg.setScaleType(ImageView.ScaleType.FIT_XY);
        } else stripImg.setBackgroundColor(FeatureTheme.accent(a, 11));
        hero.addView(stripImg, new FrameLayout.LayoutParams(-1, -1));
        FrameLayout fade = new FrameLayout(a);
        ImageView word = new ImageView(a);
        // Light wordmark on the dark theme and the regular one otherwise; wordmark() makes the
        // same choice for the welcome art.
        word.setImageResource(dark ? R.drawable.rabex_wordmark_light : R.drawable.rabex_wordmark);
        word.setAdjustViewBounds(true);
        word.setScaleType(ImageView.ScaleType.FIT_CENTER);
        word.setContentDescription("RABEX");
        // In these layout params -1 is MATCH_PARENT and -2 is WRAP_CONTENT. The wordmark keeps a
        // fixed height and is centred in the 48dp band at the bottom of the hero.
        fade.addView(word, new FrameLayout.LayoutParams(-2, a.dp(20), Gravity.CENTER));
        skip = a.tv(word(hindi, 0), 13, a.cText());
        skip.setTypeface(face(true));
        skip.setGravity(Gravity.CENTER);
        skip.setPadding(a.dp(14), 0, a.dp(14), 0);
        // SKIP is tinted with tile family 11, the same family used for the sheet background and
        // the strip art.
        skip.setBackground(new SettingsFinish(dark, a.dp(15), 0)
                .glassColor(FeatureTheme.tile(11)));
        skip.setContentDescription(word(hindi, 0));
        RabexMotion.press(skip);
        FrameLayout.LayoutParams skL = new FrameLayout.LayoutParams(-2, a.dp(30), Gravity.CENTER_VERTICAL | Gravity.END);
        skL.rightMargin = a.dp(12);
        fade.addView(skip, skL);
        Intro450Lang.attach(this, fade);
        hero.addView(fade, new FrameLayout.LayoutParams(-1, a.dp(48), Gravity.BOTTOM));
        col.addView(hero, new LinearLayout.LayoutParams(-1, a.inTop + a.dp(48)));

        // small centred handle bar under the hero
        View ushaker = new View(a);
        ushaker.setBackground(a.round(dark ? 0xFF49708D : 0xFFB7D5ED, 2));
        LinearLayout.LayoutParams shLp = new LinearLayout.LayoutParams(a.dp(28), a.dp(3));
        shLp.gravity = Gravity.CENTER;
        shLp.topMargin = a.dp(6);
        shLp.bottomMargin = a.dp(14);
        col.addView(ushaker, shLp);

        pager = new Pager();
        // Height 0 with weight 1 lets the pager take all the vertical space left after the hero,
        // the handle bar, the dots and the button.
        col.addView(pager, new LinearLayout.LayoutParams(-1, 0, 1f));

        for (int i = 0; i < PAGES; i++) {
            // Slots 0 to 7 are built here. The last slot comes from IntroFinale440.page, which
            // receives this instance so it can fill the shared arrays and fields.
            pages[i] = i < ANIMATED ? buildPage(i) : IntroFinale440.page(this);
            pager.addView(pages[i], new FrameLayout.LayoutParams(-1, -1));
        }

        dots = new Dots();
        LinearLayout.LayoutParams dl = new LinearLayout.LayoutParams(-1, a.dp(8));
        dl.topMargin = a.dp(10);
        col.addView(dots, dl);

        // Starts with page 0's label; applyPos() swaps it once pos rounds to the finale.
        next = a.tv(buttonLabel(hindi, 0), 16, 0xFFFFFFFF);
        next.setTypeface(face(true));
        next.setGravity(Gravity.CENTER);
        next.setContentDescription(buttonLabel(hindi, 0));
        // The accent is forced opaque so NEXT never shows through to the sheet, whatever alpha the
        // stored accent carries.
        next.setBackground(new SettingsFinish(false, a.dp(27),
                ThemeStudio.accent | 0xFF000000));
        next.setElevation(a.dp(4));
        RabexMotion.press(next);
        // The width comes from the full screen width at first; arrange() recomputes it from the
        // real root or panel width once layout has run.
        LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(
                buttonWidth(a.getResources().getDisplayMetrics().widthPixels), a.dp(54));
        nl.gravity = Gravity.CENTER_HORIZONTAL;
        nl.topMargin = a.dp(14);
        nl.bottomMargin = a.dp(22) + a.inBottomPad();
        col.addView(next, nl);

        // NEXT advances or finishes, and SKIP finishes at once from any page; both paths go
        // through finish(), which ignores repeats.
        next.setOnClickListener(v -> onNext());
        skip.setOnClickListener(v -> finish());
        IntroOrbit440.attach(this);

        // This first call runs before the pager has a width. Every translation is then 0, and only
        // pages within half a page of pos 0 are visible. onSizeChanged runs it again with real
        // sizes.
        applyPos();
    }

    int buttonWidth(int screenWidth) {
        // Screen width minus 48dp, held between 160dp and 300dp. For example, a 400dp screen gives
        // min(352, 300) = 300dp, and a 190dp screen gives max(160, 142) = 160dp.
        return Math.max(a.dp(160), Math.min(screenWidth - a.dp(48), a.dp(300)));
    }

    /** Blurred alpha silhouette of the mark, built once; null if the mark or the blur fails. */
    Bitmap markShadow() {
        // shadowTried is set before the attempt, so a null mark or a failed blur leaves
        // markShadowBmp null for good instead of retrying each frame.
        if (!shadowTried) {
            shadowTried = true;
            Bitmap m = mark();
            if (m != null) try {
                android.graphics.Paint sp = new android.graphics.Paint();
                // Blur radius 14 in bitmap pixels. extractAlpha with this paint returns an
                // alpha-only bitmap larger than the mark and writes its offset into shOff.
                sp.setMaskFilter(new android.graphics.BlurMaskFilter(14f, android.graphics.BlurMaskFilter.Blur.NORMAL));
                markShadowBmp = m.extractAlpha(sp, shOff);
            } catch (Throwable ignored) {
                markShadowBmp = null;
            }
        }
        return markShadowBmp;
    }

    /** Welcome-page logo animation, built on demand. */
    IntroLogo440 logo440() {
        // Created on first use and then reused, so the welcome art keeps one logo animation state
        // across frames.
        if (logo440 == null) logo440 = new IntroLogo440(a.getResources());
        return logo440;
    }

    /** The clean mark bitmap, decoded once; null if unavailable. */
    Bitmap mark() {
        // Catching Throwable also covers an OutOfMemoryError from decoding a large resource; the
        // result then stays null.
        if (!markTried) {
            markTried = true;
            try {
                markBmp = android.graphics.BitmapFactory.decodeResource(
                        a.getResources(), R.drawable.rabex_clean_mark);
            } catch (Throwable ignored) {
                markBmp = null;
            }
        }
        return markBmp;
    }

    /** The wordmark drawable (light variant in dark mode), decoded once; null if unavailable. */
    Drawable wordmark() {
        if (!wordTried) {
            wordTried = true;
            try {
                // mutate() gives this drawable its own state, so bounds or alpha set while drawing
                // the welcome art do not affect other users of the same resource.
                wordDr = a.getResources().getDrawable(dark ? R.drawable.rabex_wordmark_light : R.drawable.rabex_wordmark, null).mutate();
            } catch (Throwable ignored) {
                wordDr = null;
            }
        }
        return wordDr;
    }

    // Theme font, falling back to the system default when none is loaded.
    android.graphics.Typeface face(boolean bold) {
        // The bold and regular theme faces are checked separately, so one can be missing while the
        // other is used.
        android.graphics.Typeface r = bold ? ThemeStudio.faceBold : ThemeStudio.faceRegular;
        if (r == null) r = bold ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT;
        return r;
    }

    /** Build one feature page: art card, then badge, title, description and detail block,
     *  all in a scroll view so large fonts never clip. */
    View buildPage(int i) {
        // The page colour drives the card glass, the badge, the label and the Art; the text copy
        // comes from the language table.
        int accent = pageColor(i);
        String[][] t = pack(hindi);

        ScrollView sv = new ScrollView(a);
        // fillViewport stretches the column to at least the pager height; the scroll view only
        // scrolls when text or card make the content taller.
        sv.setFillViewport(true);
        sv.setVerticalScrollBarEnabled(false);
        sv.setOverScrollMode(View.OVER_SCROLL_NEVER);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(a.dp(16), 0, a.dp(16), a.dp(6));
        // Saved so arrange() can switch this column between vertical and horizontal when the panel
        // changes shape.
        inner[i] = col;
        sv.addView(col, new FrameLayout.LayoutParams(-1, -2));

        {
            FrameLayout c = new FrameLayout(a);
            c.setBackground(new SettingsFinish(dark, a.dp(26), 0).glassColor(accent));
            c.setClipToOutline(true);
            // The outline uses the same radius scaled by cornerK, so clipping trims the Art to the
            // card's rounded corners.
            final float cornerR = a.dp(26) * ThemeStudio.cornerK;
            c.setOutlineProvider(new android.view.ViewOutlineProvider() {
                @Override
                public void getOutline(View v, android.graphics.Outline o) {
                    o.setRoundRect(0, 0, v.getWidth(), v.getHeight(), cornerR);
                }
            });
            // Registered in arts so applyPos() can switch its animation on only while the page is
            // centred.
            Art art = new Art(i, accent);
            arts[i] = art;
            c.addView(art, new FrameLayout.LayoutParams(-1, -1));
            // cards and words are the two children that arrange() resizes and applyPos() scales or
            // slides.
            cards[i] = c;
            // The 260dp height only holds until arrange() replaces it with a size based on the
            // panel.
            col.addView(c, new LinearLayout.LayoutParams(-1, a.dp(260)));
        }

        LinearLayout txt = new LinearLayout(a);
        txt.setOrientation(LinearLayout.VERTICAL);
        txt.setGravity(Gravity.CENTER_HORIZONTAL);
        words[i] = txt;
        // Feature badge: white icon on the page colour + the uppercase label.
        if (i != WELCOME) {
            LinearLayout badge = new LinearLayout(a);
            badge.setGravity(Gravity.CENTER_VERTICAL);
            IconView ico = new IconView(a, ICON[i], 0xFFFFFFFF).stroke(2f).shadow(true);
            ico.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
            ico.setBackground(new SettingsFinish(false, a.dp(8), accent));
            LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(a.dp(24), a.dp(24));
            badge.addView(ico, ip);
            // In dark mode the label colour is mixed 35% toward white so it still reads against
            // the darker sheet.
            TextView k = a.tv(t[0][i], 11, dark ? FeatureTheme.mix(accent, 0xFFFFFFFF, 0.35f) : accent);
            k.setTypeface(face(true));
            k.setLetterSpacing(0.06f);
            k.setPadding(a.dp(8), 0, 0, 0);
            k.setSingleLine(true);
            badge.addView(k);
            txt.addView(badge, new LinearLayout.LayoutParams(-2, -2));
        }
        // The welcome title is 24 and sits flush at the top, because it has no badge above it;
        // feature titles are 22 with 8 of top padding.
        TextView wrd = a.tv(t[1][i], i == WELCOME ? 24 : 22, a.cText());
        wrd.setTypeface(face(true));
        wrd.setGravity(Gravity.CENTER);
        wrd.setMaxLines(2);
        wrd.setEllipsize(android.text.TextUtils.TruncateAt.END);
        wrd.setPadding(0, a.dp(i == WELCOME ? 0 : 8), 0, a.dp(6));
        txt.addView(wrd, new LinearLayout.LayoutParams(-1, -2));
        TextView desc = a.tv(t[2][i], 13.5f, a.cSub());
        desc.setTypeface(face(false));
        desc.setGravity(Gravity.CENTER);
        desc.setLineSpacing(0, 1.05f);
        desc.setMaxLines(3);
        desc.setEllipsize(android.text.TextUtils.TruncateAt.END);
        desc.setPadding(a.dp(6), 0, a.dp(6), 0);
        txt.addView(desc, new LinearLayout.LayoutParams(-1, -2));

        // WELCOME shows three feature chips, and each feature page shows its two-column detail
        // grid.
        View block = i == WELCOME ? welcomeChips() : miniGrid(i);
        LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-1, -2);
        bp.topMargin = a.dp(12);
        txt.addView(block, bp);
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
        tp.topMargin = a.dp(16);
        col.addView(txt, tp);

        // Screen readers get the title and description as one phrase for the whole scrolling page;
        // the Art itself is excluded from accessibility.
        sv.setContentDescription(t[1][i] + ". " + t[2][i]);
        return sv;
    }

    /** 2-column details grid for pages 1-7 (icon tile + bold label + grey subtitle). */
    View miniGrid(int pg) {
        // The item count n comes from ROWS_ICON, so the flattened strings r must hold 2n entries
        // and the families n entries.
        String[] r = rows(hindi, pg), ic = ROWS_ICON[pg - 1];
        int[] fam = ROWS_FAMILY[pg - 1];
        int n = ic.length;
        LinearLayout g = new LinearLayout(a);
        g.setOrientation(LinearLayout.VERTICAL);
        // Walks the items two at a time. With an odd count, such as page 4's three items, the last
        // row holds one tile, and its weight of 1 lets it fill the whole width.
        for (int top = 0; top < n; top += 2) {
            LinearLayout row = new LinearLayout(a);
            row.setOrientation(LinearLayout.HORIZONTAL);
            for (int j = top; j < Math.min(n, top + 2); j++) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
                if (j > top) lp.leftMargin = a.dp(8);
                // Item j's title and subtitle are read from positions 2j and 2j+1 of the flattened
                // row.
                row.addView(mini(r[2 * j], r[2 * j + 1], ic[j], FeatureTheme.tile(fam[j])), lp);
            }
            LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(-1, -2);
            if (top > 0) rp.topMargin = a.dp(8);
            g.addView(row, rp);
        }
        return g;
    }

    View mini(String head, String body, String glyph, int color) {
        LinearLayout tile = new LinearLayout(a);
        tile.setOrientation(LinearLayout.HORIZONTAL);
        tile.setGravity(Gravity.CENTER_VERTICAL);
        // A minimum height keeps tiles with one-line text as tall as tiles whose subtitle wraps to
        // two lines.
        tile.setMinimumHeight(a.dp(58));
        tile.setPadding(a.dp(9), a.dp(8), a.dp(8), a.dp(8));
        tile.setBackground(new SettingsFinish(dark, a.dp(16), 0).glassColor(color));

        View gv = glyphView(glyph);
        gv.setBackground(new SettingsFinish(false, a.dp(11), color));
        tile.addView(gv, new LinearLayout.LayoutParams(a.dp(32), a.dp(32)));

        LinearLayout lines = new LinearLayout(a);
        lines.setOrientation(LinearLayout.VERTICAL);
        TextView h = a.tv(head, 13, a.cText());
        h.setTypeface(face(true));
        h.setMaxLines(2);
        h.setEllipsize(android.text.TextUtils.TruncateAt.END);
        lines.addView(h, new LinearLayout.LayoutParams(-1, -2));
        TextView bd = a.tv(body, 10.5f, a.cSub());
        bd.setTypeface(face(false));
        bd.setMaxLines(2);
        bd.setEllipsize(android.text.TextUtils.TruncateAt.END);
        bd.setPadding(0, a.dp(2), 0, 0);
        lines.addView(bd, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.leftMargin = a.dp(9);
        tile.addView(lines, lp);
        tile.setContentDescription(head + ". " + body);
        return tile;
    }

    View glyphView(String glyph) { // "finger" is not an IconView glyph - drawn here.
        if ("finger".equals(glyph)) {
            return new View(a) {
                final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
                final android.graphics.Path fp = new android.graphics.Path();

                @Override
                protected void onDraw(android.graphics.Canvas cv) {
                    // Maps the 24-unit icon space onto the smaller side less a 14dp inset and
                    // centres it. A view too small to leave any room draws nothing.
                    float sc = (Math.min(getWidth(), getHeight()) - a.dp(14)) / 24f;
                    if (sc <= 0) return;
                    cv.save();
                    cv.translate((getWidth() - 24 * sc) / 2f, (getHeight() - 24 * sc) / 2f);
                    cv.scale(sc, sc);
                    p.setStyle(android.graphics.Paint.Style.STROKE);
                    // The stroke width of 2 is in icon units and is scaled along with the canvas,
                    // so it matches IconView's stroke(2f) glyphs.
                    p.setStrokeWidth(2);
                    p.setStrokeCap(android.graphics.Paint.Cap.ROUND);
                    p.setStrokeJoin(android.graphics.Paint.Join.ROUND);
                    p.setColor(0xFFFFFFFF);
                    fingerPath(cv, p, fp);
                    cv.restore();
                }
            };
        }
        // Every other glyph name is drawn by IconView, with padding in place of the inset the
        // custom fingerprint applies itself.
        IconView iv = new IconView(a, glyph, 0xFFFFFFFF).stroke(2f).shadow(true);
        iv.setPadding(a.dp(7), a.dp(7), a.dp(7), a.dp(7));
        return iv;
    }

    /** WELCOME's content block: three feature chips in one row. */
    View welcomeChips() {
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        String[] f = hindi ? F_HI : F_EN;
        for (int i = 0; i < WELCOME_CHIPS.length; i++) {
            int id = WELCOME_CHIPS[i];
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1, 1f);
            if (i > 0) lp.leftMargin = a.dp(8);
            // Each chip takes its colour from its feature's family in F_FAMILY, not from the page
            // colour.
            View chip = featureChip(f[id], F_ICON[id], FeatureTheme.tile(F_FAMILY[id]));
            chip.setMinimumHeight(a.dp(64));
            row.addView(chip, lp);
        }
        return row;
    }

    View featureChip(String label, String glyph, int color) { // shared by WELCOME + the feature grid
        LinearLayout c = new LinearLayout(a);
        c.setOrientation(LinearLayout.VERTICAL);
        c.setGravity(Gravity.CENTER_HORIZONTAL);
        c.setPadding(a.dp(4), a.dp(8), a.dp(4), a.dp(6));
        c.setBackground(new SettingsFinish(dark, a.dp(14), 0).glassColor(color));
        IconView g = new IconView(a, glyph, 0xFFFFFFFF).stroke(2f).shadow(true);
        g.setPadding(a.dp(5), a.dp(5), a.dp(5), a.dp(5));
        g.setBackground(new SettingsFinish(false, a.dp(9), color));
        c.addView(g, new LinearLayout.LayoutParams(a.dp(26), a.dp(26)));
        TextView l = a.tv(label, 10.5f, a.cText());
        l.setTypeface(face(true));
        l.setGravity(Gravity.CENTER);
        l.setMaxLines(2);
        l.setEllipsize(android.text.TextUtils.TruncateAt.END);
        l.setPadding(0, a.dp(5), 0, 0);
        c.addView(l, new LinearLayout.LayoutParams(-1, -2));
        c.setContentDescription(label);
        return c;
    }

    /** Heading + scrollable grid of every feature chip. */
    View buildAll() {
        // Built separately from buildPage: a heading plus a scrolling GridLayout of all features,
        // sized later by layoutGrid().
        String[] q = hindi ? ALL_HI : ALL_EN;
        String[] f = hindi ? F_HI : F_EN;
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setPadding(a.dp(14), 0, a.dp(14), 0);
        LinearLayout head = new LinearLayout(a);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setGravity(Gravity.CENTER_HORIZONTAL);
        // applyPos() reads every slot of words and cards, including index 8, so the finale heading
        // and scroll view are registered in those slots here.
        words[8] = head;
        TextView tt = a.tv(q[0], 25, a.cText());
        tt.setTypeface(face(true));
        tt.setGravity(Gravity.CENTER);
        tt.setMaxLines(2);
        head.addView(tt, new LinearLayout.LayoutParams(-1, -2));
        // Locale.ROOT keeps the number in ASCII digits whatever the device locale. The count is
        // F_EN.length, 29, which F_HI, F_ICON and F_FAMILY must match.
        TextView sb = a.tv(String.format(Locale.ROOT, q[1], F_EN.length), 13, a.cSub());
        sb.setTypeface(face(false));
        sb.setGravity(Gravity.CENTER);
        sb.setPadding(0, a.dp(4), 0, a.dp(12));
        head.addView(sb, new LinearLayout.LayoutParams(-1, -2));
        col.addView(head, new LinearLayout.LayoutParams(-1, -2));

        ScrollView sw = new ScrollView(a);
        sw.setVerticalScrollBarEnabled(false);
        sw.setOverScrollMode(View.OVER_SCROLL_NEVER);
        cards[8] = sw;
        GridLayout g = new GridLayout(a);
        g.setColumnCount(4);     // layoutGrid() sets the final column count
        g.setUseDefaultMargins(false);
        grid = g;
        // One chip per feature, in F_EN order; layoutGrid replaces each chip's layout params
        // afterwards.
        for (int i = 0; i < F_EN.length; i++)
            g.addView(featureChip(f[i], F_ICON[i], FeatureTheme.tile(F_FAMILY[i])));
        sw.addView(g, new FrameLayout.LayoutParams(-1, -2));
        col.addView(sw, new LinearLayout.LayoutParams(-1, 0, 1f));
        return col;
    }

    /** Column count depends on the panel width, so equal cell widths are applied here. */
    void layoutGrid(int w) {
        // Uses six columns when the width exceeds the screen height and four otherwise. Cell width
        // splits w, less 28dp of padding and the gaps, evenly. For example, w = 360dp with four
        // columns gives (360 - 28 - 18) / 4 = 78dp after integer division. It returns early before
        // the grid exists or before the width is known.
        if (grid == null || w <= 0) return;
        int pad = a.dp(28), gap = a.dp(6);
        int cols = w > a.getResources().getDisplayMetrics().heightPixels ? 6 : 4;
        int cw = ((w - pad) - gap * (cols - 1)) / cols;
        grid.setColumnCount(cols);
        for (int k = 0; k < grid.getChildCount(); k++) {
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams();
            lp.width = cw;
            lp.height = a.dp(64);
            // The last column gets no right margin, so cols cells and cols-1 gaps fill exactly the
            // computed width; every cell gets a bottom gap.
            lp.setMargins(0, 0, k % cols == cols - 1 ? 0 : gap, gap);
            grid.getChildAt(k).setLayoutParams(lp);
        }
    }

    /**
     * Pager size known (also on rotation). Portrait: art card over text, the card sized so the
     * text below it still fits. Landscape: art card on the left, text on the right.
     */
    void arrange(int panelW, int panelH) {
        // Called again on every size change, so it replaces the layout params instead of adjusting
        // them. Only pages 0 to 7 are reshaped; the finale is handled through layoutGrid.
        if (panelW <= 0 || panelH <= 0) return;
        boolean land = panelW > panelH;
        ViewGroup.LayoutParams blp = next.getLayoutParams();
        // Prefers root's width once laid out and falls back to the panel width. setLayoutParams
        // runs only when the width changed, which avoids a needless relayout.
        int width = buttonWidth(root.getWidth() > 0 ? root.getWidth() : panelW);
        if (blp != null && blp.width != width) {
            blp.width = width;
            next.setLayoutParams(blp);
        }
        layoutGrid(panelW);
        // The content width subtracts the 16dp side padding each page column sets in buildPage.
        int contentW = panelW - a.dp(32);
        for (int i = 0; i < ANIMATED; i++) {
            LinearLayout c = inner[i];
            c.setOrientation(land ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
            c.setGravity(land ? Gravity.CENTER_VERTICAL : Gravity.TOP);
            LinearLayout.LayoutParams hl, tl;
            if (land) {
                int area = panelH - a.dp(8);
                // In landscape the card is at most 46% of the content width and 1.3 times the
                // usable height. For example, 700dp of content with a 300dp area gives min(322,
                // 390) = 322dp.
                int hs = (int) Math.min(contentW * .46f, area * 1.30f);
                hl = new LinearLayout.LayoutParams(hs, area);
                tl = new LinearLayout.LayoutParams(0, -2, 1f);
                tl.leftMargin = a.dp(20);
            } else {
                // Measures the text at its exact width with unbounded height to learn its natural
                // height before choosing how tall the card above it can be.
                words[i].measure(View.MeasureSpec.makeMeasureSpec(contentW, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                final int hh = cardHeight(panelH, words[i].getMeasuredHeight(), i == WELCOME);
                hl = new LinearLayout.LayoutParams(-1, hh);
                tl = new LinearLayout.LayoutParams(-1, -2);
                tl.topMargin = a.dp(16);
            }
            cards[i].setLayoutParams(hl);
            words[i].setLayoutParams(tl);
        }
    }

    /** Portrait card height: what is left after the text, between 130dp and a per-page cap. */
    int cardHeight(int panelH, int textH, boolean hero) {
        // Converts both sizes to dp, lets cardHeightDp do the arithmetic and gets pixels back.
        return cardHeightDp(panelH / d, textH / d, hero, d);
    }

    static int cardHeightDp(float panelDpValue, float textDpValue, boolean hero, float density) {
        float seatDp = hero ? 380f : 360f;
        // For example, a 600dp panel with 200dp of text leaves 600 - 200 - 22 = 378, which is
        // capped to 360 on a feature page. A 250dp panel with the same text leaves 28, which is
        // raised to 130, and the ScrollView takes the overflow.
        float room = panelDpValue - textDpValue - 16f - 6f;   // text top margin + page bottom padding
        return Math.round(Math.max(130f, Math.min(seatDp, room)) * density);
    }

    void onNext() {
        if (closing) return;
        if (page >= ANIMATED) IntroFeel440.started(next);
        // page is the target of the last go(), not the rounded pos, so quick repeated taps step on
        // from where the running transition is heading.
        if (page >= PAGES - 1) {
            finish();
        } else {
            go(page + 1);
        }
    }

    void go(int to) {
        to = Math.max(0, Math.min(PAGES - 1, to));
        // Cancelling still calls onAnimationEnd on the old animator, which is why that callback
        // checks that pos reached its own target before writing page.
        if (anim != null) anim.cancel();
        IntroFeel440.landed(pager, page, to);
        // Reduced motion jumps straight to the target with no animator, so anim stays cancelled or
        // null.
        if (still) {
            pos = to;
            page = to;
            applyPos();
            return;
        }
        final int target = to;
        anim = ValueAnimator.ofFloat(pos, target);
        // Duration is 380ms scaled by the distance in pages, capped at one page and never under
        // 160ms. From pos 2.7 to 3 it gives 380 x 0.3 = 114, raised to 160ms; a full page or more
        // takes 380ms.
        anim.setDuration(Math.max(160, (long) (380 * Math.min(1f, Math.abs(target - pos)))));
        anim.setInterpolator(new DecelerateInterpolator(1.6f));
        anim.addUpdateListener(an -> {
            pos = (float) an.getAnimatedValue();
            applyPos();
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator x) {
                if (pos == target) {      // a cancelled animation must not move `page`
                    page = target;
                    applyPos();
                }
            }
        });
        // page is set when the transition starts, so settle() and onNext() during the animation
        // treat the target as the current page.
        page = target;
        anim.start();
        applyPos();
    }

    /** Position everything from pos: sliding pages, parallax text, card scale, NEXT label and dots. */
    void applyPos() {
        int w = pager.getWidth();
        for (int i = 0; i < PAGES; i++) {
            // Inside this loop d is the page's signed offset from pos in pages, not the density
            // field of the same name.
            float d = i - pos;
            pages[i].setTranslationX(w * d);
            // Pages within 1.2 widths stay visible, so both neighbours show during a drag. Before
            // layout (w = 0) every page sits at translation 0, so only the page within half a page
            // of pos is shown.
            pages[i].setVisibility(Math.abs(d) < (w > 0 ? 1.2f : .5f) ? View.VISIBLE : View.INVISIBLE);
            // text glides at 22% of the page speed
            words[i].setTranslationX(w * d * 0.22f);
            // At one page away or more, text drops to alpha 0.15 and cards shrink to 94%; both
            // change linearly in between.
            words[i].setAlpha(1f - Math.min(1f, Math.abs(d)) * 0.85f);
            cards[i].setScaleX(1f - Math.min(1f, Math.abs(d)) * 0.06f);
            cards[i].setScaleY(1f - Math.min(1f, Math.abs(d)) * 0.06f);
            // art animates only on the centred page
            if (arts[i] != null) arts[i].setActive(Math.abs(d) < 0.5f);
            IntroFeel440.onPos(this, i, d, w);
        }
        // The label follows the nearest page, so NEXT switches to the final label once pos passes
        // 7.5 and back again below it.
        int near = Math.round(Math.max(0, Math.min(PAGES - 1f, pos)));
        String label = buttonLabel(hindi, near);
        // The text is only set when it differs, because setting it on every drag frame would
        // request a relayout each time.
        if (!label.contentEquals(next.getText())) {
            next.setText(label);
            next.setContentDescription(label);
        }
        dots.invalidate();
    }

    /** Fade out, remove the intro and hand over to the app. */
    void finish() {
        if (closing) return;
        closing = true;
        if (anim != null) anim.cancel();
        // The onboarded flag is written when the fade starts, not when it ends, and a replay
        // leaves the flag as it was.
        if (!replay441) a.sp.edit().putBoolean("onboarded", true).apply();
        // In reduced motion the fade lasts 1ms, so the end action still runs through the same
        // path.
        root.animate()
                .alpha(0f)
                .setDuration(still ? 1 : 420)
                .withEndAction(() -> {
                    // Removal and done are guarded separately, so a failure in the first, for
                    // example root having no parent, still lets done run.
                    try {
                        ((ViewGroup) root.getParent()).removeView(root);
                    } catch (Throwable ignored) {
                    }
                    try {
                        done.run();
                    } catch (Throwable ignored) {
                    }
                })
                .start();
    }

    /** Mount over the given host frame. */
    void show(FrameLayout host) {
        host.addView(root, new FrameLayout.LayoutParams(-1, -1));
        Intro453r7.remember(a, root);
        // In reduced motion the overlay appears at full opacity with no fade-in.
        if (!still) {
            root.setAlpha(0f);
            root.animate().alpha(1f).setDuration(320).start();
        }
    }

    // ------------------------------------------------------------------ pager / dots

    /** Horizontal pager: 1:1 drag with velocity settle; claims the gesture past the touch slop. */
    final class Pager extends FrameLayout {
        /**
         * The platform's touch slop in pixels; horizontal travel must exceed it before the pager
         * takes a gesture from its children.
         */
        final int slop = ViewConfiguration.get(a).getScaledTouchSlop();
        float downX, downY, startPos;
        boolean dragging;
        VelocityTracker vt;

        Pager() {
            super(a);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Posted, so that arrange()'s layout-param changes run after the current layout pass
            // instead of during it; rotation reaches this path too.
            post(() -> {
                arrange(w, h);
                applyPos();
            });
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent ev) {
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = ev.getX();
                    downY = ev.getY();
                    dragging = false;
                    return false;               // let the children see the down
                case MotionEvent.ACTION_MOVE:
                    // The pager only claims the gesture when horizontal travel passes the slop and
                    // exceeds vertical travel, so each page's ScrollView keeps vertical scrolls.
                    if (Math.abs(ev.getX() - downX) > slop && Math.abs(ev.getX() - downX) > Math.abs(ev.getY() - downY)) {
                        begin(ev);
                        return true;
                    }
                    return false;
                default:
                    return false;
            }
        }

        void begin(MotionEvent ev) {
            dragging = true;
            startPos = pos;
            downX = ev.getX();   // re-anchor so the pages do not jump by the slop width
            // startPos takes pos after the running animation stops, so a drag grabbed
            // mid-transition continues from where the pages are.
            if (anim != null) anim.cancel();
            if (vt != null) vt.recycle();
            vt = VelocityTracker.obtain();
            vt.addMovement(ev);
            // Stops ancestors from intercepting the rest of this drag once the pager owns it.
            getParent().requestDisallowInterceptTouchEvent(true);
        }

        @Override
        public boolean onTouchEvent(MotionEvent ev) {
            int act = ev.getActionMasked();
            // At least 1, so the position and velocity divisions stay finite before the pager has
            // a width.
            float pw = Math.max(1, getWidth());
            // Reached when no child consumed the down. Returning true keeps the following MOVE
            // events coming to this view.
            if (act == MotionEvent.ACTION_DOWN) {
                downX = ev.getX();
                downY = ev.getY();
                return true;
            }
            // Starts a drag here when the pager handles the events itself; this path checks only
            // horizontal travel against the slop.
            if (!dragging && act == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - downX) > slop)
                begin(ev);
            if (!dragging) return true;
            if (vt != null) vt.addMovement(ev);
            switch (act) {
                case MotionEvent.ACTION_MOVE:
                    // Finger travel in page widths is subtracted from the start position. Dragging
                    // left by half the width from page 2 gives pos 2.5.
                    pos = clampPos(startPos - (ev.getX() - downX) / pw);
                    applyPos();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    float v = 0;
                    if (vt != null) {
                        vt.computeCurrentVelocity(1000);
                        // The sign is flipped and the value divided by the width, so velocity is
                        // in pages per second and positive toward later pages, as settle()
                        // expects.
                        v = -vt.getXVelocity() / pw;
                        vt.recycle();
                        vt = null;
                    }
                    dragging = false;
                    // Settles relative to page, the last target, so a fling moves at most one page
                    // from it.
                    go(settle(page, pos, v));
                    break;
            }
            return true;
        }
    }

    /** Page dots: the current page stretches into a pill and takes its page colour. */
    final class Dots extends View {
        final android.graphics.Paint p = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final RectF rr = new RectF();

        Dots() {
            super(a);
        }

        @Override
        protected void onDraw(android.graphics.Canvas cv) {
            float h = a.dp(7), w = a.dp(7), gap = a.dp(7), act = a.dp(22);
            float[] wd = new float[PAGES];
            float total = (PAGES - 1) * gap;
            for (int i = 0; i < PAGES; i++) {
                // Widths interpolate from 7dp to 22dp as a page comes within one page of pos. At
                // pos 2.5, pages 2 and 3 are each 14.5dp, so the total width, and the centred
                // start x, change smoothly during a drag.
                wd[i] = w + (act - w) * Math.max(0, 1f - Math.abs(i - pos));
                total += wd[i];
            }
            float x = (getWidth() - total) / 2f, y0 = (getHeight() - h) / 2f;
            for (int i = 0; i < PAGES; i++) {
                float on = Math.max(0, 1f - Math.abs(i - pos));
                int muted = dark ? 0x40FFFFFF : 0x33172C49;
                // The muted colour blends toward the page colour by the same closeness factor that
                // widens the dot; dots further than one page stay muted.
                p.setColor(on > 0 ? blend(muted, pageColor(i), on) : muted);
                rr.set(x, y0, x + wd[i], y0 + h);
                cv.drawRoundRect(rr, h / 2f, h / 2f, p);
                x += wd[i] + gap;
            }
        }
    }

    /** Fingerprint glyph in the 24×24 icon space: three nested arcs with tails, a centre line
     *  and an outer arc. */
    static void fingerPath(android.graphics.Canvas cv, android.graphics.Paint p, android.graphics.Path path) {
        // For each radius it draws a top half-ellipse 1.12 times taller than wide, a right tail
        // down to y = 14 + 0.55r, and a separate left tail down to y = 13 + 0.35r.
        final float[] r = {2.6f, 5.2f, 7.8f};
        for (float rr : r) {
            // The shared path is reset for each ring so earlier arcs are not drawn again.
            path.reset();
            path.addArc(new android.graphics.RectF(12 - rr, 11 - 1.12f * rr, 12 + rr, 11 + 1.12f * rr), 180f, 180f);
            path.lineTo(12 + rr, 14 + 0.55f * rr);
            cv.drawPath(path, p);
            IconView.line(cv, p, 12 - rr, 11, 12 - rr, 13 + 0.35f * rr);
        }
        IconView.line(cv, p, 12, 11, 12, 16.5);
        // The outer arc spans 136.8 degrees from 201.6, around the same centre region, closing the
        // glyph over the top.
        cv.drawArc(new android.graphics.RectF(1.8f, -0.4239998f, 22.2f, 22.424f), 201.6f, 136.8f, false, p);
    }

    // ------------------------------------------------------------------ art helpers

    /** The current accent plus the first four other presets. */
    static int[] swatches() {
        // Slot 0 is the current accent. Presets equal to it are skipped, and at most four others
        // are taken in PRESETS order. If fewer than four remain, the trailing slots keep the int
        // default 0.
        int[] out = new int[5];
        out[0] = ThemeStudio.accent | 0xFF000000;
        int n = 1;
        for (int k = 0; k < ThemeStudio.PRESETS.length && n < 5; k++) {
            int c = ThemeStudio.PRESETS[k] | 0xFF000000;
            if (c != out[0]) out[n++] = c;
        }
        return out;
    }

    static int blend(int c1, int c2, float p) {
        // Alpha is interpolated on its own, and the RGB comes from FeatureTheme.mix of the opaque
        // colours. At p = 0.5 from alpha 0x40 to 0xFF the result is 64 + round(191 x 0.5) = 160.
        int a = (c1 >>> 24) + Math.round(((c2 >>> 24) - (c1 >>> 24)) * p);
        return (FeatureTheme.mix(c1 | 0xFF000000, c2 | 0xFF000000, p) & 0x00FFFFFF) | (a << 24);
    }

    static int bright(int c) {
        // Adds 45 to each channel with a cap at 255; Color.rgb makes the result opaque whatever
        // the input alpha.
        return Color.rgb(Math.min(255, Color.red(c) + 45), Math.min(255, Color.green(c) + 45), Math.min(255, Color.blue(c) + 45));
    }

    static int deeper(int c) {
        // Subtracts 16 per channel with a floor at 0, also returning an opaque colour.
        return Color.rgb(Math.max(0, Color.red(c) - 16), Math.max(0, Color.green(c) - 16), Math.max(0, Color.blue(c) - 16));
    }

    static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    static float sm(float x) {
        x = clamp(x);
        // Smoothstep on the clamped input: sm(0.25) = 0.156 and sm(0.5) = 0.5, with zero slope at
        // both ends.
        return x * x * (3f - 2f * x);
    }

    static float eo(float x) {
        // Cubic ease-out, fast then slowing: eo(0.5) = 1 - 0.125 = 0.875.
        return 1f - (float) Math.pow(1f - clamp(x), 3.0);
    }

    static float ei(float x) {
        x = clamp(x);
        // Cubic ease-in, slow then speeding up: ei(0.5) = 0.125, which the pop-up fly-off uses so
        // it leaves gently and then whips away.
        return x * x * x;
    }

    /** Damped spring ease from 0 to 1 with a slight overshoot. */
    static float spring(float x) {
        // Values: about 0.53 at x = 0.2 and about 1.004 at x = 0.5, the overshoot. Near x = 1 it
        // is within 0.3% of 1, so the hard return of 1 from x = 1 on does not jump visibly.
        if (x <= 0) return 0;
        if (x >= 1) return 1;
        double dx = x;
        double w = dx * 5.0;
        return (float) (1 - Math.exp(-6.0 * dx) * (Math.cos(w) + Math.sin(w) * 1.2));
    }

    /**
     * All page art, drawn in a 340×330 design space centred in the card
     * (scale-to-fit + translate(-170,-165)). Paints, rect and path are shared across frames.
     */
    final class Art extends View {
        final int kind;               // page index
        final int color;              // page accent
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final android.graphics.Paint tp = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
        final RectF rr = new RectF();
        final android.graphics.Path pp = new android.graphics.Path();
        /**
         * The start of the scene clock. setActive resets it, so each page's art replays from t = 0
         * when that page becomes centred.
         */
        long t0 = SystemClock.uptimeMillis();
        boolean active;        // only the settled page animates
        boolean glassOverride, glassNight;  // lets the themes scene paint glass in its own mode

        Art(int kind, int color) {
            super(a);
            this.kind = kind;
            this.color = color;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        }

        void setActive(boolean on) {
            if (on == active) return;
            active = on;
            // Restarting the clock replays the scene from its first frame each time the page is
            // reached. invalidate then starts the per-frame loop in onDraw.
            if (on) t0 = SystemClock.uptimeMillis();
            invalidate();
        }

        float time() {
            // Reduced motion always draws the page's fixed STILL_T moment.
            if (still) return STILL_T[kind];
            float t = (SystemClock.uptimeMillis() - t0) / 1000f;
            if (kind == WELCOME && IntroLogo440.once()) return t;   // the welcome plays once, no loop
            // Otherwise the clock wraps at the page's loop length; 9.0 s on page 1 gives 9.0 % 3.8
            // = 1.4 s.
            return t % LOOP[kind];
        }

        @Override
        protected void onDraw(android.graphics.Canvas cv) {
            float vw = getWidth(), vh = getHeight();
            if (vw <= 0 || vh <= 0) return;
            // Scales to fit the 340x330 design space but never above one design unit per dp. A
            // 300dp by 260dp card gives min(1, 0.882, 0.788) = 0.788.
            float fit = Math.min(1f, Math.min(vw / (340f * d), vh / (330f * d)));
            float s = fit * d;
            float t = time();
            // fade out just before the loop restarts
            float a0 = still || (kind == WELCOME && IntroLogo440.once()) ? 1f
                    : 1f - sm((t - (LOOP[kind] - 0.35f)) / 0.35f) * 1f;
            // fade in over the first 0.25s
            float arrive = still ? 1f : 0.25f + sm(t / 0.25f) * 0.75f;
            // On page 1 (loop 3.8) at t = 3.625 the exit fade gives 1 - sm(0.5) = 0.5. At t =
            // 0.125 the arrival gives 0.25 + 0.75 x 0.5 = 0.625, and the smaller of the two
            // applies.
            float alpha = Math.min(a0, arrive);
            cv.save();
            // Centres, scales, then shifts by half the design size, so design point (170, 165)
            // lands at the card centre.
            cv.translate(vw / 2f, vh / 2f);
            cv.scale(s, s);
            cv.translate(-170f, -165f);
            // One alpha layer fades everything the scene draws together. Its bounds extend 40
            // units past the design box so glows are not cut off.
            int layer = cv.saveLayerAlpha(-40, -40, 380, 370, (int) (alpha * 255));
            // A scene that throws is dropped for that frame, so the layer and the saved matrix are
            // still restored below.
            try {
                switch (kind) {
                    case 0: welcome(cv, t); break;
                    case 1: ads(cv, t); break;
                    case 2: video(cv, t); break;
                    case 3: priv(cv, t); break;
                    case 4: speed(cv, t); break;
                    case 5: read(cv, t); break;
                    case 6: tools(cv, t); break;
                    default: themes(cv, t); break;
                }
            } catch (Throwable ignored) {
            }
            cv.restoreToCount(layer);
            cv.restore();
            // Requests the next frame only while the page is active, animated and shown. After
            // setActive(false), the next draw stops the loop.
            if (active && !still && isShown()) postInvalidateOnAnimation();
        }

        /** Glass panel: light or dark gradient fill, a faint tint, a top sheen and a tinted rim. */
        void glass(android.graphics.Canvas cv, float x, float y, float w, float h, float rad, int tint, float alpha) {
            if (alpha <= 0.01f) return;
            float r = rad * ThemeStudio.cornerK;
            rr.set(x, y, x + w, y + h);
            // The themes scene sets glassOverride to draw glass in its own light or dark state;
            // everywhere else the app's dark flag decides.
            boolean night = glassOverride ? glassNight : dark;
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setAlpha(255);
            paint.setShader(new android.graphics.LinearGradient(0, y, 0, y + h,
                    night ? new int[]{0xEB202F3C, 0xE615232F, 0xE614222E}
                            : new int[]{0xF2FFFFFF, 0xE8FAFDFE, 0xE6F4F9FC},
                    new float[]{0f, 0.48f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            // Alpha is set after the shader, because with a shader the paint alpha scales the
            // gradient. The same alpha stays in place for the tint and sheen passes below.
            paint.setAlpha((int) (255 * alpha));
            cv.drawRoundRect(rr, r, r, paint);
            paint.setShader(new android.graphics.LinearGradient(0, y, 0, y + h,
                    new int[]{FeatureTheme.withAlpha(tint, night ? 16 : 12),
                            FeatureTheme.withAlpha(tint, night ? 8 : 6),
                            FeatureTheme.withAlpha(tint, night ? 4 : 3)},
                    new float[]{0f, 0.55f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            // The tint gradient is very faint, with alpha from 16 down to 4 at night and 12 down
            // to 3 by day, so panels only lean toward the given colour.
            cv.drawRoundRect(rr, r, r, paint);
            paint.setShader(new android.graphics.LinearGradient(0, y, 0, y + h,
                    night ? new int[]{0x12FFFFFF, 0x00FFFFFF} : new int[]{0x30FFFFFF, 0x00FFFFFF},
                    new float[]{0f, 0.45f}, android.graphics.Shader.TileMode.CLAMP));
            cv.drawRoundRect(rr, r, r, paint);
            paint.setShader(null);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(0.8f);
            // The rim mixes a neutral edge colour with the tint, and its alpha follows the panel
            // alpha, reaching 166 when fully shown.
            paint.setColor(FeatureTheme.withAlpha(
                    FeatureTheme.mix(night ? 0xFF486173 : 0xFFB8CEDD, tint, night ? .4f : .34f),
                    (int) (166 * alpha)));
            cv.drawRoundRect(rr, r, r, paint);
            // Leaves the shared paint in FILL style, which the scene code assumes after each
            // helper call.
            paint.setStyle(android.graphics.Paint.Style.FILL);
        }

        /** Emblem tile: vertical gradient bright→color→deep, faint gloss and a thin rim. */
        void emblem(android.graphics.Canvas cv, float x, float y, float w, float h, float rad, int tint, float alpha) {
            if (alpha <= 0.01f) return;
            float r = rad * ThemeStudio.cornerK;
            rr.set(x, y, x + w, y + h);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setShader(new android.graphics.LinearGradient(0, y, 0, y + h,
                    new int[]{bright(tint), tint, deeper(tint)}, new float[]{0f, 0.48f, 1f},
                    android.graphics.Shader.TileMode.CLAMP));
            paint.setAlpha((int) (255 * alpha));
            cv.drawRoundRect(rr, r, r, paint);
            paint.setShader(new android.graphics.LinearGradient(0, y, 0, y + h,
                    new int[]{0x60FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.45f},
                    android.graphics.Shader.TileMode.CLAMP));
            cv.drawRoundRect(rr, r, r, paint);
            paint.setShader(null);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            // Rim width grows with the corner radius: 1.4 at r = 11, never below 1.
            paint.setStrokeWidth(Math.max(1f, 1.4f * r / 11f));
            paint.setColor(FeatureTheme.withAlpha(0xA8FFFFFF, (int) (168 * alpha)));
            cv.drawRoundRect(rr, r, r, paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
        }

        /** Stroke glyph in a 24-unit icon space, with the given colour and alpha. */
        void glyph(android.graphics.Canvas cv, String name, float x, float y, float size, int color, float sw, float alpha) {
            if (alpha <= 0.01f) return;
            cv.save();
            cv.translate(x, y);
            // Canvas units are scaled so a 24-unit glyph fills size; the stroke width sw is in
            // glyph units and scales with it.
            float sc = size / 24f;
            cv.scale(sc, sc);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(sw);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeJoin(android.graphics.Paint.Join.ROUND);
            paint.setShader(null);
            // The colour's own alpha is scaled by the alpha argument, so 0xFFFFFFFF at 0.5 gives
            // alpha 127.
            paint.setColor(FeatureTheme.withAlpha(color, (int) (((color >>> 24) & 0xFF) * alpha)));
            // "check" is drawn here as a polyline and "finger" through fingerPath; every other
            // name goes to IconView.draw.
            if (name.equals("check")) {
                IconView.line(cv, paint, 6, 12.5, 10, 16.5, 18, 8);
            } else if (name.equals("finger")) { finger(cv);
            } else IconView.draw(cv, name, paint);
            cv.restore();
            paint.setStyle(android.graphics.Paint.Style.FILL);
            // The stroke width is reset after the glyph, because bar, glass and the scenes share
            // this paint.
            paint.setStrokeWidth(1f);
        }

        void finger(android.graphics.Canvas cv) {
            fingerPath(cv, paint, pp);
        }

        void text(android.graphics.Canvas cv, String s, float x, float y, float size, int color,
                  boolean bold, android.graphics.Paint.Align align, float alpha) {
            if (alpha <= 0.01f) return;
            tp.setTypeface(face(bold));
            tp.setTextSize(size);
            tp.setColor(FeatureTheme.withAlpha(color, (int) (((color >>> 24) & 0xFF) * alpha)));
            tp.setTextAlign(align);
            android.graphics.Paint.FontMetrics fm = tp.getFontMetrics();
            // Shifts the baseline by half of ascent plus descent, so y marks the vertical centre
            // of the text rather than its baseline.
            cv.drawText(s, x, y - (fm.ascent + fm.descent) / 2f, tp);
        }

        void glow(android.graphics.Canvas cv, float cx, float cy, float r, int rgb, int a0) {
            // A radial fade from alpha a0 at the centre to 0 at radius r; every scene draws one
            // behind its content.
            paint.setShader(new android.graphics.RadialGradient(cx, cy, r,
                    FeatureTheme.withAlpha(rgb, a0), FeatureTheme.withAlpha(rgb, 0),
                    android.graphics.Shader.TileMode.CLAMP));
            cv.drawCircle(cx, cy, r, paint);
            paint.setShader(null);
        }

        void bar(android.graphics.Canvas cv, float x, float y, float bw, float bh, int color) {
            rr.set(x, y, x + bw, y + bh);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setShader(null);
            paint.setColor(color);
            // Corner radius is half the height, so each bar is a full pill whatever its length.
            cv.drawRoundRect(rr, bh / 2f, bh / 2f, paint);
        }

        int line() {   // placeholder-bar fill
            return dark ? 0x29FFFFFF : 0x211B2430;
        }

        int ink() {    // primary text colour
            return a.cText();
        }

        /** Glass pill with an optional leading glyph and a bold label. */
        void pill(android.graphics.Canvas cv, float x, float y, float w, float h, String label, String glyph, int ink) {
            // The glass uses the page colour. The ink argument colours only the glyph, while the
            // label always uses ink().
            glass(cv, x, y, w, h, h / 2f, color, 1f);
            float cx = x + w / 2f, gs = 16f;
            if (glyph != null) {
                glyph(cv, glyph, x + 10f, y + (h - gs) / 2f, gs, ink, 2f, 1f);
                cx += 8f; // shift the label right so glyph + label sit centred as a group
            }
            text(cv, label, cx, y + h / 2f, 12f, ink(), true, android.graphics.Paint.Align.CENTER, 1f);
        }

        // ---- AD BLOCK: a page whose ads shrink away, a pop-up flies off, the shield and a count appear

        void ads(android.graphics.Canvas cv, float t) {
            // Ads are drawn in tile family 19 so they stand apart from the page's own colour.
            int ad = FeatureTheme.tile(19);
            glow(cv, 170, 165, 198f, color, 42);
            glass(cv, 69, 43, 218, 244, 14, FeatureTheme.tile(11), 1f);   // browser page
            paint.setColor(FeatureTheme.withAlpha(line(), 72));
            for (int i = 0; i < 3; i++) cv.drawCircle(82 + 9 * i, 55, 2.6f, paint);
            bar(cv, 111, 49, 164, 12, line());
            // rows: {0, width} = text line, {1, height, start time} = ad
            final float[][] ads = {{0, 1f}, {0, .78f}, {1, 40, 1.25f}, {0, .92f}, {0, .62f}, {1, 30, 1.6f}, {0, .84f}, {0, .5f}};
            float y = 73;
            int n = 0;
            for (int i = 0; i < 8; i++) {
                float[] d = ads[i];
                if (d[0] == 0) {
                    bar(cv, 81, y, 194 * d[1], 7, line());
                    y += 16;
                } else {
                    // pr is the time since this ad's start. close shrinks the ad over 0.45 s, and
                    // pop brings the close badge in starting 0.30 s earlier.
                    float h = d[1], t0 = d[2], pr = t - t0;
                    float close = sm(pr / 0.45f);          // the ad collapses
                    float pop = spring((pr + 0.30f) / 0.35f);
                    // n counts ads whose badge has started plus the pop-up once t reaches 0.6. The
                    // pill shows 1 at t = 0.7, 2 at t = 1.0 and 3 from t = 1.3, and is hidden
                    // below 0.6.
                    if (t >= t0 - 0.30f) n++;
                    float k = 1f - close;
                    h *= k;
                    // A collapsed ad is skipped before y advances, so the text lines below it have
                    // already moved up into its place.
                    if (h <= 0.5f) continue;
                    rr.set(81, y, 275, y + h);
                    paint.setColor(FeatureTheme.withAlpha(ad, (int) (36 * k)));
                    cv.drawRoundRect(rr, 6, 6, paint);
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    paint.setStrokeWidth(1);
                    paint.setPathEffect(new android.graphics.DashPathEffect(new float[]{4, 3}, 0));
                    paint.setColor(FeatureTheme.withAlpha(ad, (int) (140 * k)));
                    cv.drawRoundRect(rr, 6, 6, paint);
                    paint.setPathEffect(null);
                    paint.setStyle(android.graphics.Paint.Style.FILL);
                    if (h > 12)
                        text(cv, "AD", 89, y + h / 2f, 10, ad, true, android.graphics.Paint.Align.LEFT, k);
                    if (pop > 0 && k > 0.05f) {            // close badge pops onto the ad
                        float cs = 10f * pop;
                        float cx = 259, cyy = y + h / 2f;
                        paint.setColor(FeatureTheme.withAlpha(ad, (int) (255 * k)));
                        cv.drawCircle(cx, cyy, cs, paint);
                        glyph(cv, "close", cx - cs * .7f, cyy - cs * .7f, cs * 1.4f, 0xFFFFFFFF, 2.6f, k);
                    }
                    y += h + 9 * k;                        // the gap closes behind the ad
                }
            }
            // ei stays 0 until t = 0.9 and reaches 1 at t = 1.45; after that the pop-up is not
            // drawn at all.
            float fly = ei((t - 0.9f) / 0.55f);   // the pop-up flies off
            if (t >= 0.6f) n++;
            if (fly < 1f) {
                float fa = 1f - fly;
                cv.save();
                // Moves the card's centre from (277, 121) toward (407, 71) while rotating from 6
                // to 30 degrees about that centre.
                cv.translate(229 + 130 * fly + 48, 89 - 50 * fly + 32);
                cv.rotate(6 + 24 * fly);
                cv.translate(-48, -32);           // pivot = card centre
                glass(cv, 0, 0, 96, 64, 10, ad, fa);
                cv.save();
                // Clipping to the top 16 units while drawing a 32-unit rounded rect gives a header
                // strip with rounded top corners and a square bottom edge.
                cv.clipRect(0, 0, 96, 16);
                rr.set(0, 0, 96, 32);
                paint.setColor(FeatureTheme.withAlpha(ad, (int) (216 * fa)));
                cv.drawRoundRect(rr, 10 * ThemeStudio.cornerK, 10 * ThemeStudio.cornerK, paint);
                cv.restore();
                glyph(cv, "close", 81, 2, 12, 0xFFFFFFFF, 2.4f, fa);
                text(cv, "AD", 10, 8, 9, 0xFFFFFFFF, true, android.graphics.Paint.Align.LEFT, fa);
                bar(cv, 10, 25, 76, 7, FeatureTheme.withAlpha(line(), (int) ((line() >>> 24) * fa)));
                bar(cv, 10, 38, 50, 7, FeatureTheme.withAlpha(line(), (int) ((line() >>> 24) * fa)));
                cv.restore();
            }
            {                                     // shield emblem + blocked count
                // The shield springs to 56 units between t = 0.2 and 0.7; below 1 unit it is not
                // drawn.
                float s = 56f * spring((t - 0.20f) / 0.50f);
                if (s > 1f) {
                    emblem(cv, 81 - s / 2, 265 - s / 2, s, s, s * .32f, color, 1f);
                    glyph(cv, "adShield", 81 - s * .30f, 265 - s * .30f, s * .6f, 0xFFFFFFFF, 1.7f, 1f);
                }
                // The pill appears once n is positive and shows n through the blocked-count
                // format.
                if (n > 0) pill(cv, 189, 273, 108, 28, String.format(Locale.ROOT, word(hindi, 3), n), "check", color);
            }
        }

        // ---- PRIVATE SPACE: photos move into the fingerprint vault, then it locks

        void priv(android.graphics.Canvas cv, float t) {
            glow(cv, 228, 150, 180f, color, 42);
            int[] c = {FeatureTheme.tile(10), FeatureTheme.tile(1), FeatureTheme.tile(3), FeatureTheme.tile(9)};
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(1);
            paint.setPathEffect(new android.graphics.DashPathEffect(new float[]{3, 3}, 0));
            paint.setColor(FeatureTheme.withAlpha(ink(), 64));
            // Dashed outlines mark the four slots where the photos start, and they stay after the
            // photos leave.
            for (int i = 0; i < 4; i++) {
                float cx = 25 + (i % 2) * 54, cyy = 100 + (i / 2) * 54;
                rr.set(cx, cyy, cx + 46, cyy + 46);
                cv.drawRoundRect(rr, 11, 11, paint);
            }
            paint.setPathEffect(null);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            // The vault emblem is drawn before the flying photos, so photos pass over it as they
            // arrive.
            emblem(cv, 186, 108, 84, 84, 26, color, 1f);          // the vault
            glyph(cv, "finger", 204, 126, 48, 0xFFFFFFFF, 1.8f, 1f);
            // Between 0.3 and 2.4 s a light band swings between y 118 and 182, one full swing
            // about every 1.5 s, clipped to the vault's rounded shape.
            if (t > 0.3f && t < 2.4f && !still) {            // scan light moving over the fingerprint
                float yy = 118 + 64f * ((float) Math.sin(t * 4.2f) * .5f + .5f);
                cv.save();
                rr.set(186, 108, 270, 192);
                pp.reset();
                pp.addRoundRect(rr, 26 * ThemeStudio.cornerK, 26 * ThemeStudio.cornerK, android.graphics.Path.Direction.CW);
                cv.clipPath(pp);
                paint.setShader(new android.graphics.LinearGradient(0, yy - 8, 0, yy + 8,
                        new int[]{0x00FFFFFF, 0xCCFFFFFF, 0x00FFFFFF}, null, android.graphics.Shader.TileMode.CLAMP));
                cv.drawRect(186, yy - 8, 270, yy + 8, paint);
                paint.setShader(null);
                cv.restore();
            }
            for (int i = 0; i < 4; i++) {                       // photos move in, one at a time
                float cx = 25 + (i % 2) * 54, cyy = 100 + (i / 2) * 54;
                // Photo i starts at 0.5 + 0.35i s and takes 0.6 s. Photo 3 flies from 1.55 to 2.15
                // s, so all have arrived before the lock at 2.3 s.
                float tk = eo((t - (0.5f + i * 0.35f)) / 0.60f);
                if (tk >= 1f) continue;                         // arrived
                // The vertical path runs linearly from the slot to y 127, minus a sine hump of 34
                // units that peaks mid-flight.
                float u = cyy + (127 - cyy) * tk - (float) Math.sin(tk * Math.PI) * 34;  // arcs up and over
                float sc = 1f - 0.7f * tk;
                // Each photo fades only over the last 30% of its flight, while it shrinks toward
                // 30% of its size.
                float a = 1f - sm((tk - 0.7f) / 0.3f);
                cv.save();
                // Translates to the tile's moving centre before scaling, so it shrinks about its
                // centre rather than its corner.
                cv.translate(cx + (205 - cx) * tk + 23, u + 23);
                cv.scale(sc, sc);
                cv.translate(-23, -23);
                emblem(cv, 0, 0, 46, 46, 13, c[i], a);
                glyph(cv, "image", 12, 12, 22, 0xFFFFFFFF, 2f, a);
                cv.restore();
            }
            // The badge switches from unlocked to locked at 2.3 s, and the pill text changes 0.1 s
            // later.
            boolean seal = t >= 2.3f;                   // the vault locks
            emblem(cv, 246, 168, 30, 30, 10, seal ? FeatureTheme.tile(3) : deeper(color), 1f);
            glyph(cv, seal ? "lock" : "unlock", 252, 174, 18, 0xFFFFFFFF, 2f, 1f);
            String bb = word(hindi, t >= 2.4f ? 8 : 7);   // "Hidden from gallery" / "Fingerprint lock"
            tp.setTypeface(face(true));
            tp.setTextSize(12f);
            // The pill width is measured ahead with the same bold face and 12-unit size that
            // pill() uses for the label, plus 46 units for the glyph and padding.
            float pw = 46 + tp.measureText(bb);
            pill(cv, 170 - pw / 2, 280, pw, 30, bb, t >= 2.4f ? "lock" : "finger", dark ? bright(color) : color);
        }

        void welcome(android.graphics.Canvas cv, float t) {
            // Hands the negated pager position and the once-decoded wordmark to IntroLogo440,
            // which draws the whole welcome scene.
            logo440().welcome(cv, t, still, dark, color, -pos, wordmark());
        }

        // ---- VIDEO DOWNLOADER: video thumbnail, download progress, network picker

        void video(android.graphics.Canvas cv, float t) {
            glow(cv, 170, 132, 198f, color, 42);
            rr.set(48, 28, 292, 165.25f);                 // thumbnail shadow
            paint.setColor(0x2E000000);
            cv.drawRoundRect(rr, 16, 16, paint);
            cv.save();
            rr.set(48, 23, 292, 160.25f);
            pp.reset();
            pp.addRoundRect(rr, 16 * ThemeStudio.cornerK, 16 * ThemeStudio.cornerK, android.graphics.Path.Direction.CW);
            // The thumbnail is clipped to a rounded rect, so the gradient, sun, hills and sheen
            // stay inside its corners.
            cv.clipPath(pp);
            paint.setShader(new android.graphics.LinearGradient(48, 23, 292, 160.25f,
                    new int[]{bright(color), color, deeper(deeper(color))},
                    new float[]{0f, 0.6f, 1f}, android.graphics.Shader.TileMode.CLAMP));
            cv.drawRect(rr, paint);
            paint.setShader(null);
            paint.setColor(0x38FFFFFF);                   // sun
            cv.drawCircle(238.32f, 61.43f, 16.47f, paint);
            pp.reset();                                   // hills
            pp.moveTo(48, 160.25f);
            pp.lineTo(126.08f, 91.625f);
            pp.lineTo(174.88f, 121.82001f);
            pp.lineTo(218.8f, 98.4875f);
            pp.lineTo(292, 139.6625f);
            pp.lineTo(292, 160.25f);
            pp.close();
            paint.setColor(0x29FFFFFF);
            cv.drawPath(pp, paint);
            paint.setShader(new android.graphics.LinearGradient(0, 23, 0, 160.25f,
                    new int[]{0x40FFFFFF, 0x00FFFFFF}, new float[]{0f, 0.45f}, android.graphics.Shader.TileMode.CLAMP));
            cv.drawRect(rr, paint);
            paint.setShader(null);
            cv.restore();
            paint.setColor(0xEBFFFFFF);
            cv.drawCircle(170, 91.625f, 22f, paint);
            glyph(cv, "play", 159, 80.625f, 22, color, 1.6f, 1f);
            rr.set(248, 136.25f, 284, 152.25f);
            paint.setColor(0x73000000);
            cv.drawRoundRect(rr, 8, 8, paint);
            text(cv, "4:12", 266, 144.25f, 9, 0xFFFFFFFF, true, android.graphics.Paint.Align.CENTER, 1f);
            // The button bounces by |sin 5t| up to 7 units, and the bounce fades out between 0.6
            // and 0.8 s as the download starts.
            float bob = still ? 0 : (float) Math.abs(Math.sin(t * 5f)) * 7f * (1f - sm((t - 0.6f) / 0.2f));
            emblem(cv, 260, 11 - bob, 40, 40, 13, color, 1f); // the download button bobs, then the download runs
            glyph(cv, "download", 269, 20 - bob, 22, 0xFFFFFFFF, 2f, 1f);
            // Progress runs from t = 0.6 to 2.6 s. The label shows round(p x 100)% until sm clamps
            // p to exactly 1, then switches to the saved word and a check glyph.
            float p = sm((t - 0.6f) / 2.0f);               // download progress
            glass(cv, 48, 172.25f, 244, 46, 16, color, 1f);
            emblem(cv, 57, 181.25f, 28, 28, 10, color, 1f);
            glyph(cv, p >= 1f ? "check" : "download", 62, 186.25f, 18, 0xFFFFFFFF, 2.2f, 1f);
            text(cv, word(hindi, 5), 94, 189.25f, 12, ink(), true, android.graphics.Paint.Align.LEFT, 1f);
            bar(cv, 94, 200.25f, 142, 5, line());
            // The fill is at least 5 units, so at 0% it still shows as a round dot.
            bar(cv, 94, 200.25f, Math.max(5, 142 * p), 5, color);
            text(cv, p >= 1f ? word(hindi, 4) : Math.round(p * 100) + "%",
                    280, 195.25f, 11.5f, dark ? bright(color) : color, true, android.graphics.Paint.Align.RIGHT, 1f);
            // network card
            int wifi = FeatureTheme.tile(7);
            float pa = still ? 1f : eo((t - 0.3f) / 0.5f);
            if (pa > 0) {
                glass(cv, 48, 228.25f, 244, 50, 16, wifi, pa);
                emblem(cv, 57, 239.25f, 28, 28, 10, wifi, pa);
                glyph(cv, "wifi", 62, 244.25f, 18, 0xFFFFFFFF, 2f, pa);
                text(cv, word(hindi, 11), 94, 240.25f, 10.5f, a.cSub(), true,
                        android.graphics.Paint.Align.LEFT, pa);
                // network picker: four 47-unit tabs, the selection slides to 5G
                bar(cv, 94, 249.25f, 188, 22, FeatureTheme.withAlpha(ink(), (int) (26 * pa)));
                // The selection slides across all four tabs from t = 0.9 to 1.95 s, 0.35 s per
                // tab, and rests on index 3. A tab's label turns bold and white while sel is
                // within half a tab of it.
                float sel = still ? 3f : Math.max(0f, Math.min(3f, (t - 0.9f) / 0.35f));
                float tabX = 94 + 47 * sel;
                rr.set(tabX + 1, 250.25f, tabX + 47 - 1, 270.25f);
                paint.setColor(FeatureTheme.withAlpha(wifi, (int) (255 * pa)));
                cv.drawRoundRect(rr, 10 * ThemeStudio.cornerK, 10 * ThemeStudio.cornerK, paint);
                for (int i = 0; i < 4; i++) {
                    boolean on = Math.abs(sel - i) < 0.5f;
                    text(cv, net(hindi, i), 94 + i * 47 + 23.5f, 260.25f, 10f,
                            on ? 0xFFFFFFFF : ink(), on, android.graphics.Paint.Align.CENTER, pa);
                }
            }
        }

        // ---- TURBO SPEED: speedometer, then the data saver card switches on

        void speed(android.graphics.Canvas cv, float t) {
            glow(cv, 170, 145, 198f, color, 42);
            // The arc's box spans 74 to 266 around (170, 145), a radius of 96, starting at 150
            // degrees and sweeping 240. r = 74 places the ticks and needle inside the arc.
            final float cx = 170, cyy = 145, r = 74, start = 150, sweep = 240;
            rr.set(74, 49, 266, 241);
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setStrokeWidth(16);
            paint.setColor(FeatureTheme.withAlpha(ink(), 41));
            cv.drawArc(rr, start, sweep, false, paint);
            // Fill eases to 80% of the sweep by t = 1.3 s, then wobbles by up to 3% while
            // animated.
            float fill = eo((t - 0.20f) / 1.10f) * 0.80f + (still || t < 1.3f ? 0 : (float) Math.sin(t * 6f) * .03f);
            if (fill > 0.005f) {
                paint.setShader(new android.graphics.LinearGradient(74, cyy, 266, cyy,
                        bright(color), color, android.graphics.Shader.TileMode.CLAMP));
                cv.drawArc(rr, start, fill * sweep, false, paint);
                paint.setShader(null);
            }
            paint.setStrokeWidth(1.6f);
            paint.setColor(FeatureTheme.withAlpha(a.cSub(), 140));  // ticks
            for (int i = 0; i < 9; i++) {
                // Nine ticks from the start angle, one every 30 degrees, covering the whole
                // 240-degree sweep.
                double ang = Math.toRadians(start + sweep * i / 8.0);
                cv.drawLine(cx + (float) Math.cos(ang) * r, cyy + (float) Math.sin(ang) * r,
                        cx + (float) Math.cos(ang) * (r - 8), cyy + (float) Math.sin(ang) * (r - 8), paint);
            }
            double na = Math.toRadians(start + fill * sweep);
            paint.setStrokeWidth(4);
            paint.setColor(FeatureTheme.withAlpha(ink(), 217)); // needle
            cv.drawLine(cx, cyy, cx + (float) Math.cos(na) * (r - 14), cyy + (float) Math.sin(na) * (r - 14), paint);
            paint.setStyle(android.graphics.Paint.Style.FILL);
            paint.setStrokeCap(android.graphics.Paint.Cap.BUTT);
            emblem(cv, cx - 22, cyy - 22, 44, 44, 14, color, 1f);
            glyph(cv, "speed", cx - 13, cyy - 13, 26, 0xFFFFFFFF, 2f, 1f);
            float fc = still ? 1f : eo((t - 0.9f) / 0.5f);        // data saver card below the dial
            if (fc > 0) {
                glass(cv, 44, 256, 252, 50, 16, color, fc);
                emblem(cv, 53, 267, 28, 28, 10, color, fc);
                glyph(cv, "data", 58, 272, 18, 0xFFFFFFFF, 2f, fc);
                text(cv, word(hindi, 9), 90, 273, 12, ink(), true,
                        android.graphics.Paint.Align.LEFT, fc);
                // The switch turns on at 1.3 s, moving the knob from x 257 to 275 and filling the
                // track with the page colour.
                boolean on = still || t >= 1.3f;
                bar(cv, 246, 267, 40, 22, FeatureTheme.withAlpha(on ? color : ink(), (int) (on ? fc * 255f : 64f * fc)));
                paint.setColor(FeatureTheme.withAlpha(0xFFFFFFFF, (int) (255 * fc)));
                cv.drawCircle(246 + (on ? 29 : 11), 278, 8, paint);
                // The usage bar shrinks from 140 to 63 units between 1.3 and 2.1 s once the saver
                // is on.
                float prog = (1f - sm((t - 1.3f) / 0.8f) * 0.55f) * 140f;   // data use shrinks
                bar(cv, 90, 287, 140, 5, FeatureTheme.withAlpha(ink(), (int) (fc * 36)));
                bar(cv, 90, 287, Math.max(5, prog), 5, FeatureTheme.withAlpha(color, (int) (255 * fc)));
            }
        }

        // ---- SAVED PAGES: page turns into reader view, bookmark, translate and read-aloud orbs

        void read(android.graphics.Canvas cv, float t) {
            glow(cv, 170, 148, 198f, color, 42);
            glass(cv, 54, 26, 204, 251, 16, color, 1f);
            // clutter (banner + side boxes) fades as reader mode takes over
            float fold = sm((t - 0.5f) / 0.7f);
            if (fold < 1f) {
                float k = 1f - fold;
                // The banner shrinks to 40% of its height as it fades, while the three side boxes
                // only fade.
                rr.set(64, 38, 248, 38 + 34 * (1f - fold * .6f));
                paint.setColor(FeatureTheme.withAlpha(FeatureTheme.tile(19), (int) (41 * k)));
                cv.drawRoundRect(rr, 8, 8, paint);
                paint.setColor(FeatureTheme.withAlpha(FeatureTheme.tile(10), (int) (51 * k)));
                for (int i = 0; i < 3; i++) {
                    rr.set(204, 84 + 42 * i, 248, 84 + 42 * i + 32);
                    cv.drawRoundRect(rr, 6, 6, paint);
                }
            }
            // As fold goes from 0 to 1, the body block's top moves from 82 to 46, line width from
            // 122 to 184, line height from 6 to 9 and gap from 10 to 15.
            float my = 82 - 36 * fold, mh = 122 + 62 * fold, rh = 6 + 3 * fold, gp = 10 + 5 * fold;
            bar(cv, 68, my - 6, 112.200005f, 9 + 3 * fold, FeatureTheme.withAlpha(ink(), 140));  // headline
            for (int i = 0; i < 8; i++) {
                float ly = my + 16 + i * (rh + gp);
                if (ly > 259) break;
                // Every third line is 62% of the full width, which breaks the block into
                // paragraphs.
                float w0 = mh * (i % 3 != 2 ? 1f : 0.62f);
                bar(cv, 68, ly, w0, rh, line());
            }
            // bookmark ribbon drops in
            float dart = spring((t - 0.2f) / 0.45f);
            int green = FeatureTheme.tile(7);
            if (dart > 0) {
                pp.reset();
                pp.moveTo(224, 22);
                pp.lineTo(246, 22);
                // The ribbon's length follows the spring, so it overshoots slightly past 34 units
                // before settling; the notch stays 8 units above the tips.
                pp.lineTo(246, 22 + 34 * dart);
                pp.lineTo(235, 22 + 26 * dart);
                pp.lineTo(224, 22 + 34 * dart);
                pp.close();
                paint.setShader(new android.graphics.LinearGradient(0, 22, 0, 56, bright(green), green, android.graphics.Shader.TileMode.CLAMP));
                cv.drawPath(pp, paint);
                paint.setShader(null);
            }
            int orb = FeatureTheme.tile(9);
            float tk = spring((t - 1.3f) / 0.45f);                  // translate orb
            if (tk > 0) {
                float s = 44 * tk;
                emblem(cv, 288 - s / 2, 74 - s / 2, s, s, s * .32f, orb, 1f);
                // The two letters appear only once the orb is over 20 units, and they spread apart
                // as it grows.
                if (s > 20) {
                    text(cv, "A", 288 - tk * 7f, 74, 15 * tk, 0xFFFFFFFF, true, android.graphics.Paint.Align.CENTER, 1f);
                    text(cv, "अ", 288 + tk * 8f, 76, 14 * tk, 0xFFFFFFFF, true, android.graphics.Paint.Align.CENTER, 1f);
                }
            }
            float lt = spring((t - 1.7f) / 0.45f);                  // read-aloud orb with sound bars
            if (lt > 0) {
                float s = 44 * lt;
                emblem(cv, 288 - s / 2, 215 - s / 2, s, s, s * .32f, orb, 1f);
                glyph(cv, "vol", 288 - s * .30f, 215 - s * .30f, s * .60f, 0xFFFFFFFF, 2f, 1f);
                for (int i = 0; i < 3; i++) {
                    // Each bar's height swings with sin(7t) plus a phase of 1.3 per bar, from 8 to
                    // 22 units at full size; reduced motion holds them at 0.7.
                    float h = (still ? .7f : 0.5f + 0.5f * (float) Math.sin(t * 7 + i * 1.3f)) * 14f * lt + 8f;
                    bar(cv, 318 + i * 8, 215 - h / 2, 4, h, FeatureTheme.withAlpha(orb, 204));
                }
            }
            // "Reader mode" pill
            float ra = still ? 1f : eo((t - 0.9f) / 0.4f);
            if (ra > 0) {
                String rb = word(hindi, 10);
                tp.setTypeface(face(true));
                tp.setTextSize(12f);
                float rw = 46 + tp.measureText(rb);
                // pill() always draws at full alpha, so the pill is drawn into its own alpha layer
                // to fade in as a whole with ra.
                int lay = cv.saveLayerAlpha(34, 257, 278, 297, (int) (ra * 255));
                pill(cv, 156 - rw / 2, 261, rw, 30, rb, "book", dark ? bright(color) : color);
                cv.restoreToCount(lay);
            }
        }

        // ---- TOOLS: six tool tiles pop in turn; the QR tile gets a scan line

        void tools(android.graphics.Canvas cv, float t) {
            glow(cv, 170, 158, 205f, color, 42);
            glass(cv, 39, 66.3f, 262, 183.4f, 22, color, 1f);
            for (int i = 0; i < TOOL_ICON.length; i++) {
                // Tiles are 54 units on a 79-unit pitch, three per row and two rows, placed inside
                // the glass panel.
                float tx = 64 + (i % 3) * 79, ty = 91.433334f + (i / 3) * 79.133330f;
                // Tile i springs in from 0.15 + 0.13i s, so the last of the six starts at 0.8 s.
                float bb = spring((t - 0.15f - i * 0.13f) / 0.45f);   // tiles arrive in turn
                if (bb <= 0) continue;
                float sk = 54 * bb;
                emblem(cv, tx + 27 - sk / 2, ty + 27 - sk / 2, sk, sk, sk * .3f, FeatureTheme.tile(TOOL_FAMILY[i]), 1f);
                glyph(cv, TOOL_ICON[i], tx + 27 - sk * .30f, ty + 27 - sk * .30f, sk * .6f, 0xFFFFFFFF, 2f, 1f);
                if (i == 0 && t > 1.0f && !still) {   // scan line sweeping the QR tile
                    // The scan phase repeats every 1/0.9, about 1.11 s. The cosine eases the line
                    // from the top (ty + 6) to the bottom (ty + 48) and back. Here eo is a local
                    // value, not the eo() helper.
                    float qs = (t - 1.0f) * 0.9f % 1.0f;
                    float eo = 0.5f - (float) Math.cos(qs * 2 * Math.PI) * 0.5f;  // eased top↔bottom
                    float yy = ty + 6 + 42 * eo;
                    cv.save();
                    rr.set(tx, ty, tx + 54, ty + 54);
                    pp.reset();
                    pp.addRoundRect(rr, 16.2f * ThemeStudio.cornerK, 16.2f * ThemeStudio.cornerK, android.graphics.Path.Direction.CW);
                    cv.clipPath(pp);
                    paint.setShader(new android.graphics.LinearGradient(0, yy - 6, 0, yy + 6,
                            new int[]{0x00FFFFFF, 0xDDFFFFFF, 0x00FFFFFF}, null, android.graphics.Shader.TileMode.CLAMP));
                    cv.drawRect(tx, yy - 6, tx + 54, yy + 6, paint);
                    paint.setShader(null);
                    cv.restore();
                }
            }
            if (t > 1.4f) {                                // then a dot appears on the monitor tile
                paint.setColor(0xFFFFFFFF);
                cv.drawCircle(112, 174.56667f, 7.5f, paint);
                paint.setColor(FeatureTheme.tile(19));
                cv.drawCircle(112, 174.56667f, 5.5f, paint);
            }
        }

        // ---- THEMES: a phone cycling through accent swatches, with a light/dark toggle

        void themes(android.graphics.Canvas cv, float t) {
            final int[] M = swatches();
            // With five swatches, t = 3.0 s gives (int) 3.125 % 5 = 3. The 4.8 s loop equals 5 x
            // 0.96, so each swatch shows once per loop.
            int i = (int) (t / 0.96f) % M.length;             // swatch changes every 0.96s
            int col = M[i];
            boolean flip = (t % 4.80f) > 2.40f;                      // light/dark flip, once per cycle
            glow(cv, 170, 165, 198f, col, 48);

            // phone frame
            rr.set(109, 49, 231, 293);
            paint.setColor(0x33000000);
            cv.drawRoundRect(rr, 20, 20, paint); // shadow
            rr.set(109, 43, 231, 287);
            paint.setColor(0xFF1B2430);
            cv.drawRoundRect(rr, 20, 20, paint); // body
            cv.save();
            rr.set(113, 47, 227, 283);
            pp.reset();
            pp.addRoundRect(rr, 16, 16, android.graphics.Path.Direction.CW);
            cv.clipPath(pp);
            paint.setColor(flip ? 0xFF121D27 : 0xFFFFFFFF);
            cv.drawRect(rr, paint);                                  // screen
            paint.setShader(new android.graphics.LinearGradient(0, 47, 0, 165,   // accent wash at the top
                    FeatureTheme.withAlpha(col, 238), FeatureTheme.withAlpha(col, 0), android.graphics.Shader.TileMode.CLAMP));
            cv.drawRect(113, 47, 227, 165, paint);
            paint.setShader(null);
            text(cv, "RABEX", 170, 87.119995f, 12, 0xFFFFFFFF, true, android.graphics.Paint.Align.CENTER, 1f);
            try {
                // glassOverride makes glass() follow the phone screen's light or dark state. The
                // finally block clears it, so glass drawn outside the phone follows the app theme
                // again.
                glassOverride = true;
                glassNight = flip;
                glass(cv, 123, 108.36f, 94, 16, 8, col, 1f);
                int[] G = {FeatureTheme.tile(0), FeatureTheme.tile(6), FeatureTheme.tile(1), FeatureTheme.tile(3),
                        FeatureTheme.tile(18), FeatureTheme.tile(19)};
                for (int j = 0; j < 6; j++) {
                    float qx = 126.5f + (j % 3) * 33.5f, qy = 146.12f + (j / 3) * 32;
                    glass(cv, qx - 4, qy - 4, 28, 28, 9, G[j], 1f);
                    emblem(cv, qx, qy, 20, 20, 7, G[j], 1f);
                }
                for (int j = 0; j < 3; j++)
                    glass(cv, 123, 202.76001f + j * 20, 94, 14, 7, col, 1f);
            } finally {
                glassOverride = false;
            }
            if (!still) {                                            // glossy sweep across the screen
                // sm clamps at 1, so the sweep crosses 342 units during the first second of each
                // 2.4 s half-cycle and then rests beyond the clipped screen edge.
                float gs = 342f * sm(t % 2.40f / 1.0f);
                cv.save();
                cv.translate(-1 + gs, 47);
                cv.rotate(22);
                paint.setShader(new android.graphics.LinearGradient(0, 0, 26, 0,
                        new int[]{0x00FFFFFF, 0x55FFFFFF, 0x00FFFFFF}, null, android.graphics.Shader.TileMode.CLAMP));
                cv.drawRect(0, -40, 26, 316, paint);
                paint.setShader(null);
                cv.restore();
            }
            cv.restore();

            // The swatch column runs down the left of the phone at 30-unit steps. The ring marks
            // the swatch currently shown on the screen.
            for (int j = 0; j < M.length; j++) {
                float y = 105 + j * 30;
                if (j == i) { // ring around the active swatch
                    paint.setStyle(android.graphics.Paint.Style.STROKE);
                    paint.setStrokeWidth(2);
                    paint.setColor(M[j]);
                    cv.drawCircle(71, y, 14.5f, paint);
                    paint.setStyle(android.graphics.Paint.Style.FILL);
                }
                paint.setShader(new android.graphics.LinearGradient(0, y - 11, 0, y + 11,
                        bright(M[j]), M[j], android.graphics.Shader.TileMode.CLAMP));
                cv.drawCircle(71, y, 11f, paint);
                paint.setShader(null);
                paint.setStyle(android.graphics.Paint.Style.STROKE);
                paint.setStrokeWidth(1.2f);
                paint.setColor(0xB3FFFFFF);
                cv.drawCircle(71, y, 11f, paint);
                paint.setStyle(android.graphics.Paint.Style.FILL);
            }

            // light/dark toggle
            glass(cv, 251, 150, 58, 30, 15, col, 1f); // track
            // The knob jumps between the two ends of the track with the screen's flip state and
            // shows a moon at night and a sun by day.
            float tx = 254 + (flip ? 28 : 0);
            emblem(cv, tx, 153, 24, 24, 12, FeatureTheme.tile(flip ? 4 : 10), 1f);
            glyph(cv, flip ? "moon" : "sun", tx + 4, 157, 16, 0xFFFFFFFF, 2f, 1f);
        }
    }
}
