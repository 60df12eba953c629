/*
 * Drives the app through Robolectric to check sharing the APK, crash capture with Safe mode and
 * the out-of-memory notice, the notification centre's grouped feed, the security centre's
 * unblocking, and problem reports sent from the menu or by a shake. Each test starts the activity
 * through helpers from the other test classes and works the UI by visible text. Because crash
 * capture lives in static state and the process-wide uncaught handler, freshProcess must reset
 * both before every test. Results are read back from the started Intents, the app's preferences
 * and the content URIs handed out.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.IntroTest.idle;
import static com.privonex.ucturbo.IntroTest.prefs;
import static com.privonex.ucturbo.IntroTest.tap;
import static com.privonex.ucturbo.IntroTest.top;
import static com.privonex.ucturbo.UpdateTest.press;
import static com.privonex.ucturbo.UpdateTest.screen;
import static com.privonex.ucturbo.UpdateTest.shown;
import static com.privonex.ucturbo.UpdateTest.shows;
import static com.privonex.ucturbo.UpdateTest.started;
import static com.privonex.ucturbo.UpdateTest.waitFor;
import static com.privonex.ucturbo.VpnTest.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSensor;

/** Sharing the app, crash capture and Safe mode, the notification centre, the security centre and problem reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CrashReportTest {
    @Before public void freshProcess() {
        // Each test stands for a fresh process: no crash handler chained yet.
        Crash.on = false;
        // Clears the out-of-memory mark left by an earlier test, so only a crash in the current
        // test can produce the out-of-memory notice.
        Oom453r9.mark = null;
        // Removes the handler a previous start installed, so the next start installs its own as
        // the only one.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /**
     * Reads every byte behind a content URI through the app's resolver. The tests use it to
     * compare a shared APK or a report screenshot with what is expected.
     */
    static byte[] read(Uri uri) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
            return in.readAllBytes();
        }
    }

    @Test public void shareTheAppOffersACopyOfTheInstalledApkOncePerTap() throws Exception {
        MainActivity a = SettingsTest.openSettings();
        tap(top(), "About Rabex Browser");
        View share = StartTest.find(SettingsTest.page(a), "Share Rabex Browser");
        while (!share.hasOnClickListeners()) share = (View) share.getParent();
        share.performClick();
        // A second click on the same row must not start a second chooser; the null peek below
        // proves that only one Intent was started.
        share.performClick(); // a second tap while the copy is made changes nothing
        Intent chooser = started(a);
        assertNull(Shadows.shadowOf(a).peekNextStartedActivity());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/vnd.android.package-archive", send.getType());
        assertEquals("RABEX-4.5.3.apk", send.getStringExtra(Intent.EXTRA_TITLE));
        // The shared stream must be byte for byte the installed APK at sourceDir, not a repackaged
        // file.
        assertArrayEquals(Files.readAllBytes(new File(a.getApplicationInfo().sourceDir).toPath()),
                read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /**
     * Throws on a separate thread so the default uncaught handler sees the crash as it would a
     * real one. The thread name is checked in the recorded facts. Only Errors and
     * RuntimeExceptions may be passed: anything else fails the cast.
     */
    static void crash(Throwable e) throws Exception {
        Thread t = new Thread(() -> {
            if (e instanceof Error) throw (Error) e;
            throw (RuntimeException) e;
        }, "tab-loader");
        t.start();
        // join waits for the thread to end, and the uncaught handler runs on that thread before it
        // ends, so the record exists when the caller goes on.
        t.join();
    }

    /** The process ended with the crash: its window is gone, and the app starts again. */
    static MainActivity restart(MainActivity crashed) {
        // Finishing the old activity before the new start mimics the process dying with the crash.
        crashed.finish();
        MainActivity a = StartTest.start();
        idle();
        return a;
    }

    @Test public void crashIsRecordedWithItsFactsThreeQuickOnesTurnOnSafeModeAndTheNextStartReportsIt() throws Exception {
        MainActivity a = StartTest.start();
        // The message carries a web address on purpose, so the test can check that no such text
        // reaches the preferences.
        crash(new IllegalStateException("https://secret.example/page"));
        JSONObject facts = new JSONArray(prefs().getString("crashFacts", "")).getJSONObject(0);
        assertEquals("java_exception", facts.getString("kind"));
        assertEquals("tab-loader", facts.getString("thread"));
        assertEquals("java.lang.IllegalStateException", facts.getJSONArray("exception_classes").getString(0));
        // The top frame belongs to this test class, because the throw happens inside crash's
        // lambda.
        assertTrue(facts.getJSONArray("frames").getString(0).startsWith("com.privonex.ucturbo.CrashReportTest"));
        assertEquals(453, facts.getInt("code"));
        assertFalse(prefs().getAll().toString().contains("secret.example")); // the exception's own text is never kept
        PrivateCoreTest.type(a, "example.org/");
        // Fakes a renderer that died by crashing. This adds a second record, of kind
        // renderer_exit, after the Java one.
        Shadows.shadowOf(a.tab().wv).getWebViewClient().onRenderProcessGone(a.tab().wv, new android.webkit.RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 2; }
        });
        facts = new JSONArray(prefs().getString("crashFacts", "")).getJSONObject(1);
        assertEquals("renderer_exit", facts.getString("kind"));
        assertTrue(facts.getBoolean("did_crash"));

        a = restart(a);
        assertTrue(shows("Rabex Browser closed unexpectedly last time"));
        // No Safe mode yet: this first start only reports the last crash.
        assertFalse(shows("Leave Safe mode"));
        press("Share report");
        Intent report = Shadows.shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared report holds only a title and a fixed code, with nothing from the crash
        // message.
        assertEquals("Rabex Browser crash report\nRABEX_APP_STOPPED", report.getStringExtra(Intent.EXTRA_TEXT));

        crash(new IllegalStateException());
        a = restart(a);
        crash(new IllegalStateException());
        // Right after the crash the flag is still off; it is only set by the start that follows.
        assertFalse(prefs().getBoolean("safeMode", false));
        a = restart(a);
        assertTrue(prefs().getBoolean("safeMode", false));
        // The pill's text names the crash count that turned Safe mode on.
        assertTrue(IntroTest.pill(a).startsWith("Safe mode is on after 3 crashes"));
        press("Leave Safe mode");
        assertFalse(prefs().getBoolean("safeMode", false));

        // Running out of memory leaves a mark that the next start reports as such.
        crash(new OutOfMemoryError());
        // The thrown OutOfMemoryError leaves the mark the next start reads, and this start reports
        // it instead of a general crash.
        restart(a);
        assertTrue(shows("Rabex Browser ran out of memory last time"));
        assertTrue(screen().contains("The phone ran out of memory for Rabex Browser, so it closed."));
    }

    /**
     * The feed gets one site event, one finished download and one update. It must list them under
     * Updates, Downloads and Sites in that order, and each entry must open what it concerns or be
     * removable.
     */
    @Test public void notificationCenterGroupsTheEventFeedByKindAndOpensWhatEachConcerns() throws Exception {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        Shadows.shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        Shadows.shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // A Wi-Fi network with internet is faked so the download engine does not hold the transfer
        // waiting for a network.
        Shadows.shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        DlEngine.instance = null; // a fresh process has no engine from an earlier test's app
        MainActivity a = StartTest.start();
        EventLog.log(a, EventLog.SITE, "Clipboard read blocked", "bank.example - sensitive content was not shared"); // as the clipboard guard logs it
        MockWebServer web = new MockWebServer();
        // Every request gets the same small text body, so the download finishes at once and logs
        // its own event.
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) { return new MockResponse().setBody("plain notes"); }
        });
        web.start();
        try {
            DlCore.Item item = new DlCore.Item();
            item.url = web.url("/notes.txt").toString();
            item.name = "notes.txt";
            item.mime = "text/plain";
            DlEngine.get(a).add(item, true);
            // Waiting for COMPLETED makes sure the Download finished entry is in the log before
            // the feed is opened.
            waitFor("the download", () -> item.status == DlCore.COMPLETED);
        } finally {
            web.shutdown();
        }
        EventLog.log(a, EventLog.UPDATE, "Update available", "4.5.4"); // as the update notice logs it

        tap(a.rabexNav, "Menu");
        tap(top(), "Settings");
        tap(top(), "Notifications");
        tap(SettingsTest.page(a), "Notification center");
        assertTrue(screen().contains("App updates"));
        tap(SettingsTest.page(a), "Local event list");
        String feed = screen();
        int updates = feed.indexOf("Updates\nUpdate available"), downloads = feed.indexOf("Downloads\nDownload finished"),
                sites = feed.indexOf("Sites\nClipboard read blocked");
        // indexOf gives -1 for a missing group, so this check fails if a group is absent or out of
        // order; the feed text is printed on failure.
        assertTrue(feed, updates >= 0 && updates < downloads && downloads < sites);
        tap(SettingsTest.page(a), "Download finished");
        // Tapping a download entry opens the downloads hub rather than a detail sheet.
        assertTrue(a.hubDlg.isShowing());
        a.hubDlg.dismiss();

        press("Local event list");
        press("Clipboard read blocked");
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Open site
        idle();
        // The site is opened from the host named in the entry, as an https address with no path.
        assertEquals("https://bank.example", Shadows.shadowOf(a.tab().wv).getLastLoadedUrl());
        press("Local event list");
        press("Clipboard read blocked");
        // Menu item 4 removes only this entry; the two other events stay, as the count of 2 shows.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4); // Remove from this center
        idle();
        assertFalse(screen().contains("Clipboard read blocked"));
        assertEquals(2, EventLog.list(a).length());
    }

    @Test public void securityCenterUnblocksASiteAndProblemReportsGoByEmailFromTheMenuOrAShake() throws Exception {
        // An accelerometer is registered before the start so the shake listener has a sensor to
        // listen to.
        SensorManager sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Shadows.shadowOf(sensors).addSensor(acc);
        MainActivity a = StartTest.start();
        // Marks one site as blocked so the security centre has one row to count and to unblock.
        a.siteSet("trap.example", "blockedSite", true);
        a.openUrl("https://news.example/story");
        idle();

        tap(a.rabexNav, "Menu");
        tap(top(), "Settings");
        tap(top(), "Privacy tools");
        tap(SettingsTest.page(a), "Security center");
        assertTrue(screen().contains("1 blocked after redirect warnings"));
        tap(SettingsTest.page(a), "Blocked sites");
        // Clicking the first entry of the blocked list unblocks that site at once.
        Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertFalse(a.siteBool("trap.example", "blockedSite", false));
        press("About Rabex Browser");
        press("Report a problem");
        press("Send");
        // Sending with an empty description is stopped with an error on the field, and no Intent
        // is started.
        assertEquals("Please write a few words", String.valueOf(field(top()).getError()));
        field(top()).setText("Video stops at 2 minutes");
        press("Include this page's website address");
        press("Send");
        Intent mail = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", mail.getType());
        assertArrayEquals(new String[]{"reports@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body is the user's text, a separator with the app version, and, because the box was
        // ticked, the page address as its last line.
        assertTrue(body, body.startsWith("Video stops at 2 minutes\n\n--\nRabex Browser 4.5.3") && body.endsWith("Page: https://news.example/story"));
        press("Privacy & Security");
        press("Shake to report a problem");
        // Four readings of 30 m/s² sideways, with gravity on the third axis, are enough to count
        // as a shake; the form opens later, hence the waitFor.
        for (int i = 0; i < 4; i++)
            Shadows.shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(acc, new float[]{30, 0, 9.8f}).build());
        waitFor("the shake report", () -> shows("Attach screenshot of this screen (temporary private cache)"));
        // A report opened by a shake starts with the screenshot box ticked.
        assertTrue(((CheckBox) shown("Attach screenshot of this screen (temporary private cache)")).isChecked());
        field(top()).setText("Menu overlaps the page");
        press("Send");
        Intent shot = started(a).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", shot.getType());
        Uri png = shot.getParcelableExtra(Intent.EXTRA_STREAM);
        // The screenshot is handed out through the app's own content provider, not as a file path.
        assertTrue(png.toString().startsWith("content://com.rabex.browser.report/"));
        byte[] image = read(png);
        // Bytes 1 to 3 of the PNG signature spell PNG, so this proves a real PNG was written.
        assertEquals("PNG", new String(image, 1, 3, "US-ASCII"));
    }
}
