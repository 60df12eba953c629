/*
 * Builds the page script for generic cosmetic filtering, which hides ad selectors from a bundled
 * JSON asset by injecting a style element. load reads and caches the asset. script turns it and
 * the off and only host lists into a self-invoking snippet, preferring the pre-parsed form from
 * CosmeticJson and otherwise embedding the raw JSON for the page to parse. The
 * window.__rabexGenericCss flag stops a second injection in the same page until REMOVE clears it.
 */
package com.privonex.ucturbo;

import android.content.Context;

import java.util.Collection;

/**
 * Generic cosmetic filtering.
 */
final class CosmeticDocStart {
    private CosmeticDocStart() {}

    /**
     * Cached asset text shared across threads; once set, even to the empty string after a failed
     * read, load returns it without reading again.
     */
    private static volatile String data;

    /** Clears the guard flag and removes every injected generic style element. */
    static final String REMOVE =
        "(function(){try{window.__rabexGenericCss=0;"
        + "var l=document.querySelectorAll('style[data-rabex-generic]');"
        + "for(var i=0;i<l.length;i++)l[i].remove();}catch(e){}})();";

    static String load(Context ctx) {
        String d = data;
        if (d == null) {
            d = "";
            try {
                d = AdvancedShield.readAsset(ctx.getApplicationContext(),
                    "advanced/cosmetic-generic.json");
            } catch (Throwable ignored) {}
            data = d;
        }
        return d;
    }

    /**
     * Renders hosts as a JavaScript array literal, dropping null entries and any not made only of
     * lowercase letters, digits, dots and hyphens, so "a.com" and "Bad Host" give ["a.com"]. A
     * null collection gives the literal null, which the page treats as no ONLY restriction, while
     * an empty one gives [], which is truthy and makes the ONLY check reject every page.
     */
    static String arr(Collection<String> hosts) {
        if (hosts == null) return "null";
        StringBuilder sb = new StringBuilder("[");
        for (String h : hosts) {
            if (h == null || !h.matches("[a-z0-9.\\-]+")) continue;
            if (sb.length() > 1) sb.append(',');
            sb.append('"').append(h).append('"');
        }
        return sb.append(']').toString();
    }

    static String script(String json, Collection<String> off, Collection<String> only) {
        // Prefer the pre-parsed variant; otherwise the page parses the JSON itself.
        String grouped = CosmeticJson.script(json, off, only);
        if (grouped != null) return grouped;
        // Reached when pre-parsing failed; the same shape check as CosmeticJson applies, and the
        // raw JSON is then spliced in as a literal so the page computes exceptions itself.
        if (json == null || json.length() < 20 || json.charAt(0) != '{') return null;
        return "(function(){try{"
            + "if(window.__rabexGenericCss)return;"
            + "window.__rabexGenericCss=1;"
            + "if(!/^https?:$/.test(location.protocol))return;"
            + "var h=(location.hostname||'').toLowerCase();if(!h)return;"
            // In frames, also match against the top-level origin.
            + "var top=h;try{var ao=location.ancestorOrigins;if(ao&&ao.length)"
            + "top=new URL(ao[ao.length-1]).hostname.toLowerCase();}catch(e){}"
            + "function w(x,d){if(d.slice(-2)==='.*'){var s=d.slice(0,-2);"
            + "return x===s||x.indexOf(s+'.')===0||x.indexOf('.'+s+'.')>=0;}"
            + "return x===d||x.slice(-d.length-1)==='.'+d;}"
            + "function any(x,l){for(var i=0;i<l.length;i++)if(w(x,l[i]))return true;return false;}"
            + "var YT=['youtube.com','youtu.be','youtube-nocookie.com','ytimg.com','googlevideo.com','youtubei.googleapis.com'];"
            + "if(any(h,YT)||any(top,YT))return;"
            + "var OFF=" + arr(off) + ",ONLY=" + arr(only) + ";"
            + "if(any(top,OFF)||any(h,OFF))return;if(ONLY&&!any(top,ONLY))return;"
            + "var D=" + json + ";"
            + "if(any(top,D.skip)||any(h,D.skip))return;"
            + "var ex=null,k,i;"
            + "for(k in D.exc){if(any(h,D.exc[k])||any(top,D.exc[k]))(ex=ex||{})[k]=1;}"
            + "var sel=D.sel,out=[],c=[];"
            + "for(i=0;i<sel.length;i++){if(ex&&ex[sel[i]])continue;c.push(sel[i]);"
            + "if(c.length===20){out.push(c.join(',')+'{display:none!important}');c=[];}}"
            + "if(c.length)out.push(c.join(',')+'{display:none!important}');"
            + "var st=document.createElement('style');st.setAttribute('data-rabex-generic','1');st.textContent=out.join('\\n');"
            // Attach the style once head or the root element exists.
            + "var add=function(){var p=document.head||document.documentElement;"
            + "if(p){p.appendChild(st);return true;}return false;};"
            + "if(!add()){var mo=new MutationObserver(function(){if(add())mo.disconnect();});"
            + "mo.observe(document,{childList:true,subtree:true});}"
            + "}catch(e){}})();";
    }
}
