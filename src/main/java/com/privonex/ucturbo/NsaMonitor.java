/*
 * Tracks whether the phone is served by a 5G NR cell, using fresh cell-info reports rather than
 * the displayed network type. check() allows at most one request per five seconds and tags each
 * request with a generation token. The request goes to the telephony service on the engine's pool,
 * and its callback stores evidence only if that token is still current. clear() bumps the
 * generation so in-flight callbacks and timeouts become no-ops. confirmed() re-tests the stored
 * evidence against the current data SIM and clock.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoNr;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.util.List;

final class NsaMonitor {
    /**
     * Immutable snapshot of a confirming cell report: the subscription it was seen on and its
     * elapsed-realtime stamp in milliseconds. (-1, 0) is the reset value used whenever evidence is
     * dropped.
     */
    static final class Evidence {
        final int sub;
        final long stamp;

        Evidence(int sub, long stamp) {
            this.sub = sub;
            this.stamp = stamp;
        }
    }

    final DlEngine e;
    /**
     * Earliest elapsedRealtime at which check() may start another request; 0 after clear() lets
     * the next call go at once.
     */
    long next;
    /**
     * Incremented for each request and each clear(); callbacks and timeouts compare their captured
     * token against it and do nothing once it has moved on.
     */
    volatile int generation;
    /**
     * True while a cell-info request is outstanding; it blocks new requests until the callback,
     * the error path or the 6 s timeout resets it.
     */
    volatile boolean pending;

    /**
     * Volatile so confirmed() can read it without the lock; replaced as a whole so sub and stamp
     * always come from one report.
     */
    volatile Evidence evidence = new Evidence(-1, 0);

    NsaMonitor(DlEngine engine) { e = engine; }

    /**
     * Data SIM id: the active data subscription on API 30 and later, the default data subscription
     * before that.
     */
    int sub() {
        return Build.VERSION.SDK_INT >= 30 ? SubscriptionManager.getActiveDataSubscriptionId()
                : SubscriptionManager.getDefaultDataSubscriptionId();
    }

    /**
     * Gate shared by check(), the callback and confirmed(): API 29 or later, the opt-in preference
     * on, and both location and phone-state permissions granted.
     */
    boolean allowed() {
        return Build.VERSION.SDK_INT >= 29
                && e.sp.getBoolean("nsaEvidenceEnabled", false)
                && e.ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && e.ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
    }

    synchronized void clear() {
        next = 0;
        generation++;
        evidence = new Evidence(-1, 0);
        pending = false;
    }

    /**
     * Tests the conditions of allowed() in order and returns the first one that fails; once all
     * pass, the text depends only on whether a request is in flight.
     */
    String waitReason() {
        if (!e.sp.getBoolean("nsaEvidenceEnabled", false))
            return "5G NSA confirmation is off; phone permission alone cannot confirm NSA";
        if (e.ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return "5G NSA confirmation needs precise-location access; phone permission alone is not enough";
        if (e.ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            return "5G confirmation needs phone-state access";
        if (!SubscriptionManager.isValidSubscriptionId(sub()))
            return "5G confirmation waiting for the active data SIM";
        if (pending)
            return "Checking fresh 5G serving evidence; no confirmed NR yet";
        else
            return "Android has not reported fresh serving 5G; status-bar 5G alone cannot confirm it";
    }

    synchronized void check() {
        long time = SystemClock.elapsedRealtime();
        // Without permission or a cellular transport the evidence is dropped at once, so a switch
        // away from cellular cannot leave an old NR confirmation standing.
        if (!allowed() || !e.transport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            clear();
            return;
        }
        // One request at a time, started at most once per 5 s: a call at 12,000 ms sets next to
        // 17,000, and any call before then returns here.
        if (pending || time < next) return;
        next = time + 5000;
        pending = true;
        int sim = sub(), token = generation + 1;
        generation = token;
        // An invalid SIM id still uses up the 5 s slot, since next was already advanced.
        if (!SubscriptionManager.isValidSubscriptionId(sim)) {
            pending = false;
            return;
        }
        try {
            Api29.request(this, sim, token);
            // Timeout: if this request still has no answer after 6 s and nothing newer replaced
            // it, clear() drops evidence and bumps the generation, so a late callback is ignored.
            e.ui.postDelayed(() -> {
                synchronized (this) {
                    if (token == generation && pending) clear();
                }
            }, 6000);
        } catch (Throwable unused) {
            // If the request itself throws, evidence is dropped and the slot released; next stays
            // set, so a retry waits out the interval.
            pending = false;
            evidence = new Evidence(-1, 0);
        }
    }

    boolean confirmed() {
        // Single read of the volatile field so sub and stamp are checked as one pair.
        Evidence value = evidence;
        // 2 is the secondary-serving connection status
        return allowed() && NsaEvidence.confirmed(value.sub, sub(), value.stamp,
                SystemClock.elapsedRealtime(), 2);
    }

    static final class Api29 {
        static void request(NsaMonitor n, final int sim, final int token) {
            TelephonyManager base = (TelephonyManager) n.e.ctx.getSystemService(Context.TELEPHONY_SERVICE);
            // The callback runs on the engine's pool, not the caller's thread, hence the lock on
            // the monitor below.
            base.createForSubscriptionId(sim).requestCellInfoUpdate(n.e.pool, new TelephonyManager.CellInfoCallback() {
                @Override public void onCellInfo(List<CellInfo> cells) {
                    synchronized (n) {
                        // Stale reply: a newer request or clear() has happened since this one was
                        // sent.
                        if (token != n.generation) return;
                        n.pending = false;
                        // Old evidence is dropped first, so a reply without a qualifying NR cell
                        // leaves nothing confirmed.
                        n.evidence = new Evidence(-1, 0);
                        // Re-checked because permissions, data SIM or transport may have changed
                        // while the request was in flight; in that case the engine is not kicked.
                        if (!n.allowed() || sim != n.sub() || !n.e.transport(NetworkCapabilities.TRANSPORT_CELLULAR)) return;
                        long now = SystemClock.elapsedRealtime();
                        Evidence best = null;
                        if (cells != null) {
                            for (CellInfo cell : cells) {
                                if (cell instanceof CellInfoNr) {
                                    // Converted to milliseconds to match elapsedRealtime; before
                                    // API 30 the stamp is in nanoseconds, e.g. 12,345,000,000 ns
                                    // becomes 12,345 ms.
                                    long stamp = Build.VERSION.SDK_INT >= 30
                                            ? cell.getTimestampMillis() : cell.getTimeStamp() / 1000000L;
                                    if (NsaEvidence.confirmed(sim, n.sub(), stamp, now,
                                            cell.getCellConnectionStatus())) {
                                        // The first qualifying NR cell wins; later cells are not
                                        // examined.
                                        best = new Evidence(sim, stamp);
                                        break;
                                    }
                                }
                            }
                        }
                        if (best != null) n.evidence = best;
                        // The engine is kicked after every accepted reply, whether or not new
                        // evidence was found.
                        n.e.kick();
                    }
                }
                @Override public void onError(int errorCode, Throwable cause) {
                    synchronized (n) {
                        // An error from a superseded request is ignored so it cannot undo a newer
                        // request's state.
                        if (token == n.generation) {
                            n.pending = false;
                            n.evidence = new Evidence(-1, 0);
                        }
                    }
                }
            });
        }
    }
}
