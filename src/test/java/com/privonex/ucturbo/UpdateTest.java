/*
 * Runs the app's updater against a MockWebServer on HTTPS localhost that serves the release JSON
 * and byte ranges of a 300,000-byte random APK. Test fields steer the server between requests:
 * manifestSha, variant and etag change what it reports, cut drops one body halfway, and plain
 * ignores ranges. serve resets the app's static update state, starts the server, makes
 * HttpsURLConnection accept its certificate and points rabex.update.base at it; stop restores the
 * property and socket factory. phone fakes the package manager's signatures and archive versions,
 * and waitFor, shown, press and screen poll and drive the dialogs.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.IntroTest.idle;
import static com.privonex.ucturbo.IntroTest.prefs;
import static com.privonex.ucturbo.IntroTest.tap;
import static com.privonex.ucturbo.IntroTest.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Update checks, resumable verified downloads and the installer handoff, and the automatic alerts,
 * against a local release server (rabex.update.base) that serves the manifest and the APK by range.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * 64 hex characters, the length of a SHA-256 hex digest, but never the digest of apk, so
     * verification fails.
     */
    static final String WRONG = "ab".repeat(32);
    /**
     * Filled from Random(7) in serve, so the bytes and sha are the same on every run.
     */
    final byte[] apk = new byte[300_000];
    /**
     * A strong quoted validator; tests swap in a weak W/ form or a different value.
     */
    String sha, manifestSha, etag = "\"r454\"", variant = "vpn";
    /** The next full-body request is cut off halfway; plain answers 200 to ranges. */
    boolean cut, plain;
    /**
     * Each APK request logs "Range If-Range" as one string, with "null" when If-Range is absent;
     * access is synchronized because the server dispatches on its own threads.
     */
    final List<String> ranges = new ArrayList<>();
    MockWebServer web;
    SSLSocketFactory trust;
    String priorBase;

    /**
     * Returns the lowercase hex SHA-256 digest of b, not b itself; masking with 0xff keeps each
     * value in 0..255 so every byte gives exactly two digits.
     */
    static String hex(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x & 0xff));
        return s.toString();
    }

    /**
     * Rebuilt on every manifest request, so changing manifestSha or variant mid-test changes the
     * next fetch; apkSizeBytes is 300000.
     */
    String manifest() {
        return "{\"versionCode\":454,\"versionName\":\"4.5.4\",\"version\":\"4.5.4\",\"apkSizeBytes\":" + apk.length
                + ",\"sha256\":\"" + manifestSha + "\",\"apkPath\":\"downloads/rabex-4.5.4.apk\",\"variant\":\"" + variant
                + "\",\"notes_en\":[\"Faster tabs\"]}";
    }

    @Before public void serve() throws Exception {
        // Each test stands for a fresh start of the app's process.
        UpdOpen453.SHARED.first = true;
        UpdateAuto444.sheetOpen = false;
        UpdUi453r6.acceptedCode = 0;
        new Random(7).nextBytes(apk);
        sha = manifestSha = hex(apk);
        // The certificate names only "localhost".
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        web = new MockWebServer();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                if ("/release-lumora.json".equals(r.getPath())) return new MockResponse().setBody(manifest());
                String range = r.getHeader("Range");
                // Any other path, or an APK request without a Range header, gets 404, so every APK
                // request in these tests carries a Range.
                if (!"/downloads/rabex-4.5.4.apk".equals(r.getPath()) || range == null) return new MockResponse().setResponseCode(404);
                synchronized (ranges) { ranges.add(range + " " + r.getHeader("If-Range")); }
                // substring(6) drops "bytes="; for example "bytes=0-299999" gives s=0 and
                // e=299999.
                String[] se = range.substring(6).split("-");
                int s = Integer.parseInt(se[0]), e = Integer.parseInt(se[1]);
                // With plain set, the full file comes back as 200 whatever range was asked.
                if (plain) return new MockResponse().setHeader("ETag", etag).setBody(new Buffer().write(apk));
                // A 206 slice of e-s+1 bytes; the probe "bytes=0-0" returns one byte.
                MockResponse m = new MockResponse().setResponseCode(206).setHeader("ETag", etag)
                        .setHeader("Content-Range", "bytes " + s + "-" + e + "/" + apk.length)
                        .setBody(new Buffer().write(apk, s, e - s + 1));
                // The e>0 test spares the one-byte probe, and resetting cut means only one body is
                // dropped.
                if (cut && e > 0) { cut = false; m.setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY); }
                return m;
            }
        });
        web.start();
        // The previous factory and base property are kept so stop can restore them.
        trust = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        priorBase = System.setProperty("rabex.update.base", "https://localhost:" + web.getPort());
    }

    @After public void stop() throws Exception {
        // The property did not exist before the test, so it is removed rather than set to null.
        if (priorBase == null) System.clearProperty("rabex.update.base");
        else System.setProperty("rabex.update.base", priorBase);
        HttpsURLConnection.setDefaultSSLSocketFactory(trust);
        web.shutdown();
    }

    /**
     * The phone's package manager: this app signed with one key, and each update file read as
     * version 4.5.4 of this app signed with signer's key; installing apps not yet allowed.
     */
    static void phone(MainActivity a, String signer, long code, File... archives) {
        ShadowPackageManager pm = Shadows.shadowOf(a.getPackageManager());
        pm.setCanRequestPackageInstalls(false);
        // The installed app's own signature; archives signed with the same string count as this
        // app's key.
        pm.getInternalMutablePackageInfo(a.getPackageName()).signatures = new Signature[]{new Signature("0a0b0c0d")};
        // Every file passed gets the same fake PackageInfo, so a check on either the partial file
        // or the staged copy sees the given signer and version code.
        for (File f : archives) {
            PackageInfo p = new PackageInfo();
            p.packageName = a.getPackageName();
            p.versionName = "4.5.4";
            p.setLongVersionCode(code);
            p.signatures = new Signature[]{new Signature(signer)};
            pm.setPackageArchiveInfo(f.getAbsolutePath(), p);
        }
    }

    static File part(MainActivity a) { return new File(BetaUpdater.directory(a), "update.part"); }

    /**
     * The staged copy lives under no-backup files in beta-install, named by the correct digest.
     */
    File staged(MainActivity a) { return new File(new File(a.getNoBackupFilesDir(), "beta-install"), sha + ".apk"); }

    /**
     * Polls up to 400 times with idle plus a 20 ms sleep, about 8 s, because downloads run off the
     * main thread; on timeout the failure message lists the visible texts.
     */
    static void waitFor(String what, BooleanSupplier ok) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (ok.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting for " + what + "; screen: " + screen());
    }

    /** The view showing text in the newest showing dialog that has one, or null. */
    static View shown(String text) {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Searches newest first and skips dialogs that are no longer showing, so stale dialogs are
        // never matched.
        for (int i = all.size() - 1; i >= 0; i--) {
            View v = all.get(i).isShowing() ? StartTest.find(all.get(i).getWindow().getDecorView(), text) : null;
            if (v != null) return v;
        }
        return null;
    }

    static boolean shows(String text) { return shown(text) != null; }

    /** Taps the newest showing text as a finger does. */
    static void press(String text) {
        View v = shown(text);
        assertNotNull(text, v);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    /** Every text the showing dialogs show, one a line. */
    static String screen() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    static void texts(View v, StringBuilder b) {
        // Only text views that are currently shown are listed, so hidden states do not satisfy
        // contains checks.
        if (v instanceof TextView && v.isShown()) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), b);
    }

    static Intent started(MainActivity a) throws Exception {
        // The activity starts only after asynchronous work, so the test waits for it before taking
        // it.
        waitFor("an activity to start", () -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        return Shadows.shadowOf(a).getNextStartedActivity();
    }

    @Test public void checkRefusesAWrongHashThenDownloadsResumesVerifiesAndHandsTheUpdateToTheInstaller() throws Exception {
        manifestSha = WRONG;
        MainActivity a = SettingsTest.openSettings();
        phone(a, "0a0b0c0d", 454, part(a), staged(a));
        tap(top(), "About Rabex Browser");
        View about = SettingsTest.page(a);
        // These two taps turn both switches off, which the next line confirms for autoUpd.
        tap(about, "Automatic update checks");
        tap(about, "Download updates automatically");
        assertFalse(prefs().getBoolean("autoUpd", true));
        tap(about, "Check for updates");
        waitFor("the offer", () -> shows("Update available — 4.5.4"));
        assertTrue(screen().contains("Automatic download is off. Tap Update to get it."));
        press("Update");
        waitFor("the refusal", () -> shows("Download stopped"));
        assertTrue(screen(), screen().contains("Update size or SHA-256 did not match. Installation blocked"));
        // A failed hash check must delete the partial file and count one try.
        assertFalse(part(a).exists()); // a bad build is not kept for resuming
        assertEquals(1, prefs().getInt(Upd451.K_TRIES, 0));
        press("Close");

        // The site mends its release; the download breaks off halfway and resumes from there.
        manifestSha = sha;
        // The next full request breaks midway, leaving a partial file to resume from.
        cut = true;
        tap(about, "Check for updates");
        waitFor("the offer", () -> shows("Update available — 4.5.4"));
        press("Update");
        waitFor("the break", () -> shows("Download stopped"));
        long kept = part(a).length();
        assertTrue(kept > 0 && kept < apk.length);
        press("Resume");
        waitFor("the verified file", () -> shows("Ready to install — 4.5.4"));
        // The resume asks from the kept length through the last byte, 299999, with the etag as
        // If-Range.
        assertEquals("bytes=" + kept + "-299999 " + etag, ranges.get(ranges.size() - 1));

        press("Install");
        // Without install permission, Install opens the unknown-sources settings screen and keeps
        // the file.
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", started(a).getAction());
        assertTrue(screen().contains("Allow installs from Rabex Browser, then return and tap Install. Saved update kept."));
        Shadows.shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        press("Install");
        Intent view = started(a);
        assertEquals("application/vnd.android.package-archive", view.getType());
        // The content URI ends in the digest, and the bytes it serves must hash to that same
        // digest.
        assertEquals("content://com.lumora.browser.beta.update/apk/" + sha, view.getData().toString());
        try (InputStream in = a.getContentResolver().openInputStream(view.getData())) {
            assertEquals(sha, hex(in.readAllBytes()));
        }
    }

    @Test public void periodicCheckHoldsItsNoteWhileTheIntroShowsPreDownloadsOffersTheReadyUpdateAndCleansUp() throws Exception {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // With both flags set, the intro replays, and the update notice must wait behind it.
        prefs().edit().putBoolean("onboarded", true).putBoolean("welcomed", true).commit(); // updated: the intro replays
        org.robolectric.android.controller.ActivityController<MainActivity> app =
                Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        MainActivity a = app.get();
        phone(a, "0a0b0c0d", 454, part(a), staged(a));
        NotificationManager nm = a.getSystemService(NotificationManager.class);
        // Polls until the periodic check records version 454.
        waitFor("the periodic check", () -> prefs().getInt("badgeUpdFound", 0) == 454);
        idle();
        assertNotNull(IntroOnce440.showing);
        assertTrue(Shadows.shadowOf(nm).getAllNotifications().isEmpty()); // held while the intro shows
        // Back closes the intro, which releases the held notification.
        a.onBackPressed();
        idle();
        android.app.Notification note = Shadows.shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Update available — 4.5.4", note.extras.getString(android.app.Notification.EXTRA_TITLE));

        // On Wi-Fi the notice waits for the download in the background, then offers to install.
        waitFor("the ready card", () -> shows("Update ready to install"));
        // A one-byte probe without If-Range comes first, then the full body with the strong etag
        // as If-Range.
        assertEquals("[bytes=0-0 null, bytes=0-299999 \"r454\"]", ranges.toString());
        assertTrue(screen().contains("Version 4.5.4 is downloaded and checked."));
        assertEquals("Update available", EventLog.list(a).getJSONObject(0).getString("t"));
        press("Later");
        // Later snoozes background notices for version 454.
        assertEquals(454, UpdateAuto444.snoozed(a.sp)); // background notices stay quiet for a day
        // A tap on the notification installs the downloaded update.
        Shadows.shadowOf(a.getPackageManager()).setCanRequestPackageInstalls(true);
        // Replays the notification's saved intent into the running activity, which must start the
        // installer.
        app.newIntent(Shadows.shadowOf(note.contentIntent).getSavedIntent());
        assertEquals(Intent.ACTION_VIEW, started(a).getAction());
        assertTrue(staged(a).isFile());

        // Once the update is installed, the next start clears the saved and staged copies.
        Shadows.shadowOf(a.getPackageManager()).getInternalMutablePackageInfo(a.getPackageName()).setLongVersionCode(454);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the cleanup", () -> !part(a).exists() && !staged(a).exists());
    }

    @Test public void backgroundDownloadOfABadBuildWaitsHalfAnHourAndStopsAfterThreeFailures() throws Exception {
        manifestSha = WRONG;
        MainActivity a = StartTest.start();
        a.sp.edit().putBoolean(UpdateAuto444.K_MOBILE, true).commit();
        BetaRelease bad = new BetaRelease(new JSONObject(manifest()));
        // Each round makes one failed attempt that raises K_TRIES, then an immediate second call
        // that sends no request, then backdates K_AT by WAIT_MS+1 so the wait has passed.
        for (int tries = 1; tries <= 3; tries++) {
            assertFalse(UpdateAuto444.background(a, a.sp, bad));
            assertEquals(tries, a.sp.getInt(Upd451.K_TRIES, 0));
            int asked = ranges.size();
            assertFalse(UpdateAuto444.background(a, a.sp, bad)); // held back: no request
            assertEquals(asked, ranges.size());
            a.sp.edit().putLong(Upd451.K_AT, System.currentTimeMillis() - Upd451.WAIT_MS - 1).commit();
        }
        // After three failures the last bad copy stays, version 454 is blocked, and 455 is not.
        assertTrue(part(a).isFile()); // the last bad copy is kept
        assertTrue(Upd451.blocked(a.sp, 454));
        assertFalse(Upd451.blocked(a.sp, 455)); // a newer build starts afresh
    }

    /**
     * Returns null when the download succeeds, otherwise the exception's message.
     */
    static String refusal(BetaTransfer t, BetaRelease r) {
        try {
            t.download(r, (done, total) -> {});
            return null;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    @Test public void transferRefusesOtherEditionsForeignHostsAndRangesItCannotTrust() throws Exception {
        MainActivity a = StartTest.start();
        BetaTransfer t = new BetaTransfer(BetaUpdater.directory(a));
        // A manifest for the lite variant must be refused on fetch.
        variant = "lite";
        try { t.fetch(); fail(); } catch (Exception e) { assertEquals("This update is for the other Rabex Browser edition", e.getMessage()); }
        variant = "vpn";
        // A query string and a numeric host are both rejected before any connection.
        try { t.open("https://localhost:" + web.getPort() + "/x.apk?a=1", null, null); fail(); }
        catch (Exception e) { assertEquals("Update address rejected", e.getMessage()); }
        try { t.open("https://127.0.0.1:" + web.getPort() + "/x.apk", null, null); fail(); }
        catch (Exception e) { assertEquals("Update address rejected", e.getMessage()); }

        BetaRelease r = t.fetch();
        // A 200 answer to a range request is refused as not resumable.
        plain = true;
        assertTrue(refusal(t, r).startsWith("Site did not honor resume range"));
        plain = false;
        // A weak W/ etag is refused as a resume validator.
        etag = "W/\"r454\"";
        assertTrue(refusal(t, r).startsWith("Site has no strong resume validator"));
        etag = "\"r454\"";
        // A dropped body leaves a non-empty partial file for the next two cases.
        cut = true;
        assertNotNull(refusal(t, r));
        assertTrue(t.part.length() > 0);
        // A different etag on resume is refused, and the saved part is kept.
        etag = "\"r455\"";
        assertEquals("Update changed on the server. Saved progress kept.", refusal(t, r));
        // A part one byte longer than apkSizeBytes is refused.
        Files.write(t.part.toPath(), new byte[apk.length + 1]);
        assertEquals("Saved update is larger than expected. Kept; installation blocked.", refusal(t, r));
    }

    @Test public void installerTakesOnlyThisAppsKeyAndVersionAndServesOnlyTheUncheckedSnapshot() throws Exception {
        MainActivity a = StartTest.start();
        BetaTransfer t = new BetaTransfer(BetaUpdater.directory(a));
        BetaRelease r = t.fetch();
        t.download(r, (done, total) -> {});
        File part = part(a);
        // A foreign signer, then a mismatched version code 455, must each produce a problem
        // message.
        phone(a, "0e0f", 454, part);
        assertEquals("The update is not signed with Rabex Browser's key. Installation blocked.", BetaUpdater.problem(a));
        phone(a, "0a0b0c0d", 455, part);
        assertEquals("APK version differs from the release information. Installation blocked.", BetaUpdater.problem(a));
        assertFalse(BetaUpdater.ready(a));
        // Registering both files with the right key and version clears the problem.
        phone(a, "0a0b0c0d", 454, part, staged(a));
        assertNull(BetaUpdater.problem(a));
        assertTrue(BetaUpdater.ready(a));
        Uri uri = BetaHandoff.prepare(a, r, part);

        // A query string on the URI gets no type.
        assertNull(a.getContentResolver().getType(Uri.parse(uri + "?x=1")));
        // Flipping one bit in the staged copy makes the provider refuse to open it, while the
        // partial file still hashes to the original digest.
        byte[] bad = apk.clone();
        bad[5] ^= 1;
        Files.write(staged(a).toPath(), bad); // changed after staging
        try { a.getContentResolver().openInputStream(uri); fail(); }
        catch (java.io.FileNotFoundException expected) { }
        assertEquals(sha, hex(Files.readAllBytes(part.toPath())));
    }
}
