package com.privonex.ucturbo;

import android.content.SharedPreferences;

/**
 * The menu's "new" marks: the newest release a check found and how far the user has seen and been
 * offered it, and when a hub was last opened. Update checks also take their request tokens here,
 * so a manual and an automatic check never both drive the screen.
 */
final class MenuBadges {
    /** Request tokens: only the answer to the newest begin(), not cancelled, counts. */
    static final class Requests {
        private long next, live;

        synchronized long begin() { live = ++next; return live; }

        synchronized boolean current(long token) { return token != 0 && token == live; }

        /** Cancels token if it is still the newest; an older one changes nothing. */
        synchronized void cancel(long token) { if (token != 0 && token == live) live = 0; }
    }

    final Requests requests = new Requests();
    final SharedPreferences sp;

    MenuBadges(SharedPreferences sp) { this.sp = sp; }

    /** The release code the last successful check found, 0 before any. */
    int available() { return sp.getInt("badgeUpdFound", 0); }

    void found(int code) { sp.edit().putInt("badgeUpdFound", code).apply(); }

    /** The highest version the user has seen announced; a lower one changes nothing. */
    void seen(long code) {
        if (code > sp.getLong("badgeUpdSeen", 0)) sp.edit().putLong("badgeUpdSeen", code).apply();
    }

    /** The highest release offered in the update notice. */
    void offered(int code) {
        if (code > sp.getInt("badgeUpdOffered", 0)) sp.edit().putInt("badgeUpdOffered", code).apply();
    }

    /** The hub was opened now, which clears its mark. */
    void opened(String hub) { sp.edit().putLong("badgeOpened_" + hub, System.currentTimeMillis()).apply(); }
}
