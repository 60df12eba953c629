/*
 * Drives the tools end to end through a running MainActivity under Robolectric. Taps, typed text
 * and dialog buttons go through the TabsTest and ShieldTest helpers, and results are read back
 * from shown text, toasts, saved JSON arrays, preferences and started intents. The Page shadow
 * answers WebView scripts with canned JSON, and visit() replays the callbacks a page load fires,
 * so tools that read the page or history see a loaded page. Server work goes to local
 * MockWebServer instances, some over HTTPS with a generated certificate that the default SSL
 * socket factory trusts for that test only. Each test starts with no canned answers, fresh process
 * state and a new knowledge index.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** The tools from the app's start: Command Center, local search, Time Machine, research, watched pages and the tool pages. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ToolsTest.Page.class)
public class ToolsTest {
    /** The page's script engine: each script containing a key is answered with its value (a JS result, JSON-encoded). */
    @Implements(WebView.class)
    public static class Page extends ShadowWebView {
        /**
         * Kept in insertion order, so when a script contains several keys, the first one added
         * answers. Being static, it is shared by every WebView and is cleared before each test.
         */
        static final Map<String, String> answers = new LinkedHashMap<>();

        /**
         * super runs first so the shadow's own handling of the script still happens. A matching
         * key answers the callback once and stops the loop; with no match, nothing more is
         * delivered from here.
         */
        @Implementation protected void evaluateJavascript(String js, ValueCallback<String> done) {
            super.evaluateJavascript(js, done);
            for (Map.Entry<String, String> e : answers.entrySet())
                if (js.contains(e.getKey())) { if (done != null) done.onReceiveValue(e.getValue()); return; }
        }
    }

    @Before public void fresh() {
        // answers is static and would otherwise carry canned page replies from one test into the
        // next.
        Page.answers.clear();
        TabsTest.freshProcess();
        org.robolectric.util.ReflectionHelpers.setStaticField(KnowledgeDb.class, "instance", null); // a new process's index
    }

    /** Types an address and lets the page load under title, as the WebView reports it. */
    static void visit(MainActivity a, String url, String title) {
        // Pressing Go on the address field takes the same path as a typed address, and the first
        // idle lets the tab start loading. The callbacks are then fired in a WebView's order:
        // title, start, finish. The last idle runs the main-thread work they posted, such as
        // recording history.
        a.urlEdit.setText(url);
        a.urlEdit.onEditorAction(EditorInfo.IME_ACTION_GO);
        ShadowLooper.idleMainLooper();
        WebView wv = a.tab().wv;
        shadowOf(wv).getWebChromeClient().onReceivedTitle(wv, title);
        shadowOf(wv).getWebViewClient().onPageStarted(wv, url, null);
        shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main thread until cond holds, while background threads finish their part. */
    static void until(BooleanSupplier cond) throws InterruptedException {
        // Up to 500 rounds of main-looper idling plus a 10 ms sleep, about five seconds, so
        // results that background threads post to the main thread get delivered. The closing
        // assertion fails with "timed out" if cond still does not hold.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", cond.getAsBoolean());
    }

    static void menu(MainActivity a, String... path) { ShieldTest.menu(a, path); }

    /** The page menu's row: Menu, This page, then label. */
    static void pageMenu(MainActivity a, String label) { menu(a, "This page", label); }

    /** Types into the Command Center and presses Go. */
    static void command(MainActivity a, String text) {
        // The text goes into the field hinted "Type a command", and the positive button submits
        // it; callers that expect a confirmation press positive again.
        TabsTest.type(a, "Type a command", text);
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
    }

    /**
     * texts reads every shown text in the top window; alertText does the same for the newest
     * AlertDialog only.
     */
    static String texts() { return ShieldTest.shown(ShieldTest.top()); }

    static String alertText() {
        return ShieldTest.shown(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView());
    }

    @Test public void commandCenterRunsTypedAndHinglishCommandsFromTheDoButtonMenuAndSettings() throws Exception {
        DlEngine.instance = null; // a new process's downloads
        MainActivity a = StartTest.start();
        // The DO button opens the Command Center. The Hinglish phrase is recognised as CREATE_TAB
        // and shown for confirmation, and the positive button then opens a second tab.
        TabsTest.tap(a, "DO: tell Rabex Browser what you want");
        command(a, "naya tab kholo");
        assertTrue(alertText(), alertText().contains("Recognized: CREATE_TAB"));
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, a.tabs.size());

        menu(a, "Command Center");
        command(a, "bookmarks");           // a module name opens that page
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts().contains("Bookmarks"));
        ShieldTest.back();

        // "download <link>": asked, then the New download sheet; Download saves the file from the server.
        DlHost.MediaStoreHost.install();
        // A local DlHost server serves the file for the download below.
        DlHost.Server server = new DlHost.Server(DlHost.bytes(5000, 1));
        ConnectivityManager cm = a.getSystemService(ConnectivityManager.class);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), PageToolsTest.caps(true)); // the phone is online
        menu(a, "Command Center");
        command(a, "download " + server.url("/file.bin"));
        // The first positive press runs the recognised rule, the next confirms "Download this
        // file?", and the third starts the download from the New download sheet.
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alertText(), alertText().contains("Download this file?"));
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        // The first entry in the download engine is awaited until COMPLETED and checked against
        // the requested address; the server is shut down only after that.
        DlCore.Item item = a.dl().e.all().get(0);
        DlHost.await("the file", () -> item.status == DlCore.COMPLETED);
        assertEquals(server.url("/file.bin"), item.url);
        server.web.shutdown();

        // The same Command Center opens from Settings.
        menu(a, "Settings", "Advanced & System", "Command Center");
        command(a, "frobnicate the quux");
        assertEquals("Unknown rule. No action taken. Use search web <words> for web search.", ShieldTest.toast(a));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing()); // the typed text stays for correction

        a.sp.edit().putBoolean("safeMode", true).apply(); // Safe mode turns every Labs switch off
        TabsTest.tap(a, "DO: tell Rabex Browser what you want");
        // With Safe mode on, the DO button shows a hint instead of the Command Center.
        assertTrue(alertText().contains("Turn on Command Center in Labs to use it."));
    }

    static final String SOLAR = "https://solar.example.in/panels"; // the WebView reports its address as title

    @Test public void localSearchFindsVisitedPagesFromTheAddressBarTheCommandCenterAndSuggestions() throws Exception {
        MainActivity a = StartTest.start();
        visit(a, SOLAR, "Solar panel prices");
        visit(a, "https://news.example.in/", "Morning news");
        // An empty task is submitted to Priv450.KDB and awaited, so the index work the visits
        // queued there has run before the searches below.
        Priv450.KDB.submit(() -> {}).get();

        a.urlEdit.requestFocus();
        a.urlEdit.setText("solar");               // history from the knowledge index suggests itself
        ShadowLooper.idleMainLooper();
        assertNotNull(StartTest.find(a.topSuggBox, SOLAR));

        // The @history prefix limits the search to history, so the news page is left out; tapping
        // the result opens it in the current tab.
        a.submitAddress("@history solar");
        ShadowLooper.idleMainLooper();
        String page = texts();
        assertTrue(page, page.contains(SOLAR) && !page.contains("news.example.in"));
        TabsTest.tap(a, SOLAR);
        assertEquals(SOLAR, a.tab().url);

        menu(a, "Command Center");
        // A history search with no match reports "Nothing found".
        command(a, "show history about zebras");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        assertTrue(alertText().contains("Nothing found"));
    }

    /** The app as Android starts it for intent, as a returning user. */
    static org.robolectric.android.controller.ActivityController<MainActivity> launch(Intent intent) {
        // The onboarding and intro flags are written with commit before the activity is built, so
        // launch goes straight to the browser. setup then takes the activity through create, start
        // and resume with the given intent.
        RuntimeEnvironment.getApplication().getSharedPreferences("uct", Context.MODE_PRIVATE).edit()
                .putBoolean("onboarded", true).putBoolean("welcomed", true).putBoolean(IntroOnce440.KEY, true).commit();
        org.robolectric.android.controller.ActivityController<MainActivity> c =
                org.robolectric.Robolectric.buildActivity(MainActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return c;
    }

    /** The text the app last handed to the share sheet. */
    static String shared(MainActivity a) {
        // The app starts a chooser whose EXTRA_INTENT carries the text; getNextStartedActivity
        // also removes it from the queue.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test public void timeMachineListsTodaysRecordsAndComparesAndRestoresPartOfASavedSession() throws Exception {
        MainActivity a = StartTest.start();
        visit(a, SOLAR, "Solar");
        // A saved session of two tabs, one of which is the page open now.
        SessionStore.save(a.sp, "Study", new JSONArray()
                .put(new JSONObject().put("url", "https://maps.example.in/").put("title", "Maps"))
                .put(new JSONObject().put("url", SOLAR).put("title", "Solar")), 0);
        menu(a, "Settings", "Advanced & System", "Time Machine");
        assertTrue(texts().contains("History: " + SOLAR));
        // Switching the period to Yesterday removes today's visit from the list.
        TabsTest.tap(a, "Period");
        TabsTest.pick("Yesterday");
        assertFalse(texts().contains("History: " + SOLAR));

        TabsTest.tap(a, "Saved session inspect / selected restore");
        TabsTest.pick("Study");
        // Compare lists the saved address that no open tab has, the maps page, and leaves out the
        // solar page that is already open.
        TabsTest.button(AlertDialog.BUTTON_NEUTRAL);               // compare with the open tabs
        assertTrue(alertText(), alertText().contains("Saved-only URLs\nhttps://maps.example.in/"));
        TabsTest.tap(a, "Saved session inspect / selected restore");
        TabsTest.pick("Study");
        // The first row, the maps page, is selected, previewed and opened, giving a second tab
        // that becomes current.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);              // preview
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);              // open selected
        assertEquals(2, a.tabs.size());
        assertEquals("https://maps.example.in/", a.tab().url);
    }

    @Test public void researchTopicCollectsSourcesNotesAndFieldsAndExportsMarkdownAndReadsProductData() throws Exception {
        MainActivity a = StartTest.start();
        visit(a, SOLAR, "Solar");
        menu(a, "Research");
        TabsTest.tap(a, "New research topic");
        // The topic gets a source from the open page, a note, and a comparison field for that
        // source, all of which the Markdown export must contain. The export begins with the topic
        // as a heading and then a fenced text block.
        TabsTest.type(a, "Topic, e.g. Best 3kW solar system", "Rooftop solar");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        TabsTest.tap(a, "Add this page as a source");
        TabsTest.tap(a, "Add my own note");
        TabsTest.type(a, null, "Check the subsidy");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        TabsTest.tap(a, "Add comparison field");
        TabsTest.pick(SOLAR);
        TabsTest.type(a, "Field name (user selected)", "Warranty");
        TabsTest.type(a, "Value copied/entered by you", "25 years");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        TabsTest.tap(a, "Export text / Markdown / PDF");
        TabsTest.pick("Markdown (share chooser)");
        String md = shared(a);
        assertTrue(md, md.startsWith("# Rooftop solar\n\n```text\n") && md.contains(SOLAR)
                && md.contains("Check the subsidy") && md.contains("Warranty") && md.contains("25 years"));

        // The product script is recognised by its "application/ld+json" text, and its answer is
        // JSON-quoted because evaluateJavascript delivers results JSON-encoded. The Product sits
        // inside an @graph array, with the brand as an object and offers as an array. The sheet
        // still reads name, brand and price, and marks the missing rating as not available.
        Page.answers.put("application/ld+json", JSONObject.quote(new JSONObject().put("title", "Solar kit").put("site", "solar.example.in")
                .put("ld", new JSONArray().put("{\"@graph\":[{\"@type\":\"Product\",\"name\":\"3kW kit\",\"brand\":{\"name\":\"SunCo\"},"
                        + "\"offers\":[{\"price\":\"99000\",\"priceCurrency\":\"INR\"}]}]}")).toString()));
        ShieldTest.back();
        pageMenu(a, "Product info");
        String facts = alertText();
        assertTrue(facts, facts.contains("Product: 3kW kit") && facts.contains("Brand: SunCo") && facts.contains("Price: 99000")
                && facts.contains("Rating: Not available on this page"));
    }

    @Test public void watchedPageIsCheckedInTheBackgroundAndAChangeIsReported() throws Exception {
        MockWebServer web = new MockWebServer();
        // body is a one-element array, so the dispatcher, which runs on the server's thread,
        // serves whatever the test last put there; any path but /deal gets 404.
        String[] body = {"<html><body><p>Solar kit 3kW</p><p>Price 99000 rupees</p><p>In stock now</p></body></html>"};
        web.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest r) {
                return "/deal".equals(r.getPath()) ? new MockResponse().setBody(body[0]) : new MockResponse().setResponseCode(404);
            }
        });
        web.start();
        // rabex.update.base points at the local server for this test only and is cleared in
        // finally.
        System.setProperty("rabex.update.base", web.url("/").toString());
        try {
            // Notification permission is granted so the change can be posted as a notification.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
            MainActivity a = StartTest.start();
            String url = web.url("/deal").toString();
            visit(a, url, "Deal");
            pageMenu(a, "Watch page");
            // Watching fetches the page in the background, so the test waits for the watch to be
            // saved; it then holds the three paragraphs as lines.
            until(() -> a.arr("watches").length() == 1);
            assertEquals(3, a.arr("watches").optJSONObject(0).optJSONArray("lines").length());

            // The new body changes the price and stock lines and keeps the first line.
            body[0] = "<html><body><p>Solar kit 3kW</p><p>Price 89000 rupees</p><p>Sold out</p></body></html>";
            // WorkerParameters is built through its non-public constructor (id, input data, an
            // int), so PageMonitorWorker can be made directly and its doWork run on this thread.
            // Only the class of the returned Result is compared with that of success().
            java.lang.reflect.Constructor<androidx.work.WorkerParameters> params = androidx.work.WorkerParameters.class
                    .getDeclaredConstructor(java.util.UUID.class, androidx.work.Data.class, int.class);
            params.setAccessible(true);
            assertEquals(androidx.work.ListenableWorker.Result.success().getClass(), new PageMonitorWorker(a.getApplicationContext(),
                    params.newInstance(java.util.UUID.randomUUID(), androidx.work.Data.EMPTY, 0)).doWork().getClass());
            JSONObject w = a.arr("watches").optJSONObject(0);
            assertTrue(w.optBoolean("changed"));
            // Only the two new lines are in the diff's added list; the unchanged first line is
            // not.
            assertEquals("[\"Price 89000 rupees\",\"Sold out\"]", w.optJSONObject("diff").optJSONArray("added").toString());
            NotificationManager nm = (NotificationManager) a.getSystemService(Context.NOTIFICATION_SERVICE);
            // The notification's text is the watched address, and the run state ends as Completed.
            assertEquals(url, shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentText());
            assertEquals("Completed", a.sp.getString("pmon_run_state", ""));

            menu(a, "Settings", "Advanced & System", "Mission Center");
            // Mission Center lists the watch by title, then host, and marks it Changed.
            assertTrue(texts(), texts().contains("Deal\n" + web.url("/").host() + " | Changed "));
        } finally {
            System.clearProperty("rabex.update.base");
            web.shutdown();
        }
    }

    @Test public void watchedHttpPageThatMovedToHttpsIsReadAtItsNewAddress() throws Exception {
        // The HTTPS server presents a generated certificate for localhost, and the plain server
        // answers with a 301 pointing to it.
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer secure = new MockWebServer();
        secure.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        secure.enqueue(new MockResponse().setBody("<html><body><p>Solar kit 3kW</p><p>In stock now</p></body></html>"));
        secure.start();
        MockWebServer plain = new MockWebServer();
        plain.enqueue(new MockResponse().setResponseCode(301).setHeader("Location", "https://localhost:" + secure.getPort() + "/deal"));
        plain.start();
        // The default SSL socket factory is replaced with one trusting that certificate, and
        // restored in finally so other tests get the previous one back.
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        try {
            // Passing needs Tools13.html to follow the 301 from http to https and read the secure
            // page, whose two paragraphs become lines.
            assertEquals("[Solar kit 3kW, In stock now]", Tools13.lines(Tools13.html(plain.url("/deal").toString())).toString());
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
            plain.shutdown();
            secure.shutdown();
        }
    }

    @Test public void memoryGoalsFrequentSitesAndUsageInsightsComeFromWhatTheUserDid() throws Exception {
        // launch returns the controller so the test can pause and resume. After the pause the
        // insight counters are in preferences, with three pages visited.
        org.robolectric.android.controller.ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        MainActivity a = c.get();
        visit(a, SOLAR, "Solar");
        visit(a, "https://solar.example.in/kits", "Kits");
        visit(a, "https://news.example.in/", "News");
        c.pause().resume();
        assertTrue(a.sp.contains("insSince"));
        assertEquals(3, a.sp.getLong("ins_pages", 0));

        menu(a, "Command Center");
        // Two positive presses: one runs the REMEMBER rule and one confirms. The stored value is
        // the text after "remember that".
        command(a, "remember that I like dark mode");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);            // run the recognised rule
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);            // remember it
        assertEquals("I like dark mode", a.arr("pmem").optJSONObject(0).optString("v"));

        menu(a, "Command Center");
        // The PLAN rule shows a plan, and doing it adds a goal named by the words after
        // "research".
        command(a, "research solar panels");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);            // the plan: do it
        assertEquals("solar panels", a.arr("goals").optJSONObject(0).optString("name"));
        menu(a, "Settings", "Advanced & System", "Goals and journeys");
        assertTrue(texts().contains("solar panels"));
        ShieldTest.back();
        TabsTest.tap(a, "Browser memory");
        String memory = texts();
        // Browser memory counts visits per host and lists the host with more visits first: the
        // solar host with two before the news host with one.
        assertTrue(memory, memory.indexOf("solar.example.in\n2 visits") < memory.indexOf("news.example.in\n1 visits"));
        ShieldTest.back();
        TabsTest.tap(a, "Usage insights");
        assertTrue(texts(), texts().contains("Pages visited\n3"));
    }

    /** The switch in the newest open window, found by the title of its row. */
    static void flip(MainActivity a, String title) {
        // Climbs from the row's title through its parents until it reaches a ViewGroup that
        // contains a CompoundButton. It then clicks that button and idles the looper so its
        // listener's work runs.
        View row = TabsTest.seek(a, title);
        while (!(row instanceof android.view.ViewGroup) || find(row, android.widget.CompoundButton.class) == null) row = (View) row.getParent();
        find(row, android.widget.CompoundButton.class).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Depth-first search: the view itself is checked first, then each child in order. The first
     * match is returned, or null when there is none.
     */
    static <T> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                T t = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (t != null) return t;
            }
        return null;
    }

    @Test public void sharedLinksOpenClipboardHistoryKeepsCopiesAndSiteDataAndPermissionsAreShown() throws Exception {
        // A shared text with words around a link opens just that link once "Open in new tab" is
        // picked.
        org.robolectric.android.controller.ActivityController<MainActivity> c = launch(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Look at https://deals.example.in/kit today"));
        MainActivity a = c.get();
        TabsTest.pick("Open in new tab");
        assertEquals("https://deals.example.in/kit", a.tab().url);

        menu(a, "Settings", "Advanced & System", "Clipboard history");
        flip(a, "Save clipboard history");
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        cm.setPrimaryClip(ClipData.newPlainText("", "https://copied.example.in/page"));
        // Losing and regaining window focus makes the app read the clipboard; only the link is
        // kept.
        c.windowFocusChanged(false).windowFocusChanged(true);
        cm.setPrimaryClip(ClipData.newPlainText("", "Your OTP is 482913"));   // a code is never kept
        c.windowFocusChanged(false).windowFocusChanged(true);
        JSONArray kept = a.arr("clipH");
        assertEquals(1, kept.length());
        assertEquals("https://copied.example.in/page", kept.optJSONObject(0).optString("s"));

        // The storage script is answered with counts: 2 local items of about 10 characters, and no
        // session items.
        Page.answers.put("localStorage.length", JSONObject.quote("{\"ln\":2,\"ls\":10,\"sn\":0,\"ss\":0}"));
        menu(a, "Settings", "Privacy tools", "Website data inspector");
        assertTrue(texts(), texts().contains("Local storage: 2 items, about 10 characters"));
        // A site permission is set so the audit has a row to show.
        a.pv().setSite("https://deals.example.in", 0, 2);
        menu(a, "Settings", "Privacy tools", "Permission audit");
        assertTrue(texts(), texts().contains("https://deals.example.in\nCamera: Block"));
    }

    @Test public void clearingBrowsingDataAndASitesDownloadGateFollowTheUsersChoices() {
        MainActivity a = StartTest.start();
        visit(a, SOLAR, "Solar");
        assertEquals(1, a.arr("history").length());
        menu(a, "Settings", "Privacy & Security", "Clear browsing data");
        TabsTest.pick("Quick clean (history, cookies, cache, closed tabs)");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, a.arr("history").length());
        // Quick clean empties history and reports how many categories it cleared.
        assertEquals("Cleared 5 categories", ShieldTest.toast(a));
        // Open dialogs are dismissed so later lookups reach the new windows.
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();

        pageMenu(a, "Permissions");
        TabsTest.tap(a, "Downloads");
        TabsTest.pick("Block");
        WebView wv = a.tab().wv;
        // The WebView's download listener is called directly. With downloads blocked for the site
        // it only shows a toast; set to Ask, it shows a confirmation naming the host.
        shadowOf(wv).getDownloadListener().onDownloadStart(SOLAR + "/brochure.pdf", "UA", null, "application/pdf", 1000);
        ShadowLooper.idleMainLooper();
        assertEquals("Downloads are blocked for solar.example.in. Change it in Site permissions.", ShieldTest.toast(a));
        TabsTest.tap(a, "Downloads");
        TabsTest.pick("Ask");
        shadowOf(wv).getDownloadListener().onDownloadStart(SOLAR + "/brochure.pdf", "UA", null, "application/pdf", 1000);
        ShadowLooper.idleMainLooper();
        assertTrue(alertText().contains("Download from solar.example.in?"));

        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();

        menu(a, "Settings", "Privacy & Security");
        // Turning off "Save browsing history" means the next visit adds nothing.
        flip(a, "Save browsing history");
        ShieldTest.back();
        visit(a, SOLAR + "/offers", "Offers");
        assertEquals(0, a.arr("history").length());
    }

    @Test public void installingAWebAppChecksItsHttpsManifestAndIconThenPinsAndListsItAndImagesOpenInTheViewer() throws Exception {
        HeldCertificate cert = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        MockWebServer web = new MockWebServer();
        web.useHttps(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(), false);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The icon is a blank 48 × 48 PNG; the manifest's start_url is relative, and any other
        // path gets 404.
        Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        web.setDispatcher(new okhttp3.mockwebserver.Dispatcher() {
            @Override public MockResponse dispatch(okhttp3.mockwebserver.RecordedRequest r) {
                if ("/app.webmanifest".equals(r.getPath())) return new MockResponse().setBody("{\"name\":\"Solar Planner\","
                        + "\"short_name\":\"Solar\",\"start_url\":\"/start\",\"display\":\"standalone\","
                        + "\"icons\":[{\"src\":\"/icon.png\",\"sizes\":\"48x48\"}]}");
                if ("/icon.png".equals(r.getPath())) return new MockResponse().setBody(new okio.Buffer().write(png.toByteArray()));
                return new MockResponse().setResponseCode(404);
            }
        });
        web.start();
        SSLSocketFactory old = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(new HandshakeCertificates.Builder()
                .addTrustedCertificate(cert.certificate()).build().sslSocketFactory());
        try {
            MainActivity a = StartTest.start();
            String site = web.url("/").toString();
            visit(a, site, "Solar");
            // The manifest-link script is answered with the manifest's absolute address and the
            // page title, and the "__rsw" script is answered "no".
            Page.answers.put("link[rel=manifest]", JSONObject.quote(new JSONObject().put("m", site + "app.webmanifest")
                    .put("i", "").put("t", "Solar").put("c", "").toString()));
            Page.answers.put("__rsw", "\"no\"");
            pageMenu(a, "Install web app");
            // The manifest and icon are fetched off the main thread, so the test waits for the
            // confirmation dialog.
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && alertText().contains("Add web app shortcut"));
            assertTrue(alertText(), alertText().contains("Valid web app manifest found"));
            TabsTest.button(AlertDialog.BUTTON_POSITIVE);
            android.content.pm.ShortcutManager sm = a.getSystemService(android.content.pm.ShortcutManager.class);
            // The pinned shortcut opens start_url resolved against the site, so "/start" becomes
            // site + "start".
            assertEquals(site + "start", sm.getPinnedShortcuts().get(0).getIntent().getDataString());
            menu(a, "Settings", "Home, tabs & toolbar", "Web apps");
            assertTrue(texts(), texts().contains("Solar\nlocalhost"));
            for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();

            WebView wv = a.tab().wv;
            // The hit test reports an image at the icon's address, and the long press opens the
            // image menu. The viewer loads the image in the background, so the test waits for the
            // loading status to hide before saving.
            shadowOf(wv).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, site + "icon.png"));
            shadowOf(wv).getOnLongClickListener().onLongClick(wv); // the WebView hands a long press to its listener
            ShadowLooper.idleMainLooper();
            TabsTest.tap(a, "View image");
            View status = TabsTest.seek(a, "Loading image...");
            until(() -> status.getVisibility() == View.GONE);
            TabsTest.tap(a, "Save");
            assertEquals("Saved to Pictures/UCTurbo", ShieldTest.toast(a));
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(old);
            web.shutdown();
        }
    }

    @Test public void searchEverythingOpensATypedAddressAsTyped() {
        MainActivity a = StartTest.start();
        // The address keeps its path and letter case when opened from Search everything.
        a.tl().search(null, "example.org/Docs/Guide.html");
        ShadowLooper.idleMainLooper();
        TabsTest.tap(a, "Open example.org/Docs/Guide.html");
        assertTrue(a.tab().url, a.tab().url.endsWith("example.org/Docs/Guide.html"));
    }

    @Test public void smartQrScanOffersTheRightActionAndAQrOfATextIsShared() throws Exception {
        MainActivity a = StartTest.start();
        menu(a, "My Tools", "QR Code Generator");
        TabsTest.tap(a, "Scan a QR code");
        // Scanning starts ScanActivity for a result, whose "text" extra carries the payload.
        org.robolectric.shadows.ShadowActivity.IntentForResult scan = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ScanActivity.class.getName(), scan.intent.getComponent().getClassName());
        shadowOf(a).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("text", "upi://pay?pa=kirana@okbank&pn=Kirana%20Store&am=250"));
        ShadowLooper.idleMainLooper();
        String sheet = texts();
        // The sheet shows the payee name with %20 decoded and the amount with the rupee sign.
        assertTrue(sheet, sheet.contains("UPI payment") && sheet.contains("Kirana Store") && sheet.contains("\u20b9 250"));
        TabsTest.tap(a, "Pay with UPI app");
        // Pay hands the original payload, unchanged, to a chooser. Clearing started activities
        // makes the later wait see only the share chooser.
        Intent pay = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        shadowOf(a).clearNextStartedActivities();
        assertEquals("upi://pay?pa=kirana@okbank&pn=Kirana%20Store&am=250", pay.getDataString());

        menu(a, "My Tools", "QR Code Generator");
        TabsTest.type(a, "Link or text", "WIFI:S:Home;T:WPA;P:secret123;;");
        TabsTest.tap(a, "Make QR code");
        TabsTest.tap(a, "Share");
        // The QR image is shared after work that finishes later, so the test polls until a chooser
        // is started.
        until(() -> shadowOf(a).peekNextStartedActivity() != null && Intent.ACTION_CHOOSER.equals(shadowOf(a).peekNextStartedActivity().getAction()));
        Intent send = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
    }

    @Test public void healthStorageOfflineAndCleanupCentresOpenFromSettings() throws Exception {
        DlEngine.instance = null; // a new process's downloads
        MainActivity a = StartTest.start();
        menu(a, "Settings", "Advanced & System", "Diagnostics");
        assertTrue(texts().contains("Performance samples"));
        // A 4,096-byte file in the cache directory. After the first check box in the cleanup
        // window is ticked and deletion is confirmed, the file is gone.
        java.io.File junk = new java.io.File(a.getCacheDir(), "junk.bin");
        java.nio.file.Files.write(junk.toPath(), new byte[4096]);
        menu(a, "Settings", "Downloads & Files", "Offline files");
        assertNotNull(TabsTest.seek(a, "Offline files"));
        menu(a, "Settings", "Downloads & Files", "Storage and cleanup", "Old storage settings", "Storage cleanup");
        find(TabsTest.seek(a, "Delete selected").getRootView(), android.widget.CheckBox.class).performClick();
        TabsTest.tap(a, "Delete selected");
        TabsTest.button(AlertDialog.BUTTON_POSITIVE);
        assertFalse(junk.exists());
    }

    @Test public void voiceCommandsUseTheChosenRecogniserLanguageAndRunWhatWasSaid() {
        MainActivity a = StartTest.start();
        menu(a, "Settings", "Sound & Accessibility", "Voice search language");
        // Choosing Hindi sets hi-IN on the recogniser intent. The spoken "naya tab" then runs like
        // the typed command and opens a second tab.
        TabsTest.pick("\u0939\u093f\u0928\u094d\u0926\u0940 (Hindi)");
        TabsTest.tap(a, "Voice commands");
        org.robolectric.shadows.ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        assertEquals("hi-IN", ask.intent.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ArrayList<String> said = new ArrayList<>();
        said.add("naya tab");
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, said));
        ShadowLooper.idleMainLooper();
        assertEquals(2, a.tabs.size());
    }
}
