/*
 * Converts the generic cosmetic JSON, with a sel selector array, an optional exc map from selector
 * to host list and an optional skip host list, into pieces of a page script. parts parses each
 * distinct input once and caches the result; script splices those pieces into the same snippet
 * CosmeticDocStart builds, so the page only re-adds excepted selectors instead of parsing the
 * whole list. hosts and js produce the embedded JavaScript literals.
 */
package com.privonex.ucturbo;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Pre-parses the generic cosmetic JSON into grouped CSS and per-selector host exclusions. */
final class CosmeticJson {
    /**
     * Selectors per CSS rule, both in parts and in the page loop; script also uses it as the
     * minimum input length.
     */
    static final int GROUP = 20;
    private CosmeticJson() {}
    /**
     * The cache pair is written and compared only inside the synchronized parts, so a hit means
     * the identical string was the last one parsed successfully.
     */
    private static volatile String cachedJson;
    private static volatile String[] cachedParts;

    /**
     * Returns null when the input fails the shape check or parts cannot parse it, letting the
     * caller fall back. In the page, p[2] is already the hidden CSS; each selector in EX is hidden
     * only if neither the frame host nor the top host matches its exception list, batched by
     * GROUP.
     */
    static String script(String json, Collection<String> off, Collection<String> only) {
        if (json == null || json.length() < GROUP || json.charAt(0) != '{') return null;
        String[] p = parts(json);
        if (p == null) return null;
        return "(function(){try{"
            + "if(window.__rabexGenericCss)return;"
            + "window.__rabexGenericCss=1;"
            + "if(!/^https?:$/.test(location.protocol))return;"
            + "var h=(location.hostname||'').toLowerCase();if(!h)return;"
            + "var top=h;try{var ao=location.ancestorOrigins;if(ao&&ao.length)top=new URL(ao[ao.length-1]).hostname.toLowerCase();}catch(e){}"
            + "function w(x,d){if(d.slice(-2)==='.*'){var s=d.slice(0,-2);return x===s||x.indexOf(s+'.')===0||x.indexOf('.'+s+'.')>=0;}return x===d||x.slice(-d.length-1)==='.'+d;}"
            + "function any(x,l){for(var i=0;i<l.length;i++)if(w(x,l[i]))return true;return false;}"
            + "var YT=['youtube.com','youtu.be','youtube-nocookie.com','ytimg.com','googlevideo.com','youtubei.googleapis.com'];"
            + "if(any(h,YT)||any(top,YT))return;var OFF=" + CosmeticDocStart.arr(off) + ",ONLY=" + CosmeticDocStart.arr(only) + ";"
            + "if(any(top,OFF)||any(h,OFF))return;if(ONLY&&!any(top,ONLY))return;var SKIP=" + p[0] + ";"
            + "if(any(top,SKIP)||any(h,SKIP))return;var EX=" + p[1] + ",out=[" + p[2] + "],c=[],k;"
            + "for(k in EX){if(any(h,EX[k])||any(top,EX[k]))continue;c.push(k);"
            + "if(c.length===" + GROUP + "){out.push(c.join(',')+'{display:none!important}');c=[];}}"
            + "if(c.length)out.push(c.join(',')+'{display:none!important}');"
            + "var st=document.createElement('style');st.setAttribute('data-rabex-generic','1');st.textContent=out.join('\\n');"
            + "var add=function(){var p=document.head||document.documentElement;"
            + "if(p){p.appendChild(st);return true;}return false;};"
            + "if(!add()){var mo=new MutationObserver(function(){if(add())mo.disconnect();});"
            + "mo.observe(document,{childList:true,subtree:true});}"
            + "}catch(e){}})();";
    }

    /** -> [skip, exclusions, grouped]. Cached for the last parsed input. */
    static synchronized String[] parts(String json) {
        String[] c = cachedParts;
        if (c != null && json.equals(cachedJson)) return c;
        try {
            JSONObject o = new JSONObject(json);
            // A missing or non-array sel throws, which the catch turns into null; failed parses
            // leave the cache unchanged.
            JSONArray sel = o.getJSONArray("sel");
            JSONObject exc = o.optJSONObject("exc");
            JSONArray skip = o.optJSONArray("skip");
            Set<String> excSel = new HashSet<>();
            if (exc != null) {
                JSONArray ex = exc.names();
                if (ex != null) for (int i = 0; i < ex.length(); i++) excSel.add(ex.getString(i));
            }
            StringBuilder grouped = new StringBuilder(json.length());
            StringBuilder ex = new StringBuilder("{");
            Set<String> added = new HashSet<>();
            int n = 0;
            for (int i = 0; i < sel.length(); i++) {
                String selector = sel.getString(i);
                // Excepted selectors leave the static CSS and enter the exclusion object once,
                // even if listed several times, keyed by the js-quoted selector.
                if (excSel.contains(selector)) {
                    if (added.add(selector)) {
                        if (ex.length() > 1) ex.append(',');
                        ex.append(js(selector)).append(':').append(hosts(exc.optJSONArray(selector)));
                    }
                    continue;
                }
                // n counts selectors in the open rule: 45 plain selectors give three rules of 20,
                // 20 and 5, separated by newlines and each closed with the display:none block.
                if (n == 0) {
                    if (grouped.length() > 0) grouped.append('\n');
                } else grouped.append(',');
                grouped.append(selector);
                if (++n == GROUP) { grouped.append("{display:none!important}"); n = 0; }
            }
            if (n > 0) grouped.append("{display:none!important}");
            // The grouped CSS is quoted as a JavaScript string so it can sit inside out=[...] in
            // the page.
            String[] result = new String[] { hosts(skip), ex.append('}').toString(), js(grouped.toString()) };
            cachedParts = result;
            cachedJson = json;
            return result;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * A null array gives [], and entries for which optString returns null are skipped.
     */
    static String hosts(JSONArray a) {
        StringBuilder sb = new StringBuilder("[");
        if (a != null) for (int i = 0; i < a.length(); i++) {
            String h = a.optString(i, null);
            if (h != null) { if (sb.length() > 1) sb.append(','); sb.append(js(h)); }
        }
        return sb.append(']').toString();
    }

    /**
     * Quotes s as a JavaScript string literal, turning a"b into "a\"b". Escaping '<' keeps a
     * sequence like </script> from ending an enclosing script element, and U+2028 and U+2029 are
     * escaped with other control characters because older JavaScript treats them as line
     * terminators inside strings.
     */
    static String js(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 16).append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\u003c"); break;
                default:
                    if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"').toString();
    }
}
