/*
 * Drives one MainActivity through four surfaces in a single test: the update pill that leads to
 * What's New, the hub's feature popup menu, voice search in settings fed a faked speech result,
 * and a bottom sheet closed by dragging. Views are found by their text and tapped through helpers
 * from IntroTest, SettingsTest and StartTest, and `idle` flushes pending main-thread work between
 * steps. The steps must run in order, because each one dismisses what it opened before the next
 * begins.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.IntroTest.idle;
import static com.privonex.ucturbo.IntroTest.pill;
import static com.privonex.ucturbo.IntroTest.tap;
import static com.privonex.ucturbo.IntroTest.top;
import static com.privonex.ucturbo.SettingsTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The app's status pill, popup menu, popup cards and swipe-to-close sheets, as the user meets them. */
@RunWith(RobolectricTestRunner.class)
public class UiKitTest {
    /**
     * Sends a down, move and up gesture at x=10, from y=100 to 100+dy, 200 ms apart, then idles so
     * the sheet's reaction finishes; the test uses dy=20 for a short drag and dp(120) for a long
     * one.
     */
    static void drag(View sheet, float dy) {
        long t = SystemClock.uptimeMillis();
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_MOVE, 10, 100 + dy, 0));
        sheet.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 10, 100 + dy, 0));
        idle();
    }

    @Test public void toastMenuCardsAndSheetsShowAndActOnTaps() {
        MainActivity a = StartTest.start();
        assertEquals("Rabex Browser was updated", pill(a));
        tap(a.getWindow().getDecorView(), "What's New");
        assertNotNull(StartTest.find(page(a), "Earlier changes"));
        assertNull(pill(a));
        SettingsTest.close(a);

        // idle lets the hub dialog show before its decor view is searched.
        a.showHub(0);
        idle();
        tap(a.hubDlg.getWindow().getDecorView(), "Feature menu");
        PopupWindow menu = a.dl().menu437;
        assertTrue(menu.isShowing());
        android.widget.ListView rows = (android.widget.ListView) menu.getContentView();
        // The row's position is looked up by label, so the test keeps working if
        // DlUi.OVERFLOW_LABELS437 is reordered; the same index serves as both position and id in
        // performItemClick.
        int at = Arrays.asList(DlUi.OVERFLOW_LABELS437).indexOf("Download settings");
        View row = rows.getAdapter().getView(at, null, rows);
        assertNotNull(StartTest.find(row, "Download settings"));
        rows.performItemClick(row, at, at);
        idle();
        assertFalse(menu.isShowing());
        assertNotNull(StartTest.find(top(), "Simultaneous downloads"));
        ShadowDialog.getLatestDialog().dismiss();
        a.hubDlg.dismiss();
        idle();

        tap(a.rabexNav, "Menu");
        tap(top(), "Settings");
        tap(top(), "Search settings");
        tap(top(), "Search settings by voice");
        assertNotNull(StartTest.find(top(), "Android speech service"));
        tap(top(), "Continue");
        // Robolectric records startActivityForResult instead of launching; receiveResult returns
        // two candidates, and the field is expected to take the first one, "wallpaper".
        ShadowActivity shadow = Shadows.shadowOf(a);
        Intent speech = shadow.getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, speech.getAction());
        shadow.receiveResult(speech, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("wallpaper", "wall paper"))));
        idle();
        assertEquals("wallpaper", a.settingsHome().input.getText().toString());
        assertNotNull(StartTest.find(a.settingsHome().content, "Wallpaper tilt effect"));
        a.settingsHome().dialog.dismiss();
        idle();

        tap(a.setDlg.getWindow().getDecorView(), "Network & Connectivity");
        tap(page(a), "Data saver");
        RabexMenuDialog sheet = (RabexMenuDialog) ShadowDialog.getLatestDialog();
        // A 20 px drag must leave the sheet open with its translation snapped back to 0, while a
        // dp(120) drag must close it.
        drag(sheet.sheet, 20);
        assertTrue(sheet.isShowing());
        assertEquals(0f, sheet.sheet.getTranslationY(), 0.01f);
        drag(sheet.sheet, a.dp(120));
        assertFalse(sheet.isShowing());
    }
}
