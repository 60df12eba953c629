package com.privonex.ucturbo;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Owns the browser's no-internet and page-error screen.
 * <p>
 * Every failure becomes a preset message and one obvious action: a plain headline, a short explanation,
 * the attempted address with the www-strip applied, Retry, Open Saved Copy (only when one exists, looked up
 * by the URL the user actually attempted) and a speed test. When the system reports the network returning,
 * the page retries itself with a single reload.
 */
final class OfflinePage436 {
    /**
     * Prefix of the in-page action links; action compares whole URLs such as SCHEME + "speed"
     * rather than parsing them.
     */
    static final String SCHEME = "rabex-error://";
    /**
     * A single thread, so saved-copy lookups run one at a time and off the main thread.
     */
    static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Created lazily by ui() on first use and bound to the main looper.
     */
    static Handler ui;
    /**
     * The one callback currently registered. Callbacks compare themselves to it by identity, so an
     * older callback never unregisters a newer one.
     */
    static ConnectivityManager.NetworkCallback waiting;
    /**
     * Held weakly so this static field does not keep the activity alive.
     */
    static WeakReference<MainActivity> waitingFor;

    private OfflinePage436() {}

    static Handler ui() {
        if (ui == null) ui = new Handler(Looper.getMainLooper());
        return ui;
    }

    /** {headline, explanation} for a WebViewClient error code. */
    static String[] reason(int code, boolean net, String host) {
        // A null or empty host falls back to the generic "This site" in every message that names
        // the site.
        String site = host == null || host.isEmpty() ? "This site" : host;
        // The offline flag wins over any error code, so code is ignored when net is true.
        if (net) return new String[]{"You're offline",
                "Your phone isn't connected to the internet. Rabex Browser will reload this page by itself when you're back online."};
        switch (code) {
            case WebViewClient.ERROR_HOST_LOOKUP: return new String[]{"Site not found",
                    "Rabex Browser couldn't find " + site + ". Check the spelling of the address, or the site may be down."};
            case WebViewClient.ERROR_CONNECT: return new String[]{"Couldn't connect",
                    site + " refused or dropped the connection. Try again in a moment."};
            case WebViewClient.ERROR_TIMEOUT: return new String[]{"The site took too long",
                    site + " didn't answer in time. Your connection may be slow or the site is busy."};
            case WebViewClient.ERROR_TOO_MANY_REQUESTS: return new String[]{"Too many requests",
                    site + " is asking Rabex Browser to slow down. Wait a little and try again."};
            case WebViewClient.ERROR_REDIRECT_LOOP: return new String[]{"Too many redirects",
                    site + " keeps sending the page somewhere else. Clearing this site's cookies can help."};
            case WebViewClient.ERROR_FILE_NOT_FOUND: return new String[]{"Page not found",
                    "This page doesn't exist on " + site + "."};
            case WebViewClient.ERROR_IO: return new String[]{"Connection interrupted",
                    "The connection to " + site + " was cut while the page was loading."};
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE: return new String[]{"Secure connection failed",
                    "Rabex Browser couldn't set up a secure connection to " + site + ". The page was not opened over an insecure connection."};
            // Both authentication codes fall through to the same sign-in message.
            case WebViewClient.ERROR_AUTHENTICATION:
            case WebViewClient.ERROR_PROXY_AUTHENTICATION: return new String[]{"Sign-in needed",
                    site + " needs a sign-in Rabex Browser can't complete here."};
            case WebViewClient.ERROR_UNSAFE_RESOURCE: return new String[]{"Blocked as unsafe",
                    "This page was blocked because it's known to be unsafe."};
            case WebViewClient.ERROR_BAD_URL:
            case WebViewClient.ERROR_UNSUPPORTED_SCHEME: return new String[]{"This address can't be opened",
                    "The address isn't a web page Rabex Browser can open."};
            // Unlisted codes show the raw number, e.g. code -99 for host example.com gives
            // "example.com couldn't be opened (error -99)."
            default: return new String[]{"Page failed to load", site + " couldn't be opened (error " + code + ")."};
        }
    }

    /** Host of the address without a leading "www.". */
    static String host(String url) {
        String h = Net450.anyHost(url);
        return h.startsWith("www.") ? h.substring(4) : h;
    }

    static boolean sameAddress(String a, String b) {
        if (a == null || b == null) return false;
        a = a.replaceFirst("#.*$", ""); b = b.replaceFirst("#.*$", "");
        if (a.endsWith("/")) a = a.substring(0, a.length() - 1);
        if (b.endsWith("/")) b = b.substring(0, b.length() - 1);
        return a.equalsIgnoreCase(b);
    }

    static String html(boolean dark, String headline, String explain, String target,
                       boolean net, boolean saved, String accent) {
        // The escaped attempted address becomes the Retry link's href, so tapping Retry navigates
        // straight back to it.
        String esc = BrowserOwnedPage.escape(target);
        String bg = dark ? "#101a28" : "#f3faff";
        String fg = dark ? "#eaf0f6" : "#17233d";
        String muted = dark ? "#b5c8db" : "#53657b";
        String card = dark ? "rgba(24,40,56,.82)" : "rgba(255,255,255,.80)";
        String edge = dark ? "#35516b" : "#c8dfef";
        // Picks the icon: a crossed-out signal when offline, a globe with a magnifier for every
        // other failure.
        String ssl = net ? "<svg width='44' height='44' viewBox='0 0 24 24' fill='none' stroke='" + accent + "' "
                + "stroke-width='1.6' stroke-linecap='round' stroke-linejoin='round' aria-hidden='true'>"
                + "<path d='M2 8.5a15 15 0 0 1 20 0'/><path d='M5 12a10 10 0 0 1 14 0'/>"
                + "<path d='M8.5 15.5a5 5 0 0 1 7 0'/><circle cx='12' cy='19' r='.8'/>"
                + "<path d='M3 3l18 18'/></svg>"
                : "<svg width='44' height='44' viewBox='0 0 24 24' fill='none' stroke='" + accent + "' "
                + "stroke-width='1.6' stroke-linecap='round' stroke-linejoin='round' aria-hidden='true'>"
                + "<circle cx='12' cy='12' r='9'/><path d='M3 12h18'/>"
                + "<path d='M12 3a14 14 0 0 1 0 18a14 14 0 0 1 0-18'/>"
                + "<path d='M15.5 15.5l4 4'/></svg>";
        String retry = BrowserOwnedPage.escape(UiText.t("Retry"));
        // The saved-copy button is emitted only when the caller found a copy; otherwise the string
        // is empty.
        String open = saved ? "<a class='s' href='" + OfflinePage436.SCHEME + "saved'>"
                + BrowserOwnedPage.escape(UiText.t("Open saved copy")) + "</a>" : "";
        return "<!doctype html><html><head><meta charset='utf-8'><meta name='viewport' "
                + "content='width=device-width,initial-scale=1'><title>" + BrowserOwnedPage.escape(headline) + "</title>"
                + "<style>html{min-height:100%;background:" + bg + "}body{margin:0;min-height:100vh;color:" + fg
                + ";font:14px sans-serif;display:flex;align-items:center;justify-content:center;"
                + "box-sizing:border-box;padding:24px 16px}main{box-sizing:border-box;width:100%;max-width:400px;"
                + "padding:22px 18px 18px;border:1px solid " + edge + ";border-radius:20px;background:" + card
                + ";text-align:center}h1{font-size:18px;line-height:1.25;margin:10px 0 6px}"
                + "p{color:" + muted + ";line-height:1.55;overflow-wrap:anywhere;margin:0 0 6px}"
                + ".u{font-size:12px;opacity:.85;margin-bottom:14px}"
                + "a{display:block;min-height:42px;box-sizing:border-box;padding:11px 16px;margin:8px 0 0;"
                + "border-radius:12px;font-weight:600;text-decoration:none}a.p{background:" + accent
                + ";color:#fff}a.s{border:1.5px solid " + accent + ";color:" + accent + "}</style></head><body><main>"
                + ssl + "<h1>" + BrowserOwnedPage.escape(headline) + "</h1><p>" + BrowserOwnedPage.escape(explain)
                + "</p><p class='u'>" + BrowserOwnedPage.escape(host(target)) + "</p>"
                + "<a class='p' href='" + esc + "'>" + retry + "</a>" + open
                + "<a class='s' href='" + OfflinePage436.SCHEME + "speed'>"
                + BrowserOwnedPage.escape(UiText.t("Test my internet")) + "</a></main></body></html>";
    }

    /**
     * Masks off the alpha byte and pads to six hex digits, e.g. 0xFF3366CC gives "#3366cc".
     */
    static String hex(int c) { return String.format(Locale.ROOT, "#%06x", c & 0xffffff); }

    static PageStore435.Entry savedCopy(MainActivity a, String url) {
        try {
            PageStore435 st = OfflinePages435.store(a);
            List<PageStore435.Entry> all;
            // Only the list call runs under the store's lock; the scan and the first matching
            // entry it returns come after the lock is released.
            synchronized (st) { all = st.list(); }
            for (PageStore435.Entry e : all) if (sameAddress(e.url, url)) return e;
        } catch (Throwable ignored) {}
        return null;
    }

    /** Render the owned error page for a tab's committed address. */
    static void show(MainActivity a, MainActivity.Tab t, WebView v, String target, int code, boolean net) {
        // Bumping the counter invalidates any earlier pending render or auto-retry for this tab,
        // since they compare their captured seq against it.
        int seq = ++t.errorSeq;
        // Privacy state is read on the calling thread before the background hop; in any private
        // mode the lookup is skipped and saved stays false.
        boolean allowSaved = !t.incognito && !t.privateWorld && !a.privateWorldActive;
        IO.execute(() -> {
            boolean saved = allowSaved && savedCopy(a, target) != null;
            ui().post(() -> {
                // Abandons the render if a newer error has started, the tab's WebView was
                // replaced, or the tab was closed while the lookup ran.
                if (seq != t.errorSeq || t.wv != v || !a.tabs.contains(t)) return;
                // Computed only when online; it changes both the chosen message and whether
                // withVpnButton adds its button.
                boolean forced = !net && Net450.vpnStale();
                String[] r = Net450.reason(code, net, host(target), forced);
                String html = Net450.withVpnButton(html(a.dark(), r[0], r[1], target, net, saved,
                        hex(FeatureTheme.readableAccent(a, 4))), forced,
                        null);
                // These two fields are what action and the auto-retry later check against the
                // WebView's current URL and title.
                t.ownedErrorUrl = target;
                t.ownedErrorTitle = r[0];
                // The attempted address is used as base and history URL, so the WebView keeps
                // reporting it and the sameAddress checks elsewhere match.
                v.loadDataWithBaseURL(target, html, "text/html", "utf-8", target);
                Net450.afterError(a, t, v, target, seq, net);
            });
        });
    }

    /** One-shot: when the network returns, reload the page 800 ms later — only if still on the same error. */
    static void armAutoRetry(MainActivity a, MainActivity.Tab t, WebView v, String target, int seq) {
        try {
            ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;
            // Removes any earlier callback first, so arming again never leaves two registered.
            disarm(cm);
            ConnectivityManager.NetworkCallback cb = new ConnectivityManager.NetworkCallback() {
                @Override public void onAvailable(Network n) {
                    ui().postDelayed(() -> {
                        // Disarms only if this callback is still the current one; otherwise a
                        // later arm owns the static slot.
                        if (waiting == this) disarm(cm);
                        // Reloads only if the tab still shows this exact owned error, at the same
                        // address, in a live activity.
                        if (seq != t.errorSeq || t.wv != v || !a.tabs.contains(t)
                                || !target.equals(t.ownedErrorUrl)
                                || !sameAddress(v.getUrl(), target) || a.isFinishing()) return;
                        // Clearing this first makes leftover action links inert and stops a
                        // repeated onAvailable from reloading again, since the equals check then
                        // fails.
                        t.ownedErrorUrl = null;
                        v.loadUrl(target);
                    }, 800L);
                }
            };
            // Stored before registering; if registration throws, the catch resets waiting so
            // disarm has nothing stale to unregister.
            waiting = cb; waitingFor = new WeakReference<>(a);
            cm.registerDefaultNetworkCallback(cb);
        } catch (Throwable ignored) { waiting = null; }
    }

    static void disarm(ConnectivityManager cm) {
        ConnectivityManager.NetworkCallback cb = waiting;
        // The slot is cleared before unregistering, so a throwing unregister still leaves no
        // reference behind.
        waiting = null; waitingFor = null;
        if (cb != null) try { cm.unregisterNetworkCallback(cb); } catch (Throwable ignored) {}
    }

    /** rabex-error:// actions — handled only on a still-current owned error page. */
    static void action(MainActivity a, MainActivity.Tab t, WebView v, String url) {
        // Ignores links unless the tab still has an owned error whose address and title both match
        // what the WebView shows, so clicks on a page that has since changed do nothing.
        String target = t.ownedErrorUrl;
        if (target == null || !sameAddress(v.getUrl(), target)
                || t.ownedErrorTitle == null || !t.ownedErrorTitle.equals(v.getTitle())) return;
        // Net450 gets the first chance at the link; a true result means it consumed it.
        if (Net450.action(a, t, v, url)) return;
        if (url.equals(SCHEME + "speed")) {
            a.toolSpeed();
        } else if (url.equals(SCHEME + "saved")) {
            // Privacy is checked again at click time, since the mode may have changed after the
            // page was rendered.
            if (t.incognito || t.privateWorld || a.privateWorldActive) return;
            IO.execute(() -> {
                // Looks the copy up again instead of trusting the render-time result, so a copy
                // deleted since then gives the toast instead.
                PageStore435.Entry e = savedCopy(a, target);
                ui().post(() -> {
                    if (e != null) OfflinePages435.open(a, e);
                    else RabexToast.show(a, "No saved copy of this page", Toast.LENGTH_SHORT);
                });
            });
        }
    }
}
