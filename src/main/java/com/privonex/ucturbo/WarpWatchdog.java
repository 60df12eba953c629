package com.privonex.ucturbo;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Watchdog for the free WARP server. When the tunnel carries no traffic it walks a
 *  plan of alternative endpoints, rewriting the profile file for each attempt. If
 *  every attempt fails it restores the home endpoint, turns the VPN off and shows
 *  one plain explanation. */
final class WarpWatch447 {

    /** The error line set when every endpoint failed. */
    static final String NOT_ANSWERING =
            "Free server not answering on this network. VPN turned off.";

    /** The default WARP endpoint, tried right after the profile's own. */
    static final String ASSIGNED_ENDPOINT = "engage.cloudflareclient.com:2408";

    /** Ports tried after the profile's own endpoint and the default one. */
    static final String[] ALT = {
            "162.159.192.1:500", "162.159.192.1:4500", "162.159.192.1:1701",
            "162.159.195.1:2408", "162.159.195.1:500",
    };

    /** The armed run's plan (profile's own → default endpoint → ALT). */
    static String id = "";
    /**
     * Attempt order for the current round; index 0 is treated as the endpoint already connected,
     * so check() only ever swaps to index 1 onward.
     */
    static String[] plan = new String[0];
    /**
     * Index into plan of the endpoint now in use; check() advances it before each swap.
     */
    static int step;
    /**
     * Generation counter. Every scheduled check carries the value it was armed with and returns
     * when gen has since moved on (new round, stop, giveUp).
     */
    static int gen;
    /**
     * original is the whole config text captured at arm time. home is that text with its endpoint
     * set to ASSIGNED_ENDPOINT; it is what the profile file is put back to.
     */
    static String home, original;
    static Vpn439.Profile watched;
    /** True while an endpoint swap is in flight; the following check then comes
     *  after 7 s instead of the full wait. */
    static boolean retrying;
    /**
     * Time of the last swap; started() counts a reconnect within 30 s of it as part of the same
     * round.
     */
    static long retryAt;
    static final long WAIT_MS = 12_000L;

    private static Handler mainHandler;

    private WarpWatch447() {}

    static Handler main() {
        // Created on first use and bound to the main looper, so every posted check and UI step
        // runs on the main thread.
        if (mainHandler == null) mainHandler = new Handler(Looper.getMainLooper());
        return mainHandler;
    }

    /** The attempt plan: profile's own endpoint first, the default endpoint second,
     *  then the extra ports — deduped, profile's own preserved. */
    static String[] plan(String originalEndpoint) {
        List<String> plan = new ArrayList<>();
        // With no profile endpoint the plan starts at ASSIGNED_ENDPOINT, which then counts as
        // already in use and is never swapped to. A profile endpoint equal to an ALT entry is kept
        // once, in first place: 6 entries instead of 7.
        if (originalEndpoint != null && !originalEndpoint.isEmpty()) plan.add(originalEndpoint);
        if (!plan.contains(ASSIGNED_ENDPOINT)) plan.add(ASSIGNED_ENDPOINT);
        for (String ep : ALT) if (!plan.contains(ep)) plan.add(ep);
        return plan.toArray(new String[0]);
    }

    /** The config with its endpoint set to the default one, or the config unchanged
     *  when that rewrite is not possible. */
    static String homeOf(String originalEndpoint) {
        // Despite its name, the argument is the whole config text, not an endpoint.
        if (originalEndpoint == null) return null;
        String rewritten = withEndpoint(originalEndpoint, ASSIGNED_ENDPOINT);
        return rewritten != null ? rewritten : originalEndpoint;
    }

    /** The toast counter's numbers: {display number, total} for endpoint step
     *  `index`; the total leaves out the profile's own endpoint. */
    static int[] counter(int index, int planLength) {
        // Example: plan of 7, step 1 gives {1, 6} and step 6 gives {6, 6}. Math.max keeps both at
        // least 1 for step 0 or a one-entry plan.
        return new int[]{Math.max(1, index), Math.max(1, planLength - 1)};
    }

    /** Online only when both network flags 2 and 4 (from Net447.now) are set. */
    static boolean online(int networkCaps) {
        return (networkCaps & 2) != 0 && (networkCaps & 4) != 0;
    }

    /** The value of the config's `Endpoint =` line, or null. */
    static String endpointOf(String config) {
        if (config == null) return null;
        // (?m) lets ^ and $ match per line. Only the first Endpoint line is read, and a value with
        // inner spaces does not match at all.
        Matcher matcher = Pattern.compile("(?m)^\\s*Endpoint\\s*=\\s*(\\S+)\\s*$").matcher(config);
        return matcher.find() ? matcher.group(1) : null;
    }

    /** The config with its `Endpoint =` value replaced, or null when the config has
     *  no endpoint line or the new endpoint is not a valid host:port. */
    static String withEndpoint(String config, String endpoint) {
        if (config != null && WarpPlan446.hostPort(endpoint) && endpointOf(config) != null) {
            // Groups 1 and 2 keep the key, spacing and trailing whitespace. Only the first
            // Endpoint line is rewritten, the same one endpointOf reads.
            return config.replaceFirst("(?m)^(\\s*Endpoint\\s*=\\s*)\\S+(\\s*)$", "$1" + endpoint + "$2");
        }
        return null;
    }

    /** Whether the UI language is Hindi. */
    static boolean hi() {
        return "hi".equals(UiText.code());
    }

    /** User-facing text; `hi` selects the Hindi version. */
    static String trying(boolean hi, int n, int total) {
        return (hi ? "फ़्री सर्वर जवाब नहीं दे रहा · दूसरा पोर्ट आज़मा रहे हैं ("
                : "Free server not answering · trying another port (") + n + "/" + total + ")…";
    }
    static String found(boolean hi) {
        return hi ? "फ़्री सर्वर दूसरे पोर्ट पर जुड़ गया"
                : "Free server connected on another port";
    }
    static String title(boolean hi) {
        return hi ? "इस नेटवर्क पर फ़्री सर्वर जवाब नहीं दे रहा"
                : "Free server not answering on this network";
    }
    static String body(boolean hi) {
        return hi
                ? "यह नेटवर्क (Wi-Fi या मोबाइल डेटा) Cloudflare WARP के सभी पोर्ट रोक रहा है। आपका इंटरनेट बंद न रहे, इसलिए VPN बंद कर दिया गया है। दूसरे नेटवर्क पर फिर कोशिश करें, या अपना सर्वर जोड़ें।"
                : "This network (Wi-Fi or mobile data) is blocking every Cloudflare WARP port. The VPN was turned off so your internet keeps working. Try again on another network, or add your own server.";
    }
    static String again(boolean hi) { return hi ? "फिर कोशिश करें" : "Try again"; }
    static String ok(boolean hi) { return hi ? "ठीक है" : "OK"; }

    static boolean free(Vpn439.Profile p) {
        // Free means this id equals the stored "warp446_id"; any failure reading it counts as not
        // free.
        try { return p != null && p.id.equals(Vpn439.prefs().getString("warp446_id", "")); }
        catch (Throwable t) { return false; }
    }

    /** Arms the watchdog after a connect; for a non-free profile it just stops. */
    static void up(final Vpn439.Profile p) {
        final boolean free = free(p);
        String captured = null;
        // The config is read on the calling thread before posting. A failed read leaves text null,
        // and the first check then stops because original is null.
        if (free) try { captured = Vpn450Net.pre(p, Vpn439.read(p.id)); } catch (Throwable ignore) {}
        final String text = captured;
        main().post(() -> started(p, free, text));
    }

    static void started(Vpn439.Profile p, boolean free, String originalEndpoint) {
        if (!free) { stop(); return; }
        // a reconnect caused by our own endpoint swap continues the current round
        boolean continuing = retrying && p.id.equals(id)
                && (System.currentTimeMillis() - retryAt) < 30_000L;
        if (!continuing) {
            // This must run before id, watched and home are overwritten, or the older round's file
            // would not be restored.
            stopRestore(); // an older round puts its home back first
            id = p.id; step = 0; watched = p; original = originalEndpoint;
            home = homeOf(originalEndpoint);
            plan = plan(endpointOf(originalEndpoint));
            // The running tunnel already uses the captured config. From here on the file at rest
            // holds the default endpoint.
            if (home != null && !home.equals(originalEndpoint)) restoreAsync(p.id, home);
        }
        retrying = false;
        // Bumping gen drops any check still queued from before.
        final int round = ++gen;
        main().postDelayed(() -> check(round, p), continuing ? 7_000L : WAIT_MS);
    }

    /**
     * Bumping gen drops pending checks. The file is also put back to home.
     */
    static void stop() { gen++; retrying = false; stopRestore(); }

    /** Writes this round's home config back to the watched profile's file. */
    static void stopRestore() {
        String h = home; Vpn439.Profile p = watched;
        if (h != null && p != null) restoreAsync(p.id, h);
    }

    /** Whether a profile with this id still exists. */
    static boolean exists449(String id) {
        try { for (Vpn439.Profile pr : Vpn439.profiles()) if (pr.id.equals(id)) return true; }
        catch (Throwable ignore) {}
        return false;
    }

    static void restoreAsync(final String id, final String homeEndpoint) {
        Vpn439.worker.execute(() -> restoreNow(id, homeEndpoint));
    }

    static void restoreNow(String id, String homeEndpoint) {
        try {
            // A deleted profile is left alone. Writing is skipped when the file already equals
            // home; a failed read forces the write.
            if (homeEndpoint == null || !exists449(id)) return;
            String now = null;
            try { now = Vpn439.read(id); } catch (Throwable ignore) {}
            if (homeEndpoint.equals(now)) return; // already home — no-op
            Vpn439.writeEncrypted(Vpn439.file(id), homeEndpoint.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignore) {}
    }

    /** One watchdog tick: confirm traffic, wait while offline, or move on to the
     *  next endpoint of the plan. */
    static void check(int pollGeneration, Vpn439.Profile p) {
        if (pollGeneration != gen) return;
        // Any state other than 2, or no captured config, ends the watch.
        if (Vpn439.state != 2 || original == null) { stop(); return; }
        long[] s = Vpn439.stats();
        // A positive third stats value counts as traffic on the current endpoint.
        if (s != null && s[2] > 0) {
            if (step > 0) toast(found(hi()), false);
            final int won = step;
            stop();
            // report the endpoint that worked (null when it was the first one)
            Vpn450Net.worked(p, won > 0 && won < plan.length
                    ? plan[won] : null);
            return;
        }
        Context app = Vpn439.app;
        // Without an app context the offline test is skipped, and the tick spends a step.
        if (app != null && !online(Net447.now(app))) {
            // offline: wait without spending a step
            main().postDelayed(() -> check(pollGeneration, p), WAIT_MS);
            return;
        }
        step++;
        if (step < plan.length) {
            // Each attempt is built from home when there is one, so only the endpoint differs
            // between attempts.
            String base = home != null ? home : original;
            String nextText = withEndpoint(base, plan[step]);
            if (nextText == null) { giveUp(p); return; }
            int[] shown = counter(step, plan.length);
            final String newer = nextText;
            final String currentHome = home;
            toast(trying(hi(), shown[0], shown[1]), false);
            // Set before the write so the reconnect's started() continues this round instead of
            // starting over.
            retrying = true; retryAt = System.currentTimeMillis();
            Vpn439.worker.execute(() -> {
                try { Vpn439.writeEncrypted(Vpn439.file(p.id), newer.getBytes(StandardCharsets.UTF_8)); }
                catch (Throwable t) { main().post(() -> giveUp(p)); return; }
                main().post(() -> {
                    // This reconnects only if the round is still current and state is still 2.
                    // Otherwise the pending flag is cleared so a later connect starts a fresh
                    // round.
                    if (pollGeneration == gen && Vpn439.state == 2) Vpn439.connect(p); else retrying = false;
                    restoreAsync(p.id, currentHome); // the file goes back to home after the reconnect request
                });
            });
            return;
        }
        // The plan is exhausted.
        giveUp(p);
    }

    static void giveUp(final Vpn439.Profile p) {
        gen++; retrying = false; // invalidates pending checks
        final String restoreTo = home != null ? home : original;
        // The file is back at home before the VPN is turned off and the card offers Try again.
        Vpn439.worker.execute(() -> { restoreNow(p.id, restoreTo); main().post(() -> shownGiveUp(p)); });
    }

    static void shownGiveUp(Vpn439.Profile p) {
        Vpn439.disconnect();
        Vpn439.lastError = NOT_ANSWERING;
        Vpn439.fire();
        // With no activity, the card is deferred under "warp-giveup". It is shown only if the
        // error is unchanged and state is 0 when it runs.
        if (Act449.get() == null) { Act449.later("warp-giveup", () -> {
            // shown later only if the give-up still stands
            if (NOT_ANSWERING.equals(Vpn439.lastError) && Vpn439.state == 0) shownGiveUpCard(p);
        }); return; }
        shownGiveUpCard(p);
    }

    static void shownGiveUpCard(Vpn439.Profile p) {
        MainActivity a = Act449.get(); if (a == null) return;
        boolean hi = hi();
        try {
            PlainPopupCard.present(a, a.ab(), title(hi), body(hi))
                    .setPositiveButton(again(hi), (d, w) -> WarpFree446.use(a, p))
                    .setNegativeButton(ok(hi), null).show();
        } catch (Throwable t) { toast(title(hi), true); }
    }

    static void toast(String s, boolean longToast) {
        // Toasts are dropped while no MainActivity is available.
        MainActivity a = Act449.get(); if (a == null) return;
        try { RabexToast.show(a, s, longToast ? android.widget.Toast.LENGTH_LONG : android.widget.Toast.LENGTH_SHORT); }
        catch (Throwable ignore) {}
    }
}
