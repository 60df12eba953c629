/*
 * Runs Robolectric tests of the media library dialog, opened from the app's tools. The first test
 * covers folders, categories, favorites, the mini player after leaving PlayerActivity, and the
 * storage and duplicate tools. The second covers a refused media permission. The third covers the
 * online music home, served by a local HTTPS MockWebServer. Most interaction goes through helpers
 * from PlayerTest, StartTest, ShieldTest and PdfPhone. The open library is reached through the
 * static MediaLibrary.current, and the popup helper here picks rows from its anchored menus.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.PlayerTest.in;
import static com.privonex.ucturbo.PlayerTest.pick;
import static com.privonex.ucturbo.PlayerTest.tap;
import static com.privonex.ucturbo.PlayerTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;

import java.net.InetAddress;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** The media library and the online music home, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {
    /** Taps a row of the anchored menu, whose action runs once the menu has closed. */
    static void popup(String label) {
        // The menu is the most recent PopupWindow. Its ListView is found anywhere within the
        // content view.
        android.widget.ListView list = (android.widget.ListView) ShieldTest.find(
                shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), android.widget.ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView builds a new row for each index so that its text can be matched against the
            // translated label from UiText.t.
            View row = list.getAdapter().getView(i, null, list);
            if (StartTest.find(row, UiText.t(label)) == null) continue;
            // performItemClick passes the index as both position and id, then idles the looper so
            // the action posted after the menu closes can run.
            list.performItemClick(row, i, i);
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            return;
        }
        // A missing row fails the test straight away rather than tapping something else.
        throw new AssertionError("no menu row " + label);
    }

    @SuppressWarnings("unchecked")
    @Test public void foldersCategoryFavoriteMiniPlayerResumeRowAndStorageTools() {
        // A one-element array serves as an out-parameter: startWithMedia returns the controller
        // through it, so the test can later pause, stop and restart the activity.
        ActivityController<MainActivity>[] c = new ActivityController[1];
        MainActivity a = PlayerTest.startWithMedia(c);
        tap(StartTest.find(a.rabexNav, "My Tools"));
        tap(StartTest.inLatestDialog("Media Player"));
        Dialog lib = MediaLibrary.current.dialog;
        // Folders load in the background, so until polls until the Camera row appears.
        until("folders", () -> in(lib, "Camera") != null);
        assertNotNull(in(lib, "2 videos"));
        tap(in(lib, "Folder options for Camera"));
        popup("Set category");
        pick("Movies");
        // The chosen category is saved in the preferences under a key that includes the media
        // kind.
        assertEquals("Movies", a.sp.getString("mediaCat:video:11", ""));

        tap(in(lib, "Camera"));
        tap(in(lib, "Options for Party.mp4"));
        popup("Favorite");
        // Favorites are keyed by the item's content URI.
        String party = "content://media/external/video/media/2";
        assertTrue(a.sp.getBoolean("mediaFavorite:" + party, false));
        tap(in(lib, "Feature menu"));
        popup("Favorites");
        pick("Party.mp4");
        // The activity is paused and stopped here, as it would be while PlayerActivity plays on
        // top of it.
        c[0].pause().stop();
        PlayerActivity p = PlayerTest.player(shadowOf(a).getNextStartedActivity());
        // Dragging to the middle of the seek bar is what later reads back as 0:30 of 1:00, which
        // is 50% watched.
        PlayerTest.drag(p.seek, 0.5f);
        p.onBackPressed();
        // After Back, playback continues, and the player is held over for the mini player in the
        // library.
        assertTrue(p.player.isPlaying());

        // Back in the app: the library returns with the mini player and the item's resume line.
        c[0].restart().start().resume();
        // Waits 2500 ms on the looper so the delayed restore of the library and mini player has
        // run.
        PlayerTest.later(2500);
        assertTrue(lib.isShowing());
        assertEquals("Party", MediaLibrary.current.miniOpen.getText().toString());
        assertNotNull(in(lib, "0:30 / 1:00 - 50% watched"));
        tap(MediaLibrary.current.miniToggle);
        // The mini player's toggle pauses the same player that PlayerActivity left in
        // PlayerActivity.held.
        assertTrue(!PlayerActivity.held.isPlaying());

        tap(in(lib, "Feature menu"));
        popup("Media storage");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the storage card", () -> StartTest.inLatestDialog("Visible files") != null);
        assertNotNull(StartTest.inLatestDialog("4"));
        ShadowDialog.getLatestDialog().dismiss();
        tap(in(lib, "Feature menu"));
        popup("Inspect duplicates");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        until("the duplicates", () -> StartTest.inLatestDialog("Read-only duplicate results") != null);
        String found = PdfPhone.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // Files count as duplicates only when their SHA-256 hashes match. Both of these files are
        // listed with their shared size.
        assertTrue(found, found.contains("Confirmed identical bytes (SHA-256), 39.1 KB each:\nMorning.mp3\nEvening.mp3"));
    }

    @Test public void refusedMediaAccessExplainsTheWayToSettings() {
        // The app starts without media access, so the library offers the "Allow video access"
        // button.
        MainActivity a = StartTest.start();
        tap(StartTest.find(a.rabexNav, "My Tools"));
        tap(StartTest.inLatestDialog("Media Player"));
        tap(in(MediaLibrary.current.dialog, "Allow video access"));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        // Android refuses at once: the user said "Don't allow" before.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{android.content.pm.PackageManager.PERMISSION_DENIED});
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        assertNotNull(StartTest.inLatestDialog("Video access is off"));
        PlayerTest.button(AlertDialog.BUTTON_POSITIVE);
        // The positive button of the explanation opens the app's system settings page.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        // The denial is counted in the preferences under the video kind, so this one refusal reads
        // back as 1.
        assertEquals(1, a.sp.getInt(Gallery443.PREF_DENIALS + Gallery443.KIND_VIDEO, 0));
    }

    /**
     * Builds one track's JSON. The id and title go in without escaping, so callers pass plain text
     * only.
     */
    static String track(String id, String title) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"user\":{\"name\":\"Ana K\"},"
                + "\"is_streamable\":true,\"duration\":200,\"permalink\":\"/ana/" + id + "\",\"genre\":\"Pop\"}";
    }

    @Test public void onlineMusicHomeBrowsesSearchesAndPlaysAudius() throws Exception {
        // Audius' API on this machine, over https as the catalog insists.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("127.0.0.1").build();
        MockWebServer web = new MockWebServer();
        // The second argument, false, tells the server not to expect a tunneling proxy.
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        // The dispatcher runs on the server's threads while the test thread reads this list, so
        // the list is synchronized.
        java.util.List<String> asked = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
        web.setDispatcher(new Dispatcher() {
            @Override public MockResponse dispatch(RecordedRequest r) {
                String path = r.getPath();
                // The query string is removed, so the later contains checks compare bare paths.
                asked.add(path.replaceFirst("\\?.*", ""));
                if (path.startsWith("/v1/tracks/trending")) return json("{\"data\":[" + track("T1", "Sunrise") + "," + track("T2", "Dusk") + "]}");
                if (path.startsWith("/v1/tracks/search")) return json("{\"data\":[" + track("T3", "Rain song") + "]}");
                // The stream path is checked before the plain T3 path because
                // "/v1/tracks/T3/stream" also starts with "/v1/tracks/T3". The stream returns
                // 20,000 zero bytes labeled as audio/mpeg.
                if (path.startsWith("/v1/tracks/T3/stream")) return new MockResponse().setHeader("Content-Type", "audio/mpeg")
                        .setBody(new okio.Buffer().write(new byte[20_000]));
                if (path.startsWith("/v1/tracks/T3")) return json("{\"data\":" + track("T3", "Rain song") + "}");
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system choose a free port, which is read back with getPort.
        web.start(InetAddress.getByName("127.0.0.1"), 0);
        // The default HTTPS socket factory is process-wide, so the old one is saved here, the test
        // certificate is trusted for the test, and the old factory is restored in finally.
        SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        // The music catalog base URL is taken from this property. That is why the player's stream
        // key starts with the local server's address.
        System.setProperty("rabex.audius.api", "https://127.0.0.1:" + web.getPort());
        try {
            MainActivity a = StartTest.start();
            tap(StartTest.find(a.rabexNav, "My Tools"));
            tap(StartTest.inLatestDialog("Online music"));
            Dialog home = MediaLibrary.current.dialog;
            // A tile's spoken label is the title, the artist and a translated suffix, so lookups
            // add the same tail to the title.
            String tile = ", Ana K" + UiText.t(", Audius. Tap to listen; hold for source and credits.");
            until("trending", () -> in(home, "Sunrise" + tile) != null);
            assertNotNull(in(home, "Dusk" + tile));

            tap(in(home, "Search Audius"));
            ((android.widget.EditText) ShieldTest.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                    android.widget.EditText.class)).setText("rain");
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            until("results", () -> in(home, "Rain song" + tile) != null);
            assertTrue(asked.contains("/v1/tracks/search"));
            tap(in(home, "Rain song" + tile));
            // The player opens only after the stream has been checked, so the test waits for the
            // activity start.
            until("the access check", () -> shadowOf(a).peekNextStartedActivity() != null);
            PlayerActivity p = PlayerTest.player(shadowOf(a).getNextStartedActivity());
            // The stream URL carries an app_name query parameter. The recorded path at 595 shows
            // the server was asked for it.
            assertEquals("https://127.0.0.1:" + web.getPort() + "/v1/tracks/T3/stream?app_name=RabexBrowser", p.curKey);
            assertEquals(androidx.media3.common.Player.STATE_READY, p.player.getPlaybackState());
            assertTrue(p.audioMode);
            assertTrue(asked.contains("/v1/tracks/T3/stream"));
        } finally {
            // Restores the global property, socket factory and server even when an assertion
            // fails, so later tests are not affected.
            System.clearProperty("rabex.audius.api");
            HttpsURLConnection.setDefaultSSLSocketFactory(before);
            web.shutdown();
        }
    }

    static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
