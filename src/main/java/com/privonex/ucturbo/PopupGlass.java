/*
 * Restyles Android dialogs and the views inside them to match the app's light or dark setting and
 * its colour family. attach hooks a dialog once and re-runs apply each time its decor view
 * attaches. apply sets the window surface and dim, walks the view tree with tree, then styles the
 * footer buttons and native list rows. Text and tint colours are remapped through palette into
 * generated state lists. The weak maps record what each view last received, together with the
 * owner's original colours, so repeated passes skip unchanged views and a theme switch remaps from
 * the original ink, not from an already adapted one.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;

final class PopupGlass {
    /**
     * Snapshot per decorated row of label, theme, colours, background and compound drawables as
     * left by row; row returns early while every one still matches.
     */
    static final WeakHashMap<TextView, RowStyle> decorated = new WeakHashMap<>();
    /**
     * Lists that already carry a global layout listener, so apply adds at most one per list.
     */
    static final Set<ListView> watched = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Dialogs already hooked; attach relies on add returning false to register the listener only
     * once.
     */
    static final Set<Dialog> attached = Collections.newSetFromMap(new WeakHashMap<>());
    /**
     * Maps each list made by palette to the inputs it was built from, so sourcePalette can recover
     * the owner's original colours and palette can return an up-to-date list unchanged.
     */
    static final WeakHashMap<ColorStateList, PaletteStyle> palettes = new WeakHashMap<>();
    /**
     * Per text view, the original colours and the adapted list last set, so themeText can tell its
     * own output from colours set later by the owner.
     */
    static final WeakHashMap<TextView, TextStyle> textStyled = new WeakHashMap<>();
    /**
     * Per filled action button, the theme, ink, background and text colours it was left with,
     * letting actionButton skip unchanged buttons.
     */
    static final WeakHashMap<Button, ButtonStyle> buttonStyled = new WeakHashMap<>();

    static Context menuTheme(Context context, boolean playerChrome) {
        return new android.view.ContextThemeWrapper(context,
                playerChrome ? android.R.style.Theme_Material : android.R.style.Theme_Material_Light);
    }

    /**
     * Pref "theme" 1 forces dark and 0 forces light; any other value, including the default 2,
     * follows the system night mode, so theme 2 with UI_MODE_NIGHT_YES gives true.
     */
    static boolean dark(Context c) {
        android.content.SharedPreferences p = c.getSharedPreferences("uct", Activity.MODE_PRIVATE);
        // The dark schedule of the Themes page decides while it is on.
        if (ThemeStudio.schedOn(p)) return ThemeStudio.schedDark(p);
        int theme = p.getInt("theme", 2);
        return theme == 1 || (theme != 0
                && (c.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES);
    }

    static int text(Context c) {
        return dark(c) ? 0xfff0f6ff : 0xff172c49;
    }

    /**
     * Secondary ink; both values reappear in themeText's list of inks treated as secondary, so
     * text already muted stays muted on a later pass.
     */
    static int muted(Context c) {
        return dark(c) ? 0xffadc0d4 : 0xff536f8b;
    }

    /**
     * Rounds to the nearest pixel, so 14 dp at density 2.75 gives 38.5 and becomes 39.
     */
    static int dp(Context c, float value) {
        return Math.round(value * c.getResources().getDisplayMetrics().density);
    }

    /**
     * Private player sources, the private world and incognito tabs always get the built-in
     * Surface; otherwise Theme439 may supply a card, and a negative family falls back to
     * FeatureTheme style 4.
     */
    static Drawable surface(Context c) {
        if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource) return new Surface(c);
        MainActivity activity = settingsActivity(c);
        // tabs.isEmpty is tested first so tab() is never called when there are no tabs.
        if (activity != null
                && (activity.privateWorldActive
                || (!activity.tabs.isEmpty() && activity.tab().incognito))) {
            return new Surface(c);
        }
        int resolvedFamily = FeatureTheme.heroFamily(c);
        if (Theme439.popupApplies(c, resolvedFamily))
            return Theme439.popupCard(c, resolvedFamily);
        return resolvedFamily < 0 ? FeatureTheme.surface(c, 4, true) : FeatureTheme.popupSurface(c, resolvedFamily);
    }

    /**
     * Same private-mode checks as surface, but with no Theme439 step and the sheet variants of
     * FeatureTheme.
     */
    static Drawable surfaceSheet(Context c) {
        if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource) return new Surface(c);
        MainActivity activity = settingsActivity(c);
        if (activity != null
                && (activity.privateWorldActive
                || (!activity.tabs.isEmpty() && activity.tab().incognito))) {
            return new Surface(c);
        }
        int resolvedFamily = FeatureTheme.heroFamily(c);
        return resolvedFamily < 0 ? FeatureTheme.surfaceSheet(c, 4) : FeatureTheme.popupSheet(c, resolvedFamily);
    }

    /**
     * Same as surface without the Theme439 step.
     */
    static Drawable surfaceRounded(Context c) {
        if (c instanceof PlayerActivity && ((PlayerActivity) c).privateSource) return new Surface(c);
        MainActivity activity = settingsActivity(c);
        if (activity != null
                && (activity.privateWorldActive
                || (!activity.tabs.isEmpty() && activity.tab().incognito))) {
            return new Surface(c);
        }
        int resolvedFamily = FeatureTheme.heroFamily(c);
        return resolvedFamily < 0 ? FeatureTheme.surface(c, 4, true) : FeatureTheme.popupSurface(c, resolvedFamily);
    }

    /**
     * Diagonal two-stop gradient; only the first stop depends on primary, with 14 dp corners and a
     * 1 dp stroke in theme colours.
     */
    static Drawable card(Context c, boolean primary) {
        GradientDrawable body = new GradientDrawable(GradientDrawable.Orientation.TL_BR, new int[] {
                dark(c) ? (primary ? 0xff345779 : 0xff2b425b) : (primary ? 0xffddeeff : 0xfff5faff),
                dark(c) ? 0xff263e48 : 0xffe6f3f4
        });
        body.setCornerRadius(dp(c, 14));
        body.setStroke(dp(c, 1), dark(c) ? 0xff49647c : 0xffcde3f1);
        return body;
    }

    /**
     * Maps a label to an icon name; the first matching rule wins, so order matters: "Delete
     * download" hits the trash rule before the download one, and "re-download" reaches the reload
     * rule just ahead of the download rule.
     */
    static String glyph(String label) {
        String clean = label.toLowerCase(Locale.ROOT);
        if (clean.equals("›")) return "fwdarrow";
        if (clean.startsWith("search ")) return "search";
        if (clean.startsWith("refresh ")) return "reload";
        if (clean.contains("audius")) return "music";
        if (clean.equals("videos")) return "play";
        if (clean.contains("rename") || clean.equals("edit")) return "edit";
        if (clean.contains("detail") || clean.contains("info")) return "info";
        if (clean.contains("sleep") || clean.contains("minute") || clean.contains("timer")) return "clock";
        if (clean.contains("equalizer") || clean.contains("boost") || clean.contains("gesture") || clean.contains("setting"))
            return "sliders";
        if (clean.contains("pause")) return "pause";
        if (clean.contains("previous")) return "prev";
        if (clean.contains("next")) return "next";
        if (clean.contains("shuffle")) return "shuffle";
        if (clean.contains("repeat")) return "loop";
        if (clean.contains("remove") || clean.contains("delete") || clean.contains("clear")) return "trash";
        if (clean.contains("cancel") || clean.equals("off") || clean.contains("close")) return "close";
        if (clean.contains("network") || clean.contains("wi-fi")) return "wifi";
        if (clean.contains("share")) return "share";
        if (clean.contains("copy") || clean.contains("link")) return "link";
        if (clean.contains("priority") || clean.contains("move up")) return "up";
        if (clean.contains("move down")) return "down";
        if (clean.contains("speed") || clean.contains("seek")) return "speed";
        if (clean.contains("playlist")) return "playlist";
        if (clean.contains("subtitle")) return "cc";
        if (clean.contains("audio") || clean.contains("song")) return "music";
        if (clean.contains("rotate")) return "rotate";
        if (clean.contains("lock") || clean.contains("private")) return "lock";
        if (clean.contains("folder") || clean.contains("location")) return "folderVideo";
        if (clean.equals("re-download")) return "reload";
        if (clean.contains("download")) return "download";
        if (clean.contains("new tab")) return "tabs";
        if (clean.contains("incognito")) return "incog";
        if (clean.contains("background") || clean.contains("split")) return "tabsq";
        if (clean.contains("external") || clean.contains("open with") || clean.contains("another app")) return "ext";
        if (clean.contains("qr")) return "qr";
        if (clean.contains("bookmark")) return "bookmark";
        if (clean.contains("preview")) return "eye";
        if (clean.contains("ocr") || clean.contains("image text")) return "scan";
        if (clean.contains("pdf")) return "file";
        if (clean.contains("image")) return "image";
        // Play, resume and retry come late so labels such as "Open playlist" are caught earlier by
        // the playlist rule.
        if (clean.contains("play") || clean.contains("resume") || clean.contains("retry")) return "play";
        if (clean.contains("open")) return "web";
        return "doc";
    }

    /**
     * Pairs the icon chosen by glyph with the semantic colour of the same label.
     */
    static Drawable icon(Context c, String label) {
        return new Glyph(c, glyph(label), semantic(c, label));
    }

    /**
     * Decorates a list row with an icon, a 48 dp minimum height and destructive colouring, and
     * records the result in decorated.
     */
    static void row(TextView view) {
        // editable fields and plain buttons are not decorated as rows
        if (view instanceof EditText) return;
        if (view instanceof Button && !(view instanceof CompoundButton)) return;
        // Labels are passed through UiText.en before use, so glyph and destructive receive the
        // English form.
        String label = UiText.en(view.getText().toString());
        RowStyle existing = decorated.get(view);
        ColorStateList textColors = view.getTextColors();
        Drawable[] current = view.getCompoundDrawablesRelative();
        // row runs on every global layout of a watched list; this check stops each pass from
        // replacing colours and icons when nothing has changed since the last decoration.
        if (existing != null && label.equals(existing.label)
                && existing.dark == dark(view.getContext()) && existing.colors == textColors
                && existing.background == view.getBackground()
                && existing.start == current[0] && existing.end == current[2]) return;
        // Keeps the stored original when the text colours are unchanged or unwrap to the same
        // original; otherwise the original is derived from the current list, so remapping never
        // starts from an adapted list.
        ColorStateList source = existing != null
                && (textColors == existing.colors
                || sourcePalette(textColors) == sourcePalette(existing.colors))
                ? existing.source : sourcePalette(textColors);
        // Restoring the original and dropping the textStyled entry forces themeText to build a
        // fresh palette from the owner's ink.
        view.setTextColor(source);
        textStyled.remove(view);
        themeText(view);
        // Destructive labels override with the warning red, recorded in textStyled so a later
        // themeText pass sees it as already adapted.
        if (destructive(label)) {
            ColorStateList adapted = palette(view.getContext(),
                    ColorStateList.valueOf(dark(view.getContext()) ? 0xffffb4ab : 0xffb33149),
                    false, false);
            view.setTextColor(adapted);
            textStyled.put(view, new TextStyle(dark(view.getContext()), source, adapted));
        }
        view.setCompoundDrawablePadding(dp(view.getContext(), 10));
        // Compound buttons get the icon at the end, other rows at the start.
        if (view instanceof CompoundButton) {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null, null, icon(view.getContext(), label), null);
        } else {
            view.setCompoundDrawablesRelativeWithIntrinsicBounds(
                    icon(view.getContext(), label), null, null, null);
        }
        view.setMinimumHeight(dp(view.getContext(), 48));
        // Recorded last, so the snapshot reads the new colours and drawables and the check above
        // matches on the next pass.
        decorated.put(view, new RowStyle(view, label, source));
    }

    /**
     * ScreenshotPolicy runs on every call, before the duplicate check.
     */
    static void attach(Dialog d) {
        ScreenshotPolicy.publicWindow(d.getWindow());
        // Already hooked: only restyle now if visible, since the listener covers later shows.
        if (!attached.add(d)) {
            if (d.isShowing()) apply(d);
            return;
        }
        Window window = d.getWindow();
        // A dialog with no window stays in attached, so later calls only reach apply, which
        // returns on a null window.
        if (window == null) return;
        View decor = window.getDecorView();
        decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewAttachedToWindow(View v) {
                // Posted rather than called, so apply runs after the attach callback returns; it
                // fires on every attach, re-theming the dialog each time it is shown.
                v.post(() -> apply(d));
            }
            public void onViewDetachedFromWindow(View v) {}
        });
        if (d.isShowing()) decor.post(() -> apply(d));
    }

    /**
     * Does nothing unless the dialog is showing with a window. tree runs before the footer step,
     * so footer styling overrides what actionButton gave those buttons.
     */
    static void apply(Dialog d) {
        if (!d.isShowing() || d.getWindow() == null) return;
        TapFeedback.tree(d.getWindow().getDecorView());
        Window window = d.getWindow();
        Context c = d.getContext();
        window.setBackgroundDrawable(surface(c));
        window.setDimAmount(0.38f);
        window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        RabexMotion.dialog(window);
        CardMotion.dialog(d);
        tree(window.getDecorView(), c);
        if (d instanceof AlertDialog) {
            AlertDialog dlg = (AlertDialog) d;
            int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
            for (int id : ids) {
                Button button = dlg.getButton(id);
                if (button != null && button.getText().length() > 0) {
                    // The tag makes later actionButton calls from tree route straight to
                    // approvedFooter.
                    button.setTag("rabexApprovedFooter");
                    approvedFooter(button);
                    // For family 7 every visible footer button takes the same colour: warning red
                    // when the positive button is destructive, except a plain "Clear", otherwise
                    // the accent.
                    if (FeatureTheme.family(c) == 7) {
                        Button positive = dlg.getButton(AlertDialog.BUTTON_POSITIVE);
                        boolean destructive = positive != null
                                && destructive(UiText.en(
                                positive.getText().toString()))
                                && !UiText.en(
                                positive.getText().toString()).equalsIgnoreCase("Clear");
                        button.setTextColor(destructive
                                ? (dark(c) ? 0xffffb4ab : 0xffb33149) : accent(c));
                    }
                }
            }
            // Only native-adapter lists are restyled; the layout listener re-decorates rows on
            // later layout passes, and the direct call styles rows already present.
            ListView list = dlg.getListView();
            if (list != null && RabexAlertTheme.nativeAdapter(list)) {
                list.setDivider(null);
                list.setBackgroundColor(Color.TRANSPARENT);
                if (watched.add(list))
                    list.getViewTreeObserver().addOnGlobalLayoutListener(() -> nativeRows(list));
                nativeRows(list);
            }
            Theme439.lines(c, dlg);
        }
    }

    /**
     * Recurses into groups and decorates each text view found; it does not descend into a text
     * view.
     */
    static void nativeRows(View v) {
        if (v instanceof TextView) row((TextView) v);
        else if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) nativeRows(group.getChildAt(i));
        }
    }

    /**
     * Plain buttons skip themeText because themeControls sends them to actionButton instead.
     */
    static void tree(View v, Context c) {
        if (v instanceof TextView && !(v instanceof Button && !(v instanceof CompoundButton)))
            themeText((TextView) v);
        themeControls(v);
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) tree(group.getChildAt(i), c);
        }
        if (v.getId() != View.NO_ID) {
            String name;
            try {
                // getResourceEntryName throws for ids with no resource entry; those get an empty
                // name and are left alone.
                name = c.getResources().getResourceEntryName(v.getId());
            } catch (Exception ignored) {
                name = "";
            }
            // These names are the panels of the platform alert layout; clearing their backgrounds
            // lets the window surface show through.
            if (name.equals("parentPanel") || name.equals("topPanel") || name.equals("contentPanel")
                    || name.equals("customPanel") || name.equals("buttonPanel")) v.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    static int accent(Context c) {
        return FeatureTheme.readableAccent(c, FeatureTheme.family(c));
    }

    /**
     * Exact RGB matches, alpha ignored, for the two success inks used here; otherwise saturation
     * above .35 with hue 70 to 155, so pure green 0xff00ff00 (hue 120) counts.
     */
    static boolean success(int color) {
        if ((color & 0xffffff) == 0x8eddb9 || (color & 0xffffff) == 0x197b56) return true;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[1] > .35f && hsv[0] >= 70 && hsv[0] < 155;
    }

    /**
     * Exact matches for the two warning inks; otherwise saturated reds, oranges and yellows, hue
     * below 55 or above 330, so 0xffff8800 (hue 32) counts.
     */
    static boolean warning(int color) {
        if ((color & 0xffffff) == 0xffb4ab || (color & 0xffffff) == 0xb33149) return true;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[1] > .35f && (hsv[0] < 55 || hsv[0] > 330);
    }

    /**
     * Warning and success inks keep their meaning, secondary plain text becomes muted, and plain
     * text that is unsaturated or not blue-violet (hue outside 155 to 260) becomes body text;
     * anything else, including every checkable ink, becomes the accent. Grey 0xff888888 maps to
     * text, and 0xff2196f3 (hue about 207) to accent.
     */
    static int mapped(Context c, int color, boolean checkable, boolean secondary) {
        if (warning(color)) return dark(c) ? 0xffffb4ab : 0xffb33149;
        if (success(color)) return dark(c) ? 0xff8eddb9 : 0xff197b56;
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        if (secondary && !checkable) return muted(c);
        return ((!checkable && (hsv[1] <= .3f || hsv[0] < 155 || hsv[0] > 260)) && !secondary)
                ? text(c)
                : accent(c);
    }

    /**
     * Unwraps a list made by palette to the list it was built from; any other list, or null, is
     * returned as is.
     */
    static ColorStateList sourcePalette(ColorStateList current) {
        PaletteStyle existing = palettes.get(current);
        return existing != null ? existing.source : current;
    }

    /**
     * Returns a generated list unchanged when its theme and flags still match; otherwise rebuilds
     * from the original, so palettes never nest.
     */
    static ColorStateList palette(Context c, ColorStateList source, boolean checkable, boolean secondary) {
        PaletteStyle existing = source == null ? null : palettes.get(source);
        if (existing != null) {
            if (existing.dark == dark(c) && existing.indicator == checkable
                    && existing.secondary == secondary) return source;
            source = existing.source;
        }
        // Bit i of the mask picks states[i] or its negation, so the 32 masks cover every on/off
        // mix of the five states; mask 5 (binary 00101) means enabled and checked, but not
        // pressed, selected or focused.
        int[] states = {
                android.R.attr.state_enabled, android.R.attr.state_pressed, android.R.attr.state_checked,
                android.R.attr.state_selected, android.R.attr.state_focused
        };
        // The 33rd slot holds a catch-all entry.
        int[][] stateSets = new int[33][];
        int[] colors = new int[33];
        int fallback = source == null
                ? (checkable ? accent(c) : text(c))
                : source.getDefaultColor();
        for (int mask = 0; mask < 32; mask++) {
            int[] state = new int[states.length];
            for (int i = 0; i < states.length; i++)
                state[i] = (mask & (1 << i)) != 0 ? states[i] : -states[i];
            stateSets[mask] = state;
            int source_color = source == null
                    ? fallback : source.getColorForState(state, fallback);
            // map the owner's ink into the active theme palette
            int target = mapped(c, source_color, checkable, secondary);
            boolean enabled = (mask & 1) != 0;
            // Enabled checkables that are neither checked nor selected turn muted, and checked or
            // selected ones take the accent, unless the source ink is a warning or success colour.
            if (checkable && enabled && (mask & (1 << 2 | 1 << 3)) == 0
                    && !warning(source_color) && !success(source_color)) target = muted(c);
            if (enabled && (mask & (1 << 2 | 1 << 3)) != 0
                    && !warning(source_color) && !success(source_color)) target = accent(c);
            // The source alpha is discarded: enabled states are opaque and disabled ones use alpha
            // 180.
            int alpha = enabled ? 255 : 180;
            // Pressed darkens the value by 12 % but not below .20, so value 1.0 becomes .88, and
            // .22 would give .19 and is raised to .20.
            if (enabled && (mask & (1 << 1)) != 0) {
                float[] hsv = new float[3];
                Color.colorToHSV(target, hsv);
                hsv[2] = Math.max(.20f, hsv[2] * .88f);
                target = Color.HSVToColor(hsv);
            }
            colors[mask] = alpha << 24 | (target & 0x00ffffff);
        }
        // An empty state set matches any state and makes this entry the list's default colour,
        // which later calls read through getDefaultColor.
        stateSets[32] = new int[0];
        colors[32] = mapped(c, fallback, checkable, secondary);
        ColorStateList out = new ColorStateList(stateSets, colors);
        // Registered so sourcePalette and palette recognise this list later.
        palettes.put(out, new PaletteStyle(source, dark(c), checkable, secondary));
        return out;
    }

    /**
     * Walks the page stack from the top, skipping pages FeatureTheme has no class for; true only
     * if a class-4 page is among the first two classified pages. Classes [none, 2, 4] give true,
     * and [3, 2, 4] give false.
     */
    static boolean settingsRowRoute(Context c) {
        MainActivity activity = settingsActivity(c);
        if (activity == null) return false;
        int matches = 0;
        for (int i = activity.pageStack.size() - 1; i >= 0; i--) {
            Integer cls = FeatureTheme.pages.get(activity.pageStack.get(i));
            if (cls == null) continue;
            if (cls == 4) return true;
            if (++matches >= 2) return false;
        }
        return false;
    }

    static void themeText(TextView view) {
        // These tags let a view opt out, always or only on the settings route.
        if ("rabexKeepInk".equals(view.getTag())) return;
        if ("rabexSettingsInk".equals(view.getTag())
                && settingsRowRoute(view.getContext())) return;
        ColorStateList current = view.getTextColors();
        TextStyle existing = textStyled.get(view);
        boolean dark = dark(view.getContext());
        // Nothing to do while the view still shows the list set here under the same theme.
        if (existing != null && current == existing.adapted && dark == existing.dark) return;
        ColorStateList source = existing != null && current == existing.adapted
                ? existing.source : sourcePalette(current);
        int color = source == null ? text(view.getContext()) : source.getDefaultColor();
        // A default colour equal to one of these muted inks, including both muted() values, marks
        // the text as secondary.
        boolean secondary = color == 0xff566778 || color == 0xff536f8b
                || color == 0xffadc0d4 || color == 0xffa9bbd2;
        // Passing current is enough: palette unwraps it to its original itself.
        ColorStateList adapted = palette(view.getContext(), current, false, secondary);
        view.setTextColor(adapted);
        textStyled.put(view, new TextStyle(dark, source, adapted));
    }

    /**
     * With no source every state starts from the accent, then unchecked enabled states become
     * muted.
     */
    static ColorStateList controlPalette(Context c) {
        return palette(c, null, true, false);
    }

    /**
     * Switches tint both thumb and track; other compound buttons tint their button drawable.
     */
    static void themeIndicator(CompoundButton button) {
        Context c = button.getContext();
        if (button instanceof Switch) {
            Switch toggle = (Switch) button;
            toggle.setThumbTintList(palette(c, toggle.getThumbTintList(), true, false));
            toggle.setTrackTintList(palette(c, toggle.getTrackTintList(), true, false));
        } else {
            button.setButtonTintList(palette(c, button.getButtonTintList(), true, false));
        }
    }

    /**
     * A keyword counts alone or followed by a space, so "Clear cache" is destructive while
     * "Clearance" is not; the remaining phrases must match exactly or as prefixes.
     */
    static boolean destructive(String label) {
        String clean = label.trim().toLowerCase(Locale.ROOT);
        for (String word : java.util.Arrays.asList(
                "cancel", "delete", "remove", "clear", "erase", "reset", "discard", "replace"))
            if (clean.equals(word) || clean.startsWith(word + " ")) return true;
        return clean.equals("restart from zero") || clean.equals("close all")
                || clean.equals("close tab")
                || clean.startsWith("close other tabs")
                || clean.startsWith("close this group's tabs")
                || clean.startsWith("close and clear private session")
                || clean.equals("keep current only");
    }

    /**
     * Destructive labels give warning red, labels equal to "done" or starting with complete, saved
     * or success give green, and anything else gives the accent. Unlike destructive, the label is
     * not trimmed here.
     */
    static int semantic(Context c, String label) {
        String clean = label.toLowerCase(Locale.ROOT);
        if (destructive(label)) return dark(c) ? 0xffffb4ab : 0xffb33149;
        if (clean.equals("done") || clean.startsWith("complete")
                || clean.startsWith("saved") || clean.startsWith("success"))
            return dark(c) ? 0xff8eddb9 : 0xff197b56;
        return accent(c);
    }

    static void approvedFooter(Button button) {
        Context c = button.getContext();
        String label = UiText.en(button.getText().toString());
        // Cancel and Save are coloured explicitly, case-insensitively; other labels go through
        // semantic.
        int color = label.equalsIgnoreCase("Cancel") ? (dark(c) ? 0xffffb4ab : 0xffb33149)
                : label.equalsIgnoreCase("Save") ? (dark(c) ? 0xff8eddb9 : 0xff197b56)
                : semantic(c, label);
        // Background, tint and icons are stripped so footer buttons show as text only.
        button.setBackground(null);
        button.setBackgroundTintList(null);
        button.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        button.setTextColor(color);
        button.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        button.setAllCaps(false);
        button.setTextSize(13);
        button.setMinHeight(dp(c, 48));
        button.setPadding(dp(c, 12), 0, dp(c, 12), 0);
    }

    /**
     * Footer-tagged buttons go to approvedFooter; compact ones get a borderless icon-and-text
     * style and are not recorded, so they are restyled on every pass.
     */
    static void actionButton(Button button) {
        if ("rabexApprovedFooter".equals(button.getTag())) {
            approvedFooter(button);
            return;
        }
        Context c = button.getContext();
        int color = semantic(c, UiText.en(button.getText().toString()));
        String label = UiText.en(button.getText().toString());
        if ("rabexCompactAction".equals(button.getTag())
                || label.equals("Keep paused")
                || label.equals("Restart from zero")
                || label.equals("Recheck link")
                || label.equals("Fresh link")
                || label.equals("Keep old and start fresh")
                || label.equals("Restart with recovery")) {
            button.setTextColor(palette(c, ColorStateList.valueOf(color), false, false));
            button.setBackground(null);
            button.setBackgroundTintList(null);
            button.setMinHeight(dp(c, 48));
            button.setMinimumWidth(0);
            button.setTextSize(13);
            button.setAllCaps(false);
            button.setPadding(dp(c, 10), 0, dp(c, 10), 0);
            button.setCompoundDrawablesRelativeWithIntrinsicBounds(icon(c, label), null, null, null);
            button.setCompoundDrawablePadding(dp(c, 6));
            return;
        }
        // Filled buttons are skipped while theme, ink, background and text colours still match the
        // last record.
        ButtonStyle existing = buttonStyled.get(button);
        if (existing != null && existing.dark == dark(c) && existing.ink == color
                && existing.background == button.getBackground()
                && existing.colors == button.getTextColors()) return;
        button.setTextColor(palette(c, ColorStateList.valueOf(color), false, false));
        // The fill follows the ink: reddish for warning, greenish for success, bluish otherwise.
        int fill = warning(color) ? (dark(c) ? 0xff503240 : 0xffffeef2)
                : success(color) ? (dark(c) ? 0xff234c42 : 0xffe4f5ec)
                : (dark(c) ? 0xff2e4963 : 0xffe3f1fc);
        GradientDrawable body = new GradientDrawable();
        body.setColor(fill);
        body.setCornerRadius(dp(c, 14));
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(dark(c) ? 0x448dcbff : 0x220878cf), body, null));
        button.setMinHeight(dp(c, 48));
        button.setAllCaps(false);
        button.setBackgroundTintList(null);
        // Recorded after the new background and colours are set, so the snapshot holds them and
        // the check above matches next time.
        buttonStyled.put(button, new ButtonStyle(dark(c), color, button));
    }

    /**
     * Unwraps ContextWrapper layers up to eight deep looking for MainActivity; a theme wrapper
     * from menuTheme around the activity is resolved at depth 1. It stops at a non-wrapper or at a
     * wrapper whose base is itself.
     */
    static MainActivity settingsActivity(Context c) {
        for (int depth = 0; depth < 8 && c != null; depth++) {
            if (c instanceof MainActivity) return (MainActivity) c;
            if (!(c instanceof android.content.ContextWrapper)) return null;
            Context next = ((android.content.ContextWrapper) c).getBaseContext();
            if (next == c) return null;
            c = next;
        }
        return null;
    }

    static void themeControls(View v) {
        Context context = v.getContext();
        boolean checkable = v instanceof CompoundButton;
        if (checkable) themeIndicator((CompoundButton) v);
        if (v instanceof SeekBar) {
            SeekBar seek = (SeekBar) v;
            seek.setThumbTintList(palette(context, seek.getThumbTintList(), true, false));
            seek.setProgressTintList(palette(context, seek.getProgressTintList(), true, false));
            // The progress track uses a fixed theme grey rather than a generated palette.
            seek.setProgressBackgroundTintList(ColorStateList.valueOf(
                    dark(context) ? 0xff526577 : 0xffb7cde0));
        }
        if (v instanceof Button && !checkable) {
            Button button = (Button) v;
            // actionButton runs first; in settings presentation its background is then replaced by
            // a content-less ripple.
            actionButton(button);
            // in the settings presentation the ripple is bounded by the row's mask
            if (settingsActivity(context) != null && settingsActivity(context).settingsPresentationActive()) {
                button.setBackgroundTintList(null);
                button.setBackground(new RippleDrawable(
                        ColorStateList.valueOf(dark(context) ? 0x448dcbff : 0x220878cf),
                        null, RabexAlertTheme.rippleMask(settingsActivity(context))));
            }
        }
    }

    /**
     * Snapshot of a row after decoration; row compares its colours and drawables by identity, not
     * by value.
     */
    static final class RowStyle {
        final String label;
        final boolean dark;
        final ColorStateList source;
        final ColorStateList colors;
        final Drawable background;
        final Drawable start;
        final Drawable end;

        RowStyle(TextView view, String label, ColorStateList source) {
            this.label = label;
            dark = PopupGlass.dark(view.getContext());
            this.source = source;
            colors = view.getTextColors();
            background = view.getBackground();
            Drawable[] drawables = view.getCompoundDrawablesRelative();
            start = drawables[0];
            end = drawables[2];
        }
    }

    /**
     * source is the owner's original ink and adapted is the list themeText or row set on the view.
     */
    static final class TextStyle {
        final boolean dark;
        final ColorStateList source;
        final ColorStateList adapted;

        TextStyle(boolean dark, ColorStateList source, ColorStateList adapted) {
            this.dark = dark;
            this.source = source;
            this.adapted = adapted;
        }
    }

    /**
     * Inputs of a generated palette; indicator holds the checkable flag it was built with.
     */
    static final class PaletteStyle {
        final ColorStateList source;
        final boolean dark;
        final boolean indicator;
        final boolean secondary;

        PaletteStyle(ColorStateList source, boolean dark, boolean indicator, boolean secondary) {
            this.source = source;
            this.dark = dark;
            this.indicator = indicator;
            this.secondary = secondary;
        }
    }

    /**
     * Ink is the semantic colour chosen from the label; background and colours are read after
     * styling.
     */
    static final class ButtonStyle {
        final boolean dark;
        final int ink;
        final Drawable background;
        final ColorStateList colors;

        ButtonStyle(boolean dark, int ink, Button button) {
            this.dark = dark;
            this.ink = ink;
            background = button.getBackground();
            colors = button.getTextColors();
        }
    }

    /**
     * Rounded translucent panel: eight stacked rings fade in across the outer edge, then a
     * gradient body and a faint rim are drawn inset by that edge. Padding and outline use the same
     * inset, so content and shadow sit on the inner panel.
     */
    static final class Surface extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final float radius;
        final float edge;
        final int base;
        final int rim;
        int alpha = 255;

        Surface(Context c) {
            radius = dp(c, 24);
            edge = dp(c, 4);
            base = PopupGlass.dark(c) ? 0xff21354a : 0xffe7f5ff;
            rim = PopupGlass.dark(c) ? 0xff9bc7ea : 0xff88b5d8;
        }

        public void draw(Canvas canvas) {
            Rect bounds = getBounds();
            android.graphics.RectF outside = new android.graphics.RectF(bounds);
            p.setStyle(Paint.Style.FILL);
            // soft outer edge built from stacked translucent layers
            for (int layer = 0; layer < 8; layer++) {
                // Each ring steps edge/8 further in, with alpha from 0.025 to 0.2 of the drawable
                // alpha, about 6 to 51 at full alpha, so the overlap thickens toward the body.
                float inset = edge * layer / 8f;
                android.graphics.RectF r = new android.graphics.RectF(outside);
                r.inset(inset, inset);
                p.setColor(base);
                p.setAlpha(Math.round(alpha * (0.025f + layer * .025f)));
                canvas.drawRoundRect(r, Math.max(0, radius - inset), Math.max(0, radius - inset), p);
            }
            android.graphics.RectF content = new android.graphics.RectF(outside);
            content.inset(edge, edge);
            // The middle and last gradient stops are picked by comparing base with the light base,
            // so they follow the theme fixed in the constructor.
            p.setShader(new LinearGradient(content.left, content.top, content.right, content.bottom,
                    new int[] {
                            base,
                            base == 0xffe7f5ff ? 0xfff6faff : 0xff273b50,
                            base == 0xffe7f5ff ? 0xffeaf4ef : 0xff263f43
                    }, null, Shader.TileMode.CLAMP));
            p.setAlpha(alpha);
            canvas.drawRoundRect(content, radius - edge, radius - edge, p);
            p.setShader(null);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1);
            p.setColor(rim);
            // The rim is drawn at a third of the drawable alpha.
            p.setAlpha(alpha / 3);
            canvas.drawRoundRect(content, radius - edge, radius - edge, p);
            p.setStyle(Paint.Style.FILL);
        }

        public void setAlpha(int value) { alpha = value; invalidateSelf(); }
        public void setColorFilter(android.graphics.ColorFilter filter) { p.setColorFilter(filter); }
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        /**
         * The outline matches the inner rounded body rather than the soft edge.
         */
        public void getOutline(android.graphics.Outline outline) {
            Rect inside = new Rect(getBounds());
            inside.inset((int) edge, (int) edge);
            outline.setRoundRect(inside, radius - edge);
        }
        public boolean getPadding(Rect padding) {
            padding.set((int) edge, (int) edge, (int) edge, (int) edge);
            return true;
        }
    }

    /**
     * Stroke icon drawn by IconView in a 24-unit space scaled to the bounds, 22 dp by default. The
     * effective alpha multiplies the colour alpha by the drawable alpha, so 255 and 128 give 128.
     */
    static final class Glyph extends Drawable {
        final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final String name;
        final int size;
        final int color;
        int alpha = 255;

        Glyph(Context c, String name, int color) {
            this.name = name;
            size = dp(c, 22);
            this.color = color;
            // Bounds start at the intrinsic size, so the glyph draws even if no caller sets
            // bounds.
            setBounds(0, 0, size, size);
        }

        public void draw(Canvas canvas) {
            Rect r = getBounds();
            canvas.save();
            canvas.translate(r.left, r.top);
            canvas.scale(r.width() / 24f, r.height() / 24f);
            p.setColor(color);
            p.setAlpha(Color.alpha(color) * alpha / 255);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(1.7f);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStrokeJoin(Paint.Join.ROUND);
            IconView.draw(canvas, name, p);
            canvas.restore();
        }

        public int getIntrinsicWidth() { return size; }
        public int getIntrinsicHeight() { return size; }
        public void setAlpha(int alpha) { this.alpha = alpha; invalidateSelf(); }
        public void setColorFilter(android.graphics.ColorFilter filter) { p.setColorFilter(filter); }
        public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
