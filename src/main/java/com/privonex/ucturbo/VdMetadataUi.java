package com.privonex.ucturbo;

import android.webkit.WebView;

import java.util.List;

import org.json.JSONTokener;

/**
 * The last try when a page shows no media elements: the media its own metadata names (Open
 * Graph og:video / og:audio, twitter:player:stream, schema.org contentUrl). These sources are
 * unverified, so they are labelled "Page metadata, unverified" and need an analysis before a
 * download.
 */
final class VdMetadataUi {
    private VdMetadataUi() {}

    static final String LABEL = "Page metadata, unverified";

    /**
     * Returns a JSON array text in the page scan's form: an item for the named video sources and
     * one for the audio sources, each only when it has any. Only http(s) addresses without
     * credentials, resolved against the page, at most 8192 characters; at most 40 of them.
     */
    static final String SCRIPT = "(function(){\n"
            + "var v={title:'',poster:'',options:[]},a={title:'',poster:'',options:[]},seen=new Set(),title='';\n"
            + "function good(s){try{var u=new URL(s,document.baseURI);return /^(https?:)$/.test(u.protocol)&&!u.username&&!u.password?u.href:''}catch(e){return ''}}\n"
            + "function meta(n){var e=document.querySelector('meta[property=\"'+n+'\"],meta[name=\"'+n+'\"]');return e?(e.getAttribute('content')||''):''}\n"
            + "function add(s,mime,kind,w,h){s=good(s);if(!s||s.length>8192||seen.has(s)||seen.size>=40)return;seen.add(s);"
            + "(kind==='audio'?a:v).options.push({url:s,mime:(mime||'').slice(0,100),label:'" + LABEL + "',kind:kind,width:w||0,height:h||0,loaded:false})}\n"
            + "var vt=meta('og:video:type'),w=parseInt(meta('og:video:width'))||0,h=parseInt(meta('og:video:height'))||0;\n"
            + "['og:video:secure_url','og:video:url','og:video'].forEach(function(n){var x=meta(n);if(x)add(x,/^(video|application)\\//i.test(vt)?vt:'','video',w,h)});\n"
            + "var at=meta('og:audio:type');['og:audio:secure_url','og:audio:url','og:audio'].forEach(function(n){var x=meta(n);if(x)add(x,/^audio\\//i.test(at)?at:'','audio',0,0)});\n"
            + "var ts=meta('twitter:player:stream');if(ts)add(ts,meta('twitter:player:stream:content_type'),'video',0,0);\n"
            + "Array.prototype.slice.call(document.querySelectorAll('[itemprop=contentUrl]'),0,40).forEach(function(e){add(e.getAttribute('content')||e.getAttribute('href')||e.getAttribute('src'),e.getAttribute('type')||'','video',0,0)});\n"
            + "function ld(o,d){if(!o||typeof o!=='object'||d>8)return;if(Array.isArray(o)){o.slice(0,40).forEach(function(x){ld(x,d+1)});return}"
            + "var t=String(o['@type']||'');if(/VideoObject|AudioObject/.test(t)&&typeof o.contentUrl==='string'){add(o.contentUrl,o.encodingFormat||'',/Audio/.test(t)?'audio':'video',0,0);if(!title&&typeof o.name==='string')title=o.name}"
            + "if(o['@graph'])ld(o['@graph'],d+1)}\n"
            + "Array.prototype.slice.call(document.querySelectorAll('script[type=\"application/ld+json\"]'),0,20).forEach(function(s){var t=s.textContent||'';if(t.length>500000)return;try{ld(JSON.parse(t),0)}catch(e){}});\n"
            + "title=title||meta('og:title')||document.title||'Page media';v.title=title.slice(0,160);a.title=(title+' - audio').slice(0,160);v.poster=(meta('og:image')||'').slice(0,4096);\n"
            + "return JSON.stringify([v,a].filter(function(i){return i.options.length}))\n})()\n";

    /**
     * Runs SCRIPT on the page: one item opens its source sheet, several are listed, none ends with
     * the empty message. Every step rechecks that the page is still the one scanned.
     */
    static void fallback(MediaQualityUi quality, MainActivity.Tab tab, WebView webView, long generation,
                         String url, String userAgent, boolean incognito) {
        MainActivity activity = quality.activity;
        if (!quality.current(tab, webView, generation, url)) return;
        webView.evaluateJavascript(SCRIPT, value -> {
            if (!quality.current(tab, webView, generation, url)) return;
            List<DetectedMedia.Item> items;
            try {
                if (value == null || value.length() > 650000) throw new IllegalStateException("Page metadata limit");
                items = DetectedMedia.parse(new JSONTokener(value).nextValue().toString());
            } catch (Exception e) {
                empty(activity, "Page media details could not be read within supported limits. Nothing downloaded.");
                return;
            }
            if (items.isEmpty()) {
                empty(activity, "No video or audio found on this page. Start playback first, then tap the media button again. Nothing downloaded.");
                return;
            }
            if (items.size() == 1) {
                quality.show(items.get(0), tab, webView, generation, url, userAgent, incognito);
                return;
            }
            String[] labels = new String[items.size()];
            for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).title;
            activity.listSheet("Media named by this page", "Unverified page metadata. Analyze a source before downloading.",
                    labels, chosen -> {
                        if (quality.current(tab, webView, generation, url))
                            quality.show(items.get(chosen), tab, webView, generation, url, userAgent, incognito);
                        else quality.stale();
                    });
        });
    }

    /** Tells that nothing downloadable was found; nothing is queued. */
    static void empty(MainActivity activity, String message) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        activity.infoSheet("play", 0xFF0878FF, "No media found", message);
    }
}
