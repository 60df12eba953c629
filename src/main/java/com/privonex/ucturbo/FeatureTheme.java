/*
 * Maps feature families (int codes 0..20) to colours, titles, hero header views and background
 * drawables for the app's pages and popups. A dialog is registered in `pages` with its family. The
 * overridden `put` also gives each new dialog a rising number in `seq`, and `heroFamily` uses the
 * page stack and those numbers to find the family of the visible page on top. `hero` builds a
 * FrameLayout card holding artwork, an optional backdrop, a title and back/menu controls.
 * `heroTools` and `setHeroArt` then reach into that same child structure, so they only work on
 * views returned by `hero`. The surface factories configure `Pattern`, `GlossCard` and
 * `GlossCardLight`, which cache paths and gradients by bounds and theme.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Feature-page colours, hero headers and surface drawables.
 */
final class FeatureTheme {
    /**
     * Family codes index the 21-entry palettes below and in accent; accent and readableAccent
     * clamp out-of-range codes, but HeroTitle indexes TITLE_DAY/TITLE_NIGHT directly, so a code
     * passed there must lie in 0..20.
     */
    static final int VD = 0, VIDEO = 1, AUDIO = 2, SPEED = 3, SETTINGS = 4;
    static final int READING = 5, QR = 6, DOWNLOAD = 7, FILES = 8, BOOKMARKS = 9;
    static final int HISTORY = 10, MYTOOLS = 11, TABS = 12, PLAYLISTS = 13, THEMES = 14;
    static final int SITESETTINGS = 15, DATAUSAGE = 16, ABOUT = 17, PRIVATE = 18;
    static final int PDF = 19, ADBLOCK = 20;

    static final int WASH_END_DAY = 9, WASH_END_DARK = 10;
    static final int WASH_MID_DAY = 17, WASH_MID_DARK = 18;
    static final int WASH_TOP_DAY = 30, WASH_TOP_DARK = 33;

    /** Hero title ink by family 0..20, day and night. */
    static final int[] TITLE_DAY = {
            -10021856, -16698496, -16698496, -16561110, -14667455, 0,
            0, -15973289, -15315136, -11586707, -9944553, -14730398, -14399400,
            -9622962, -12503954, -14856885, -13351131, -13417901, -12962706,
            -7464170, -9745908 };
    /**
     * Same order as TITLE_DAY. Entries 5 and 6 (READING, QR) are 0 in both arrays; those are the
     * only families flatHero reports as non-flat, and hero adds a HeroTitle only to flat heroes.
     */
    static final int[] TITLE_NIGHT = {
            -1159322, -11563282, -11563282, -11538780, -11558418, 0,
            0, -11549202, -11538748, -6533138, -1137841, -11562514, -11550994,
            -1159261, -9351186, -11538711, -6951345, -11560466, -7372818,
            -1152417, -1002417 };

    // Each dialog that gets a page family also gets a sequence number when it
    // is first registered, so the most recently opened visible dialog wins.
    // Weak keys so a dismissed dialog never leaks its Context.
    static final WeakHashMap<Dialog, Long> seq = new WeakHashMap<>();
    /**
     * Registration goes through put, so a dialog's first put fixes its sequence number; later puts
     * may change the family but keep that number, so re-registering never makes an old dialog look
     * newer.
     */
    static final WeakHashMap<Dialog, Integer> pages = new WeakHashMap<Dialog, Integer>() {
        @Override public Integer put(Dialog key, Integer value) {
            // A null key is stored in pages but never numbered, and seqOf treats an unnumbered
            // dialog as 0.
            if (key != null && !seq.containsKey(key))
                seq.put(key, ++seqNext);
            return super.put(key, value);
        }
    };
    /**
     * Process-wide counter, pre-incremented in put, so the first registered dialog gets 1 and
     * every real number is at least 1.
     */
    static long seqNext;

    /** Tile colour of a feature family. */
    static int tile(int fam) {
        // Several families share a colour (VIDEO/AUDIO; SETTINGS/QR/ABOUT). READING, FILES, TABS,
        // PLAYLISTS, DATAUSAGE and any out-of-range code fall to default, which matches MYTOOLS.
        switch (fam) {
            case VD: return -4049851;
            case VIDEO:
            case AUDIO: return -14782496;
            case SPEED: return -15559846;
            case SETTINGS:
            case QR:
            case ABOUT: return -11901049;
            case DOWNLOAD: return -15039847;
            case BOOKMARKS: return -7709500;
            case HISTORY: return -3573228;
            case MYTOOLS: return -12619080;
            case THEMES: return -9084727;
            case SITESETTINGS: return -13924992;
            case PRIVATE: return -9148216;
            case PDF: return -3067338;
            case ADBLOCK: return -4684277;
            default: return -12619080;
        }
    }

    /**
     * Do these title/content phrases earn a page identity of their own?
     */
    static boolean specific(String s) {
        // Locale.ROOT keeps the lowercase mapping independent of the device locale, so the fixed
        // phrases below match the same way everywhere.
        String l = s.toLowerCase(Locale.ROOT);
        // equals entries need the whole phrase, while contains entries match anywhere, e.g. "Audio
        // settings" and "Privacy & security" both qualify. A phrase can be specific and still map
        // to SETTINGS in family, for example "Appearance".
        return l.equals("download manager") || l.contains("settings")
                || l.contains("appearance") || l.contains("connectivity")
                || l.contains("privacy") || l.contains("browser & tabs")
                || l.contains("downloads & files") || l.contains("accessibility")
                || l.contains("advanced & system") || l.equals("about")
                || l.equals("themes")
                || l.equals("general") || l.contains("speed test")
                || l.contains("data usage") || l.contains("video downloader")
                || l.contains("qr") || l.contains("media")
                || l.contains("video") || l.contains("playlists")
                || l.contains("audio") || l.contains("music");
    }

    /**
     * Feature family of a dialog by its phrases; anything unrecognised
     * falls back to Settings.
     */
    static int family(String s) {
        // Lowercased the same way as specific so the two methods agree on what they match.
        String l = s.toLowerCase(Locale.ROOT);
        if (l.equals("download manager")) return DOWNLOAD;
        // Checks run in order and the first match wins, so "video downloader" is tested before the
        // plain "video" test, and "Audio & video" becomes AUDIO because audio is tested before
        // media/video.
        if (l.contains("speed test")) return SPEED;
        if (l.contains("data usage")) return DATAUSAGE;
        if (l.contains("video downloader")) return VD;
        if (l.contains("qr")) return QR;
        if (l.contains("audio") || l.contains("music")) return AUDIO;
        if (l.contains("media") || l.contains("video") || l.contains("playlists")) {
            return VIDEO;
        }
        if (l.equals("about")) return ABOUT;
        if (l.equals("themes")) return THEMES;
        // Everything unmatched lands here, including every phrase containing "settings", "privacy"
        // or "general" that specific accepts.
        return SETTINGS;
    }

    /** Does this hero paint as a flat full-bleed band rather than a rounded card? */
    static boolean flatHero(int heroFamily) {
        // Only READING and QR get the rounded card; every other value, including out-of-range
        // codes, is treated as flat.
        return heroFamily != READING && heroFamily != QR;
    }

    /** Families whose hero carries the app-menu glyphs. */
    static boolean appMenuFamily(int heroFamily) {
        // Every family listed here also returns true from liveGlyph.
        return heroFamily == VD || heroFamily == FILES || heroFamily == MYTOOLS
                || heroFamily == TABS || heroFamily == PLAYLISTS
                || heroFamily == THEMES || heroFamily == SITESETTINGS
                || heroFamily == ABOUT;
    }

    /** Flat pages whose back/menu buttons are drawn as icon glyphs. */
    static boolean liveGlyph(int heroFamily) {
        // Families left out are SETTINGS, READING, QR, PDF and ADBLOCK. hero still gives SETTINGS
        // an icon back button, but not an icon menu.
        return heroFamily == PRIVATE || heroFamily == AUDIO || heroFamily == VIDEO
                || heroFamily == SPEED || heroFamily == DATAUSAGE
                || heroFamily == DOWNLOAD || heroFamily == HISTORY
                || heroFamily == BOOKMARKS
                || heroFamily == VD || heroFamily == FILES
                || heroFamily == MYTOOLS || heroFamily == TABS
                || heroFamily == PLAYLISTS || heroFamily == THEMES
                || heroFamily == SITESETTINGS || heroFamily == ABOUT;
    }

    /** Ink for the hero glyphs: a per-family day colour, white at night. */
    static int glyphInk(Context c, int heroFamily) {
        // PRIVATE is the only family with a non-white night ink. SETTINGS gets a day ink although
        // liveGlyph excludes it, because hero also draws the back glyph for SETTINGS.
        if (heroFamily == PRIVATE) return dark(c) ? -2567434 : -12962706;
        if (heroFamily == VIDEO) return dark(c) ? Color.WHITE : -14994560;
        if (heroFamily == AUDIO) return dark(c) ? Color.WHITE : -14930352;
        if (heroFamily == SPEED) return dark(c) ? Color.WHITE : -14991541;
        if (heroFamily == DATAUSAGE) return dark(c) ? Color.WHITE : -13943989;
        if (heroFamily == DOWNLOAD) return dark(c) ? Color.WHITE : -15973289;
        if (heroFamily == HISTORY) return dark(c) ? Color.WHITE : -14799285;
        if (heroFamily == BOOKMARKS) return dark(c) ? Color.WHITE : -12831898;
        if (heroFamily == SETTINGS) return dark(c) ? Color.WHITE : -14733493;
        if (heroFamily == VD) return dark(c) ? Color.WHITE : -10020057;
        if (heroFamily == FILES) return dark(c) ? Color.WHITE : -14930357;
        if (heroFamily == MYTOOLS) return dark(c) ? Color.WHITE : -14799024;
        if (heroFamily == TABS) return dark(c) ? Color.WHITE : -14864817;
        if (heroFamily == PLAYLISTS) return dark(c) ? Color.WHITE : -14734258;
        if (heroFamily == THEMES) return dark(c) ? Color.WHITE : -14799280;
        if (heroFamily == SITESETTINGS) return dark(c) ? Color.WHITE : -14856885;
        if (heroFamily == ABOUT) return dark(c) ? Color.WHITE : -14864816;
        // Reached for READING, QR, PDF, ADBLOCK and out-of-range codes: white at night, otherwise
        // the family accent.
        return dark(c) ? Color.WHITE : accent(c, heroFamily);
    }

    /**
     * Transparent status bar with content laid out behind it; light
     * backdrop => dark status bar icons.
     */
    static void optionB(Context c, Window w) {
        // With a transparent bar and LAYOUT_FULLSCREEN, content draws under the status bar; this
        // is why flat heroes push their buttons down by sbh.
        w.setStatusBarColor(Color.TRANSPARENT);
        // The new flags are OR-ed into the current visibility so bits set elsewhere survive.
        int fl = w.getDecorView().getSystemUiVisibility()
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // The dark theme clears LIGHT_STATUS_BAR so the icons turn light; the light theme sets it
        // so they turn dark over the pale backdrop.
        if (dark(c)) fl &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        else fl |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        w.getDecorView().setSystemUiVisibility(fl);
    }

    /** Swap a hero's artwork in place. */
    static void setHeroArt(Context c, View hero, int fam) {
        // Relies on the view tree built by hero: outer FrameLayout, card at child 0, artwork
        // ImageView at child 0 of the card. Any cast or index failure, or a missing asset, is
        // swallowed and the old image stays.
        try {
            ImageView art = (ImageView) ((FrameLayout) ((FrameLayout) hero)
                    .getChildAt(0)).getChildAt(0);
            // Asset name is family plus theme bit, e.g. DOWNLOAD at night gives
            // "hero/hero-7-1.png".
            Bitmap b = Perf445.asset(c, "hero/hero-" + fam
                    + "-" + (dark(c) ? 1 : 0) + ".png");
            // A null bitmap becomes an exception so it takes the same silent path as a load
            // failure.
            if (b == null) throw new IOException("hero");
            art.setImageBitmap(b);
        } catch (Exception ignored) { }
    }

    /** Status bar height, 24dp when the system does not report one. */
    static int sbh(Context c) {
        // getIdentifier returns 0 when the framework dimen is missing, which selects the fallback;
        // at density 3 that is 72px.
        int id = c.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? c.getResources().getDimensionPixelSize(id) : dp(c, 24);
    }

    /** Display name of a hero family; empty for families without a title. */
    static String heroName(int fam) {
        // READING, QR, PDF, ADBLOCK and unknown codes get "", which makes HeroTitle draw nothing.
        switch (fam) {
            case PRIVATE: return "Private Space";
            case SPEED: return "Speed Test";
            case SETTINGS: return "Settings";
            case VIDEO: return "Media Player";
            case VD: return "Video Downloader";
            case DOWNLOAD: return "Download Manager";
            case HISTORY: return "History";
            case BOOKMARKS: return "Bookmarks";
            case AUDIO: return "Audio";
            case FILES: return "Files";
            case MYTOOLS: return "My Tools";
            case TABS: return "Tabs";
            case PLAYLISTS: return "Playlists";
            case THEMES: return "Themes";
            case SITESETTINGS: return "Site settings";
            case DATAUSAGE: return "Data usage";
            case ABOUT: return "About";
            default: return "";
        }
    }

    /** Hero header: artwork, title and optional back/menu buttons. */
    static View hero(Context c, int fam, Runnable onBack, Runnable onMenu) {
        // Flat heroes are full-bleed bands; the two non-flat families get an inset, elevated,
        // rounded card instead.
        boolean flat = flatHero(fam);
        FrameLayout outer = new FrameLayout(c);
        FrameLayout card = new FrameLayout(c);
        // Clipping is off so the card's elevation shadow can draw into the outer padding.
        outer.setClipChildren(false);
        outer.setClipToPadding(false);
        if (!flat) {
            outer.setPadding(dp(c, 4), dp(c, 4), dp(c, 4), dp(c, 4));
            card.setElevation(dp(c, 4));
        }
        outer.addView(card, new FrameLayout.LayoutParams(-1, -1, Gravity.CENTER));
        // The card fills the outer view by default, so this listener narrows it to a fixed
        // width-to-height ratio and Gravity.CENTER centres it. Example: outer 224px tall and
        // 1080px wide gives min(1080, round(224 × 3.1578948)) = 707px.
        if (!flat) {
            // Keep the rounded card at the artwork's aspect ratio.
            outer.addOnLayoutChangeListener((v, left, top, right, bottom,
                    oldLeft, oldTop, oldRight, oldBottom) -> {
                int width = Math.min(right - left,
                        Math.round((bottom - top) * (flat ? 3.96875f : 3.1578948f)));
                // setLayoutParams triggers another layout and another callback, so the width is
                // only written when it changes; otherwise layout would repeat.
                if (card.getLayoutParams().width != width) {
                    FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) card.getLayoutParams();
                    lp.width = width;
                    card.setLayoutParams(lp);
                }
            });
        }
        // Same asset lookup as setHeroArt; on failure the ImageView stays empty and the card still
        // builds.
        ImageView art = new ImageView(c);
        try {
            Bitmap b = Perf445.asset(c, "hero/hero-" + fam
                    + "-" + (dark(c) ? 1 : 0) + ".png");
            if (b == null) throw new IOException("hero");
            art.setImageBitmap(b);
        } catch (Exception ignored) { }
        // The two card families stretch the whole artwork into the card with FIT_XY; flat bands
        // crop the artwork to fill the width.
        art.setScaleType(fam != READING && fam != QR
                ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_XY);
        // clipToOutline plus this 20dp outline rounds the artwork's corners; flat heroes stay
        // square.
        if (!flat) {
            card.setClipToOutline(true);
            card.setOutlineProvider(new ViewOutlineProvider() {
                @Override public void getOutline(View view, Outline outline) {
                    outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), dp(c, 20));
                }
            });
        }
        card.addView(art, new FrameLayout.LayoutParams(-1, -1));
        // HeroNative is added after the artwork and paints every pixel opaque, so on DOWNLOAD it
        // covers the artwork completely.
        if (fam == DOWNLOAD) {
            card.addView(new HeroNative(c), new FrameLayout.LayoutParams(-1, -1));
        }
        // Title drawing only happens on flat bands; the card heroes show the artwork alone.
        if (flat) {
            card.addView(new HeroTitle(c, fam), new FrameLayout.LayoutParams(-1, -1));
        }
        if (!flat) {
            // A foreground draws over all children, so the rim stays on top of the artwork.
            card.setForeground(new HeroRim(c));
        }
        // Back control is optional. Flat live-glyph families and SETTINGS get an IconView. Card
        // heroes get a "‹" TextView in the accent colour, and other flat families (PDF, ADBLOCK)
        // get an empty but clickable 44dp TextView.
        if (onBack != null) {
            View back;
            if (flat && (liveGlyph(fam) || fam == SETTINGS)) {
                IconView icon = new IconView(c, "back", glyphInk(c, fam));
                back = icon;
                icon.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
            } else {
                TextView text = new TextView(c);
                back = text;
                text.setText(UiText.t(flat ? "" : "\u2039"));
                text.setTextSize(28f);
                text.setTextColor(accent(c, fam));
                text.setGravity(Gravity.CENTER);
            }
            back.setContentDescription(UiText.t("Back"));
            back.setFocusable(true);
            back.setOnClickListener(v -> onBack.run());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, 44), dp(c, 44),
                    Gravity.TOP | Gravity.LEFT);
            // Flat bands extend under the transparent status bar, so the button starts below it.
            // The padded icon sits 4dp higher, clamped at 0; e.g. sbh 72px at density 3 gives 72 −
            // 12 = 60px.
            if (flat) {
                lp.topMargin = !liveGlyph(fam) && fam != SETTINGS
                        ? sbh(c) : Math.max(0, sbh(c) - dp(c, 4));
            }
            card.addView(back, lp);
        }
        // Only live-glyph families get an icon menu (SETTINGS does not); card heroes show "≡",
        // other flat families an empty clickable area.
        if (onMenu != null) {
            View menu;
            if (flat && liveGlyph(fam)) {
                IconView icon = new IconView(c, "menu", glyphInk(c, fam));
                menu = icon;
                icon.setPadding(dp(c, 8), dp(c, 8), dp(c, 8), dp(c, 8));
            } else {
                TextView text = new TextView(c);
                menu = text;
                text.setText(UiText.t(!flat ? "\u2261" : ""));
                text.setTextSize(25f);
                text.setTextColor(fam != AUDIO && fam != VIDEO && fam != DOWNLOAD
                        ? Color.WHITE : accent(c, fam));
                text.setGravity(Gravity.CENTER);
            }
            menu.setContentDescription(UiText.t("Feature menu"));
            menu.setFocusable(true);
            menu.setOnClickListener(v -> onMenu.run());
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(dp(c, 44), dp(c, 44),
                    Gravity.TOP | Gravity.RIGHT);
            if (flat) {
                // Same top-margin rule as the back button, keyed on liveGlyph alone.
                lp.topMargin = liveGlyph(fam) ? Math.max(0, sbh(c) - dp(c, 4)) : sbh(c);
            }
            card.addView(menu, lp);
        }
        // Height is 118dp for flat bands and 112dp for cards. The params are LinearLayout ones, so
        // the hero is meant to be placed in a LinearLayout.
        outer.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(c, flat ? 118 : 112)));
        return outer;
    }

    /** Moves the search and tabs buttons onto a hero as round discs. */
    static void heroTools(Context c, int fam, View hero, View search, View tabs) {
        // Expects a view from hero: the card is child 0 of the outer FrameLayout.
        FrameLayout card = (FrameLayout) ((FrameLayout) hero).getChildAt(0);
        // A view can have only one parent and addView throws IllegalStateException otherwise, so
        // search and tabs are detached from wherever they were first.
        ViewGroup searchParent = (ViewGroup) search.getParent();
        if (searchParent != null) searchParent.removeView(search);
        ViewGroup tabsParent = (ViewGroup) tabs.getParent();
        if (tabsParent != null) tabsParent.removeView(tabs);
        // Both backgrounds are cleared; only IconView instances get the replacement disc below, so
        // other view types stay without a background.
        search.setBackground(null);
        tabs.setBackground(null);
        if (search instanceof IconView) {
            IconView icon = (IconView) search;
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            // Translucent oval behind the glyph, dark at night and light by day. The glyph is the
            // accent at night and a fixed dark ink by day.
            disc.setColor(dark(c) ? 1929379840 : -1929379841);
            icon.setBackground(disc);
            icon.setPadding(dp(c, 7), dp(c, 7), dp(c, 7), dp(c, 7));
            icon.outlineColor = dark(c) ? -16051172 : Color.WHITE;
            icon.set("search", dark(c) ? accent(c, fam) : -15258551);
        }
        if (tabs instanceof IconView) {
            IconView icon = (IconView) tabs;
            GradientDrawable disc = new GradientDrawable();
            disc.setShape(GradientDrawable.OVAL);
            disc.setColor(dark(c) ? 1929379840 : -1929379841);
            icon.setBackground(disc);
            icon.setPadding(dp(c, 7), dp(c, 7), dp(c, 7), dp(c, 7));
            icon.outlineColor = dark(c) ? -16051172 : Color.WHITE;
            icon.set("tabs", dark(c) ? accent(c, fam) : -15258551);
        }
        // Search sits top-right, 44dp in from the edge (one button width, clear of the menu at the
        // top-right corner) and below the status bar. Tabs goes to the bottom-right corner with a
        // 10dp inset.
        FrameLayout.LayoutParams searchLp = new FrameLayout.LayoutParams(dp(c, 44), dp(c, 44),
                Gravity.TOP | Gravity.RIGHT);
        searchLp.rightMargin = dp(c, 44);
        searchLp.topMargin = sbh(c);
        card.addView(search, searchLp);
        FrameLayout.LayoutParams tabsLp = new FrameLayout.LayoutParams(dp(c, 44), dp(c, 44),
                Gravity.BOTTOM | Gravity.RIGHT);
        tabsLp.rightMargin = dp(c, 10);
        tabsLp.bottomMargin = dp(c, 10);
        card.addView(tabs, tabsLp);
    }

    /** Audio artwork, or null when the asset is missing. */
    static Drawable audioArtwork(Context c, boolean muted) {
        // Muted and unmuted states use different assets. Both a missing asset and a load failure
        // return null, so callers must handle null.
        try {
            Bitmap art = Perf445.asset(c, "hero/"
                    + (muted ? "audio-track-muted" : "audio-main-art") + ".png");
            if (art == null) return null;
            return new BitmapDrawable(c.getResources(), art);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * The palettes are rebuilt on every call. fam is clamped to 0..20, so -1 reads VD's colour and
     * 25 reads ADBLOCK's. SETTINGS, READING and QR share one colour in each palette.
     */
    static int accent(Context c, int fam) {
        int[] l = {
                -6085834, -16296759, -16296759, -16222140, -13283481,
                -13283481, -13283481, -15242103, -14254746, -8366675,
                -6002136, -13344869, -12815220, -5421187, -9741907,
                -13600136, -11243203, -11310460, -9409359, -3790808,
                -7576560 };
        int[] d = {
                -358247, -8144897, -8144897, -11282029, -4598550,
                -4598550, -4598550, -6832695, -11538748, -6533138,
                -1137841, -11562514, -11550994, -1159261, -9351186,
                -11538711, -6951345, -11560466, -4806164, -34192,
                -1002417 };
        int[] pal = dark(c) ? d : l;
        return pal[Math.max(0, Math.min(20, fam))];
    }

    /** Hero family of the context's screen, Settings when none. */
    static int family(Context c) {
        // Maps the -1 "no page" result of heroFamily to SETTINGS.
        int f = heroFamily(c);
        return f < 0 ? SETTINGS : f;
    }

    /**
     * Feature family of the screen this context's popup/menu belongs to,
     * -1 when none.
     */
    static int heroFamily(Context c) {
        // A null context has no page. The player activity answers from its audioMode flag alone,
        // without looking at dialogs.
        if (c == null) return -1;
        if (c instanceof PlayerActivity)
            return ((PlayerActivity) c).audioMode ? AUDIO : VIDEO;
        MainActivity ui = PopupGlass.settingsActivity(c);
        // Contexts that PopupGlass cannot tie to a MainActivity have no page stack to inspect.
        if (ui == null) return -1;
        // Topmost visible registered page of the stack first; any visible
        // registered dialog outside the stack that was opened later wins.
        int fam = -1;
        Dialog top = null;
        // Scans the stack from the top down; the first page that is both registered and showing
        // sets the starting family.
        for (int i = ui.pageStack.size() - 1; i >= 0; i--) {
            Dialog page = ui.pageStack.get(i);
            Integer hit = pages.get(page);
            if (hit != null && shown(page)) { top = page; fam = hit; break; }
        }
        // An off-stack dialog wins only with a higher sequence number than that page. With no
        // stack hit, MIN_VALUE lets any visible one win. Example: stack top #3 is SETTINGS and an
        // off-stack QR dialog #5 is showing, so the result is QR; an off-stack #2 would be
        // ignored.
        long best = top == null ? Long.MIN_VALUE : seqOf(top);
        for (Map.Entry<Dialog, Integer> e : pages.entrySet()) {
            Dialog d = e.getKey();
            Integer v = e.getValue();
            // Entries whose dialog was collected, unregistered values, the stack page already
            // chosen, hidden dialogs and any stack page are skipped; stack pages were handled by
            // the loop above.
            if (d == null || v == null || d == top || !shown(d)
                    || ui.pageStack.contains(d)) continue;
            // Same activity only: the sequence is process-wide.
            if (PopupGlass.settingsActivity(d.getContext()) != ui) continue;
            long s = seqOf(d);
            if (s > best) { best = s; fam = v; }
        }
        return fam;
    }

    /**
     * isShowing runtime failures are treated as not showing, so one broken dialog cannot stop the
     * family lookup.
     */
    static boolean shown(Dialog d) {
        try { return d.isShowing(); } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Unregistered dialogs read as 0, below every assigned number.
     */
    static long seqOf(Dialog d) {
        Long s = seq.get(d);
        return s == null ? 0L : s;
    }

    static boolean dark(Context c) { return PopupGlass.dark(c); }
    /**
     * Rounds to the nearest pixel, e.g. 24dp at density 2.625 gives 63px.
     */
    static int dp(Context c, float dp) {
        return Math.round(dp * c.getResources().getDisplayMetrics().density);
    }

    static Drawable surface(Context c, int fam, boolean glossy) {
        // Glossy gives a GlossCard, whose inner Pattern is a 20dp-rounded popup pattern; otherwise
        // a square page Pattern.
        return glossy ? new GlossCard(c, fam) : new Pattern(c, fam, false);
    }

    /** Opaque page surface without the band pattern. */
    static Drawable surfaceSolidPage(Context c, int fam) {
        Pattern p = new Pattern(c, fam, false);
        // plain drives both the band and hairline alphas to 0, leaving only the solid base fill.
        p.plain = true;
        return p;
    }

    /** Square-cornered gloss card. */
    static Drawable surfaceFlat(Context c, int fam) {
        // The gloss layer and its inner Pattern compute their corner radius separately, so flat
        // must be set on both or one layer keeps rounded corners.
        GlossCard g = new GlossCard(c, fam);
        g.flat = true;
        g.pattern.flat = true;
        return g;
    }

    static Drawable surfacePlain(Context c, int fam) {
        return new GlossCard(c, fam, true);
    }

    /** Plain card rounded on the top edge only. */
    static Drawable surfacePlainSheet(Context c, int fam) {
        // topOnly is set on both layers for the same reason as flat in surfaceFlat.
        GlossCard g = new GlossCard(c, fam, true);
        g.topOnly = true;
        g.pattern.topOnly = true;
        return g;
    }

    static Drawable surfaceSheet(Context c, int fam) {
        GlossCard g = new GlossCard(c, fam);
        g.topOnly = true;
        g.pattern.topOnly = true;
        return g;
    }

    static Drawable surfacePlainLight(Context c, int fam) {
        return new GlossCardLight(c, fam, true);
    }

    static Drawable surfacePlainLightSheet(Context c, int fam) {
        GlossCardLight g = new GlossCardLight(c, fam, true);
        g.topOnly = true;
        g.pattern.topOnly = true;
        return g;
    }

    /** Popup surface with an accent wash. */
    static Drawable popupSurface(Context c, int fam) {
        GlossCard g = new GlossCard(c, fam);
        // Only wash needs setting: GlossCard.draw copies it into the pattern's washRim on every
        // draw.
        g.wash = true;
        return g;
    }

    /** Washed popup surface rounded on the top edge only. */
    static Drawable popupSheet(Context c, int fam) {
        GlossCard g = new GlossCard(c, fam);
        g.topOnly = true;
        g.pattern.topOnly = true;
        g.wash = true;
        return g;
    }

    /** My Tools sheet: popup sheet whose pattern uses the page band colours. */
    static Drawable toolsSheet(Context c) {
        Drawable g = popupSheet(c, MYTOOLS);
        // lining makes the popup pattern use bandAccent and pageBandAlpha instead of the plain
        // accent at 0.01 alpha.
        if (g instanceof GlossCard) ((GlossCard) g).pattern.lining = true;
        return g;
    }

    static Drawable popupPlain(Context c, int fam) {
        GlossCard g = new GlossCard(c, fam, true);
        g.wash = true;
        return g;
    }

    static int withAlpha(int argb, int alpha) {
        // Clamps alpha to 0..255 and replaces the top byte, e.g. withAlpha(0xFF336699, 20) gives
        // 0x14336699.
        return (Math.max(0, Math.min(255, alpha)) << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Linear blend per channel: t = 0 returns a's RGB and t = 1 returns b's. The result is always
     * fully opaque whatever the inputs' alpha. Example: mix(white, black, 0.1) gives round(255 ×
     * 0.9) = 230 per channel, 0xFFE6E6E6.
     */
    static int mix(int a, int b, float t) {
        float s = 1f - t;
        int r = Math.round(((a >> 16) & 255) * s + ((b >> 16) & 255) * t);
        int g = Math.round(((a >> 8) & 255) * s + ((b >> 8) & 255) * t);
        int blue = Math.round((a & 255) * s + (b & 255) * t);
        return 0xFF000000 | (r << 16) | (g << 8) | blue;
    }

    /**
     * sRGB relative luminance as used for WCAG contrast: each channel is linearised, then
     * weighted. Alpha is ignored.
     */
    static double luminance(int rgb) {
        double[] values = {((rgb >> 16) & 255) / 255.0, ((rgb >> 8) & 255) / 255.0,
                (rgb & 255) / 255.0};
        for (int i = 0; i < 3; i++) {
            values[i] = values[i] <= 0.03928 ? values[i] / 12.92
                    : Math.pow((values[i] + 0.055) / 1.055, 2.4);
        }
        return values[0] * 0.2126 + values[1] * 0.7152 + values[2] * 0.0722;
    }

    static double contrast(int foreground, int background) {
        double a = luminance(foreground);
        double b = luminance(background);
        // Ratio runs from 1 (equal colours) to 21 (white on black: 1.05 / 0.05). Argument order
        // does not matter.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    /**
     * Accent darkened (day) or lightened (night) until it reaches 4.7:1 on
     * its tinted surface; cached per family and theme.
     */
    static int readableAccent(Context c, int fam) {
        // Cache slot is family × 2 + theme bit, e.g. DOWNLOAD at night reads slot 15. Every
        // computed colour is opaque and therefore non-zero, so 0 marks an empty slot.
        int family = Math.max(0, Math.min(20, fam));
        boolean night = dark(c);
        int index = family * 2 + (night ? 1 : 0);
        if (READABLE[index] != 0) return READABLE[index];
        int color = accent(c, family);
        int result;
        // SPEED skips the contrast search and keeps its raw accent.
        if (family == SPEED) result = color;
        else {
            // The surface is approximated as the page base colour blended a small fraction toward
            // the accent.
            int surface = night ? mix(-15590105, color, 0.12941177f)
                    : mix(Color.WHITE, color, 0.11764706f);
            result = color;
            // Each step moves 10% toward white at night or black by day, for at most 12 steps. If
            // 4.7:1 is still not reached, the 12th result is kept, which retains 0.9^12 ≈ 28% of
            // the gap to the original.
            for (int i = 0; i < 12 && contrast(result, surface) < 4.7; i++)
                result = mix(result, night ? Color.WHITE : Color.BLACK, 0.10f);
        }
        READABLE[index] = result;
        return result;
    }

    /**
     * 21 families × 2 themes; filled lazily by readableAccent.
     */
    static final int[] READABLE = new int[42];

    /** Tile colour darkened until white text reaches 4.6:1. */
    static int buttonFill(int fam) {
        // Independent of theme. Each step keeps 94% of the colour, for up to 12 steps, and stops
        // as soon as white text reaches 4.6:1.
        int color = tile(fam);
        for (int i = 0; i < 12 && contrast(Color.WHITE, color) < 4.6; i++)
            color = mix(color, Color.BLACK, 0.06f);
        return color;
    }

    /** App surface with a fading accent light on top. */
    static Drawable heroLight(Context c, int fam) {
        // The LayerDrawable paints the app surface first and the accent light on top of it.
        return new LayerDrawable(new Drawable[] {
                new RabexSurface(dark(c)), new HeroLight(c, fam) });
    }

    /**
     * Vertical accent glow over the top 70% of its bounds; CLAMP keeps the last, fully transparent
     * stop below that. setAlpha and setColorFilter are no-ops.
     */
    static final class HeroLight extends Drawable {
        final Context context;
        final int fam;
        final Paint paint = new Paint();
        LinearGradient gradient;
        int lastHeight = -1;
        int lastTop;
        boolean lastDark;
        HeroLight(Context c, int f) { context = c; fam = f; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // Zero-height bounds would give a degenerate gradient, so nothing is drawn.
            if (bounds.height() <= 0) return;
            boolean darkTheme = dark(context);
            // The gradient is rebuilt only when height, top or theme changes; width does not
            // matter for a vertical gradient.
            if (gradient == null || lastHeight != bounds.height()
                    || lastTop != bounds.top || lastDark != darkTheme) {
                lastHeight = bounds.height();
                lastTop = bounds.top;
                lastDark = darkTheme;
                int accentColor = accent(context, fam);
                gradient = new LinearGradient(0, bounds.top, 0, bounds.top + bounds.height() * 0.7f,
                        new int[] {withAlpha(accentColor, darkTheme ? 31 : 20),
                                withAlpha(accentColor, darkTheme ? 14 : 9),
                                withAlpha(accentColor, 0)},
                        new float[] {0f, 0.45f, 1f}, Shader.TileMode.CLAMP);
            }
            paint.setShader(gradient);
            canvas.drawRect(bounds, paint);
        }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int a) { }
        @Override public void setColorFilter(ColorFilter cf) { }
    }

    /**
     * The feature artwork cropped to a title strip; null when the asset is
     * missing or cannot be cropped.
     */
    static Bitmap stripArt(Context c, int fam) {
        // Crops 8px off the left, top and right and keeps at most 44px of height; e.g. 400×120
        // gives the region x 8..392, y 8..52. Art under 9px tall or wide makes createBitmap throw,
        // and Throwable is caught, so the result is null.
        try {
            Bitmap art = Perf445.asset(c, "hero/hero-" + fam
                    + "-" + (dark(c) ? 1 : 0) + ".png");
            if (art == null) return null;
            return Bitmap.createBitmap(art, 8, 8,
                    Math.max(1, art.getWidth() - 16),
                    Math.min(44, art.getHeight() - 8));
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Feature-artwork title strip with a centred bold title. */
    static View pageStrip(MainActivity ui, int fam, String title) {
        FrameLayout strip = new FrameLayout(ui);
        Bitmap art = stripArt(ui, fam);
        ImageView image = new ImageView(ui);
        // Without art the strip falls back to a solid accent fill, so the title still has a
        // backdrop.
        if (art != null) {
            image.setImageBitmap(art);
            image.setScaleType(ImageView.ScaleType.FIT_XY);
        } else image.setBackgroundColor(accent(ui, fam));
        strip.addView(image, new FrameLayout.LayoutParams(-1, -1));
        TextView label = ui.tv(title, 13f,
                dark(ui) ? -1708042 : -15258551);
        label.setTypeface(Typeface.DEFAULT_BOLD);
        label.setGravity(Gravity.CENTER);
        strip.addView(label, new FrameLayout.LayoutParams(-1, -1));
        return strip;
    }

    /** Sheet with a title strip, a message and one row per action. */
    static LinearLayout stripSheet(MainActivity ui, int fam, String title,
            String message, String[] actions, DialogInterface.OnClickListener click,
            final AlertDialog[] dialog) {
        // dialog is a one-slot array so the sheet can be built before its AlertDialog exists; the
        // caller fills dialog[0] later and the click handlers read it at click time.
        LinearLayout sheet = new LinearLayout(ui);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(surface(ui, fam, true));
        // Clipping uses the background's outline; GlossCard reports a 20dp rounded rect, so the
        // strip's corners follow the card.
        sheet.setClipToOutline(true);
        sheet.addView(pageStrip(ui, fam, title), new LinearLayout.LayoutParams(
                -1, ui.dp(30)));
        TextView prompt = ui.tv(message, 15.5f,
                dark(ui) ? -1708042 : -15258551);
        prompt.setTypeface(Typeface.DEFAULT_BOLD);
        prompt.setPadding(ui.dp(20), ui.dp(12), ui.dp(20), ui.dp(2));
        prompt.setMaxLines(2);
        prompt.setEllipsize(TextUtils.TruncateAt.END);
        sheet.addView(prompt);
        for (int i = 0; i < actions.length; i++) {
            final int choice = i;
            TextView action = ui.tv(actions[i], 16f,
                    dark(ui) ? -1708042 : -15258551);
            action.setMinHeight(ui.dp(48));
            action.setGravity(Gravity.CENTER_VERTICAL);
            action.setPadding(ui.dp(24), 0, ui.dp(24), 0);
            // The dialog is dismissed before the callback runs. The callback gets dialog[0]
            // (possibly null) and the row index as the "which" argument.
            action.setOnClickListener(v -> {
                if (dialog[0] != null) dialog[0].dismiss();
                if (click != null) click.onClick(dialog[0], choice);
            });
            sheet.addView(action);
        }
        // 10dp spacer under the last action row.
        sheet.addView(new View(ui), new LinearLayout.LayoutParams(-1, ui.dp(10)));
        return sheet;
    }

    /** Accent for page bands; dim night accents on flat pages are lifted toward white. */
    static int bandAccent(Context c, int fam) {
        // THEMES and ABOUT use fixed band colours. Other families get the accent, changed only at
        // night on flat families.
        if (fam == THEMES) return dark(c) ? -11056250 : -9412180;
        if (fam == ABOUT) return dark(c) ? -13022628 : -11441790;
        int a = accent(c, fam);
        if (!dark(c) || !flatHero(fam)) return a;
        int r = (a >> 16) & 0xff, g = (a >> 8) & 0xff, b = a & 0xff;
        // Luminance here is a plain weighted sum on the 0..255 scale, without the linearisation
        // used by luminance().
        double luminance = 0.2126 * r + 0.7152 * g + 0.0722 * b;
        if (luminance >= 56) return a;
        // Example: accent RGB (40, 40, 80) weighs 42.9 < 56, so each channel moves 45% toward 255
        // and is truncated, giving (136, 136, 158).
        double lift = 0.45; // mix 45% toward white
        return 0xFF000000 | ((int) (r + (255 - r) * lift) << 16)
                | ((int) (g + (255 - g) * lift) << 8)
                | (int) (b + (255 - b) * lift);
    }

    /**
     * Fractions are multiplied by the Pattern's alpha, e.g. flat day 255 × 0.035 = 8.9, which
     * rounds to 9. Card families (READING, QR) and night bands are fainter.
     */
    static float pageBandAlpha(Context c, int fam) {
        boolean flat = flatHero(fam), night = dark(c);
        if (!flat) return night ? 0.012f : 0.023f;
        return night ? 0.024f : 0.035f;
    }

    /**
     * Download Manager hero backdrop: a horizontal gradient with a fading
     * diagonal ripple, rendered once per size and theme.
     */
    static final class HeroNative extends View {
        /**
         * Cached rendering of the backdrop; dropped on resize and rebuilt on a theme change.
         */
        Bitmap field;
        boolean fieldDark;
        final Context context;
        HeroNative(Context c) {
            super(c);
            context = c;
        }
        @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            field = null;
        }
        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            if (w < 2 || h < 2) return;
            boolean darkTheme = dark(context);
            // The ripple period scales with view height: 37 units at a height of 218px.
            float scale = h / 218f;
            if (field == null || fieldDark != darkTheme) {
                fieldDark = darkTheme;
                // Rebuilding fills a w × h pixel array in a loop, so it runs only on the first
                // draw, after a resize or after a theme change.
                field = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                int[] pixels = new int[w * h];
                int from = darkTheme ? -16447223 : -10445904;
                int to = darkTheme ? -15260111 : -65537;
                double cos = Math.cos(Math.toRadians(150.0));
                double sin = Math.sin(Math.toRadians(150.0));
                double period = scale * 37.0;
                double amplitude = darkTheme ? 3.13 : 2.92;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // fade is 1 at the left edge and falls to 0 at 65% of the width, shaped by
                        // the power 1.5. Since s equals fade, the colour moves from `from` to `to`
                        // and the right 35% is plain `to`. Example: at x/(w−1) = 0.325, fade =
                        // 0.5^1.5 ≈ 0.354.
                        float fade = (float) Math.pow(Math.max(0f,
                                1f - (w > 1 ? (float) x / (w - 1) : 0f) / 0.65f), 1.5);
                        float t = 1f - fade;
                        float s = 1f - t;
                        // Sine bands run along a 150° direction, so the stripes are diagonal. The
                        // amplitude of about 3 is also multiplied by fade, so each channel moves
                        // at most ±3 and the ripple dies out where the blend ends.
                        int ripple = (int) Math.round(fade * amplitude
                                * Math.sin((x * cos + y * sin) * 6.283185307179586 / period - 2.193));
                        // Each channel is blended, rounded by adding 0.5, offset by the ripple and
                        // clamped to 0..255 so the offset cannot wrap.
                        int r = Math.max(0, Math.min(255,
                                (int) (((from >> 16) & 0xff) * s + ((to >> 16) & 0xff) * t + 0.5f) + ripple));
                        int g = Math.max(0, Math.min(255,
                                (int) (((from >> 8) & 0xff) * s + ((to >> 8) & 0xff) * t + 0.5f) + ripple));
                        int b = Math.max(0, Math.min(255,
                                (int) ((from & 0xff) * s + (to & 0xff) * t + 0.5f) + ripple));
                        pixels[y * w + x] = 0xFF000000 | (r << 16) | (g << 8) | b;
                    }
                }
                field.setPixels(pixels, 0, w, 0, 0, w, h);
            }
            canvas.drawBitmap(field, 0f, 0f, null);
        }
    }

    /** Wordmark plus feature name, centred on a flat hero. */
    static final class HeroTitle extends View {
        /**
         * Text colour is chosen per family and theme in the constructor. The wordmark bitmap may
         * be null, which disables the wordmark layout.
         */
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        final Paint bmp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint glow = new Paint(Paint.ANTI_ALIAS_FLAG);
        final int heroIndex;
        final Bitmap wordmark;
        boolean plain;
        String fixed;
        HeroTitle(Context c, int heroIndex) {
            super(c);
            this.heroIndex = heroIndex;
            paint.setTypeface(Typeface.create("sans-serif-condensed", Typeface.BOLD));
            paint.setColor(dark(c) ? TITLE_NIGHT[heroIndex] : TITLE_DAY[heroIndex]);
            wordmark = Perf445.res(c, dark(c) ? R.drawable.rabex_wordmark_light : R.drawable.rabex_wordmark);
        }

        /** A fixed label in the given colour instead of the family's name. */
        HeroTitle(Context c, String label, int color) {
            // Delegates with SETTINGS, so paint and wordmark are set up first; then the fixed
            // label replaces heroName and its colour overrides the family ink.
            this(c, SETTINGS);
            fixed = label;
            paint.setColor(color);
            setContentDescription("Rabex Browser " + label);
        }

        @Override protected void onDraw(Canvas canvas) {
            int w = getWidth(), h = getHeight();
            // The wordmark layout needs the bitmap; plain mode draws text only and needs none.
            if (w < 2 || h < 2 || (wordmark == null && !plain)) return;
            String name = fixed != null ? fixed : heroName(heroIndex);
            if (name.isEmpty()) return;
            float density = getResources().getDisplayMetrics().density;
            if (plain) {
                drawPlain(canvas, name, w, h, density);
                return;
            }

            // hh is size × 134/199, matching the source band cropped below, and ww takes the full
            // bitmap's aspect ratio against size.
            float size = 17f * density;
            float hh = 0.67336684f * size;
            float ww = size * wordmark.getWidth() / wordmark.getHeight();
            float type = 13.5f * density;
            paint.setTextSize(type);
            float label = paint.measureText(name);
            float gap = 6f * density;
            float group = ww + gap + label;
            // 132dp of the width is kept free, the width of three 44dp controls.
            float available = w - 132f * density;
            // Example: group 300px against 240px available gives fit 0.8. Wordmark and text shrink
            // by 0.8, while the 6dp gap stays unscaled.
            if (group > available && group > 0f) {
                float fit = available / group;
                hh *= fit;
                ww *= fit;
                paint.setTextSize(type * fit);
                group = ww + gap + label * fit;
            }
            float left = (w - group) / 2f;
            float centerY = h * 0.5f;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            // ascent is negative, so subtracting half of ascent + descent puts the text's visual
            // middle on centerY.
            float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
            RectF bounds = new RectF(left,
                    Math.min(centerY - hh / 2f, baseline + metrics.ascent), left + group,
                    Math.max(centerY + hh / 2f, baseline + metrics.descent));
            // The offscreen layer is what makes the SRC_ATOP glow below land only on pixels
            // already drawn (the mark and the text), not on the hero behind them.
            int save = canvas.saveLayer(bounds, null);
            // Only the mark band of the wordmark bitmap is drawn.
            canvas.drawBitmap(wordmark, new Rect(0, 0, wordmark.getWidth(),
                    (int) (wordmark.getHeight() * 134f / 199f)),
                    new RectF(left, centerY - hh / 2f, left + ww,
                            centerY + hh / 2f), bmp);
            canvas.drawText(name, left + ww + gap, baseline, paint);

            // White at 0x26 alpha fading to 0 over the top 58% of the title bounds.
            glow.setShader(new LinearGradient(0, bounds.top, 0,
                    bounds.top + bounds.height() * 0.58f, 0x26FFFFFF, 0x00FFFFFF,
                    Shader.TileMode.CLAMP));
            glow.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawRect(bounds.left, bounds.top, bounds.right,
                    bounds.top + bounds.height() * 0.58f, glow);
            // The paint is reused between frames, so the xfermode and shader are cleared before
            // the layer is composited.
            glow.setXfermode(null);
            glow.setShader(null);
            canvas.restoreToCount(save);
        }

        /** Centred text-only title, shrunk to fit. */
        void drawPlain(Canvas canvas, String name, int width, int height, float density) {
            // Same 13.5sp size and 132dp reserve as the wordmark layout. An over-long name is
            // scaled down in proportion, then re-measured so centring uses the final width.
            float type = 13.5f * density;
            paint.setTextSize(type);
            float measured = paint.measureText(name);
            float available = width - 132f * density;
            if (measured > available && measured > 0f) {
                type *= available / measured;
                paint.setTextSize(type);
                measured = paint.measureText(name);
            }
            float centerY = height * 0.5f;
            Paint.FontMetrics metrics = paint.getFontMetrics();
            float baseline = centerY - (metrics.ascent + metrics.descent) / 2f;
            canvas.drawText(name, (width - measured) / 2f, baseline, paint);
        }
    }

    /** 2dp gradient border around a rounded hero. */
    static final class HeroRim extends Drawable {
        /**
         * The rectangle is inset by 1dp, so the 2dp stroke centred on it stays inside the bounds.
         * The 19dp radius keeps it concentric with the card's 20dp outline. The gradient is
         * rebuilt on every draw.
         */
        final Context context;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        HeroRim(Context c) { context = c; }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            rect.inset(dp(context, 1), dp(context, 1));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 2));
            paint.setShader(new LinearGradient(0, rect.top, 0, rect.bottom,
                    new int[] {dark(context) ? -1433486131 : -285212673,
                            dark(context) ? -1438293127 : -860303651,
                            dark(context) ? -2005494614 : -573183246},
                    null,
                    Shader.TileMode.CLAMP));
            canvas.drawRoundRect(rect, dp(context, 19), dp(context, 19), paint);
            paint.setShader(null);
        }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }

    /** Page or popup backdrop with a faint per-family band pattern. */
    static final class Pattern extends Drawable {
        /**
         * The clip path is cached against bounds, radius and topOnly. alpha holds the setAlpha
         * value, which scales the base fill, bands, hairlines and rim.
         */
        final Context context;
        final int heroIndex;
        final boolean popup;
        boolean plain, topOnly, flat, washRim, lining;
        boolean lastTopOnly;
        int lastLeft, lastTop, lastWidth = -1, lastHeight = -1;
        float lastRadius = -1f;
        Path clipPath, wave;
        int alpha = 255;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        final RectF rimRect = new RectF();
        Pattern(Context c, int f, boolean popup) {
            context = c;
            heroIndex = f;
            this.popup = popup;
        }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            rect.set(bounds);
            // Page patterns are square and popups use 20dp corners; flat overrides both to square.
            float radius = popup ? dp(context, 20) : 0f;
            if (flat) radius = 0f;
            if (clipPath == null || bounds.left != lastLeft || bounds.top != lastTop
                    || bounds.width() != lastWidth || bounds.height() != lastHeight
                    || radius != lastRadius || topOnly != lastTopOnly) {
                lastLeft = bounds.left; lastTop = bounds.top; lastWidth = bounds.width();
                lastHeight = bounds.height(); lastRadius = radius; lastTopOnly = topOnly;
                if (clipPath == null) clipPath = new Path();
                clipPath.rewind();
                if (topOnly) clipPath.addRoundRect(rect,
                        new float[] { radius, radius, radius, radius, 0, 0, 0, 0 },
                        Path.Direction.CW);
                else clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            }
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(dark(context) ? -15590105 : Color.WHITE);
            paint.setAlpha(alpha);
            // topOnly fills the cached path (top corners rounded, bottom square); otherwise a
            // round rect with the same radius.
            if (topOnly) canvas.drawPath(clipPath, paint);
            else canvas.drawRoundRect(rect, radius, radius, paint);
            // Bands and hairlines are clipped to the fill shape; restore at the end removes the
            // clip before the rim is drawn.
            canvas.save();
            canvas.clipPath(clipPath);
            // Popups band in the plain accent unless lined; pages use the band accent.
            paint.setColor(popup && !lining ? accent(context, heroIndex) : bandAccent(context, heroIndex));
            // Band strength is a fraction of alpha, e.g. a popup at full alpha gets round(255 ×
            // 0.01) = 3. plain gives 0, which skips the band loops.
            float bandAlpha = plain ? 0f : (popup && !lining ? 0.01f : pageBandAlpha(context, heroIndex));
            int band = Math.round(alpha * bandAlpha);
            paint.setAlpha(band);
            float px = dp(context, 1);
            if (band > 0) {
                if (heroIndex == VIDEO || heroIndex == SPEED) {
                    // VIDEO and SPEED draw a grid: vertical bars (14dp every 48dp, or 12dp every
                    // 44dp for SPEED) crossed by 13dp horizontal bars every 46dp.
                    for (float x = rect.left; x < rect.right; x += (heroIndex == SPEED ? 44 : 48) * px)
                        canvas.drawRect(x, rect.top, x + (heroIndex == SPEED ? 12 : 14) * px,
                                rect.bottom, paint);
                    for (float y = rect.top; y < rect.bottom; y += px * 46)
                        canvas.drawRect(rect.left, y, rect.right, y + px * 13, paint);
                } else {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth((heroIndex == SETTINGS ? 7 : 14) * px);
                    // Starting at −height lets slanted lines that enter from the left edge still
                    // cover the corner. Each line runs 0.65 × height across from top to bottom.
                    for (float x = -rect.height(); x < rect.width() + rect.height();
                         x += (heroIndex == SETTINGS ? 42 : 70) * px) {
                        canvas.drawLine(rect.left + x, rect.top, rect.left + x + rect.height() * 0.65f, rect.bottom, paint);
                        // AUDIO and SETTINGS add the mirrored slant, making a crosshatch. SETTINGS
                        // uses thinner 7dp strokes every 42dp instead of 14dp every 70dp.
                        if (heroIndex == AUDIO || heroIndex == SETTINGS)
                            canvas.drawLine(rect.left + x, rect.bottom, rect.left + x + rect.height() * 0.65f, rect.top, paint);
                    }
                }
            }
            // Low-alpha hairline decorations per family.
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(px);
            // Hairline strength: 0.02 on popups, 0.009/0.012 on flat pages, 0.025/0.040 on card
            // pages (night/day); e.g. 255 × 0.04 rounds to 10.
            int deco = Math.round(alpha * (plain ? 0f
                    : popup ? 0.020f : (flatHero(heroIndex)
                    ? (dark(context) ? 0.009f : 0.012f)
                    : (dark(context) ? 0.025f : 0.040f))));
            paint.setAlpha(deco);
            if (deco > 0) {
                if (heroIndex == VIDEO || heroIndex == SPEED) {
                    // Slanted hairlines every 35dp, only across the top 112dp; SPEED slants them
                    // the other way.
                    for (float x = rect.left - rect.height(); x < rect.right + rect.height(); x += px * 35)
                        canvas.drawLine(x, rect.top, x + px * (heroIndex == SPEED ? -22 : 45), rect.top + px * 112, paint);
                }
                if (heroIndex == SETTINGS) {
                    // A 122 × 112dp grid of paired rings, radii 22dp and 15dp.
                    for (float x = rect.left + px * 61; x < rect.right + px * 42; x += px * 122)
                        for (float y = rect.top + px * 56; y < rect.bottom + px * 42; y += px * 112) {
                            canvas.drawCircle(x, y, px * 22, paint);
                            canvas.drawCircle(x, y, px * 15, paint);
                        }
                }
                if (heroIndex == AUDIO) {
                    // One Path is reused and rewound for each row. Each 100dp step adds an
                    // up-and-down pair of cubic curves, and rows repeat every 112dp.
                    if (wave == null) wave = new Path();
                    for (float y = rect.top + px * 70; y < rect.bottom + px * 55; y += px * 112) {
                        wave.rewind();
                        wave.moveTo(rect.left, y);
                        for (float x = rect.left; x < rect.right; x += px * 100) {
                            wave.cubicTo(x + px * 20, y - px * 60, x + px * 30, y - px * 60, x + px * 50, y);
                            wave.cubicTo(x + px * 70, y + px * 60, x + px * 80, y + px * 60, x + px * 100, y);
                        }
                        canvas.drawPath(wave, paint);
                    }
                }
            }
            canvas.restore();
            // Drawn after the clip is removed. The 0.5dp inset keeps the 1dp stroke inside the
            // bounds, and washRim blends the rim toward the accent.
            if (popup) {
                // 1px rim around popups, tinted toward the accent when washed.
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(dp(context, 1));
                int rim = dark(context) ? -13548975 : -4665635;
                paint.setColor(washRim ? mix(rim, accent(context, heroIndex), dark(context) ? 0.42f : 0.38f) : rim);
                paint.setAlpha(alpha);
                rimRect.set(rect);
                rimRect.inset(dp(context, 0.5f), dp(context, 0.5f));
                canvas.drawRoundRect(rimRect, radius, radius, paint);
            }
            // Style and alpha are reset because the same paint starts the next draw with the base
            // fill.
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
        }
        @Override public void setAlpha(int a) { alpha = a; }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
    }

    /** Popup-style pattern with a gloss fill and a gradient rim on top. */
    static final class GlossCard extends Drawable implements Gloss.Marked {
        /**
         * Draws its inner popup Pattern first, then a gloss gradient and a 1dp gradient rim
         * clipped to the same shape.
         */
        final Context context;
        final Pattern pattern;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final RectF rect = new RectF();
        final RectF rimRect = new RectF();
        Path rimPath, clipPath;
        int lastWidth = -1, lastHeight = -1, lastLeft, lastTop;
        boolean wash, topOnly, flat, lastDark;
        LinearGradient fillGradient, rimGradient, washGradient;
        GlossCard(Context c, int f, boolean plain) {
            context = c;
            pattern = new Pattern(context, f, true);
            pattern.plain = plain;
        }
        /**
         * This form builds a patterned card, the same as passing false.
         */
        GlossCard(Context c, int f) { this(c, f, false); }
        @Override public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            // washRim is copied on every draw, so wash set after construction reaches the pattern.
            pattern.washRim = wash;
            pattern.setBounds(bounds);
            pattern.draw(canvas);
            rect.set(bounds);
            float radius = flat ? 0f : dp(context, 20);
            boolean darkTheme = dark(context);
            // Gradients and paths are rebuilt on a size, position or theme change. They are also
            // rebuilt when wash is on but no wash gradient exists yet, e.g. wash set after a first
            // draw.
            if (fillGradient == null || lastWidth != bounds.width() || lastHeight != bounds.height()
                    || lastLeft != bounds.left || lastTop != bounds.top || lastDark != darkTheme
                    || (wash && washGradient == null)) {
                lastWidth = bounds.width(); lastHeight = bounds.height();
                lastLeft = bounds.left; lastTop = bounds.top; lastDark = darkTheme;
                // Bright at the top, clear by 65% of the height, with a faint tint at the bottom.
                fillGradient = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                        new int[] {darkTheme ? 620756991 : 2013265919, 117440511, 0,
                                darkTheme ? 369098752 : 224103596},
                        new float[] {0f, 0.28f, 0.65f, 1f}, Shader.TileMode.CLAMP);
                if (wash) {
                    int accent = accent(context, pattern.heroIndex);
                    // The washed rim blends the plain rim colours toward the accent; the wash
                    // gradient fades the accent's alpha from top to bottom.
                    rimGradient = new LinearGradient(0, rect.top, 0, rect.bottom,
                            new int[] {darkTheme ? 1032636894 : 1728053247,
                                    withAlpha(mix(darkTheme ? -13548975 : -4665635, accent, darkTheme ? 0.42f : 0.38f), 153),
                                    withAlpha(mix(darkTheme ? -8474164 : -3481625, accent, darkTheme ? 0.30f : 0.26f), darkTheme ? 41 : 115)},
                            null, Shader.TileMode.CLAMP);
                    washGradient = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                            new int[] { withAlpha(accent, darkTheme ? 33 : 30), withAlpha(accent, darkTheme ? 18 : 17), withAlpha(accent, darkTheme ? 10 : 9) },
                            new float[] { 0f, 0.38f, 1f }, Shader.TileMode.CLAMP);
                } else rimGradient = new LinearGradient(0, rect.top, 0, rect.bottom,
                        new int[] {darkTheme ? 1032636894 : 1728053247,
                                darkTheme ? -1724825007 : -1715941667,
                                darkTheme ? 696168908 : 1942675431},
                        null, Shader.TileMode.CLAMP);
                if (clipPath == null) clipPath = new Path();
                clipPath.rewind();
                // Clip shape follows the same three cases as the rim: square, top corners only, or
                // all corners.
                if (flat) clipPath.addRect(rect, Path.Direction.CW);
                else if (topOnly)
                    clipPath.addRoundRect(rect, new float[] {radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
                else clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
                rimRect.set(rect);
                // A 0.5dp inset keeps the 1dp rim stroke inside the clip.
                rimRect.inset(dp(context, 0.5f), dp(context, 0.5f));
                // A rim path is only needed for a top-only rounded card; the other two cases draw
                // the rim directly.
                if (topOnly && !flat) {
                    if (rimPath == null) rimPath = new Path();
                    rimPath.rewind();
                    rimPath.addRoundRect(rimRect,
                            new float[] {radius, radius, radius, radius, 0, 0, 0, 0},
                            Path.Direction.CW);
                }
            }
            int layer = canvas.save();
            canvas.clipPath(clipPath);
            paint.setStyle(Paint.Style.FILL);
            // The wash goes under the gloss gradient, so the gloss highlights sit on top of the
            // accent tint.
            if (wash && washGradient != null) { paint.setShader(washGradient); canvas.drawRect(rect, paint); }
            paint.setShader(fillGradient);
            canvas.drawRect(rect, paint);
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 1));
            paint.setShader(rimGradient);
            if (flat) canvas.drawRect(rimRect, paint);
            else if (topOnly && rimPath != null) canvas.drawPath(rimPath, paint);
            else canvas.drawRoundRect(rimRect, radius, radius, paint);
            paint.setShader(null);
            canvas.restoreToCount(layer);
        }
        /**
         * Alpha reaches only the inner pattern; the gloss and rim layers always draw at full
         * strength. Colour filters are ignored.
         */
        @Override public void setAlpha(int alpha) { pattern.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter colorFilter) { }
        // Rounded corners are clipped away, so only the flat card is opaque.
        @Override public int getOpacity() { return flat ? PixelFormat.OPAQUE : PixelFormat.TRANSLUCENT; }
        /**
         * Views that clip to the background outline (stripSheet uses clipToOutline) get square
         * corners when flat and 20dp corners otherwise.
         */
        @Override public void getOutline(Outline outline) {
            if (flat) outline.setRect(getBounds());
            else outline.setRoundRect(getBounds(), dp(context, 20));
        }
    }

    /** Rounded gloss card without the accent wash. */
    static final class GlossCardLight extends Drawable implements Gloss.Marked {
        /**
         * Same layering as GlossCard without wash or flat. The cache is keyed only on width,
         * height and theme.
         */
        final Context context;
        final Pattern pattern;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Path clipPath;
        int lastWidth = -1, lastHeight = -1;
        boolean lastDark;
        boolean topOnly;
        LinearGradient fillGradient, rimGradient;
        GlossCardLight(Context c, int f, boolean plain) {
            context = c;
            pattern = new Pattern(context, f, true);
            pattern.plain = plain;
        }
        @Override public void draw(Canvas canvas) {
            pattern.setBounds(getBounds());
            pattern.draw(canvas);
            Rect bounds = getBounds();
            RectF rect = new RectF(bounds);
            float radius = dp(context, 20);
            // Size is compared as truncated ints from the float rectangle.
            if (fillGradient == null || lastWidth != (int) rect.width() || lastHeight != (int) rect.height()
                    || lastDark != dark(context)) {
                lastWidth = (int) rect.width(); lastHeight = (int) rect.height();
                lastDark = dark(context);
                fillGradient = new LinearGradient(rect.left, rect.top, rect.left, rect.bottom,
                        new int[] {dark(context) ? 620756991 : 2013265919, 117440511, 0,
                                dark(context) ? 369098752 : 224103596},
                        new float[] {0f, 0.28f, 0.65f, 1f}, Shader.TileMode.CLAMP);
                rimGradient = new LinearGradient(0, rect.top, 0, rect.bottom,
                        new int[] {dark(context) ? 1032636894 : 1728053247, dark(context) ? -1724825007 : -1715941667,
                                dark(context) ? 696168908 : 1942675431}, null, Shader.TileMode.CLAMP);
                if (clipPath == null) clipPath = new Path();
                clipPath.rewind();
                if (topOnly)
                    clipPath.addRoundRect(rect, new float[] {radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
                else clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
            }
            int layer = canvas.save();
            canvas.clipPath(clipPath);
            paint.setStyle(Paint.Style.FILL);
            paint.setShader(fillGradient);
            canvas.drawRect(rect, paint);
            paint.setShader(null);
            // The rim rectangle and the top-only rim path are built anew on each draw rather than
            // cached.
            RectF rimRect = new RectF(rect);
            rimRect.inset(dp(context, 0.5f), dp(context, 0.5f));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(context, 1));
            paint.setShader(rimGradient);
            if (topOnly) {
                Path rimPath = new Path();
                rimPath.addRoundRect(rimRect,
                        new float[] {radius, radius, radius, radius, 0, 0, 0, 0}, Path.Direction.CW);
                canvas.drawPath(rimPath, paint);
            } else canvas.drawRoundRect(rimRect, radius, radius, paint);
            paint.setShader(null);
            canvas.restoreToCount(layer);
        }
        @Override public void setAlpha(int alpha) { pattern.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.OPAQUE; }
        /**
         * Always reports a rounded outline; this card has no flat mode.
         */
        @Override public void getOutline(Outline outline) {
            outline.setRoundRect(getBounds(), dp(context, 20));
        }
    }
}
