package com.privonex.ucturbo;

import android.app.Dialog;
import android.os.SystemClock;

import java.lang.ref.WeakReference;

/**
 * Small, independent helpers: welcome dialog ownership, day tile colour,
 * metered network check, WebView detach, FTS5 detection and crash/busy texts.
 */
final class Fix453r5 {
    private Fix453r5() {}

    /** Two activities are the same owner only when pointer-equal. */
    static boolean blocks(Object owner, Object activity) {
        // Reference equality. A null owner never blocks.
        return owner != null && owner == activity;
    }

    /** How long after the welcome closes it still counts as just closed. */
    static final long WELCOME_RECENT_MS = 5000L;

    static boolean recent(long closedAt, long now) {
        // closedAt 0 means never closed. A now earlier than closedAt counts as not recent. Both
        // values must come from elapsedRealtime.
        return closedAt > 0L && now >= closedAt && now - closedAt < WELCOME_RECENT_MS;
    }

    /** Activity that owns the open welcome dialog; weak, so it never pins the activity. */
    static volatile WeakReference<Object> welcomeOwner;
    static volatile long welcomeClosedAt;

    static boolean welcomeShowing(MainActivity a) {
        WeakReference<Object> o = welcomeOwner;
        return o != null && blocks(o.get(), a);
    }

    static boolean welcomeJustClosed(long now) { return recent(welcomeClosedAt, now); }

    /**
     * Shows the welcome dialog and records its owner until it is dismissed.
     * On dismissal the close time is stored and then is run.
     */
    static void welcome(MainActivity a, Dialog dlg, Runnable then) {
        // The listener is set before show, so a dismissal raised during show is still recorded.
        dlg.setOnDismissListener(d -> {
            WeakReference<Object> w = welcomeOwner;
            // Clears the owner only if it is still this activity, so a welcome later opened for
            // another activity keeps its owner.
            if (w != null && w.get() == a) welcomeOwner = null;
            // The close time is stored before then runs, so then already sees welcomeJustClosed as
            // true.
            welcomeClosedAt = SystemClock.elapsedRealtime();
            if (then != null) try { then.run(); } catch (Throwable ignored) {}
        });
        // The owner is set before show. If show throws, it is cleared again and the exception is
        // rethrown.
        welcomeOwner = new WeakReference<>(a);
        try { dlg.show(); }
        catch (RuntimeException e) { welcomeOwner = null; throw e; }
    }

    static final double DAY_TEXT = 5.5;

    /** Day tile: the tinted colour over a translucent white layer on the first light base. */
    static int dayTile(int requested) {
        // 0x18FFFFFF is white at alpha 0x18 (24/255, about 9%).
        return Card452.over(Card452.tint(requested, 26), Card452.over(0x18FFFFFF, Card452.LIGHT_BASES[0]));
    }

    /** True only when a connection exists AND is metered. Unknown -> false. */
    static boolean onMobileData(android.content.Context c) {
        try {
            android.net.ConnectivityManager m = (android.net.ConnectivityManager)
                c.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            // No active network counts as false even if the metered flag would say otherwise. A
            // SecurityException or a null context also ends as false.
            return m != null && m.getActiveNetwork() != null && m.isActiveNetworkMetered();
        } catch (Throwable t) { return false; }
    }

    /** Take a view off its parent. */
    static void detach(android.webkit.WebView wv) {
        try {
            android.view.ViewParent p = wv.getParent();
            // Only a ViewGroup parent can remove the view. Any other parent leaves it in place.
            if (p instanceof android.view.ViewGroup) ((android.view.ViewGroup) p).removeView(wv);
        } catch (Throwable ignored) {}
    }

    static final long AFTER_WELCOME_MS = 1500L;

    /** True when SQLite's compile options include FTS5. */
    static boolean fts5Built(android.database.sqlite.SQLiteDatabase db) {
        java.util.ArrayList<String> opts = new java.util.ArrayList<>();
        // Errors from rawQuery propagate. The cursor is closed even if reading fails.
        android.database.Cursor c = db.rawQuery("PRAGMA compile_options", null);
        try { while (c.moveToNext()) opts.add(c.getString(0)); } finally { c.close(); }
        return Fix453r7.fts5(opts);
    }

    static final String BUSY =
        "The site is busy. Try again in a little while.";
    static final String BUSY_RETRYING =
        "The site is busy; it will try again by itself";
    static String retrying(String busyLine) {
        // Only the exact BUSY line is swapped. Every other line passes through.
        return BUSY.equals(busyLine) ? BUSY_RETRYING : busyLine;
    }

    static final String STOPPED = "Rabex Browser stopped unexpectedly.";
    static final String STOPPED_REASON = "Rabex Browser stopped unexpectedly. Reason: ";
    /** True only for a non-blank reason other than the reason-unavailable placeholder. */
    static boolean knownReason(String reason) {
        return reason != null && !reason.trim().isEmpty()
            && !"unexpected stop / reason unavailable".equals(reason);
    }

    static final String UNKNOWN_REASON = "unexpected stop / reason unavailable";
    static final String TABS_SAVED = " normal tabs saved \u00b7 ";
    static final String TAB_SAVED = " normal tab saved \u00b7 ";
    /** Suffix after the count of saved normal tabs. */
    static String tabsSaved(int normalTabs) { return normalTabs == 1 ? TAB_SAVED : TABS_SAVED; }

    static String stopped(String reason) {
        // Prefix and reason are looked up separately, so a reason with its own table row is
        // translated too.
        return knownReason(reason) ? UiText.t(STOPPED_REASON) + UiText.t(reason) + "."
            : UiText.t(STOPPED);
    }

    static final String[][] HI = {
        {BUSY_RETRYING,
            "\u0938\u093e\u0907\u091f \u0905\u092d\u0940 \u0935\u094d\u092f\u0938\u094d\u0924 \u0939\u0948; \u0905\u092a\u0928\u0947-\u0906\u092a \u092b\u093f\u0930 \u0915\u094b\u0936\u093f\u0936 \u0939\u094b\u0917\u0940"},
        {STOPPED,
            "Rabex Browser \u0905\u091a\u093e\u0928\u0915 \u092c\u0902\u0926 \u0939\u094b \u0917\u092f\u093e\u0964"},
        {TAB_SAVED,
            " \u0938\u093e\u092e\u093e\u0928\u094d\u092f \u091f\u0948\u092c \u0938\u0947\u0935 \u00b7 "},
    };

    static void hi(java.util.Map<String, String> out) {
        // Rows already in the map are kept.
        for (String[] e : HI) out.putIfAbsent(e[0], e[1]);
    }
}
