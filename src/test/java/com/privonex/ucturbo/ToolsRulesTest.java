/*
 * Checks the rule helpers behind the browser's tools by calling them directly rather than through
 * menus. It covers command detection after Hindi and Hinglish phrases are mapped to English, local
 * search over history and the knowledge index, and QR payload parsing. It also covers page-change
 * comparison with alert throttling and retry policy, product fields from a page's structured data,
 * page-range parsing, clipboard privacy and timeline ranges. Only the local-search and page-range
 * tests build an activity, through StartTest.start(); the rest use static methods or objects made
 * with a null argument. Before each test the process-wide state is reset, so a knowledge index
 * left by an earlier test cannot change counts or results here.
 */
package com.privonex.ucturbo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the tools rest on: command matching, local search words, QR payloads, page-change checks, product data. */
@RunWith(RobolectricTestRunner.class)
public class ToolsRulesTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000). It dates a history row to the previous day
     * and sets the seven-day clipboard boundary.
     */
    static final long DAY = 86_400_000L;

    /**
     * Clearing KnowledgeDb's static instance makes the next KnowledgeDb.get build a new index;
     * without it, rows indexed by another test would be counted by db.count() below.
     */
    @org.junit.Before public void freshProcess() {
        TabsTest.freshProcess();
        org.robolectric.util.ReflectionHelpers.setStaticField(KnowledgeDb.class, "instance", null);
    }

    /**
     * Text goes through CmdHindi444.en before Cmd.detect, so Devanagari and Hinglish phrasings
     * reach the rules as English. A Cmd built with a null argument is enough here, and the
     * result's name() is what the cases compare.
     */
    static String intent(String typed) { return new Cmd(null).detect(CmdHindi444.en(typed)).name(); }

    @Test public void commandRulesPutEnglishHindiAndHinglishPhrasingsOnTheSameActionsInRuleOrder() {
        String[][] cases = {
                {"example.com/deals", "OPEN_URL"}, {"remember that my city is Pune", "REMEMBER"},
                {"my goals", "SHOW_GOALS"}, {"what was i reading yesterday", "TIME_MACHINE"},
                {"इस पेज पर नज़र रखो", "WATCH_PAGE"}, {"is page par nazar rakho", "WATCH_PAGE"},
                {"क्या यह साइट सुरक्षित है?", "SHOW_GUARDIAN"}, {"research solar panels", "PLAN"},
                {"switch to youtube", "SWITCH_TAB"}, {"save workspace Study", "CREATE_WORKSPACE"},
                {"band tab wapas lao", "OPEN_LAST_SESSION"}, {"नया टैब", "CREATE_TAB"},
                {"close tab", "CLOSE_TAB"}, {"close all tabs", "SEARCH_FILES"}, // "tab" is a whole word
                {"नोट दूध लाना", "CREATE_NOTE"}, {"download https://x.example/a.zip", "DOWNLOAD"},
                {"open downloads", "SEARCH_FILES"}, {"google solar", "SEARCH_WEB"}, {"blorp", "UNKNOWN"}};
        // The typed text is also the assertion message, so a failure names the phrase whose action
        // differs.
        for (String[] c : cases) assertEquals(c[0], c[1], intent(c[0]));
        // Cmd.module takes the page name that follows "open", so "open downloads" yields
        // "downloads".
        assertEquals("downloads", Cmd.module("open downloads"));
        // routePermission maps an area word to an action; "storage" lands on file search rather
        // than a screen of its own.
        assertEquals("SHOW_MISSIONS", Cmd.routePermission("missions"));
        assertEquals("SEARCH_FILES", Cmd.routePermission("storage"));
        assertEquals("xnaya tab", CmdHindi444.en("xnaya tab")); // a phrase counts only at a word start
        // A null input becomes the empty string, so detection downstream always gets a string.
        assertEquals("", CmdHindi444.en(null));
        assertEquals("close tab", CmdHindi444.en("यह टैब बंद करो")); // the longer phrase, whole
    }

    @Test public void localSearchReadsDayAndFileTypeWordsAndHonoursPauseAndExclusions() throws Exception {
        MainActivity a = StartTest.start();
        long now = System.currentTimeMillis();
        // Two rows are stamped now and one a day earlier, so the day words below can split them.
        // The first address ends in .pdf for the file-type word.
        a.save("history", new JSONArray()
                .put(new JSONObject().put("url", "https://a.example/solar-report.pdf").put("title", "Solar report").put("t", now - DAY))
                .put(new JSONObject().put("url", "https://b.example/solar").put("title", "Solar news").put("t", now))
                .put(new JSONObject().put("url", "https://c.example/wind").put("title", "Wind").put("t", now)));
        Index idx = new Index(a);
        // "yesterday" narrows to rows from the previous day and "today" to rows from today, each
        // also matching "solar". "my pdfs" matches by the address's file type, not by a title
        // word.
        assertEquals(Arrays.asList("Solar report"), titles(idx.search("show yesterday solar", 10)));
        assertEquals(Arrays.asList("Solar news"), titles(idx.search("today solar", 10)));
        assertEquals(Arrays.asList("Solar report"), titles(idx.search("my pdfs", 10)));
        // An empty query returns every entry; containsAll is used, so extra entries in the result
        // would not fail the check.
        assertTrue(titles(idx.search("", 10)).containsAll(Arrays.asList("Solar report", "Solar news", "Wind")));
        // kEx_History drops history from results. Then, with the exclusion lifted, kIndexOn false
        // pauses search; both cases give an empty list.
        a.sp.edit().putBoolean("kEx_History", true).apply();
        assertTrue(idx.search("solar", 10).isEmpty());
        a.sp.edit().putBoolean("kEx_History", false).putBoolean("kIndexOn", false).apply();
        assertTrue(idx.search("solar", 10).isEmpty());

        // buildMatch keeps the word characters of each token and adds a trailing * for prefix
        // matching, so "c++" becomes "c*" and "rocks!" becomes "rocks*". A query with no word
        // characters gives null.
        assertEquals("c* rocks*", KnowledgeDb.buildMatch("c++ rocks!"));
        assertNull(KnowledgeDb.buildMatch(" !! "));
        KnowledgeDb db = KnowledgeDb.get(a);
        // The index is switched back on before rows are added, having been left off by the pause
        // check above.
        a.sp.edit().putBoolean("kIndexOn", true).apply();
        db.index("bookmark", "Solar kits", "https://b.example/kits", "", 5);
        db.index("bookmark", "Solar kits again", "https://b.example/kits", "", 6); // one row per kind and address
        db.index("history", "Solar blog", "https://b.example/blog", "", 7);
        // Two rows: the repeated bookmark address keeps a single row, plus the history row.
        assertEquals(2, db.count());
        // The prefix "sol" matches the Solar titles through the * that buildMatch appends.
        assertEquals("https://b.example/blog", db.search("sol", 5).get(0).url); // newest first
        a.sp.edit().putBoolean("kEx_History", true).apply();
        // With history excluded, only the bookmark row remains.
        assertEquals(1, db.search("solar", 5).size());
        assertEquals(1, db.search("solar", 1).size()); // the newer, excluded row takes no place in the limit
        // A lone quote leaves no word to match and gives an empty list rather than an exception.
        assertTrue(db.search("\"", 5).isEmpty());
    }

    static List<String> titles(List<Index.Entry> es) {
        java.util.ArrayList<String> out = new java.util.ArrayList<>();
        for (Index.Entry e : es) out.add(e.title);
        return out;
    }

    @Test public void qrPayloadsAreReadByKindAndBrokenOnesWarn() {
        // Backslash escapes let ; and : appear inside values, so "Home \;Net" reads as "Home ;Net"
        // and "pa\:ss" as "pa:ss".
        SmartQr435.Result w = SmartQr435.parse("WIFI:T:WPA;S:Home \\;Net;P:pa\\:ss;H:true;;");
        assertEquals(SmartQr435.WIFI, w.kind);
        assertEquals("Home ;Net", w.get("ssid"));
        assertEquals("pa:ss", w.get("password"));
        assertEquals(SmartQr435.TEL, SmartQr435.parse("tel:+919876543210").kind);
        // In SMSTO the text after the second colon is the body.
        SmartQr435.Result sms = SmartQr435.parse("SMSTO:+919876543210:Running late");
        assertEquals("Running late", sms.get("body"));
        assertEquals("Hi \uD83D\uDE00", SmartQr435.parse("sms:+919876543210?body=Hi%20\uD83D\uDE00").get("body")); // an emoji stays whole
        // MATMSG is read as mail, with the TO field collected in emails.
        SmartQr435.Result mail = SmartQr435.parse("MATMSG:TO:a@example.in;SUB:Hi;BODY:See you;;");
        assertEquals(SmartQr435.MAIL, mail.kind);
        assertEquals(Arrays.asList("a@example.in"), mail.emails);
        // A vCard's FN line gives the name field.
        SmartQr435.Result card = SmartQr435.parse("BEGIN:VCARD\nVERSION:3.0\nFN:Asha Rao\nTEL;TYPE=CELL:+919876543210\nEMAIL:asha@example.in\nEND:VCARD");
        assertEquals(SmartQr435.CONTACT, card.kind);
        assertEquals("Asha Rao", card.get("name"));
        assertEquals(SmartQr435.GEO, SmartQr435.parse("geo:18.52,73.85?q=Shaniwar+Wada").kind);
        assertEquals(SmartQr435.WHATSAPP, SmartQr435.parse("https://wa.me/919876543210?text=Hi").kind);
        assertEquals(SmartQr435.TEXT, SmartQr435.parse("just words").kind);

        SmartQr435.Result upi = SmartQr435.parse("upi://pay?pa=@bank&am=1e5&am=9&cu=USD");
        assertFalse(upi.valid);
        assertEquals(4, upi.warnings.size()); // no UPI id, odd amount, not INR, a repeated key
        // amountOk accepts a positive decimal and rejects an amount that is zero, even when
        // written with decimals.
        assertTrue(SmartQr435.amountOk("100.5"));
        assertFalse(SmartQr435.amountOk("0.00"));
    }

    @Test public void pageChangesCountOnlyRealContentAndNoisyPagesAlertOncePerDay() throws Exception {
        // Navigation and script content, clock times, "ago" stamps, view counts, the short "ok"
        // line and a repeated line are all dropped, and &amp; is decoded; only two lines remain.
        List<String> lines = Tools13.lines("<nav>Menu Home</nav><p>Solar kit 3kW</p><p>Updated 10:45</p>"
                + "<p>3 hours ago</p><p>1,234 views</p><p>ok</p><p>Solar kit 3kW</p><script>var x=1;</script><p>Price &amp; offers</p>");
        assertEquals(Arrays.asList("Solar kit 3kW", "Price & offers"), lines);
        // The price is taken from a JSON "price" field and kept as written, comma and decimals
        // included.
        assertEquals("1,299.00", Tools13.price("{\"price\": \"1,299.00\"}"));

        // w holds a watch's last lines and price. compare reports false for a single added line
        // but true when the price differs, and then stores the new price in w, as the next
        // assertion shows.
        JSONObject w = new JSONObject().put("lines", new JSONArray(Arrays.asList("one line", "two line"))).put("price", "100");
        assertFalse(PageMonitorStore.compare(w, Arrays.asList("one line", "two line", "new line"), "", 1)); // one line added
        assertTrue(PageMonitorStore.compare(w, Arrays.asList("one line", "two line"), "90", 2));  // the price moved
        assertEquals("90", w.optString("price"));

        // The watch is saved under "watches" in the "pm" preferences with t 7, which apply
        // receives as the id "7"; commit writes it before apply reads it.
        android.content.SharedPreferences p = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("pm", 0);
        p.edit().putString("watches", new JSONArray().put(new JSONObject().put("url", "https://x.example/").put("t", 7)
                .put("lines", new JSONArray())).toString()).commit();
        int alerts = 0;
        // Every round returns entirely new lines, so every round is a change. The times 1000 to
        // 1007 ms all fall within one day, so after the fourth alert the rest are held back.
        for (int i = 0; i < 8; i++) {
            List<String> now = Arrays.asList("a" + i, "b" + i);
            if (PageMonitorStore.apply(p, "7", "https://x.example/", new PageMonitorFetch.Result(true, "", now, ""), 1000 + i)) alerts++;
        }
        assertEquals(4, alerts); // from the fifth change in a row the page is noisy: one alert a day at most
        // A result for an address other than the watch's URL raises no alert.
        assertFalse(PageMonitorStore.apply(p, "7", "https://moved.example/", new PageMonitorFetch.Result(true, "", lines, ""), 2000));
        // A failed fetch stores its error text on the watch, which load reads back.
        PageMonitorStore.apply(p, "7", "https://x.example/", new PageMonitorFetch.Result(false, "HTTP 503", lines, ""), 3000);
        assertEquals("HTTP 503", PageMonitorStore.load(p).get(0).err);

        // HTTP 503 and socket timeouts count as transient and HTTP 404 does not. At MAX_ATTEMPTS
        // no retry is made even with true as the first argument, and the backoff for attempt 2 is
        // 120,000 ms.
        assertTrue(PageMonitorRunPolicy.transientError("HTTP 503"));
        assertTrue(PageMonitorRunPolicy.transientError("SocketTimeoutException"));
        assertFalse(PageMonitorRunPolicy.transientError("HTTP 404"));
        assertFalse(PageMonitorRunPolicy.retry(true, PageMonitorRunPolicy.MAX_ATTEMPTS));
        assertEquals(120_000L, PageMonitorRunPolicy.backoffMs(2));
        assertEquals(0, PageMonitorRunPolicy.cursor(5, 3));
        // A non-HTTP scheme is refused with "Unsupported address" in the result.
        assertEquals("Unsupported address", PageMonitorFetch.get("ftp://x.example/", 1000).error);
    }

    @Test public void productFactsComeOnlyFromThePagesOwnData() throws Exception {
        Tools13 t = new Tools13(null);
        // The JSON-LD block lists Product among several types. Its AggregateOffer's lowPrice
        // becomes the price, the availability URL is cut to its last part, and ratingCount becomes
        // reviews.
        JSONObject agg = t.product(new JSONObject().put("site", "shop").put("ld", new JSONArray()
                .put("{\"@type\":[\"Thing\",\"Product\"],\"name\":\"Kit\",\"offers\":{\"@type\":\"AggregateOffer\",\"lowPrice\":\"500\","
                        + "\"availability\":\"https://schema.org/InStock\"},\"aggregateRating\":{\"ratingValue\":\"4.5\",\"ratingCount\":\"12\"}}")));
        assertEquals("500", agg.optString("price"));
        assertEquals("InStock", agg.optString("availability"));
        assertEquals("12", agg.optString("reviews"));
        // When the ld entry is not JSON, the page's own title, ogType product, price and currency
        // fields fill the product.
        JSONObject og = t.product(new JSONObject().put("title", "Lamp").put("ogType", "product").put("price", "20")
                .put("currency", "USD").put("ld", new JSONArray().put("not json")));
        assertEquals("Lamp", og.optString("name"));
        assertEquals("USD", og.optString("currency"));
        // A page with no product data yields an object without a name.
        assertFalse(t.product(new JSONObject().put("title", "Blog").put("ld", new JSONArray())).has("name"));
        JSONObject later = t.product(new JSONObject().put("site", "shop").put("ld", new JSONArray()
                .put("{\"@type\":").put("{\"@type\":\"Product\",\"name\":\"Kit\"}"))); // a broken block, then the product
        assertEquals("Kit", later.optString("name"));
        assertEquals("shop", later.optString("site"));
        // "null", which evaluateJavascript delivers for a script with no value, parses to an empty
        // object.
        assertEquals("{}", BrowserEngine.WebViewEngine.parse("null").toString());
    }

    @Test public void pageSpecUpToTheLargestNumberStopsAtTheLastPage() throws Exception {
        Tools7 t = StartTest.start().t7();
        String[] kept = new String[1];
        // The range ends at Integer.MAX_VALUE, and pages runs on a daemon thread joined for at
        // most 10 s. A loop that never ends therefore leaves kept[0] null and fails the assertion
        // instead of hanging the run. For 3 pages, page 1 is out and pages 2 and 3 are in.
        Thread th = new Thread(() -> kept[0] = Arrays.toString(t.pages("2-2147483647", 3)));
        th.setDaemon(true);
        th.start();
        th.join(10_000);
        assertEquals("[false, true, true]", kept[0]);
    }

    @Test public void privacyRulesKeepCodesCardsAndPaymentsAway() {
        // Card numbers count as sensitive only when they pass the Luhn check, so changing the last
        // digit clears the match. One-time codes count too; plain links do not.
        assertTrue(ClipboardPolicy.sensitive("4111 1111 1111 1111"));   // passes the Luhn check
        assertFalse(ClipboardPolicy.sensitive("4111 1111 1111 1112"));
        assertTrue(ClipboardPolicy.sensitive("Your OTP is 482913"));
        assertFalse(ClipboardPolicy.sensitive("https://copied.example.in/page"));
        // Expiry is strictly after seven days: exactly 7 × DAY is still kept.
        assertTrue(ClipboardPolicy.expired(0, 7 * DAY + 1));
        assertFalse(ClipboardPolicy.expired(0, 7 * DAY));
        // needsYou is true for a buying task and false for research.
        assertTrue(new Tools20(null).needsYou("buy the cheapest phone"));
        assertFalse(new Tools20(null).needsYou("research phones"));

        TimeZone ist = TimeZone.getTimeZone("Asia/Kolkata");
        long wed = 1_765_960_200_000L; // Wednesday 17 Dec 2025, 14:00 IST
        // Range 2 is a week from Monday midnight in the given zone, and range 1 spans one day.
        // Range 4 gives Long.MIN_VALUE as its start.
        long[] week = TimelineRange.range(2, wed, 0, ist);
        assertEquals(1_765_737_000_000L, week[0]); // Monday 00:00 IST
        assertEquals(week[0] + 7 * DAY, week[1]);
        long[] yesterday = TimelineRange.range(1, wed, 0, ist);
        assertEquals(yesterday[0] + DAY, yesterday[1]);
        assertEquals(Long.MIN_VALUE, TimelineRange.range(4, wed, 0, ist)[0]);
    }
}
