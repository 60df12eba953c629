/*
 * Static helpers that the browser's activity and tabs call for network state, error pages,
 * automatic reloads, update installs and hand-written URL parsing. A failed load gets its text
 * from reason() and may get a VPN-off link from withVpnButton(). afterError() then either arms a
 * Pending default-network callback when offline, or schedules a backoff reload. Both paths record
 * each automatic reload in AUTO, so a later failure of the same address counts as the next
 * attempt. PENDING, AUTO and AUTO_URL are weak-keyed per tab and locked by synchronizing on the
 * map itself, and every delayed reload runs through the lazily created main-thread handler.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLException;

final class Net450 {
    private Net450() {}

    // ---- main-thread handler, created lazily ----
    private static Handler mainHandler;

    /**
     * Built on first use. The runnables posted through it by action(), afterError() and Pending
     * run on the main looper, which is the thread WebView calls must be made on.
     */
    static Handler ui() {
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    static final boolean PSL = true;

    /**
     * site() looks up every dot-separated tail of a host in this set, so entries must be lowercase
     * with no leading or trailing dot. A host equal to an entry is returned unchanged as its own
     * site.
     */
    static final Set<String> SUFFIX = new HashSet<>(Arrays.asList(
        // Compound country endings (ccTLD second levels) -- needed for
        // correct registrable-domain grouping in site().
        "co.in", "gov.in", "org.in", "net.in", "ac.in", "edu.in",
        "res.in", "nic.in", "firm.in", "gen.in", "ind.in", "mil.in",
        "ernet.in",
        "co.uk", "org.uk", "gov.uk", "ac.uk", "me.uk",
        "com.au", "net.au", "org.au", "gov.au", "edu.au", "co.nz",
        "co.jp", "ne.jp", "or.jp", "com.br", "com.cn", "com.sg",
        "com.my", "co.za", "com.pk", "com.bd", "com.np", "com.lk",
        "com.tr", "com.mx", "com.ar", "co.id", "co.kr", "com.hk",
        "com.tw", "com.sa", "com.eg", "com.ng", "co.ke", "com.ph",
        "com.vn", "co.th", "gov.pk", "edu.pk",
        // Common private suffixes where independent users rent
        // subdomains -- each subdomain counts as its own site.
        "blogspot.com", "blogspot.in", "github.io", "gitlab.io",
        "cloudfront.net", "amazonaws.com", "s3.amazonaws.com",
        "compute.amazonaws.com", "compute-1.amazonaws.com",
        "elb.amazonaws.com", "appspot.com", "herokuapp.com",
        "netlify.app", "vercel.app", "pages.dev", "workers.dev",
        "firebaseapp.com", "web.app", "azurewebsites.net",
        "azureedge.net", "wordpress.com", "onrender.com",
        "fly.dev", "glitch.me", "akamaized.net", "fastly.net",
        "b-cdn.net", "r2.dev", "ngrok.io", "ngrok-free.app",
        "000webhostapp.com", "weebly.com", "wixsite.com"));

    /** Single daemon thread for loading the advanced shield rules. */
    static final ExecutorService SHIELD_IO = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "advanced-rules-load");
        // Being a daemon, an unfinished rules load does not keep the JVM alive. Priority 4 is one
        // step below Thread.NORM_PRIORITY.
        t.setDaemon(true);
        t.setPriority(4);
        return t;
    });

    static void shieldLoad(Runnable task) {
        // The executor has one thread, so queued load tasks run one at a time in submission order
        // and never overlap.
        SHIELD_IO.execute(task);
    }

    /**
     * Empty values force the first dayKey() call to compute. dayEnd holds the local-midnight
     * instant after which the key is recomputed.
     */
    private static String dayKey = "";
    private static long dayEnd;
    private static String prunedDay = "";

    /** Today's yyyyMMdd in the default zone, cached until local
     *  midnight. */
    static synchronized String dayKey() {
        long now = System.currentTimeMillis();
        if (now >= dayEnd || dayKey.isEmpty()) {
            java.util.Calendar c = java.util.Calendar.getInstance();
            c.setTimeInMillis(now);
            // Calendar.MONTH is zero-based, hence the +1. The format always yields eight digits,
            // with month and day zero-padded.
            dayKey = String.format(Locale.US, "%04d%02d%02d",
                c.get(java.util.Calendar.YEAR),
                c.get(java.util.Calendar.MONTH) + 1,
                c.get(java.util.Calendar.DAY_OF_MONTH));
            // Zeroing hour through millisecond and adding one day gives the next local midnight.
            // For example, at 15:30 the fields reset to 00:00 of the same day and the add moves to
            // 00:00 the next day; Calendar carries the roll into the next month or year.
            c.set(java.util.Calendar.HOUR_OF_DAY, 0);
            c.set(java.util.Calendar.MINUTE, 0);
            c.set(java.util.Calendar.SECOND, 0);
            c.set(java.util.Calendar.MILLISECOND, 0);
            c.add(java.util.Calendar.DAY_OF_YEAR, 1);
            dayEnd = c.getTimeInMillis();
        }
        return dayKey;
    }

    /** True once for each new day key. */
    static synchronized boolean pruneDue(String dk) {
        // Only the last key is remembered. Passing dayKey() each time gives one true per day, with
        // false on repeats and on null.
        if (dk == null || dk.equals(prunedDay)) return false;
        prunedDay = dk;
        return true;
    }

    /** A 1x1 transparent GIF. */
    static final byte[] GIF = new byte[] {
        0x47,0x49,0x46,0x38,0x39,0x61,        // GIF89a
        0x01,0x00,0x01,0x00,                  // 1x1
        (byte)0x80,0x00,0x00,                 // packed: global color table on, 2 colors
        0x00,0x00,0x00,                       // color 0: black
        (byte)0xFF,(byte)0xFF,(byte)0xFF,     // color 1: white
        0x21,(byte)0xF9,0x04,(byte)0x01,       // GCE block, transparency on
        0x00,0x00,                            // delay
        0x00,                                 // transparent color index
        0x00,                                 // block terminator
        0x2C,0x00,0x00,0x00,0x00,             // image descriptor at 0,0
        0x01,0x00,0x01,0x00,                  // 1x1
        0x00,                                 // packed: no local color table
        0x02,0x02,0x44,0x01,0x00,             // min code size 2, 2-byte data sub-block, terminator
        0x3B                                  // trailer
    };

    /**
     * Each call wraps the shared array in a new stream, so every reader starts at position zero
     * with its own cursor.
     */
    static InputStream gif() { return new ByteArrayInputStream(GIF); }

    /** Capabilities of the network chosen by Net447.pick among all
     *  networks; null when none is picked or on any failure. */
    static android.net.NetworkCapabilities under(Context ctx) {
        // Reads the capabilities of every network into parallel arrays. A network whose lookup
        // throws keeps a null slot and zero bits, and Net447.pick chooses an index from the bits.
        // Any outer failure, including a missing service, returns null.
        try {
            ConnectivityManager cm = (ConnectivityManager)
                ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            Network[] nets = cm.getAllNetworks();
            int[] bits = new int[nets.length];
            android.net.NetworkCapabilities[] caps = new android.net.NetworkCapabilities[nets.length];
            for (int i = 0; i < nets.length; i++) {
                try {
                    caps[i] = cm.getNetworkCapabilities(nets[i]);
                    bits[i] = Net447.bits(caps[i]);
                } catch (Throwable ignored) {}
            }
            // A negative index means no network was picked.
            int i = Net447.pick(bits);
            return i >= 0 ? caps[i] : null;
        } catch (Throwable t) { return null; }
    }

    /**
     * Wi-Fi is tested before cellular and ethernet, so a network with several transports takes the
     * first matching name. Null capabilities give "Other".
     */
    static String transportName(android.net.NetworkCapabilities caps) {
        if (caps == null) return "Other";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI)) return "Wi-Fi";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)) return "Mobile";
        if (caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET)) return "Ethernet";
        return "Other";
    }

    /**
     * A saved "Other" is replaced by the live transport of the picked network; any other saved
     * label is kept. Base and suffix are translated separately, and the suffix depends on whether
     * the app's own VPN reports itself on.
     */
    static String vpnType(Context ctx, String saved) {
        String base = UiText.t("Other".equals(saved)
            ? transportName(under(ctx)) : saved);
        return base + UiText.t(vpnOwnOn() ? " + Rabex VPN" : " + another VPN app");
    }

    // ---- network snapshot line ----
    static String snap(String kind, boolean internet, boolean validated,
                       boolean captive, boolean metered) {
        // Each label and each yes/no is translated on its own, then joined with " | ". Translation
        // keys therefore stay per label rather than per whole line.
        return UiText.t(kind)
            + " | " + UiText.t("Internet: ") + yn(internet)
            + " | " + UiText.t("Checked by Android: ") + yn(validated)
            + " | " + UiText.t("Sign-in page (captive): ") + yn(captive)
            + " | " + UiText.t("Metered: ") + yn(metered);
    }

    static String yn(boolean v) { return UiText.t(v ? "yes" : "no"); }

    /** Hindi only: translates each line, falling back to translating a
     *  "label: " prefix and the rest separately. */
    static String trLines(String text) {
        // For any language but Hindi, and for null, the text is returned untouched. The -1 limit
        // keeps trailing empty rows, so "a\n" splits to "a" and "" and rejoins to "a\n" with the
        // newline intact.
        if (text == null || !"hi".equals(UiText.code())) return text;
        StringBuilder sb = new StringBuilder();
        String[] rows = text.split("\n", -1);
        for (int i = 0; i < rows.length; i++) {
            if (i > 0) sb.append('\n');
            sb.append(trLine(rows[i]));
        }
        return sb.toString();
    }

    static String trLine(String s) {
        if (s.isEmpty()) return s;
        // A translation equal to the input counts as missing. A whole-line match wins over
        // splitting.
        String whole = UiText.t(s);
        if (!whole.equals(s)) return whole;
        int colon = s.indexOf(": ");
        // Splits only when ": " sits at index 1 to 60. For example, "Internet: yes" becomes
        // "Internet: " plus "yes", each translated. A colon at index 0 or beyond 60 leaves the
        // line as it is.
        if (colon > 0 && colon <= 60) {
            String pre = s.substring(0, colon + 2);
            String rest = s.substring(colon + 2);
            return UiText.t(pre) + UiText.t(rest);
        }
        return s;
    }

    // =====================================================================
    // VPN: Vpn450Net is reached by reflection so builds without it still
    // work; a missing class or any failure reads as false.
    // =====================================================================
    private static boolean vpnTried;
    private static Class<?> vpnClassCache;

    /**
     * vpnTried is set before the lookup and never cleared, so a missing class is looked up once
     * and every later call returns the cached null. Synchronization keeps two threads from racing
     * the first lookup.
     */
    static synchronized Class<?> vpn() {
        if (!vpnTried) {
            vpnTried = true;
            try { vpnClassCache = Class.forName("com.privonex.ucturbo.Vpn450Net"); }
            catch (Throwable t) { vpnClassCache = null; }
        }
        return vpnClassCache;
    }

    static boolean vpnCall(String name) {
        try {
            Class<?> c = vpn();
            if (c == null) return false;
            // Invokes a no-argument static method by name. A missing class or method, a thrown
            // exception, or a non-Boolean result all read as false; vpnOff ignores the result.
            Object r = c.getDeclaredMethod(name).invoke(null);
            return r instanceof Boolean && (Boolean) r;
        } catch (Throwable t) {
            return false;
        }
    }

    static boolean vpnBuilt()    { return vpn() != null; }
    static boolean vpnOwnOn()    { return vpnCall("ownOn"); }
    static boolean vpnStale()    { return vpnCall("staleNow"); }
    static void    vpnOff()      { vpnCall("off"); }

    static String heroLabel() { return vpnBuilt() ? "Shield & VPN" : "Shield"; }

    /** English title and message for the error page; %s in the
     *  message stands for the site. Translation and substitution
     *  happen in reason(). */
    static String[] reasonT(int code, boolean offline, boolean vpnDown) {
        // Offline takes precedence over vpnDown, and both take precedence over the error code.
        // Messages containing %s get the site later in reason(); a few messages have no %s and
        // ignore it.
        if (offline) return new String[]{
            "You're offline",
            "Your phone isn't connected to the internet. Rabex Browser will reload this page by itself when you're back online."};
        if (vpnDown) return new String[]{
            "The VPN server isn't answering",
            "Rabex VPN is on, but its server isn't replying, so %s can't load. Turn off the VPN or choose another server."};
        switch (code) {
            case WebViewClient.ERROR_TIMEOUT:
                return new String[]{"The site took too long", "%s didn't answer in time. Your connection may be slow or the site is busy."};
            case WebViewClient.ERROR_HOST_LOOKUP:
                return new String[]{"Site not found", "Rabex Browser couldn't find %s. Check the spelling of the address, or the site may be down."};
            case WebViewClient.ERROR_CONNECT:
                return new String[]{"Couldn't connect", "%s refused or dropped the connection. Try again in a moment."};
            case WebViewClient.ERROR_IO:
                return new String[]{"Connection interrupted", "The connection to %s was cut while the page was loading."};
            case WebViewClient.ERROR_REDIRECT_LOOP:
                return new String[]{"Too many redirects", "%s keeps sending the page somewhere else. Clearing this site's cookies can help."};
            case WebViewClient.ERROR_UNSAFE_RESOURCE:
                return new String[]{"Blocked as unsafe", "This page was blocked because it's known to be unsafe."};
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                return new String[]{"Page not found", "This page doesn't exist on %s."};
            case WebViewClient.ERROR_TOO_MANY_REQUESTS:
                return new String[]{"Too many requests", "%s is asking Rabex Browser to slow down. Wait a little and try again."};
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return new String[]{"Secure connection failed", "Rabex Browser couldn't set up a secure connection to %s. The page was not opened over an insecure connection."};
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME:
                return new String[]{"This address can't be opened", "The address isn't a web page Rabex Browser can open."};
            case WebViewClient.ERROR_AUTHENTICATION:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION:
                return new String[]{"Sign-in needed", "%s needs a sign-in Rabex Browser can't complete here."};
            default:
                // Embeds the raw code, so code 42 gives "(error 42)". reason() rewrites this back
                // to "(error %d)" before translating.
                return new String[]{"Page failed to load", "%s couldn't be opened (error " + code + ")."};
        }
    }

    /** Translated title and message; the error number is put back as
     *  %d so the translation key stays fixed. */
    static String[] reason(int code, boolean offline, String site, boolean vpnDown) {
        String[] en = reasonT(code, offline, vpnDown);
        // A null or empty site is shown as the translated "This site".
        if (site == null || site.isEmpty()) site = UiText.t("This site");
        // For code 42, "%s couldn't be opened (error 42)." becomes "... (error %d).", giving one
        // translation key for every code. format then fills %s with the site and %d with 42, so a
        // translation must keep %s before %d.
        String body = en[1].contains("(error ")
            ? en[1].replace("(error " + code + ")", "(error %d)")
            : en[1];
        String text;
        try {
            text = UiText.t(body);
            if (body.contains("%d")) {
                text = String.format(Locale.ROOT, text, site, Integer.valueOf(code));
            } else if (body.contains("%s")) {
                text = String.format(Locale.ROOT, text, site);
            }
        } catch (Throwable t) {
            text = en[1].replace("%s", site);
        }
        return new String[]{UiText.t(en[0]), text};
    }

    /** Adds a "Turn off VPN" link before the page's closing main tag. */
    static String withVpnButton(String html, boolean vpnDown, String site) {
        // With vpnDown false, null html, or no closing main tag, the page is returned unchanged.
        // Otherwise the link goes just before the last closing main tag.
        if (!vpnDown || html == null) return html;
        int end = html.lastIndexOf("</main>");
        if (end < 0) return html;
        // The href is the exact address action() matches, and the translated label is escaped
        // before it is put into the HTML.
        String link = "<a class='p' href='rabex-error://vpnoff'>"
            + BrowserOwnedPage.escape(UiText.t("Turn off VPN")) + "</a>";
        return html.substring(0, end) + link + html.substring(end);
    }

    /** Handles the error page's VPN-off link: turns the VPN off and
     *  reloads the failed address after a short delay. */
    static boolean action(MainActivity activity, MainActivity.Tab tab, WebView view, String url) {
        // Any other address returns false and is left to the caller. The failed address is
        // captured before the VPN is turned off.
        if (!"rabex-error://vpnoff".equals(url)) return false;
        final String failed = tab.ownedErrorUrl;
        vpnOff();
        ui().postDelayed(() -> {
            try {
                // After 1.5 s the page reloads only if the tab still uses this WebView, is still
                // open, and the activity is not finishing. ownedErrorUrl is cleared first so the
                // reloaded page is no longer treated as the error page.
                if (failed != null && tab.wv == view && activity.tabs.contains(tab)
                        && !activity.isFinishing()) {
                    tab.ownedErrorUrl = null;
                    view.loadUrl(failed);
                }
            } catch (Throwable ignored) {}
        }, 1500L);
        return true;
    }

    static final int AUTO_MAX = 3;
    /**
     * A failure counts as a follow-up to an automatic reload only if that reload was recorded
     * within the last 20 s.
     */
    static final long AUTO_WINDOW_MS = 20000L;
    /**
     * Pending reloads this long after onAvailable, even if a validated-network change never
     * arrives.
     */
    static final long FALLBACK_MS = 8000L;

    /**
     * Weak keys let entries vanish once a tab is no longer referenced. An AUTO value holds the
     * time in ms and the attempt number of the last automatic reload, and AUTO_URL holds its
     * address.
     */
    static final Map<MainActivity.Tab, Pending> PENDING = new WeakHashMap<>();
    static final Map<MainActivity.Tab, long[]> AUTO = new WeakHashMap<>();
    static final Map<MainActivity.Tab, String> AUTO_URL = new WeakHashMap<>();

    /** Delay before automatic retry number n; -1 when no more retries. */
    static long backoff(int n) {
        // Attempt 0 is the network-return reload written by Pending. A failure after it gives
        // attempt 1 (2 s), then attempt 2 (5 s), then attempt 3 returns -1, which ends retries.
        if (n <= 0) return 0L;
        if (n == 1) return 2000L;
        if (n == 2) return 5000L;
        return -1L;
    }

    static void noteAuto(MainActivity.Tab tab, String url, int attempt) {
        synchronized (AUTO) {
            // The attempt is stored as a long beside the timestamp, and afterError casts it back
            // to int.
            AUTO.put(tab, new long[]{System.currentTimeMillis(), attempt});
            AUTO_URL.put(tab, url);
        }
    }

    /** Offline: wait for the network and reload. Otherwise retry with
     *  backoff, but only while an automatic reload of the same address
     *  happened within the window. */
    static void afterError(MainActivity activity, MainActivity.Tab tab, WebView view,
                           String url, int seq, boolean offline) {
        if (offline) {
            arm(activity, tab, view, url, seq);
            return;
        }
        long[] last;
        String lastUrl;
        synchronized (AUTO) {
            last = AUTO.get(tab);
            lastUrl = AUTO_URL.get(tab);
        }
        // Without a recorded automatic reload of the same address in the window, the failure gets
        // no retry at all.
        if (last == null || lastUrl == null || !OfflinePage436.sameAddress(lastUrl, url)
                || System.currentTimeMillis() - last[0] > AUTO_WINDOW_MS) {
            return;
        }
        // For example, after Pending's reload (attempt 0) fails, attempt becomes 1 and the delay
        // 2000 ms.
        final int attempt = (int) last[1] + 1;
        long delay = backoff(attempt);
        if (delay < 0L) {
            // Clearing after the last retry means later failures of this page get no retry until
            // another automatic reload is recorded.
            synchronized (AUTO) {
                AUTO.remove(tab);
                AUTO_URL.remove(tab);
            }
            return;
        }
        // Weak references keep the 2 to 5 s posted runnable from holding a closed activity, tab or
        // WebView in memory.
        WeakReference<MainActivity> activityRef = new WeakReference<>(activity);
        WeakReference<WebView> viewRef = new WeakReference<>(view);
        WeakReference<MainActivity.Tab> tabRef = new WeakReference<>(tab);
        ui().postDelayed(() -> {
            MainActivity a = activityRef.get();
            WebView v = viewRef.get();
            MainActivity.Tab t = tabRef.get();
            if (a == null || v == null || t == null || a.isFinishing() || a.isDestroyed()) return;
            // Reloads only if no newer error replaced this one (same seq), the tab still holds
            // this WebView and is open, the error page still owns this address, and the view shows
            // the same address. noteAuto runs first so a failure of this reload finds the next
            // attempt number.
            if (seq == t.errorSeq && t.wv == v && a.tabs.contains(t)
                    && url.equals(t.ownedErrorUrl) && OfflinePage436.sameAddress(v.getUrl(), url)) {
                noteAuto(t, url, attempt);
                t.ownedErrorUrl = null;
                v.loadUrl(url);
            }
        }, delay);
    }

    /** Registers one default-network callback per tab, replacing any
     *  earlier one. */
    static void arm(MainActivity activity, MainActivity.Tab tab, WebView view, String url, int seq) {
        try {
            // The application context is used for the service, so the callback does not hold the
            // activity through it.
            ConnectivityManager cm = (ConnectivityManager) activity.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            Pending pending = new Pending(activity, tab, view, url, seq, cm);
            Pending old;
            synchronized (PENDING) {
                // The new callback is stored before the old one is cancelled, so the map always
                // names the current one. Cancelling the old one unregisters it, leaving one
                // registered callback per tab.
                old = PENDING.put(tab, pending);
            }
            if (old != null) old.cancel();
            cm.registerDefaultNetworkCallback(pending);
        } catch (Throwable ignored) {}
    }

    /** Cancels the callbacks of this activity and of activities already gone. */
    static void destroyed(MainActivity activity) {
        // Collects callbacks owned by this activity or by activities already collected. Other live
        // activities' entries are skipped. Cancelling happens outside the lock, so unregister
        // calls don't run while holding PENDING.
        List<Pending> gone = new ArrayList<>();
        synchronized (PENDING) {
            Iterator<Map.Entry<MainActivity.Tab, Pending>> it = PENDING.entrySet().iterator();
            while (it.hasNext()) {
                Pending p = it.next().getValue();
                MainActivity owner = p.activityRef.get();
                if (owner != null && owner != activity) continue;
                gone.add(p);
                it.remove();
            }
        }
        for (Pending p : gone) p.cancel();
    }

    /**
     * The count can include entries whose tab is unreachable but not yet cleared by the collector.
     */
    static int pendingCount() {
        synchronized (PENDING) {
            return PENDING.size();
        }
    }

    /**
     * Volatile so a release set on one thread is seen by whichever thread calls resumed().
     */
    static volatile BetaRelease pendingInstall;
    static volatile long pendingAt;

    static void wantInstall(BetaRelease release) {
        pendingInstall = release;
        pendingAt = System.currentTimeMillis();
    }

    /** Resumes an install that waited for the install permission,
     *  for up to 15 minutes. */
    static void resumed(MainActivity activity) {
        // Reads the field once, so a concurrent change does not alter this run. 900000 ms is 15
        // minutes; an older request is dropped.
        BetaRelease release = pendingInstall;
        if (release == null) return;
        if (System.currentTimeMillis() - pendingAt > 900000L) {
            pendingInstall = null;
            return;
        }
        try {
            // canRequestPackageInstalls exists only from API 26. Below that, or without
            // permission, nothing happens and the request waits until it expires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    && activity.getPackageManager().canRequestPackageInstalls()) {
                // Cleared before installing, so a second resume cannot start the same install
                // again.
                pendingInstall = null;
                UpdateAuto444.install(activity, release);
            }
        } catch (Throwable ignored) {}
    }

    /** Resolved https redirect target on the same host (ignoring a
     *  leading "www."); null otherwise. */
    static String redirect(String base, String location) {
        if (location == null || location.trim().isEmpty()) return null;
        try {
            URL from = new URL(base);
            URL to = new URL(from, location.trim());
            if (!"https".equalsIgnoreCase(to.getProtocol())) return null;
            String fromHost = from.getHost().toLowerCase(Locale.ROOT);
            String toHost = to.getHost().toLowerCase(Locale.ROOT);
            if (fromHost.startsWith("www.")) fromHost = fromHost.substring(4);
            if (toHost.startsWith("www.")) toHost = toHost.substring(4);
            return fromHost.equals(toHost) ? to.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns Hindi or English text by the flag. It returns null when automatic download is on but
     * anyNetwork is false, so no note is shown.
     */
    static String availNote(boolean hindi, boolean autoDownload, boolean anyNetwork) {
        if (!autoDownload) {
            return hindi ? "\u0905\u092a\u0928\u0947-\u0906\u092a \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u092c\u0902\u0926 \u0939\u0948\u0964 \u0932\u0947\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f \u201c\u0905\u092a\u0921\u0947\u091f \u0915\u0930\u0947\u0902\u201d \u0926\u092c\u093e\u090f\u0901\u0964"
                : "Automatic download is off. Tap Update to get it.";
        }
        if (anyNetwork) {
            return hindi ? "\u092f\u0939 Wi-Fi \u092f\u093e \u092e\u094b\u092c\u093e\u0907\u0932 \u0921\u0947\u091f\u093e \u092a\u0930 \u0905\u092a\u0928\u0947-\u0906\u092a \u0921\u093e\u0909\u0928\u0932\u094b\u0921 \u0939\u094b\u0924\u093e \u0939\u0948\u0964 \u0905\u092d\u0940 \u0932\u0947\u0928\u0947 \u0915\u0947 \u0932\u093f\u090f \u201c\u0905\u092a\u0921\u0947\u091f \u0915\u0930\u0947\u0902\u201d \u0926\u092c\u093e\u090f\u0901\u0964"
                : "It downloads by itself on Wi-Fi or mobile data. Tap Update to get it now.";
        }
        return null;
    }

    static String plainError(Throwable t) {
        // UnknownHostException, SocketTimeoutException and SSLException are all IOException
        // subclasses, so they must be tested before the generic IOException. These phrases also
        // appear in RESULT_WORDS for later translation.
        if (t instanceof UnknownHostException)  return "No internet";
        if (t instanceof SocketTimeoutException) return "Server didn't answer";
        if (t instanceof SSLException)           return "Secure connection failed";
        if (t instanceof IOException)            return "Connection failed";
        return "error";
    }

    /** Hindi only: translates the known English phrases inside a
     *  stored result line, leaving anything else untouched. */
    static final String[] RESULT_WORDS = {
        "Waiting for Wi-Fi", "Partly", "Failed", "OK", " (manual)",
        ": updated.", ": up to date.", ": kept current copy (",
        "No internet", "Server didn't answer",
        "Secure connection failed", "Connection failed"
    };
    /**
     * Every occurrence of each phrase is replaced in array order, and phrases with no translation
     * are skipped. Non-Hindi and null input are returned unchanged.
     */
    static String lastResult(String s) {
        if (s == null || !"hi".equals(UiText.code())) return s;
        for (String w : RESULT_WORDS) {
            String t = UiText.t(w);
            if (!t.equals(w)) s = s.replace(w, t);
        }
        return s;
    }

    /** Translates the shown shield state; an "On - name (N rules)"
     *  state is translated piece by piece. */
    static String shieldState(String el) {
        if (el == null) return "";
        // liteShown gives the English state. For "On - Basic (1200 rules)", rest is "Basic (1200
        // rules)", the name "Basic" is kept, and "1200" fills the translated "%s rules".
        String en = Med452r3.liteShown(el);
        if (!en.startsWith("On - ")) return UiText.t(en);
        String rest = en.substring(5);
        // lastIndexOf splits at the last parenthesis, so a name that itself contains " (" stays
        // whole. Without both markers in order, only the prefix is translated.
        int i = rest.lastIndexOf(" (");
        int j = rest.lastIndexOf(" rules)");
        if (i <= 0 || j <= i) return UiText.t("On - ") + rest;
        return UiText.t("On - ") + rest.substring(0, i)
            + " (" + UiText.f("%s rules", rest.substring(i + 2, j)) + ")";
    }

    /** This http(s) URL's host, lowercased with any IPv6 brackets
     *  and trailing dot stripped; "" for any other scheme and for
     *  relative URLs. */
    static String httpHost(String url) {
        if (url == null) return "";
        int i = url.indexOf("://");
        if (i <= 0) return "";
        String scheme = url.substring(0, i).trim().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) return "";
        return authorityHost(url, i + 3);
    }

    /** Any absolute url's host (any scheme, file:// included). */
    static String anyHost(String url) {
        if (url == null) return "";
        int i = url.indexOf("://");
        return i > 0 ? authorityHost(url, i + 3) : "";
    }

    /** Authority -> lowercased host, userinfo/brackets/port/trailing
     *  dots stripped. */
    static String authorityHost(String url, int i) {
        // The authority ends at the first slash, backslash, ? or #. lastIndexOf keeps only what
        // follows the final '@'. An unclosed bracket yields "", and a host such as "h.test." loses
        // its trailing dot.
        int j = i;
        while (j < url.length() && "/?#\\".indexOf(url.charAt(j)) < 0) j++;
        String h = url.substring(i, j);
        int at = h.lastIndexOf('@');                // drop userinfo
        if (at >= 0) h = h.substring(at + 1);
        if (h.startsWith("[")) {
            int e = h.indexOf(']');                 // IPv6 literal: keep the address
            h = e > 0 ? h.substring(1, e) : "";
        } else {
            int c = h.indexOf(':');                 // drop :port
            if (c >= 0) h = h.substring(0, c);
        }
        h = h.trim().toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return h;
    }

    /** Raw path of an absolute URL, without query or fragment; ""
     *  when it has none. */
    static String rawPath(String url) {
        if (url == null) return "";
        int i = url.indexOf("://");
        if (i <= 0) return "";
        i += 3;
        while (i < url.length() && "/?#".indexOf(url.charAt(i)) < 0) i++;
        if (i >= url.length() || url.charAt(i) != '/') return "";
        int j = i;
        while (j < url.length() && "?#".indexOf(url.charAt(j)) < 0) j++;
        return url.substring(i, j);
    }

    /** True for an IPv6 literal (any colon) or a dotted-digits host. */
    static boolean ip(String h) {
        // A colon suffices because callers pass hosts already stripped of ports. Only characters
        // are checked, not the count or range of octets.
        if (h.isEmpty()) return false;
        if (h.indexOf(':') >= 0) return true;
        for (int i = 0; i < h.length(); i++) {
            char c = h.charAt(i);
            if ((c < '0' || c > '9') && c != '.') return false;
        }
        return true;
    }

    /** Registrable site of a host: one label left of the longest
     *  SUFFIX match, else the last two labels. IPs and single labels
     *  are returned as they are. */
    static String site(String host) {
        if (host == null) return "";
        // Lowercases and drops trailing dots, so "News.Test." and "news.test" give the same site.
        String h = host.toLowerCase(Locale.ROOT);
        while (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        if (h.isEmpty() || ip(h) || h.indexOf('.') < 0) return h;
        if (SUFFIX.contains(h)) return h;
        int dot = h.indexOf('.');
        // Tails are tried from the leftmost dot, so the first match is the longest suffix. For
        // "a.b.co.uk", "b.co.uk" misses, "co.uk" matches at dot 3, and the result is "b.co.uk".
        while (dot >= 0 && !SUFFIX.contains(h.substring(dot + 1))) {
            dot = h.indexOf('.', dot + 1);
        }
        if (dot < 0) {
            int start = h.lastIndexOf('.', h.lastIndexOf('.') - 1);
            return start >= 0 ? h.substring(start + 1) : h;
        }
        // When the first label's dot matches, as in "x.co.uk", lastIndexOf returns -1 and the
        // whole host is kept.
        return h.substring(h.lastIndexOf('.', dot - 1) + 1);
    }

    /** The tab page a request belongs to: the one whose host matches
     *  the Referer, else the top page. */
    static String advPage(MainActivity.Tab tab, Map<String, String> headers) {
        // The referrer's host is compared with the advanced main page first, then with the tab's
        // URL. Without a referrer or without a match, the top page is used.
        String refHost = RequestClassifier.host(referer(headers));
        String main = tab.advMainUrl;
        String url = tab.url;
        if (!refHost.isEmpty()) {
            if (main != null && !main.isEmpty() && refHost.equals(RequestClassifier.host(main))) {
                return main;
            }
            if (url != null && !url.isEmpty() && refHost.equals(RequestClassifier.host(url))) {
                return url;
            }
        }
        return topPage(main, url);
    }

    static String topPage(String main, String url) {
        // Returns the first of main and url that has a non-empty host, else "".
        if (main != null && !main.isEmpty() && !RequestClassifier.host(main).isEmpty()) return main;
        if (url != null && !url.isEmpty() && !RequestClassifier.host(url).isEmpty()) return url;
        return "";
    }

    /** Referer header value, matched case-insensitively; "" when absent. */
    static String referer(Map<String, String> headers) {
        // When several keys differ only in case, the last one iterated wins. A null value becomes
        // "".
        String value = "";
        if (headers != null) {
            for (Map.Entry<String, String> e : headers.entrySet()) {
                if ("referer".equalsIgnoreCase(e.getKey())) value = e.getValue();
            }
        }
        return value != null ? value : "";
    }

    /** True when neither the page host nor the referring host is
     *  excluded from the advanced shield. */
    static boolean advTop(Map<String, String> headers, String url) {
        // A page with no host is never covered. Without a referrer, only the page host decides.
        String host = RequestClassifier.host(url);
        if (host.isEmpty() || AdvancedShield.excluded(host)) return false;
        String refHost = RequestClassifier.host(referer(headers));
        return refHost.isEmpty() || !AdvancedShield.excluded(refHost);
    }

    /** Waits for a usable default network, then reloads the tab's
     *  failed page if it is still showing the error. */
    static final class Pending extends ConnectivityManager.NetworkCallback {
        /**
         * Set by cancel(). onAvailable and onCapabilitiesChanged can both post fire(), and this
         * flag lets only the first one act.
         */
        boolean done;
        final WeakReference<MainActivity> activityRef;
        final WeakReference<MainActivity.Tab> tabRef;
        final WeakReference<WebView> viewRef;
        final String url;
        final int seq;
        final ConnectivityManager cm;

        Pending(MainActivity activity, MainActivity.Tab tab, WebView view, String url, int seq,
                ConnectivityManager cm) {
            activityRef = new WeakReference<>(activity);
            tabRef = new WeakReference<>(tab);
            viewRef = new WeakReference<>(view);
            this.url = url;
            this.seq = seq;
            this.cm = cm;
        }

        @Override
        public void onAvailable(Network network) {
            // Fallback reload in case a validated change never arrives.
            Net450.ui().postDelayed(this::fire, FALLBACK_MS);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
            // Validated plus internet posts fire() after only 400 ms. Whichever posted fire() runs
            // first wins, and later ones return on done.
            if (caps != null
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                    && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                Net450.ui().postDelayed(this::fire, 400L);
            }
        }

        /**
         * Idempotent: the second and later calls return without unregistering again.
         */
        void cancel() {
            if (done) return;
            done = true;
            try {
                cm.unregisterNetworkCallback(this);
            } catch (Throwable ignored) {}
        }

        /**
         * Unregisters first. The map entry is removed only if it is still this callback, since
         * arm() may have replaced it.
         */
        void fire() {
            if (done) return;
            cancel();
            MainActivity activity = activityRef.get();
            MainActivity.Tab tab = tabRef.get();
            WebView view = viewRef.get();
            synchronized (Net450.PENDING) {
                if (tab != null && Net450.PENDING.get(tab) == this) {
                    Net450.PENDING.remove(tab);
                }
            }
            if (activity == null || tab == null || view == null
                    || activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Same checks as afterError's retry. noteAuto records attempt 0, so a failure of this
            // reload is retried as attempt 1 after 2 s.
            if (seq == tab.errorSeq && tab.wv == view && activity.tabs.contains(tab)
                    && url.equals(tab.ownedErrorUrl) && OfflinePage436.sameAddress(view.getUrl(), url)) {
                Net450.noteAuto(tab, url, 0);
                tab.ownedErrorUrl = null;
                view.loadUrl(url);
            }
        }
    }
}
