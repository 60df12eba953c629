/*
 * Gates three experimental features behind per-flag preferences and a global safe mode that
 * switches all of them off.
 */
package com.privonex.ucturbo;

public class Labs {
    final MainActivity a;

    // Each flag: key, title, description, default ("1" = on).
    static final String[][] FLAGS = {
        {"commandCenter","Command Center","Type a command like \"show downloaded PDFs\" or \"open my shopping workspace\". Rule-based, not AI.","1"},
        {"watchPage","Watch pages for changes","Check saved pages for changes while the app is open.","1"},
        {"research","Research workspace","Collect sources, quotes and notes on one topic.","1"}
    };
    static boolean publicFeature(String k){ return "commandCenter".equals(k) || "watchPage".equals(k) || "research".equals(k); }
    Labs(MainActivity a){ this.a=a; }

    boolean on(String k) {
        // Safe mode turns every flag off, and keys outside the three public ones are always off.
        if(!publicFeature(k) || safe()) return false;
        for (String[] f : FLAGS) if (f[0].equals(k))
            return a.sp.getBoolean("lab_" + k, f[3].equals("1"));
        return false;
    }

    boolean safe() { return a.sp.getBoolean("safeMode", false); }

    // The experiments screen is not shown.
    void screen() {}
}
