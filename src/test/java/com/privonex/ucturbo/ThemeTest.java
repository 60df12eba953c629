/*
 * Drives the theme page under Robolectric and asserts on stored preferences and on ThemeStudio's
 * static fields. It covers light and dark appearance, the custom accent check, text size, chips
 * for font, icons and corners, wallpaper from the gallery, and theme export, import and reset.
 * Taps, prefs and the current page come from IntroTest and SettingsTest helpers. For imports, the
 * test answers the file picker's request with a file URI and waits for the message or preference
 * the import sets.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.IntroTest.idle;
import static com.privonex.ucturbo.IntroTest.prefs;
import static com.privonex.ucturbo.IntroTest.tap;
import static com.privonex.ucturbo.IntroTest.top;
import static com.privonex.ucturbo.SettingsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.SeekBar;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** The Themes page: appearance, accent, sizes, fonts, icons, corners, wallpaper, theme files and reset. */
@RunWith(RobolectricTestRunner.class)
public class ThemeTest {
    static MainActivity openThemes() {
        // The theme page is reached through the personalize entry on the settings page.
        MainActivity a = SettingsTest.openSettings();
        tap(top(), "Personalize Rabex Browser");
        tap(page(a), "Theme");
        return a;
    }

    static <T extends android.view.View> T first(android.view.View v, Class<T> type) {
        // Checks v itself first, then its children depth first, and returns the first instance of
        // type, or null.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                T hit = first(g.getChildAt(i), type);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    @Test public void appearanceAccentSizesFontsIconsAndCornersApply() {
        MainActivity a = openThemes();
        a.fab(true);
        tap(page(a), "Dark appearance");
        // Dark appearance stores 1 under "theme"; 2 is read as the default when the key is absent.
        assertEquals(1, prefs().getInt("theme", 2));
        assertTrue(a.dark());
        assertNotNull(StartTest.find(page(a), "Themes"));
        // The window rebuilt for the theme keeps its address list and media button.
        a.urlEdit.requestFocus();
        idle();
        assertTrue(a.topSuggSv.isShown());
        a.fab(true);
        assertTrue(a.fabButton.isShown());
        tap(page(a), "Dark mode on a schedule");
        assertTrue(prefs().getBoolean("tsSched", false));

        tap(page(a), "Website text size");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The first text-size choice stores the first entry of textZoomValues().
        assertEquals(SettingsRoutePolicy.textZoomValues()[0], prefs().getInt("textZoom", 0));

        tap(page(a), "Custom colour");
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        EditText hex = first(picker.getWindow().getDecorView(), EditText.class);
        // #F0F0F0 is refused as too light for buttons, and nothing is selected.
        hex.setText("#F0F0F0");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Too light for buttons; pick a deeper colour", IntroTest.pill(a));
        tap(page(a), "Custom colour");
        picker = ShadowAlertDialog.getLatestAlertDialog();
        first(picker.getWindow().getDecorView(), EditText.class).setText("#804020");
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        ThemeStudio.Swatch custom = (ThemeStudio.Swatch) StartTest.find(page(a), "Custom colour");
        assertTrue(custom.on);
        // The colour is stored as an opaque ARGB int, with FF added for alpha.
        assertEquals(0xFF804020, custom.color);
        tap(page(a), "Teal");
        // Choosing a preset turns the custom swatch off.
        assertFalse(custom.on);
        // SeekBar progress 0 ends up as a text scale of 0.85 once the changes are applied.
        first(page(a), SeekBar.class).setProgress(0);
        for (String chip : new String[]{"Poppins", "Large", "Circle", "Round"}) tap(page(a), chip);
        tap(page(a), "Apply changes");
        // Teal is PRESETS[1]. The chips give font 1, icon size 2, shape 1 and corner 2.
        assertEquals(ThemeStudio.PRESETS[1], prefs().getInt("tsAccent", 0));
        assertEquals(ThemeStudio.PRESETS[1], ThemeStudio.accent);
        assertEquals(1, ThemeStudio.font);
        assertEquals(2, ThemeStudio.iconSize);
        assertEquals(1, ThemeStudio.shape);
        assertEquals(2, ThemeStudio.corner);
        assertEquals(0.85f, prefs().getFloat("tsText", 1f), 0.001f);
    }

    static File write(MainActivity a, String name, String text) throws Exception {
        File f = new File(a.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(f)) { out.write(text.getBytes("UTF-8")); }
        return f;
    }

    /** Answers the file picker the page started with the file, then lets the import thread finish. */
    static void pick(MainActivity a, File f) throws Exception {
        ShadowActivity shadow = Shadows.shadowOf(a);
        Intent asked = shadow.getNextStartedActivityForResult().intent;
        String before = IntroTest.pill(a);
        shadow.receiveResult(asked, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // Polls up to 200 times at 10 ms, about two seconds, until the message changes or wall
        // becomes 30 (the value the night.json import sets).
        for (int i = 0; i < 200 && java.util.Objects.equals(before, IntroTest.pill(a)) && prefs().getInt("wall", -1) != 30; i++) {
            Thread.sleep(10);
            idle();
        }
    }

    @Test public void wallpaperFromGalleryThemeFileExportImportAndReset() throws Exception {
        MainActivity a = openThemes();
        tap(page(a), "Choose from gallery");
        // A 40x30 PNG of one colour is written to the cache and returned as the gallery result.
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        File png = new File(a.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(png)) { photo.compress(Bitmap.CompressFormat.PNG, 100, out); }
        ShadowActivity shadow = Shadows.shadowOf(a);
        Intent gallery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        idle();
        // The gallery choice stores WALL_ALBUM and leaves the image in the file from albumWall().
        assertEquals(MainActivity.WALL_ALBUM, prefs().getInt("wall", -1));
        assertTrue(a.albumWall().isFile());

        prefs().edit().putInt("tsCorner", 0).commit();
        tap(page(a), "Export theme");
        // The export message names the written file, which must end with RABEX-theme.json.
        assertTrue(IntroTest.pill(a), IntroTest.pill(a).endsWith("RABEX-theme.json"));

        tap(page(a), "Import theme");
        pick(a, write(a, "broken.json", "{\"rabexTheme\": 7, \"theme\": 1}"));
        // The first file is refused with a message, and the theme stays at 2.
        assertEquals("This is not a Rabex Browser theme file", IntroTest.pill(a));
        assertEquals(2, prefs().getInt("theme", 2));

        tap(page(a), "Import theme");
        pick(a, write(a, "night.json", "{\"rabexTheme\": 1, \"theme\": 1, \"tsFont\": 9, \"tsCorner\": 2, \"nightFrom\": 5000, \"wall\": 30}"));
        // Out-of-range values are clamped: tsFont 9 becomes 2 and nightFrom 5000 becomes 1439. The
        // theme, the wallpaper 30 and the corner 2 apply at once.
        assertEquals(1, prefs().getInt("theme", 2));
        assertEquals(2, prefs().getInt("tsFont", 0));
        assertEquals(1439, prefs().getInt("nightFrom", 0));
        assertEquals(30, prefs().getInt("wall", -1));
        assertTrue(a.dark());
        assertEquals(2, ThemeStudio.corner);

        tap(page(a), "Reset to default");
        // Reset confirms through the dialog; it removes tsFont, sets the theme to 2 and the corner
        // to 1, and leaves the wallpaper at 30.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(prefs().contains("tsFont"));
        assertEquals(2, prefs().getInt("theme", 0));
        assertEquals(1, ThemeStudio.corner);
        assertEquals(30, prefs().getInt("wall", -1));
    }
}
