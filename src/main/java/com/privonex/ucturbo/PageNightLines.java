package com.privonex.ucturbo;

import org.json.JSONObject;

/**
 * The separate statement that follows the page night walk: one style element that keeps rules,
 * table borders and fieldset frames in the night line colour while night is on, and is removed
 * when night is turned off. Like the walk it runs in the top frame only and, when a host is
 * given, only on that host (lower-cased, without "www.").
 */
final class PageNightLines {
    private PageNightLines() {}

    static final String ID = "__ucnLines";

    static String script(boolean on, String host) {
        String line = "#" + PageNightStyle.WEB_NIGHT_LINE;
        String css = "hr{border-color:" + line + " !important;background-color:" + line + " !important;}"
                + "table,th,td,fieldset{border-color:" + line + " !important;}";
        return "(function(){try{var ON=" + (on ? "true" : "false") + ",H=" + JSONObject.quote(host == null ? "" : host)
                + ",d=document,e=d.getElementById('" + ID + "');"
                + "if(!ON){if(e&&e.parentNode)e.parentNode.removeChild(e);return 'lines-off';}"
                + "if(window!==window.top)return 'lines-subframe';"
                + "if(H&&location.hostname.toLowerCase().replace(/^www\\./,'')!==H)return 'lines-host-guard';"
                + "if(!d.documentElement)return 'lines-wait';"
                + "if(!e){e=d.createElement('style');e.id='" + ID + "';(d.head||d.documentElement).appendChild(e);}"
                + "e.textContent=" + JSONObject.quote(css) + ";return 'lines-on';}catch(x){return 'lines-err';}})()";
    }
}
