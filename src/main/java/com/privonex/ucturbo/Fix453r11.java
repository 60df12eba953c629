/*
 * Builds page scripts that fetch a URL inside the page and read the blob into a per-key slot of a
 * window object as a data URL. Native code then calls poll until it gets 'L:' or 'E:', pulls the
 * text with repeated chunk calls, and finally clears the slot. Keys combine a per-process run tag
 * with a counter, so they differ within a process.
 */
package com.privonex.ucturbo;

import java.util.concurrent.atomic.AtomicInteger;

final class Fix453r11 {
    static final String STORE = "__rabex453bs";

    private static final AtomicInteger SEQ = new AtomicInteger();
    /**
     * Base-36 form of the low 32 bits of the class-load time, fixed for the process.
     */
    private static final String RUN =
            Long.toString(System.currentTimeMillis() & 0xffffffffL, 36);

    private Fix453r11() { }

    static String key() {
        return 'k' + RUN + '_' + SEQ.incrementAndGet();
    }

    /**
     * url is inserted as raw script, so it must be a JavaScript expression such as a quoted
     * literal. Blobs over max bytes set the error 'big', and the S[k]===o check drops a late
     * result after the slot was cleared or replaced.
     */
    static String start(String key, String url, long max) {
        String k = "'" + key + "'";
        return "(function(){"
                + "var S=window." + STORE
                + ";if(!S||typeof S!=='object'){S={};window." + STORE + "=S;}"
                + "var k=" + k + ",o={v:null,e:null};S[k]=o;"
                + "try{fetch(" + url + ").then(function(r){return r.blob();})"
                + ".then(function(b){if(b.size>" + max
                + "){o.e='big';return;}"
                + "var f=new FileReader();f.onload=function(){if(S[k]===o)o.v=String(f.result);};"
                + "f.onerror=function(){o.e='read';};f.readAsDataURL(b);"
                + "}).catch(function(e){o.e=String(e);});}catch(e){o.e=String(e);}"
                + "return 1;})()";
    }

    /**
     * Returns '' while the result is pending or the key is unknown, 'E:' plus the error, deleting
     * the slot, or 'L:' plus the data URL length. That length tells the caller how many characters
     * to fetch with chunk.
     */
    static String poll(String key) {
        String k = "'" + key + "'";
        return "(function(){var S=window." + STORE + ",k=" + k + ",o=S&&S[k];"
                + "if(!o)return '';if(o.e){var e=o.e;delete S[k];return 'E:'+e;}"
                + "return o.v==null?'':'L:'+o.v.length;})()";
    }

    /**
     * offset and length count UTF-16 code units, matching the length poll reports; a missing slot
     * or value returns null.
     */
    static String chunk(String key, int offset, int length) {
        String k = "'" + key + "'";
        return "(function(){var S=window." + STORE + ",o=S&&S[" + k
                + "],v=o?o.v:null;return v==null?null:v.substr(" + offset
                + "," + length + ");})()";
    }

    static String clear(String key) {
        String k = "'" + key + "'";
        return "(function(){var S=window." + STORE + ";if(S)delete S[" + k + "];return 1;})()";
    }

    /** Best-effort removal of the stored result from the tab's page. */
    static void clear(MainActivity.Tab tab, String key) {
        try { if (tab != null && tab.wv != null) tab.wv.evaluateJavascript(clear(key), null); }
        catch (Throwable ignored) { }
    }
}
