/*
 * Small, stateless helpers used by UI and scheduling code: showing a picker dialog, testing night
 * windows in minutes of the day, gating media access by API level, choosing a web fallback URL,
 * checking that a context's Activity is still live, computing local day starts, finding a URL in a
 * command, filling a buffer from a stream, and scaling a close delay. None of them depend on each
 * other except useFallbackInstead, which uses webFallback.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Fix439b {
    static final boolean POPUP_DEAD_GUARD = true, INTENT_FALLBACK = true, DESTROY_TAB_WEBVIEWS = true,
            MENU_CLOSE_FALLBACK = true, CMD_URL_CASE = true, PLAY_FGS_PROMOTE = true,
            NIGHT_PICKER_SHOW = true, NIGHT_EQUAL_OFF = true, MEDIA_PERM_ANY = true, INDEX_DAY_BOUNDS = true;
    private static final Pattern HTTP = Pattern.compile("(?i)https?://|http");

    private Fix439b() {}

    /**
     * Tolerates null and returns the same dialog so calls can be chained.
     */
    static <T extends Dialog> T showPicker(T dialog) {
        if (dialog != null) dialog.show();
        return dialog;
    }

    /**
     * Windows may wrap past midnight. Example: start 1320 and end 360 (22:00–06:00) make minute 30
     * true; equal bounds mean the window is off.
     */
    static boolean inNight(int minute, int start, int end) {
        if (start == end) return false;
        return start < end ? minute >= start && minute < end : minute >= start || minute < end;
    }

    /**
     * With no equality check, start == end takes the wrap branch, and every minute is then either
     * >= start or < end, so it always returns true.
     */
    static boolean inNight438(int minute, int start, int end) {
        return start < end ? minute >= start && minute < end : minute >= start || minute < end;
    }

    static boolean mediaGate(int sdk, boolean storageOnlySafe, boolean readMedia,
            boolean visualPartial, boolean visualFull) {
        // On API 33+, any one of the three media grants is enough; below that, only
        // storageOnlySafe decides.
        return sdk >= 33 ? readMedia || visualPartial || visualFull : storageOnlySafe;
    }

    static String webFallback(String raw) {
        if (raw == null) return "";
        String url = raw.trim();
        // Only trimmed URLs that begin with a lowercase http or https scheme survive; anything
        // else becomes "".
        return url.startsWith("https://") || url.startsWith("http://") ? url : "";
    }

    static boolean useFallbackInstead(boolean intentStarted, String fallback) {
        return !intentStarted && !webFallback(fallback).isEmpty();
    }

    static boolean windowAlive(Context c) {
        Context base = c;
        while (base instanceof ContextWrapper && !(base instanceof Activity)) base = ((ContextWrapper) base).getBaseContext();
        if (!(base instanceof Activity)) return true;
        Activity a = (Activity) base;
        return !a.isFinishing() && !a.isDestroyed();
    }

    static long[] dayBounds(long now, TimeZone zone) {
        // Use local civil days, not fixed 24 h windows: DST transitions have 23/25-hour days.
        Calendar c = Calendar.getInstance(zone, Locale.ROOT);
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        // Returns {start of today, start of yesterday}. The day is stepped back with the calendar
        // rather than by subtracting 24 h.
        long today = c.getTimeInMillis(); c.add(Calendar.DAY_OF_MONTH, -1);
        return new long[]{today, c.getTimeInMillis()};
    }

    static int urlStart(String command) {
        if (command == null) return -1;
        Matcher m = HTTP.matcher(command);
        return m.find() ? m.start() : -1;
    }

    /** Reads until the buffer is full or the stream ends; returns the number of bytes read. */
    static int readFully(InputStream in, byte[] out) throws IOException {
        int total = 0;
        while (total < out.length) {
            // A single read may return fewer bytes than requested, so the loop keeps going until
            // the buffer is full or end of stream.
            int n = in.read(out, total, out.length - total);
            if (n < 0) break;
            total += n;
        }
        return total;
    }

    /** Scales the calibrated delay by a factor clamped to [1, 10], plus 400 ms. */
    static long closeFallbackMs(long calibratedMs, float scale) {
        // Example: 500 ms at scale 2.5 gives 1250 + 400 = 1650 ms; a scale of zero or less is
        // treated as 1.
        if (scale <= 0f) scale = 1f;
        float bounded = Math.max(1f, Math.min(scale, 10f));
        return (long) (calibratedMs * bounded) + 400L;
    }
}
