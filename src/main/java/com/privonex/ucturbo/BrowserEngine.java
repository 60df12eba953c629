package com.privonex.ucturbo;

import android.webkit.CookieManager;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/** What the tools ask of the page engine: the page's own metadata and clearing a site's data. */
interface BrowserEngine {

    /** Receives the metadata on the UI thread; called exactly once, with an empty object on failure. */
    interface MetadataCallback { void onMetadata(JSONObject meta); }

    /**
     * title, site (og:site_name, else the host), ogType, price and currency (product:price meta),
     * and ld: the text of each application/ld+json block (at most 20, 200 000 characters each).
     */
    void getPageMetadata(MetadataCallback callback);

    /** Removes the cookies and stored data of the host over http and https. */
    void clearSiteData(String host);

    /** The engine of one tab's WebView. */
    final class WebViewEngine implements BrowserEngine {
        static final String META_JS = "(function(){function m(p){var e=document.querySelector('meta[property=\"'+p+'\"],meta[name=\"'+p+'\"]');return e?(e.getAttribute('content')||''):'';}"
                + "var ld=[];var s=document.querySelectorAll('script[type=\"application/ld+json\"]');for(var i=0;i<s.length&&i<20;i++){ld.push((s[i].textContent||'').slice(0,200000));}"
                + "return JSON.stringify({title:document.title||'',site:m('og:site_name')||location.hostname,ogType:m('og:type'),"
                + "price:m('product:price:amount')||m('og:price:amount'),currency:m('product:price:currency')||m('og:price:currency'),ld:ld});})()";

        final WebView wv;

        WebViewEngine(WebView wv) { this.wv = wv; }

        @Override public void getPageMetadata(MetadataCallback callback) {
            if (wv == null) { callback.onMetadata(new JSONObject()); return; }
            try {
                wv.evaluateJavascript(META_JS, r -> callback.onMetadata(parse(r)));
            } catch (Throwable e) {
                callback.onMetadata(new JSONObject());
            }
        }

        /** The script's answer arrives JSON-encoded as a string; anything unreadable gives {}. */
        static JSONObject parse(String raw) {
            try {
                Object v = new JSONTokener(raw == null ? "null" : raw).nextValue();
                if (v instanceof String) v = new JSONTokener((String) v).nextValue();
                if (!(v instanceof JSONObject)) return new JSONObject();
                JSONObject o = (JSONObject) v;
                if (o.optJSONArray("ld") == null) o.put("ld", new JSONArray());
                return o;
            } catch (Exception e) {
                return new JSONObject();
            }
        }

        @Override public void clearSiteData(String host) {
            if (host == null || host.isEmpty()) return;
            CookieManager cm = wv == null ? CookieManager.getInstance() : PrivateSession.cookies(wv);
            for (String scheme : new String[]{"https://", "http://"}) {
                String url = scheme + host + "/";
                String all = cm.getCookie(url);
                if (all != null) for (String part : all.split(";")) {
                    String name = part.trim().split("=", 2)[0];
                    if (name.isEmpty()) continue;
                    cm.setCookie(url, name + "=; Max-Age=0; Path=/");
                    cm.setCookie(url, name + "=; Max-Age=0; Path=/; Domain=" + host);
                }
                try {
                    (wv == null ? android.webkit.WebStorage.getInstance() : PrivateSession.storage(wv))
                            .deleteOrigin(scheme + host);
                } catch (Throwable ignored) {}
            }
            cm.flush();
        }
    }
}
