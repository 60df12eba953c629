/*
 * Drives the download features end to end under Robolectric, against a local server and a fake
 * MediaStore. Each test starts the app through StartTest.start() and feeds links in through the
 * WebView's download listener, the hub's buttons and menus, notification buttons or the clipboard.
 * It then waits with DlHost.await for engine items to reach a status and compares the saved bytes
 * with the served ones. setUp resets static state before the app starts, with Wi-Fi and an
 * unplugged battery. tearDown pauses downloads, quits the engine's background looper and shuts the
 * server. The helpers find dialogs, rows and labelled views, tap them and idle the main looper
 * after each tap, so the next step sees the built UI.
 */
package com.privonex.ucturbo;

import static com.privonex.ucturbo.StartTest.find;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.DownloadListener;
import android.webkit.ValueCallback;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The download jobs as a user reaches them from the app's start, against a local server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadsTest {
    /**
     * 1.5 million seeded bytes served as /file.bin, large enough that the first test sees it
     * fetched in at least two ranged transfers.
     */
    final byte[] body = DlHost.bytes(1_500_000, 7);
    Application app;
    DlHost.Server server;
    MainActivity a;
    DlEngine e;

    @Before public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Installed before the app starts, so every MediaStore call reaches DlHost's in-memory
        // provider.
        DlHost.MediaStoreHost.install();
        network(NetworkCapabilities.TRANSPORT_WIFI);
        server = new DlHost.Server(body);
        // A fresh process: no engine, no waits armed, no network seen.
        DlEngine.instance = null;
        DlWait448.scheduled = DlWait448.NONE;
        Dl450.chargeArmed = false;
        Dl450.atArmed = -1;
        NetSwitch452.last = null;
        battery(false);
        a = StartTest.start();
        // Takes the engine from the started activity, so tests drive the same instance the UI
        // uses.
        e = a.dl().e;
    }

    @After public void tearDown() throws Exception {
        // Clears the media host override that the stream test sets, so later tests do not inherit
        // it.
        System.clearProperty("rabex.media.local");
        // Pauses downloads before quitting their background looper and shutting the server down.
        e.pauseAll();
        e.bg.getLooper().quitSafely();
        server.web.shutdown();
    }

    void network(int transport) {
        // Replaces the active network's capabilities with one transport plus internet. Only Wi-Fi
        // also gets NOT_METERED, so cellular reads as metered.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        if (transport == NetworkCapabilities.TRANSPORT_WIFI) shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        // In setUp, e is still null on this call, so only later switches reset the engine's netAt.
        if (e != null) e.netAt = 0;
    }

    void battery(boolean plugged) {
        // A sticky ACTION_BATTERY_CHANGED at level 80 of 100 is returned to anyone registering for
        // it; plugged maps to EXTRA_PLUGGED 1 or 0.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? 1 : 0));
    }

    byte[] saved(DlCore.Item item) throws Exception {
        // Reads the item's finalUri through the content resolver, so MediaStore URIs are served
        // from DlHost's provider files.
        try (InputStream in = app.getContentResolver().openInputStream(Uri.parse(item.finalUri))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            DlEngine.copy(in, out);
            return out.toByteArray();
        }
    }

    /** The dialog shown last that still shows. */
    static Dialog top() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Walks back from the newest shown dialog and skips any that has been dismissed.
        for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return shown.get(i);
        throw new AssertionError("no dialog shows");
    }

    /**
     * Looks label up in the top dialog's window through StartTest.find.
     */
    static View inTop(String label) { return find(top().getWindow().getDecorView(), label); }

    /** Taps the view under root showing label, through its nearest clickable ancestor. */
    static void click(View root, String label) {
        View v = find(root, label);
        if (v == null) throw new AssertionError("nothing shows " + label);
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        // Labels often sit on a TextView inside a row, so the loop climbs to the first clickable
        // ancestor and taps that; at the root it stops whether or not the view is clickable.
        v.performClick();
        // Idles so that dialogs or cards built by the click exist before the next step.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the row of list showing label; false when it has none. */
    static boolean row(ListView list, String label) {
        // Compares label with String.valueOf of each adapter item; a null list, as from a dialog
        // that is not an AlertDialog, returns false.
        if (list != null) for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (label.contentEquals(String.valueOf(list.getAdapter().getItem(i)))) {
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return true;
            }
        return false;
    }

    /** Taps label in the latest dialog: a row of its list, else the view showing it. */
    static void tap(String label) {
        Dialog d = top();
        // Tries the AlertDialog's list rows first and falls back to clicking the view that shows
        // label.
        if (!row(d instanceof AlertDialog ? ((AlertDialog) d).getListView() : null, label)) click(d.getWindow().getDecorView(), label);
    }

    /** Picks label from the menu now open: a popup, else the latest dialog. */
    static void menuPick(String label) {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // A popup that is missing, closed or without the row falls through to tap, so one call
        // covers popup menus and list dialogs.
        if (p == null || !p.isShowing() || !row((ListView) p.getContentView(), label)) tap(label);
    }

    void hubTap(String label) { click(a.hubDlg.getWindow().getDecorView(), label); }

    /** The New download sheet for a link of the page, confirmed with Download. */
    DlCore.Item sheetDownload(String path) {
        // The new item is whatever is appended after the earlier count; the assert below checks
        // that exactly one was added.
        int before = e.all().size();
        // Fires the page's download listener with no disposition and length 0, so the sheet has
        // only the link to work from.
        shadowOf(a.tab().wv).getDownloadListener().onDownloadStart(server.url(path), "UA", null, "application/octet-stream", 0);
        ShadowLooper.idleMainLooper();
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(before + 1, e.all().size());
        return e.all().get(before);
    }

    /** Taps label on the download's card once the hub shows it there. */
    void onCard(DlCore.Item item, String label) throws InterruptedException {
        // Waits for both the card and the label, because cards are built and rebuilt as the
        // download's state changes.
        DlHost.await(label + " on the card", () -> a.dl().hubCards.containsKey(item.id) && find(a.dl().hubCards.get(item.id), label) != null);
        click(a.dl().hubCards.get(item.id), label);
    }

    /** Opens the menu of the download's card in the hub. */
    void cardMenu(DlCore.Item item) {
        // Taps the card's "More download actions" control; the card must already be in hubCards.
        click(a.dl().hubCards.get(item.id), "More download actions");
    }

    /**
     * Performs the click on the top dialog's button, then idles so any dialog it opens is shown.
     */
    static void button(int which) {
        ((AlertDialog) top()).getButton(which).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Opens a page of the local server in the current tab, as typed in the address field. */
    void openPage() {
        a.urlEdit.setText(server.url("/page.html"));
        // Sending IME_ACTION_GO to the address field loads the page as if the user had typed it.
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
    }

    /** Menu, then the Downloads tile: the hub's Downloads page. */
    void openHub() {
        // Opens the navigation menu, then taps the Downloads tile in the dialog it shows.
        find(a.rabexNav, "Menu").performClick();
        ShadowLooper.idleMainLooper();
        inTop("Downloads").performClick();
        ShadowLooper.idleMainLooper();
    }

    DlCore.Item named(String name) {
        // Returns the first match in list order, so with duplicate names the earliest item wins.
        for (DlCore.Item item : e.all()) if (item.name.equals(name)) return item;
        throw new AssertionError("no download named " + name + " in " + e.all().size());
    }

    void allDone(int n) throws InterruptedException {
        DlHost.await(n + " completed", () -> {
            int done = 0;
            // Counts COMPLETED items over the whole list, so n must be the total number completed,
            // not only the new ones.
            for (DlCore.Item item : e.all()) if (item.status == DlCore.COMPLETED) done++;
            return done == n;
        });
    }

    /** The first EditText of the latest dialog. */
    static EditText field() { return field(0); }

    /** The n-th EditText of the latest dialog. */
    static EditText field(int n) {
        // Breadth-first over the dialog's views, so n counts EditTexts in level order; n is only
        // decremented on EditTexts, and field(1) returns the second one found.
        ArrayDeque<View> todo = new ArrayDeque<>();
        todo.add(top().getWindow().getDecorView());
        while (!todo.isEmpty()) {
            View v = todo.poll();
            if (v instanceof EditText && n-- == 0) return (EditText) v;
            if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) todo.add(((ViewGroup) v).getChildAt(i));
        }
        throw new AssertionError("no field");
    }

    /** The text of the status pill (RabexToast) now showing, or of the last system toast. */
    String pill() {
        String text = null;
        List<View> roots = new ArrayList<>();
        roots.add(a.getWindow().getDecorView());
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) roots.add(d.getWindow().getDecorView());
        // Later roots overwrite earlier ones, so a pill inside a shown dialog wins over one in the
        // activity window.
        for (View root : roots) {
            View p = root.findViewWithTag(RabexToast.TAG);
            // The pill's first child is taken as its TextView.
            if (p != null) text = ((TextView) ((ViewGroup) p).getChildAt(0)).getText().toString();
        }
        // With no pill, falls back to the latest system toast; String.valueOf turns a missing
        // toast into "null".
        return text != null ? text : String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /** The bytes of the Downloads row named name, as other apps read it from MediaStore. */
    byte[] published(String name) throws Exception {
        // Queries the collection URI, where DlHost's provider lists only rows with is_pending 0.
        Uri files = MediaStore.Files.getContentUri("external");
        try (Cursor c = app.getContentResolver().query(files, new String[]{"_id"}, "_display_name=?", new String[]{name}, null)) {
            assertTrue(name + " not published", c.moveToFirst());
            // A throwaway item carries the row's item URI so saved() can read its bytes.
            DlCore.Item row = new DlCore.Item();
            row.finalUri = ContentUris.withAppendedId(files, c.getLong(0)).toString();
            return saved(row);
        }
    }

    /** The texts a view tree shows, joined by newlines. */
    static String texts(View v) {
        // Depth-first with parents before children, one line per TextView, which includes buttons
        // and edit fields.
        StringBuilder out = new StringBuilder();
        if (v instanceof TextView) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.append(texts(((ViewGroup) v).getChildAt(i)));
        return out.toString();
    }

    /** The texts of the latest dialog, or none while no dialog shows (a page opened off the main thread). */
    static String dialogText() {
        // Checks for a showing dialog first, because top() throws when none shows.
        return ShadowDialog.getShownDialogs().stream().anyMatch(Dialog::isShowing) ? texts(top().getWindow().getDecorView()) : "";
    }

    /** The button of notification n labelled label. */
    static PendingIntent action(Notification n, String label) {
        // A notification without actions is treated as having none, so the lookup ends in the
        // AssertionError.
        for (Notification.Action x : n.actions == null ? new Notification.Action[0] : n.actions)
            if (label.contentEquals(x.title)) return x.actionIntent;
        throw new AssertionError("no " + label + " button");
    }

    /** The hub's actions menu, then label. */
    void action(String label) {
        // Opens the hub's feature menu and picks label from the popup or dialog it shows.
        hubTap("Feature menu");
        menuPick(label);
    }

    /** Whether MediaStore still has the row of uri. */
    boolean listed(String uri) {
        // An item URI is answered whatever its is_pending value, so an empty cursor means the row
        // is deleted.
        try (Cursor c = app.getContentResolver().query(Uri.parse(uri), null, null, null, null)) {
            return c.moveToFirst();
        }
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // x & 255 maps a negative byte into 0..255, so -1 prints as ff.
        for (byte x : b) s.append(String.format("%02x", x & 255));
        return s.toString();
    }

    @Test public void pageLinkDownloadsThroughTheNewDownloadSheet() throws Exception {
        openPage();
        // The Content-Disposition filename is what the sheet proposes as the name, which the user
        // then edits.
        shadowOf(a.tab().wv).getDownloadListener().onDownloadStart(server.url("/file.bin"), "UA",
                "attachment; filename=\"report.bin\"", "application/octet-stream", body.length);
        ShadowLooper.idleMainLooper();
        EditText name = (EditText) inTop("File name");
        assertEquals("report.bin", name.getText().toString());
        name.setText("yearly report.bin");
        // Tapping Wi-Fi only shows up on the item as networkMode 1.
        tap("Wi-Fi only");
        button(AlertDialog.BUTTON_POSITIVE);
        DlCore.Item item = e.all().get(0);
        DlHost.await("completion", () -> item.status == DlCore.COMPLETED);
        assertEquals("yearly report.bin", item.name);
        assertEquals(1, item.networkMode);
        assertArrayEquals(body, saved(item));
        // Needs at least two transfers besides the one-byte probes, so the file came in over more
        // than one request.
        assertTrue("ranged pieces: " + server.ranges, server.transfers() >= 2);
        // The first started service is DlService.
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(DlService.class.getName(), service.getComponent().getClassName());
        // The private folder: the file is sealed (with the phone's key store, JVM-wide here, so the
        // one of this test's sandbox stands in and the earlier one comes back after) and reads back whole.
        java.security.Provider earlier = java.security.Security.getProvider("AndroidKeyStore");
        java.security.Security.removeProvider("AndroidKeyStore");
        HostKeyStore.install();
        try {
            server.files.put("/secret.bin", DlHost.bytes(300_000, 11));
            // An empty MIME type and zero length leave the link as the only hint.
            shadowOf(a.tab().wv).getDownloadListener().onDownloadStart(server.url("/secret.bin"), "UA", null, "", 0);
            ShadowLooper.idleMainLooper();
            tap("More options");
            tap("Private (hidden inside the app)");
            button(AlertDialog.BUTTON_POSITIVE);
            DlCore.Item hidden = e.all().get(1);
            DlHost.await("private copy", () -> hidden.status == DlCore.COMPLETED);
            // A private download gets a file: URI and is read back through the engine's
            // savedStream rather than the resolver.
            assertTrue(hidden.priv && hidden.finalUri.startsWith("file:"));
            ByteArrayOutputStream open = new ByteArrayOutputStream();
            try (InputStream in = e.savedStream(hidden)) { DlEngine.copy(in, open); }
            assertArrayEquals(server.files.get("/secret.bin"), open.toByteArray());
        } finally {
            // Restores the key store provider JVM-wide even when the private part fails, so later
            // tests see the earlier one.
            java.security.Security.removeProvider("AndroidKeyStore");
            if (earlier != null) java.security.Security.addProvider(earlier);
        }
        // The list survives the process: a fresh engine reads it back.
        DlEngine.instance = null;
        // DlEngine.get builds a fresh engine now that instance is null, and it must find the same
        // item, completed, at the same URI.
        DlCore.Item again = DlEngine.get(app).get(item.id);
        assertEquals(DlCore.COMPLETED, again.status);
        assertEquals(item.finalUri, again.finalUri);
    }

    @Test public void linksArriveByPasteBatchPageGrabAndCopiedLink() throws Exception {
        // Four 40,000-byte bodies whose seeds are the path lengths.
        for (String f : new String[]{"/a.pdf", "/b.zip", "/c.mp3", "/d.epub"}) server.files.put(f, DlHost.bytes(40_000, f.length()));
        openPage();
        openHub();
        // The Add button is found by position as the first child of the row holding Batch.
        View plus = ((ViewGroup) inTop("Batch").getParent()).getChildAt(0);
        // A pasted link: the Add download box, then the New download sheet; a non-link is refused.
        plus.performClick();
        ShadowLooper.idleMainLooper();
        field().setText("not a link");
        button(AlertDialog.BUTTON_POSITIVE);
        // A non-link is refused with the pill text, not with a dialog.
        assertEquals("Enter a valid link", pill());
        plus.performClick();
        ShadowLooper.idleMainLooper();
        field().setText(server.url("/a.pdf"));
        button(AlertDialog.BUTTON_POSITIVE);
        // A valid link moves on to the New download sheet, whose first field holds the name taken
        // from the path.
        assertEquals("a.pdf", field().getText().toString());
        button(AlertDialog.BUTTON_NEUTRAL);
        // A batch of links: repeats and non-links are dropped, each link is probed, then queued.
        hubTap("Batch");
        // Four lines: b.zip twice, one non-link and c.mp3, which the dialog then counts as 2
        // links.
        field().setText(server.url("/b.zip") + "\nsee also\n" + server.url("/c.mp3") + "\n" + server.url("/b.zip"));
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(inTop("2 links") != null);
        // Once no view shows Checking..., each link's probe has answered.
        DlHost.await("probes", () -> inTop("Checking...") == null);
        button(AlertDialog.BUTTON_POSITIVE);
        // Grab from page: the page's script hands back its links; file links are offered.
        hubTap("Grab from page");
        // The page script's result reaches the last evaluateJavascript callback as a JSON-quoted
        // string that holds a JSON array, as WebView returns strings.
        shadowOf(a.tab().wv).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(
                new JSONArray().put(server.url("/page2.html")).put(server.url("/d.epub")).put(server.url("/logo.png")).toString()));
        ShadowLooper.idleMainLooper();
        // Of page2.html, d.epub and logo.png, only d.epub counts, giving 1 links.
        assertTrue(inTop("1 links") != null);
        button(AlertDialog.BUTTON_POSITIVE);
        // A copied file link is offered on return to the app, once.
        a.sp.edit().putBoolean("clipWatch", true).apply();
        app.getSystemService(ClipboardManager.class).setPrimaryClip(ClipData.newPlainText("", server.url("/file.bin")));
        a.onWindowFocusChanged(true);
        ShadowLooper.idleMainLooper();
        button(AlertDialog.BUTTON_POSITIVE);
        button(AlertDialog.BUTTON_POSITIVE);
        // A second focus with the same clip opens no new dialog, checked by the count of dialogs
        // shown.
        int shown = ShadowDialog.getShownDialogs().size();
        a.onWindowFocusChanged(true);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
        // Five completed: a.pdf, b.zip, c.mp3, d.epub and file.bin.
        allDone(5);
        for (String f : new String[]{"a.pdf", "b.zip", "c.mp3", "d.epub"})
            assertArrayEquals(server.files.get("/" + f), saved(named(f)));
        assertArrayEquals(body, saved(named("file.bin")));
    }

    @Test public void dataAndBlobLinksAreSavedFromThePage() throws Exception {
        openPage();
        DownloadListener page = shadowOf(a.tab().wv).getDownloadListener();
        // a%2Cb%0A1%2C2 percent-decodes to "a,b\n1,2"; with no name given, the file is saved as
        // download.csv.
        page.onDownloadStart("data:text/csv,a%2Cb%0A1%2C2", "UA", null, "text/csv", 0);
        DlHost.await("data: save", () -> pill().startsWith("Saved to Downloads"));
        assertEquals("Saved to Downloads: download.csv", pill());
        assertArrayEquals("a,b\n1,2".getBytes(), published("download.csv"));
        // A data: URL with no comma cannot be decoded, and the pill reports the failure.
        page.onDownloadStart("data:broken", "UA", null, "text/plain", 0);
        ShadowLooper.idleMainLooper();
        assertTrue(pill().startsWith("This site's download couldn't be saved"));

        // A blob: the page reads it out as a data: URL, which the app pulls in chunks.
        byte[] notes = DlHost.bytes(700_000, 3);
        String dataUrl = "data:application/octet-stream;base64," + Base64.encodeToString(notes, Base64.NO_WRAP);
        ShadowWebView wv = shadowOf(a.tab().wv);
        page.onDownloadStart("blob:" + server.url("/x"), "UA", "attachment; filename=\"notes.bin\"", "application/octet-stream", 0);
        Object answered = null;
        // A chunk request is recognised by a substr(from,len) call in the evaluated script.
        Pattern chunk = Pattern.compile("substr\\((\\d+),(\\d+)\\)");
        // Plays the page's part. A script with no substr gets "L:" plus the data URL's length, and
        // a substr(100,50) request gets characters 100 to 149, clipped at the end.
        for (long end = System.currentTimeMillis() + 20_000; !pill().startsWith("Saved to Downloads: notes"); Thread.sleep(20)) {
            assertTrue("blob save timed out", System.currentTimeMillis() < end);
            // Moves the looper 300 ms per pass so that delayed chunk requests are posted.
            ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
            ValueCallback<String> cb = wv.getLastEvaluatedJavascriptCallback();
            String js = wv.getLastEvaluatedJavascript();
            // Skips a callback it has already answered, so each request gets one reply.
            if (cb == null || cb == answered) continue;
            answered = cb;
            Matcher m = chunk.matcher(js);
            if (m.find()) {
                int from = Integer.parseInt(m.group(1));
                cb.onReceiveValue(JSONObject.quote(dataUrl.substring(from, Math.min(dataUrl.length(), from + Integer.parseInt(m.group(2))))));
            } else cb.onReceiveValue(JSONObject.quote("L:" + dataUrl.length()));
        }
        assertArrayEquals(notes, published("notes.bin"));
    }

    @Test public void hubShowsLiveCardsFiltersSelectionAndUndo() throws Exception {
        server.files.put("/done.txt", "kept".getBytes());
        server.files.put("/big.bin", DlHost.bytes(1_500_000, 9));
        openPage();
        DlCore.Item done = sheetDownload("/done.txt");
        DlHost.await("first file", () -> done.status == DlCore.COMPLETED);
        // 2 KiB every 100 ms keeps the next two downloads running long enough to read their cards.
        server.slow = true;
        server.slowBytes = 2 * 1024;
        DlCore.Item one = sheetDownload("/file.bin"), two = sheetDownload("/big.bin");
        openHub();
        // Live cards: bytes, speed and time left, percent, and a piece band on the card.
        DlHost.await("live card", () -> a.dl().hubCards.containsKey(one.id) && texts(a.dl().hubCards.get(one.id)).contains("left"));
        String card = texts(a.dl().hubCards.get(one.id));
        assertTrue(card, card.contains("file.bin") && card.contains("/s") && card.matches("(?s).*\\d+%.*"));
        // The card's background is a Card452.Fill452 whose strip holds more than one piece.
        assertTrue(((Card452.Fill452) a.dl().hubCards.get(one.id).getBackground()).strip.n > 1);
        // Filters.
        hubTap("Done  1");
        // The filter labels carry counts with two spaces; Done  1 leaves only the finished text
        // file's card.
        assertEquals(Collections.singleton(done.id), a.dl().hubCards.keySet());
        hubTap("All  3");
        // Multi-select: a long press starts the selection, a tap adds to it.
        a.dl().hubCards.get(one.id).performLongClick();
        // A long press starts selection on one, and a plain tap then adds two.
        ShadowLooper.idleMainLooper();
        a.dl().hubCards.get(two.id).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(find(a.hubDlg.getWindow().getDecorView(), "2 selected") != null);
        hubTap("Pause");
        // Paused means both the status and the running flag, since a run can still be letting go
        // after the status changes.
        DlHost.await("paused", () -> one.status == DlCore.PAUSED && two.status == DlCore.PAUSED && !one.running && !two.running);
        hubTap("Resume");
        DlHost.await("resumed", () -> one.running && two.running);
        hubTap("Priority");
        tap("Highest");
        // Highest sets priority 3 on every selected item.
        assertEquals(3, one.priority);
        assertEquals(3, two.priority);
        hubTap("Remove");
        tap("Remove/delete normal files (stream bytes retained)");
        DlHost.await("removed", () -> e.get(one.id) == null && e.get(two.id) == null);
        // Delete a finished file: Undo brings it back; without Undo it goes after the pill.
        cardMenu(done);
        menuPick("Remove from list (stream work retained)");
        tap("Remove/delete normal file (stream bytes retained)");
        // The card goes at once, while the pill offers Undo.
        assertEquals("File deleted", pill());
        assertTrue(!a.dl().hubCards.containsKey(done.id));
        click(a.hubDlg.getWindow().getDecorView(), "Undo");
        assertTrue(a.dl().hubCards.containsKey(done.id));
        cardMenu(done);
        menuPick("Remove from list (stream work retained)");
        tap("Remove/delete normal file (stream bytes retained)");
        // Six seconds of looper time pass without Undo, after which both the item and its
        // MediaStore row are gone.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(null, e.get(done.id));
        // Gives null when the row's cursor is empty.
        assertEquals(null, app.getContentResolver().query(Uri.parse(done.finalUri), null, null, null, null).moveToFirst() ? "kept" : null);
    }

    @Test public void filterWithoutRowsSaysSoBesideEarlierDownloads() throws Exception {
        a.save("downloads", new JSONArray().put(new JSONObject().put("name", "old.zip")));
        a.dl().filter = "Failed";
        openHub();
        assertTrue("the list area is blank", find(a.hubDlg.getWindow().getDecorView(), "Nothing in Failed") != null);
    }

    @Test public void renameOfAFileGoneFromDownloadsKeepsItsName() throws Exception {
        server.files.put("/notes.txt", "kept notes".getBytes());
        openPage();
        DlCore.Item notes = sheetDownload("/notes.txt");
        DlHost.await("notes", () -> notes.status == DlCore.COMPLETED);
        // The MediaStore row is deleted outside the app, so the rename has no file behind it and
        // the item keeps notes.txt.
        app.getContentResolver().delete(Uri.parse(notes.finalUri), null, null);
        openHub();
        cardMenu(notes);
        menuPick("Rename");
        field().setText("minutes");
        button(AlertDialog.BUTTON_POSITIVE);
        assertEquals("notes.txt", notes.name);
    }

    @Test public void eachDownloadHasItsActions() throws Exception {
        server.files.put("/notes.txt", "kept notes".getBytes());
        openPage();
        DlCore.Item notes = sheetDownload("/notes.txt");
        DlHost.await("notes", () -> notes.status == DlCore.COMPLETED);
        server.slow = true;
        server.slowBytes = 8 * 1024;
        DlCore.Item big = sheetDownload("/file.bin");
        openHub();
        // A finished file: open, share, rename, verify, details, copy link, re-download.
        cardMenu(notes);
        // Open shows the text file's contents in a dialog.
        menuPick("Open");
        DlHost.await("text page", () -> dialogText().contains("kept notes"));
        cardMenu(notes);
        menuPick("Share");
        // The started activity carries the share intent in EXTRA_INTENT, and its EXTRA_STREAM must
        // be the engine's outward URI for the item.
        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(e.outwardUri(notes), share.getParcelableExtra(Intent.EXTRA_STREAM));
        cardMenu(notes);
        menuPick("Rename");
        field().setText("minutes");
        button(AlertDialog.BUTTON_POSITIVE);
        // Only the base name is typed, and the .txt extension is kept.
        assertEquals("minutes.txt", notes.name);
        assertArrayEquals("kept notes".getBytes(), published("minutes.txt"));
        cardMenu(notes);
        menuPick("Verify file hash");
        // Sixty-four zeros form a well-formed SHA-256 hex string that does not match.
        field().setText(new String(new char[64]).replace('\0', '0'));
        button(AlertDialog.BUTTON_POSITIVE);
        DlHost.await("check", () -> notes.verify.startsWith("SHA-256 does not match"));
        cardMenu(notes);
        menuPick("Verify file hash");
        // The correct digest is hex of SHA-256 over the served bytes, and the item's verify text
        // then echoes it.
        String sha = hex(MessageDigest.getInstance("SHA-256").digest("kept notes".getBytes()));
        field().setText(sha);
        button(AlertDialog.BUTTON_POSITIVE);
        DlHost.await("check", () -> notes.verify.equals("SHA-256 matches: " + sha));
        cardMenu(notes);
        menuPick("Details");
        assertTrue(dialogText(), dialogText().contains("Average / peak speed"));
        cardMenu(notes);
        menuPick("Copy link");
        assertEquals(server.url("/notes.txt"), String.valueOf(app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText()));
        cardMenu(notes);
        menuPick("Re-download");
        button(AlertDialog.BUTTON_POSITIVE);
        // The re-download is the third item, after notes and big.
        DlCore.Item copy = e.all().get(2);
        DlHost.await("fresh copy", () -> copy.status == DlCore.COMPLETED);
        assertEquals(notes.url, copy.url);
        // A running download: speed limit, priority, pause, a start time, start now, network, cancel.
        cardMenu(big);
        // Menu labels show the current value, such as Speed limit: none and Priority: Normal.
        menuPick("Speed limit: none");
        tap("256 KB/s");
        assertEquals(256, big.limitKBs);
        cardMenu(big);
        menuPick("Priority: Normal");
        tap("High");
        // High is priority 2, one below Highest.
        assertEquals(2, big.priority);
        cardMenu(big);
        menuPick("Pause");
        DlHost.await("pause", () -> big.status == DlCore.PAUSED && !big.running);
        cardMenu(big);
        menuPick("Start at time\u2026");
        // Confirms the time dialog as it opens; if the time has already passed today a second
        // confirm accepts it, and startAt then lies in the future.
        button(AlertDialog.BUTTON_POSITIVE);
        if (find(top().getWindow().getDecorView(), "This time has already passed today") != null)
            button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(big.startAt > System.currentTimeMillis());
        DlHost.await("scheduled", () -> "Scheduled".equals(big.blocked));
        cardMenu(big);
        menuPick("Start now");
        DlHost.await("start", () -> big.running);
        cardMenu(big);
        menuPick("Change network");
        click(top().getWindow().getDecorView(), "Mobile data");
        tap("Apply");
        // Mobile data is networkMode 2, and on the test's Wi-Fi the item waits.
        DlHost.await("waits for mobile data", () -> big.networkMode == 2 && "Waiting for mobile data".equals(big.blocked));
        cardMenu(big);
        menuPick("Cancel download");
        tap("Confirm");
        DlHost.await("cancel", () -> e.get(big.id) == null);
        // Cancelling also removes the temporary file.
        assertTrue(!new File(big.tmp).exists());
        // Recheck: the file changed on the server, so the saved bytes wait until the link
        // serves the same file again.
        DlCore.Item again = sheetDownload("/file.bin");
        // More than 200,000 bytes must be saved first so there is something to keep.
        DlHost.await("progress", () -> again.done.get() > 200_000);
        onCard(again, "Pause");
        DlHost.await("pause", () -> again.status == DlCore.PAUSED && !again.running);
        // A new ETag while paused makes the resume fail with restartRequired set.
        server.etag = "\"v2\"";
        onCard(again, "Resume");
        DlHost.await("refusal", () -> again.status == DlCore.FAILED && again.restartRequired && !again.running);
        onCard(again, "Retry");
        tap("Recheck link");
        DlHost.await("check", () -> dialogText().contains("Source check result"));
        assertTrue(dialogText().contains("strong identity does not match"));
        // Back to v1 and full speed, so the recheck keeps the saved bytes and the next Retry
        // completes the file.
        server.etag = "\"v1\"";
        server.slow = false;
        onCard(again, "Retry");
        tap("Recheck link");
        DlHost.await("check", () -> dialogText().contains("Source checked; saved bytes preserved"));
        onCard(again, "Retry");
        DlHost.await("completion", () -> again.status == DlCore.COMPLETED);
        assertArrayEquals(body, saved(again));
    }

    @Test public void downloadsRunInTheForegroundServiceWithNotificationButtons() throws Exception {
        server.slow = true;
        server.slowBytes = 8 * 1024;
        server.files.put("/big.bin", DlHost.bytes(1_500_000, 9));
        openPage();
        DlCore.Item one = sheetDownload("/file.bin"), two = sheetDownload("/big.bin");
        DlHost.await("both running", () -> one.running && two.running);
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(DlService.class.getName(), start.getComponent().getClassName());
        // Robolectric does not run started services by itself, so the test builds DlService from
        // the recorded intent and calls onStartCommand to get its foreground notification.
        DlService service = Robolectric.buildService(DlService.class, start).create().startCommand(0, 1).get();
        Notification shown = shadowOf(service).getLastForegroundNotification();
        assertEquals("2 downloads in progress", shown.extras.getString(Notification.EXTRA_TITLE));
        // Its buttons reach DlReceiver as the manifest declares it.
        action(shown, "Pause all").send();
        // The Pause all button sends a PendingIntent that must pause both items.
        DlHost.await("all paused", () -> one.status == DlCore.PAUSED && two.status == DlCore.PAUSED && !one.running && !two.running);
        // One running download: its card has Pause and Cancel.
        e.action("uct.dl.RESUME", one.id).send();
        DlHost.await("resumed", () -> one.running && one.done.get() > 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        DlHost.await("its card", () -> shadowOf(nm).getNotification(DlEngine.NOTE_ID) != null
                && one.name.equals(shadowOf(nm).getNotification(DlEngine.NOTE_ID).extras.getString(Notification.EXTRA_TITLE)));
        Notification card = shadowOf(nm).getNotification(DlEngine.NOTE_ID);
        // Paused alone, it keeps its card, rebuilt with Resume, which resumes it.
        e.cancel(two.id);
        // two is cancelled first, so one is the only download left, and the card captured while it
        // ran still carries Pause.
        action(card, "Pause").send();
        DlHost.await("paused", () -> one.status == DlCore.PAUSED && !one.running);
        DlHost.await("Resume on its card", () -> shadowOf(nm).getNotification(DlEngine.NOTE_ID) != null
                && Arrays.stream(shadowOf(nm).getNotification(DlEngine.NOTE_ID).actions).anyMatch(x -> "Resume".contentEquals(x.title)));
        // The rebuilt card's Resume button is fetched fresh, since the earlier card object has no
        // Resume.
        action(shadowOf(nm).getNotification(DlEngine.NOTE_ID), "Resume").send();
        DlHost.await("resumed", () -> one.running);
        // The earlier card's Cancel still acts on one.
        action(card, "Cancel").send();
        DlHost.await("cancelled", () -> one.status == DlCore.CANCELLED && !one.running);
        // Nothing runs or waits any more: the service leaves the foreground and stops, and the card goes.
        DlHost.await("service stopped", () -> shadowOf(service).isStoppedBySelf() && shadowOf(nm).getNotification(DlEngine.NOTE_ID) == null);
        // A tap on the notification brings the Download Manager up.
        shown.contentIntent.send();
        // The notification's contentIntent starts an activity with ACTION_OPEN; delivering it as a
        // new intent opens the hub dialog.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(DlEngine.ACTION_OPEN, open.getAction());
        a.onNewIntent(open);
        ShadowLooper.idleMainLooper();
        assertTrue(a.hubDlg != null && a.hubDlg.isShowing());
    }

    @Test public void downloadsWaitForWifiChargingAndTimeAndFollowNetworkChanges() throws Exception {
        server.files.put("/w.bin", DlHost.bytes(300_000, 1));
        server.files.put("/c.bin", DlHost.bytes(300_000, 2));
        server.files.put("/t.bin", DlHost.bytes(300_000, 3));
        // Mobile data is metered, so the Wi-Fi only download below must wait.
        network(NetworkCapabilities.TRANSPORT_CELLULAR);
        openPage();
        // Wi-Fi only on mobile data: it waits, with a WorkManager wait for an unmetered network.
        shadowOf(a.tab().wv).getDownloadListener().onDownloadStart(server.url("/w.bin"), "UA", null, "", 0);
        ShadowLooper.idleMainLooper();
        tap("Wi-Fi only");
        button(AlertDialog.BUTTON_POSITIVE);
        DlCore.Item wifi = named("w.bin");
        // The blocked text and DlWait448.scheduled set to WIFI are both awaited.
        DlHost.await("wait", () -> "Waiting for Wi-Fi".equals(wifi.blocked) && DlWait448.scheduled == DlWait448.WIFI);
        // Switching to Wi-Fi also zeroes e.netAt through network().
        network(NetworkCapabilities.TRANSPORT_WIFI);
        DlHost.await("on Wi-Fi", () -> wifi.status == DlCore.COMPLETED);
        // Only while charging: it waits until the phone is plugged in.
        shadowOf(a.tab().wv).getDownloadListener().onDownloadStart(server.url("/c.bin"), "UA", null, "", 0);
        ShadowLooper.idleMainLooper();
        tap("More options");
        tap("Only while charging");
        button(AlertDialog.BUTTON_POSITIVE);
        DlCore.Item charge = named("c.bin");
        // Dl450.chargeArmed must be set along with the blocked text.
        DlHost.await("wait", () -> "Waiting for charging".equals(charge.blocked) && Dl450.chargeArmed);
        // Sends a sticky broadcast with EXTRA_PLUGGED 1.
        battery(true);
        DlHost.await("charging", () -> charge.status == DlCore.COMPLETED);
        // A start time (as the time picker sets it, here two seconds ahead), with its WorkManager wait.
        server.slow = true;
        // Slow only while the item is created and paused, so it cannot finish before the start
        // time is set.
        DlCore.Item later = sheetDownload("/t.bin");
        e.pause(later.id);
        DlHost.await("pause", () -> later.status == DlCore.PAUSED && !later.running);
        server.slow = false;
        // Card452.schedule is called directly with a time two seconds ahead; Dl450.atArmed must
        // then equal startAt.
        Card452.schedule(a.dl(), later, System.currentTimeMillis() + 2000, () -> {});
        DlHost.await("wait", () -> "Scheduled".equals(later.blocked) && Dl450.atArmed == later.startAt);
        DlHost.await("started at its time", () -> later.status == DlCore.COMPLETED);
        // completedAt is not earlier than startAt, so the download waited for its time.
        assertTrue(later.completedAt >= later.startAt);
        // The network changes under a running download: it stops and resumes from its saved bytes.
        server.slow = true;
        DlCore.Item moving = sheetDownload("/file.bin");
        DlHost.await("progress", () -> moving.done.get() > 200_000);
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Two onAvailable calls with different networks on every registered callback act as a
        // switch, and the running item is at once blocked with Net452.NOTE.
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) {
            cb.onAvailable(ShadowNetwork.newInstance(1));
            cb.onAvailable(ShadowNetwork.newInstance(2));
        }
        assertEquals(Net452.NOTE, moving.blocked);
        // Requests after this count are the resumed ones checked below.
        int before = server.ranges.size();
        DlHost.await("resumed", () -> moving.running && server.ranges.size() > before);
        server.slow = false;
        DlHost.await("completion", () -> moving.status == DlCore.COMPLETED);
        assertArrayEquals(body, saved(moving));
        // Only the one-byte probe asks for byte 0 again.
        assertTrue(server.ranges.subList(before, server.ranges.size()).stream().noneMatch(r -> r.startsWith("bytes=0-") && !r.equals("bytes=0-0")));
    }

    @Test public void downloadSettingsAndActionsMenu() throws Exception {
        server.files.put("/b.bin", DlHost.bytes(600_000, 4));
        server.files.put("/c.bin", DlHost.bytes(600_000, 5));
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        openPage();
        openHub();
        action("Download settings");
        tap("Simultaneous downloads");
        tap("1");
        tap("Max connections per file");
        tap("2");
        tap("Global speed limit");
        tap("5 MB/s");
        tap("Timed bandwidth cap");
        tap("Enable timed cap");
        // 25:00 is refused with the 24-hour hint; 07:00 to 07:00 is then accepted, and the start
        // is stored as 420 minutes (7 × 60).
        field().setText("25:00");
        button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(pill().startsWith("Use 24-hour HH:mm"));
        field().setText("07:00");
        field(1).setText("07:00");
        button(AlertDialog.BUTTON_POSITIVE);
        // Each of these taps flips one preference, and the asserts below read the stored values.
        tap("Pause on mobile data");
        tap("Pause when battery is below");
        tap("20%");
        tap("Download notifications");
        tap("Detect copied download links");
        tap("Auto-retry failed downloads");
        assertEquals(1, a.sp.getInt("dlMaxActive", 0));
        assertEquals(2, a.sp.getInt("dlMaxConn", 0));
        // 5 MB/s is stored as 5,120 KB/s.
        assertEquals(5120, a.sp.getInt("dlLimitKBs", 0));
        assertTrue(a.sp.getBoolean("dlBandwidthWindow", false) && a.sp.getInt("dlWindowStart", -1) == 420);
        assertTrue(a.sp.getBoolean("dlPauseMobile", false) && a.sp.getBoolean("clipWatch", false));
        assertEquals(20, a.sp.getInt("dlBatteryMin", 0));
        assertTrue(!a.sp.getBoolean("dlNotif", true) && !a.sp.getBoolean("autoRetry", true));
        // Back closes the settings dialog, with idling so the downloads that follow see the new
        // settings.
        top().onBackPressed();
        ShadowLooper.idleMainLooper();
        // The engine applies them: one download at a time, two connections each, the timed cap.
        server.slow = true;
        DlCore.Item one = sheetDownload("/file.bin"), two = sheetDownload("/b.bin");
        // With one simultaneous download, two waits with an empty blocked text while one runs on
        // at most two segments.
        DlHost.await("one at a time", () -> one.running && DlEngine.activeSegs(one) > 0 && "".equals(two.blocked) && !two.running);
        assertTrue(DlEngine.activeSegs(one) <= 2);
        assertEquals(512 * 1024, DlCore.globalLimitBps);
        // A failing link, then the actions menu: pause all, resume all, retry failed, clear completed.
        DlCore.Item missing = sheetDownload("/later.bin");
        // /later.bin is not served yet, so it gets a 404 and fails until the file is added.
        action("Pause all");
        DlHost.await("all paused", () -> !one.running && one.status == DlCore.PAUSED && two.status == DlCore.PAUSED);
        server.slow = false;
        action("Resume all");
        DlHost.await("all done", () -> one.status == DlCore.COMPLETED && two.status == DlCore.COMPLETED && missing.status == DlCore.FAILED);
        server.files.put("/later.bin", DlHost.bytes(1000, 6));
        action("Retry failed");
        DlHost.await("retried", () -> missing.status == DlCore.COMPLETED);
        // Clear as the retried download shows completed while its run is still letting go.
        missing.running = true;
        // running is set around the clear and reset after it.
        action("Clear completed (stream recovery kept)");
        missing.running = false;
        DlHost.await("cleared", () -> e.all().isEmpty());
        // Below the battery floor and unplugged, a new download waits.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 10)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // Level 10 of 100 with no charger is under the 20% floor set above.
        DlCore.Item low = sheetDownload("/c.bin");
        DlHost.await("battery wait", () -> "Paused: battery low".equals(low.blocked));
    }

    @Test public void duplicateOpensExistingKeepsBothOrReplacesTheOlderCopy() throws Exception {
        server.files.put("/report.txt", "quarterly".getBytes());
        openPage();
        DlCore.Item first = sheetDownload("/report.txt");
        DlHost.await("first copy", () -> first.status == DlCore.COMPLETED);
        DownloadListener page = shadowOf(a.tab().wv).getDownloadListener();
        // Open existing: nothing new is queued, the saved file opens.
        page.onDownloadStart(server.url("/report.txt"), "UA", null, "text/plain", 0);
        // The same link again brings up the duplicate notice before the sheet.
        ShadowLooper.idleMainLooper();
        assertTrue(inTop("You already downloaded this file.") != null);
        button(AlertDialog.BUTTON_POSITIVE);
        tap("Open existing");
        // Open existing shows the saved file's text, and nothing new is queued.
        DlHost.await("text page", () -> dialogText().contains("quarterly"));
        assertEquals(1, e.all().size());
        // Keep both: a second copy.
        page.onDownloadStart(server.url("/report.txt"), "UA", null, "text/plain", 0);
        // Confirms the notice and picks Keep both, which queues a second copy.
        ShadowLooper.idleMainLooper();
        button(AlertDialog.BUTTON_POSITIVE);
        tap("Keep both");
        allDone(2);
        // both is the Keep both copy, the second item.
        DlCore.Item both = e.all().get(1);
        // Replace: once the new copy completes, the newest older copy and its file go.
        page.onDownloadStart(server.url("/report.txt"), "UA", null, "text/plain", 0);
        // Confirms the notice again and picks Replace, whose fresh copy becomes the third item.
        ShadowLooper.idleMainLooper();
        button(AlertDialog.BUTTON_POSITIVE);
        tap("Replace");
        tap("Replace");
        DlCore.Item fresh = e.all().get(2);
        DlHost.await("replaced", () -> fresh.status == DlCore.COMPLETED && e.get(both.id) == null);
        // The older copy's MediaStore row is gone, while the first and the fresh copies stay
        // listed.
        assertTrue(!listed(both.finalUri));
        assertTrue(listed(first.finalUri) && listed(fresh.finalUri));
    }

    @Test public void savedFilesAreBrowsedBySection() throws Exception {
        server.files.put("/guide.pdf", "%PDF-1.4 guide".getBytes());
        server.files.put("/manual.pdf", "%PDF-1.4 manual".getBytes());
        server.files.put("/song.mp3", DlHost.bytes(5000, 8));
        openPage();
        for (String f : new String[]{"/guide.pdf", "/manual.pdf", "/song.mp3"}) sheetDownload(f);
        allDone(3);
        // One earlier entry is saved so the hub shows the Earlier downloads (1) row.
        a.save("downloads", new JSONArray().put(new JSONObject().put("name", "old.zip")));
        openHub();
        // The earlier downloads row leads to the saved files, counted by section.
        hubTap("Earlier downloads (1)");
        View docs = find(a.hubDlg.getWindow().getDecorView(), "Documents-PDF");
        // The section's count is its row's third child and fills in later, so the test waits for
        // 2.
        DlHost.await("counts", () -> "2".contentEquals(((TextView) ((ViewGroup) docs).getChildAt(2)).getText()));
        View audio = find(a.hubDlg.getWindow().getDecorView(), "Audio Downloads");
        assertEquals("1", ((TextView) ((ViewGroup) audio).getChildAt(2)).getText().toString());
        docs.performClick();
        DlHost.await("file list", () -> dialogText().contains("guide.pdf"));
        String list = dialogText();
        assertTrue(list, list.contains("manual.pdf") && !list.contains("song.mp3"));
        top().dismiss();
        hubTap("APK Downloads");
        // APK Downloads holds no saved file, so its list says so.
        DlHost.await("empty section", () -> dialogText().contains("No accessible files"));
    }

    /** The platform's media extractor sees file as one track of format whose one sample is bytes. */
    static void track(File dir, String file, MediaFormat format, ByteArrayOutputStream bytes) {
        // Registers the format and sample under the file's absolute path, so a MediaExtractor
        // opened on that path sees them.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(new File(dir, file).getAbsolutePath()), format, bytes.toByteArray());
    }

    @Config(shadows = DlHost.Extractor.class)
    @Test public void hlsAndDashStreamsBecomeOneMp4WithRecoveryExport() throws Exception {
        ByteArrayOutputStream hls = new ByteArrayOutputStream(), video = new ByteArrayOutputStream(), audio = new ByteArrayOutputStream();
        // A media playlist of three four-second segments of 200,000 seeded bytes each; hls gathers
        // them in order as the expected joined body.
        StringBuilder media = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:4\n");
        for (int i = 0; i < 3; i++) {
            byte[] seg = DlHost.bytes(200_000, 20 + i);
            server.files.put("/hls/seg" + i + ".ts", seg);
            hls.write(seg);
            media.append("#EXTINF:4.0,\nseg").append(i).append(".ts\n");
        }
        server.files.put("/hls/high.m3u8", media.append("#EXT-X-ENDLIST\n").toString().getBytes());
        // Two variants, with the second being 1280x720, which qualities.get(1) picks.
        String master = "#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=640x360\nlow.m3u8\n"
                + "#EXT-X-STREAM-INF:BANDWIDTH=2000000,RESOLUTION=1280x720\nhigh.m3u8\n";
        for (int i = 1; i <= 2; i++) {
            byte[] v = DlHost.bytes(90_000, 30 + i), s = DlHost.bytes(20_000, 40 + i);
            server.files.put("/dash/v/" + i + ".m4s", v);
            server.files.put("/dash/a/" + i + ".m4s", s);
            video.write(v);
            audio.write(s);
        }
        // A static 8-second MPD with four-second template segments, so numbers 1 and 2 are fetched
        // for each of the v and a representations.
        String mpd = "<MPD xmlns=\"urn:mpeg:dash:schema:mpd:2011\" type=\"static\" mediaPresentationDuration=\"PT8S\"><Period>"
                + "<AdaptationSet contentType=\"video\"><Representation id=\"v\" bandwidth=\"900\" height=\"720\">"
                + "<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" duration=\"4\"/></Representation></AdaptationSet>"
                + "<AdaptationSet contentType=\"audio\"><Representation id=\"a\" bandwidth=\"64\">"
                + "<SegmentTemplate media=\"$RepresentationID$/$Number$.m4s\" duration=\"4\"/></Representation></AdaptationSet></Period></MPD>";
        // The platform's media extractor sees each joined track (and the merged file) as one sample per track.
        MediaFormat avc = MediaFormat.createVideoFormat("video/avc", 1280, 720), aac = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2);
        Set<String> known = ConcurrentHashMap.newKeySet();
        // On any request, registers the extractor tracks for each stream item's working folder;
        // known limits this to once per tmp path.
        server.onRequest = path -> {
            for (DlCore.Item item : e.all()) {
                File dir = new File(item.tmp + ".stream");
                // Items without a stream plan, or already set up, are skipped.
                if (item.streamPlan.isEmpty() || !known.add(item.tmp)) continue;
                boolean dash = item.url.endsWith(".mpd");
                track(dir, "track-0.mp4", avc, dash ? video : hls);
                track(dir, "mux.mp4", avc, dash ? video : hls);
                // DASH adds an audio track, so mux.mp4 holds the video and then the audio sample.
                if (dash) { track(dir, "track-1.mp4", aac, audio); track(dir, "mux.mp4", aac, audio); }
            }
        };
        // Segments are public media requests: the local server answers for the media host.
        System.setProperty("rabex.media.local", server.web.getHostName() + ":" + server.web.getPort());
        openPage();
        // The Video Downloader's preparation: the best quality of the master, then its media playlist.
        List<MediaManifest.Quality> qualities = MediaManifest.hls("http://media.example/hls/master.m3u8", master);
        assertEquals(720, qualities.get(1).height);
        String plan = StreamPlan.hlsMedia(qualities.get(1).url, new String(server.files.get("/hls/high.m3u8"))).json();
        a.dl().newStreamDownload(qualities.get(1).url, "UA", a.tab().url, false, () -> true, plan);
        ShadowLooper.idleMainLooper();
        // The proposed name for a stream is RABEX-video.mp4.
        assertEquals("RABEX-video.mp4", field().getText().toString());
        button(AlertDialog.BUTTON_POSITIVE);
        DlCore.Item first = e.all().get(0);
        DlHost.await("merged", () -> first.status == DlCore.COMPLETED);
        assertArrayEquals(hls.toByteArray(), published("RABEX-video.mp4"));
        // DASH: the chosen video and audio representations merge into one file.
        String mpdUrl = "http://media.example/dash/m.mpd";
        StreamPlan both = new StreamPlan();
        both.source = mpdUrl;
        both.tracks.addAll(StreamPlan.dashTracks(mpdUrl, mpd));
        a.dl().newStreamDownload(mpdUrl, "UA", a.tab().url, false, () -> true, both.json());
        ShadowLooper.idleMainLooper();
        field().setText("dash.mp4");
        button(AlertDialog.BUTTON_POSITIVE);
        DlCore.Item second = e.all().get(1);
        DlHost.await("merged", () -> second.status == DlCore.COMPLETED);
        // The expected DASH output is the video bytes followed by the audio bytes.
        video.write(audio.toByteArray());
        assertArrayEquals(video.toByteArray(), published("dash.mp4"));
        // A cancelled stream keeps its segments for recovery; they can be exported as a copy.
        server.slow = true;
        a.dl().newStreamDownload(qualities.get(1).url, "UA", a.tab().url, false, () -> true, plan);
        ShadowLooper.idleMainLooper();
        button(AlertDialog.BUTTON_POSITIVE);
        // The same plan again raises the duplicate notice, and Keep both queues a third item.
        tap("Keep both");
        DlCore.Item kept = e.all().get(2);
        // 0-0.complete in the stream folder marks the first segment as saved.
        DlHost.await("first segment", () -> new File(kept.tmp + ".stream", "0-0.complete").exists());
        openHub();
        cardMenu(kept);
        menuPick("Cancel stream (retain work)");
        tap("Confirm");
        // A cancelled stream keeps its status CANCELLED and records the folder it retained.
        DlHost.await("retained", () -> kept.status == DlCore.CANCELLED && !kept.streamRecoverySet.isEmpty());
        action("Recovery and export");
        tap("Stream recovery");
        DlHost.await("kept sets", () -> inTop("Retained stream recovery") != null);
        String set = new File(kept.streamRecoverySet).getName();
        // Clicks the line of the recovery list that starts with the retained folder's name.
        click(top().getWindow().getDecorView(), Arrays.stream(dialogText().split("\n")).filter(l -> l.startsWith(set)).findFirst().get());
        tap("Export recovery copy");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.CREATE_DOCUMENT", pick.getAction());
        File zip = new File(app.getCacheDir(), "export.zip");
        // Answers the CREATE_DOCUMENT picker with a file URI in the cache, where the zip is
        // written.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(zip)));
        DlHost.await("export", () -> dialogText().contains("Copy exported"));
        List<String> names = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            // Collects every entry name from the exported zip.
            for (ZipEntry x; (x = in.getNextEntry()) != null; ) names.add(x.getName());
        }
        // The export contains at least the first segment's piece.
        assertTrue(names.toString(), names.stream().anyMatch(n -> n.endsWith("0-0.piece")));
        // The MP3 conversions' kept files are listed beside them.
        action("Recovery and export");
        // The conversion list shows its heading once opened.
        tap("MP3 conversion");
        DlHost.await("conversion files", () -> inTop("Public MP3 conversion files") != null);
    }
}
