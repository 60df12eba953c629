/*
 * Builds the page-information card, strips tracking parameters from links, flags risky-looking
 * addresses, reports which video formats the device can decode, and guards tabs against rapid
 * redirects. pageInfo() feeds the same URL through suspicious() and clean() to fill a
 * PlainPopupCard whose menu reuses copy(). started() pauses a rapid redirect and asks the user
 * what to do. Its "Block site" choice saves the per-host "blockedSite" flag that blocked() later
 * reads. Every method works through the MainActivity passed to the constructor.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Color;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Small tools: page security info, link cleaner,
 * rapid-redirect guard, codec checks.
 */
public class Tools9 {
    /** Query parameters that only serve tracking and are dropped by {@link #clean(String)}. */
    static final String[] TRACK = {"utm_source", "utm_medium", "utm_campaign", "utm_term", "utm_content", "utm_id",
            "fbclid", "gclid", "dclid", "msclkid", "mc_eid", "igshid", "yclid", "_hsenc", "_hsmi", "mkt_tok", "ref_src"};
    final MainActivity activity;
    Tools9(MainActivity a) { activity = a; }

    void runTest() {}

    private void runConnectionChecks(StringBuilder sb,
                                     TextView out,
                                     WebView webView) {
        String dns;
        long t = System.currentTimeMillis();
        try {
            int count = InetAddress.getAllByName("www.google.com").length;
            dns = "OK (" + count + " addresses, "
                    + (System.currentTimeMillis() - t) + " ms)";
        } catch (Exception e) {
            dns = "FAILED (" + e.getClass().getSimpleName() + ")";
        }

        String https;
        HttpURLConnection c = null;
        try {
            t = System.currentTimeMillis();
            c =
                    (HttpURLConnection) new URL("https://www.google.com/generate_204")
                            .openConnection();
            c.setConnectTimeout(8000);
            c.setReadTimeout(8000);
            int code = c.getResponseCode();
            https = "OK (HTTP " + code + ", "
                    + (System.currentTimeMillis() - t) + " ms)";
        } catch (Exception e) {
            https = "FAILED (" + e.getClass().getSimpleName() + ")";
        } finally {
            if (c != null) c.disconnect();
        }

        final String dnsFinal = dns;
        final String httpsFinal = https;
        activity.runOnUiThread(() -> {
            sb.append("DNS lookup: ").append(dnsFinal)
                    .append("\nHTTPS request: ").append(httpsFinal)
                    .append("\n\nWhat this browser supports:\n");
            out.setText(sb);
            webView.loadDataWithBaseURL("https://example.com/",
                    "<html><body></body></html>", "text/html", "utf-8", null);
            webView.postDelayed(() ->
                    webView.evaluateJavascript(
                            "(function(){var r=[];function t(n,v){r.push(n+': '+(v?'yes':'no'))}"
                                    + "t('JavaScript',1);"
                                    + "t('Cookies',navigator.cookieEnabled);"
                                    + "t('Local storage',!!window.localStorage);"
                                    + "t('IndexedDB',!!window.indexedDB);"
                                    + "t('Service workers','serviceWorker' in navigator);"
                                    + "t('WebRTC',!!window.RTCPeerConnection);"
                                    + "t('WebGL',(function(){try{return !!document.createElement('canvas').getContext('webgl')}catch(e){return false}})());"
                                    + "t('Web Share',!!navigator.share);"
                                    + "t('Clipboard API',!!navigator.clipboard);"
                                    + "t('Fullscreen API',!!document.documentElement.requestFullscreen||!!document.documentElement.webkitRequestFullscreen);"
                                    + "t('Media Session','mediaSession' in navigator);"
                                    + "t('Geolocation',!!navigator.geolocation);"
                                    + "t('Notifications API','Notification' in window);"
                                    + "t('Web Bluetooth','bluetooth' in navigator);"
                                    + "t('WebUSB','usb' in navigator);"
                                    + "t('WebAuthn (passkeys)',!!window.PublicKeyCredential);"
                                    + "t('WebAssembly',typeof WebAssembly==='object');"
                                    + "return r.join('\\n')})()",
                            v -> {
                                // Strip the JSON string quotes for display.
                                String res = v == null ? "" : v.replaceAll("^\"|\"$", "")
                                        .replace("\\n", "\n");
                                sb.append(res).append(
                                        "\n\nThese are real results from this phone's "
                                                + "WebView. 'yes' means the feature exists, "
                                                + "not that every site will work.");
                                out.setText(sb);
                                webView.destroy();
                            }), 500);
        });
    }

    /**
     * Returns one line such as "H.264 yes, H.265 no, VP9 yes, AV1 no". The comma goes after every
     * entry except the last. If the codec query throws partway, "unknown" is added to whatever is
     * already written, giving for example "H.264 yes, unknown".
     */
    String codecs() {
        StringBuilder r = new StringBuilder();
        try {
            // want and names are parallel arrays. Entry i of names is the label printed for the
            // MIME type at entry i of want, so both must keep the same length and order.
            String[] want = {"video/avc", "video/hevc", "video/x-vnd.on2.vp9", "video/av01"};
            String[] names = {"H.264", "H.265", "VP9", "AV1"};
            MediaCodecInfoHolder holder = new MediaCodecInfoHolder();
            for (int i = 0; i < want.length; i++)
                r.append(names[i]).append(holder.has(want[i]) ? " yes" : " no")
                        .append(i < want.length - 1 ? ", " : "");
        } catch (Throwable e) {
            r.append("unknown");
        }
        return r.toString();
    }

    static class MediaCodecInfoHolder {
        /**
         * Only decoders count, since encoders are skipped, and the MIME match ignores case. Each
         * call builds a new ALL_CODECS list, so codecs() runs the full query four times.
         */
        boolean has(String mime) {
            for (MediaCodecInfo ci : new MediaCodecList(MediaCodecList.ALL_CODECS).getCodecInfos())
                if (!ci.isEncoder())
                    for (String t : ci.getSupportedTypes())
                        if (t.equalsIgnoreCase(mime)) return true;
            return false;
        }
    }

    void pageInfo() {
        MainActivity.Tab t = activity.tab();
        // Prefers the live address from t.wv and falls back to t.url when it is missing. Anything
        // not starting with "http" stops here with a toast, and that covers null too.
        String url = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        if (url == null || !url.startsWith("http")) {
            RabexToast.show(activity, "Open a web page first", Toast.LENGTH_SHORT);
            return;
        }
        StringBuilder s = new StringBuilder();
        String host = activity.hostOf(url);
        s.append("Address: ").append(url.length() > 200 ? url.substring(0, 200) + "..." : url).append("\n\n");
        if (url.startsWith("https://"))
            s.append("Address requests HTTPS. Connection status requires a loaded page and certificate evidence.\n");
        else
            s.append("Address uses HTTP. Do not enter passwords here.\n");

        SslCertificate cert = t.wv == null ? null : t.wv.getCertificate();
        if (cert != null) {
            s.append("Site certificate\n");
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            s.append("Issued to: ").append(cert.getIssuedTo() == null ? "?" : cert.getIssuedTo().getCName())
                    .append("\nIssued by: ").append(cert.getIssuedBy() == null ? "?" : cert.getIssuedBy().getCName()
                            + (cert.getIssuedBy().getOName() != null && !cert.getIssuedBy().getOName().isEmpty()
                            ? " (" + cert.getIssuedBy().getOName() + ")" : ""))
                    .append("\nValid from: ").append(cert.getValidNotBeforeDate() == null ? "?"
                            : df.format(cert.getValidNotBeforeDate()))
                    .append("\nValid until: ").append(cert.getValidNotAfterDate() == null ? "?"
                            : df.format(cert.getValidNotAfterDate())).append("\n");
        } else if (url.startsWith("https://")) {
            s.append("Certificate details are not available for this page.\n");
        }
        if (t.wv != null)
            s.append("Protection: WebView Safe Browsing is ")
                    .append(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && t.wv.getSettings().getSafeBrowsingEnabled() ? "on" : "not available")
                    .append(". Rabex Browser does not run its own phishing database.\n");

        // Both checks run on the same address the card shows. A malformed address yields no
        // warnings from suspicious() and comes back unchanged from clean().
        ArrayList<String> warn = suspicious(url);
        s.append("\nLink checks (simple rules, not a verdict):\n");
        if (warn.isEmpty()) s.append("Nothing unusual spotted.\n");
        else for (String w : warn) s.append("- ").append(w).append('\n');
        String clean = clean(url);
        if (!clean.equals(url)) s.append("\nThis link has tracking parameters. A cleaned copy is available.\n");

        // The card is titled with the host from hostOf(url). Every row below is chained onto it
        // before show() at the end.
        PlainPopupCard card = new PlainPopupCard(activity, host);
        card.row("link", "Address", PlainPopupCard.shortValue(url, 100));
        card.row("info", url.startsWith("https://") ? "HTTPS requested" : "HTTP address",
                url.startsWith("https://")
                        ? "Connection status requires a loaded page and certificate evidence."
                        : "Do not enter passwords here.");
        // Any part of the certificate that is null shows as "?". The issuer's organisation name is
        // added in parentheses only when present and non-empty, for example "R3 (Org)".
        if (cert != null) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            card.row("file", "Certificate \u00b7 WebView supplied", "Not an independent security verdict")
                    .row("file", UiText.t("Issued to"), cert.getIssuedTo() == null ? "?" : cert.getIssuedTo().getCName())
                    .row("file", UiText.t("Issued by"), cert.getIssuedBy() == null ? "?"
                            : cert.getIssuedBy().getCName()
                            + (cert.getIssuedBy().getOName() == null || cert.getIssuedBy().getOName().isEmpty()
                            ? "" : " (" + cert.getIssuedBy().getOName() + ")"))
                    .row("clock", UiText.t("Valid from / until"),
                            (cert.getValidNotBeforeDate() == null ? "?" : df.format(cert.getValidNotBeforeDate()))
                                    + " / " + (cert.getValidNotAfterDate() == null ? "?"
                                    : df.format(cert.getValidNotAfterDate())));
        } else if (url.startsWith("https://")) {
            card.row("info", "Certificate unavailable",
                    "Certificate details are not available for this page.");
        }
        if (t.wv != null)
            card.row("adShield", "WebView Safe Browsing",
                    UiText.t(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && t.wv.getSettings().getSafeBrowsingEnabled() ? "on" : "not available")
                            + UiText.t(". Rabex Browser does not keep its own phishing list."));
        // With warnings present, they are joined one per line, so two warnings become two lines in
        // the same row.
        card.row("info", "Link checks", warn.isEmpty()
                        ? "Nothing unusual spotted." : TextUtils.join("\n", warn))
                .note("Simple rules, not a verdict.");
        if (!clean.equals(url))
            card.note("This link has tracking parameters. A cleaned copy is available.");
        // The lambdas below need effectively final copies, so url and clean are captured under new
        // names.
        String fullUrl = url, cleanUrl = clean;
        card.more("Full address", to -> to.row("link", UiText.t("Address"), fullUrl));
        card.builder.setPositiveButton(UiText.t("OK"), null)
                .setNeutralButton(UiText.t("More"), (d, w) ->
                        activity.ab().setItems(UiText.t(new String[]{"Copy link", "Copy clean link", "Share clean link", "Show QR code"}), (dd, ww) -> {
                            // Menu positions map to the array above: 0 copies the full link, 1 the
                            // cleaned link, 2 shares the cleaned link, and any other position
                            // shows the QR code. Reordering the labels means changing these
                            // indices too.
                            if (ww == 0) copy(fullUrl);
                            else if (ww == 1) copy(cleanUrl);
                            else if (ww == 2) activity.shareText("Link", cleanUrl);
                            else {
                                try {
                                    ImageView q = new ImageView(activity);
                                    // The QR code encodes the full address, not the cleaned one.
                                    // Any failure building the bitmap or the view falls to the
                                    // toast in the catch.
                                    q.setImageBitmap(activity.qrBitmap(fullUrl, 700));
                                    q.setBackgroundColor(Color.WHITE);
                                    q.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
                                    activity.ab().setTitle(UiText.t("QR code")).setView(q)
                                            .setPositiveButton(UiText.t("Close"), null).show();
                                } catch (Throwable err) {
                                    RabexToast.show(activity, "Could not make a QR code", Toast.LENGTH_SHORT);
                                }
                            }
                        }).show());
        card.show();
    }

    String clean(String url) {
        try {
            Uri u = Uri.parse(url);
            // A URL with no query has nothing to strip, so this returns early before building
            // anything.
            if (u.getQuery() == null) return url;
            Uri.Builder b = u.buildUpon().clearQuery();
            boolean rm = false;
            for (String p : u.getQueryParameterNames())
                if (Arrays.asList(TRACK).contains(p.toLowerCase())) rm = true;
                else for (String v : u.getQueryParameters(p)) b.appendQueryParameter(p, v);
            return rm ? b.build().toString() : url;
        } catch (Exception e) {
            return url;
        }
    }

    /**
     * Each rule adds at most one plain-language warning, and the list comes back in rule order. If
     * java.net.URI rejects the string, the constructor throws before any rule runs, so the result
     * is empty.
     */
    ArrayList<String> suspicious(String url) {
        ArrayList<String> r = new ArrayList<String>();
        try {
            URI u = new URI(url);
            String h = u.getHost() == null ? "" : u.getHost().toLowerCase();
            if (h.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+$"))
                r.add("The address is a raw IP number, not a name");
            if (h.contains("xn--")) r.add("The name uses look-alike (punycode) characters");
            // Both conditions must hold: an "@" in the text alone, for example inside a query, is
            // not enough without a user-info part.
            if (url.contains("@") && u.getUserInfo() != null)
                r.add("The link has a username part before the site (a common trick)");
            String[] parts = h.split("\\.");
            // More than five labels means at least five dots, as in "a.b.c.d.e.example.com". An
            // empty host splits into a single empty label and never trips this rule.
            if (parts.length > 5) r.add("Unusually many subdomains");
            if (url.length() > 300) r.add("Very long address");
            // The localhost exemption is a plain prefix test on the URL text.
            if (url.startsWith("http://") && !url.startsWith("http://localhost"))
                r.add("Not encrypted (http)");
            if (h.matches(".*\\.(zip|mov|top|xyz|click|country|gq|tk|ml|cf|ga)$"))
                r.add("Uncommon ending often seen in throwaway sites");
        } catch (Exception ignored) {
        }
        return r;
    }

    /**
     * The clip is stored under the label "url" whatever the text is, then a short "Copied" toast
     * confirms it.
     */
    void copy(String text) {
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("url", text));
        RabexToast.show(activity, "Copied", Toast.LENGTH_SHORT);
    }

    void diagnostics() {}

    /**
     * Reads the flag that the "Block site" button in started() saves for the host. Hosts never
     * marked default to false.
     */
    boolean blocked(String url) {
        String host = activity.hostOf(url);
        return activity.siteBool(host, "blockedSite", false);
    }

    /**
     * Runs when a page load begins. It acts only if the tab is still open, still holds this view,
     * and the address is http(s). It also needs redirectChain.started(...) to return true for this
     * URL and timestamp, and the tab must be the active one. Then it stops the load and asks the
     * user how to proceed.
     */
    void started(final MainActivity.Tab t, final WebView w, final String url) {
        if (!activity.tabs.contains(t) || t.wv != w || url == null || !url.startsWith("http")) return;
        // The epoch is captured now and compared in each button handler. If the tab's
        // permissionEpoch has changed by the time the user answers, the buttons do nothing.
        final long generation = t.permissionEpoch;
        final String host = activity.hostOf(url);
        if (!t.redirectChain.started(url, SystemClock.elapsedRealtime())
                || t != activity.tab()) return;
        t.recovery.trap();
        // Loading stops before the dialog appears, so the page stays paused until the user picks
        // an option.
        w.stopLoading();
        try {
            PlainPopupCard.present(activity, activity.ab(),
                    "Rapid cross-site navigation",
                    UiText.t("This tab rapidly loaded several different sites. That is " +
                            "sometimes normal (sign-in, tracking links) but is also used by " +
                            "unwanted ad pages.\n\nNow at: ") + host)
                    .setPositiveButton(UiText.t("Continue"), (d, x) -> {
                        // The same checks as at entry are repeated here because the tab may have
                        // been closed or reused while the dialog was open.
                        if (!activity.tabs.contains(t) || t.wv != w
                                || t.permissionEpoch != generation) return;
                        t.recovery.suspicious = false;
                        // The suspicious mark and the redirect history are cleared before
                        // reloading. Otherwise the resumed load could be counted against the same
                        // chain again.
                        t.redirectChain.reset();
                        w.loadUrl(url);
                    })
                    .setNeutralButton(UiText.t("Go back"), (d, x) -> {
                        if (activity.tabs.contains(t) && t.wv == w
                                && t.permissionEpoch == generation)
                            activity.recoverNavigation(t);
                    })
                    .setNegativeButton(UiText.t("Block site"), (d, x) -> {
                        if (!activity.tabs.contains(t) || t.wv != w
                                || t.permissionEpoch != generation) return;
                        // The block is saved per host, not per URL, and blocked() reads it back.
                        activity.siteSet(host, "blockedSite", true);
                        activity.recoverNavigation(t);
                    })
                    .show();
        } catch (Throwable ignored) {
        }
    }

}
