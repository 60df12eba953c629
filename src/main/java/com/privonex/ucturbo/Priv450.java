package com.privonex.ucturbo;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.File;
import java.security.KeyStore;
import java.util.Collection;
import java.util.Collections;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/** Privacy, lifecycle and background helpers used by MainActivity. */
final class Priv450 {
    static final long OWN_SCREEN_MS = 60_000L;
    static final long NOTIFY_HINT_GAP = 7L * 86_400_000L;
    static final int SHARE_TEXT_MAX = 100_000;
    /**
     * Request codes cycle through PERM_BASE + 1 to PERM_BASE + PERM_SPAN, which is 9301 to 9390,
     * as in nextPermCode.
     */
    static final int PERM_BASE = 9300;
    static final int PERM_SPAN = 90;
    static final String[] FIREWALL = {"Ask", "Block"};
    /** Single-thread lane for knowledge database writes. */
    static final java.util.concurrent.ExecutorService KDB = pool("rabex-kdb450", 1);
    static final java.util.concurrent.ExecutorService CONT_ART = pool("rabex-contart450", 2);
    static final java.util.concurrent.ExecutorService ICONS = pool("rabex-icons450", 1);
    /** WebViews paused in {@link #stopped} and resumed in {@link #resumed}. */
    static final java.util.Set<WebView> pausedTabs = Collections.newSetFromMap(
            new WeakHashMap<WebView, Boolean>());

    private Priv450() {}

    /** Excludes the view and its descendants from autofill. */
    static void noAutofill(View v) {
        if (v != null && Build.VERSION.SDK_INT >= 26) {
            try { v.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS); } catch (Throwable ignored) {}
        }
    }

    /** Autofill APIs exist from API 26. */
    static boolean autofillApi(int apiLevel) { return apiLevel >= 26; }

    // ---------------------------------------------------------- renderer

    /** Removes and destroys a YouTube player whose renderer died, then closes
        its activity. */
    static boolean ytGone(Activity host, WebView w) {
        try {
            android.view.ViewParent p = w.getParent();
            if (p instanceof android.view.ViewGroup)
                ((android.view.ViewGroup) p).removeView(w);
        } catch (Throwable ignored) {}
        try { w.destroy(); } catch (Throwable ignored) {}
        try { RabexToast.show(host, "The YouTube player stopped. Open it again.", 0); }
        catch (Throwable ignored) {}
        try { if (!host.isFinishing()) host.finish(); } catch (Throwable ignored) {}
        return true;
    }

    static WebViewClient paneClient(final Activity host) {
        return new WebViewClient() {
            @Override public boolean onRenderProcessGone(
                    android.webkit.WebView view, android.webkit.RenderProcessGoneDetail detail) {
                paneGone(host, view);
                // Returning true tells WebView the crash was handled, so the app process is not
                // killed along with the renderer.
                return true;
            }
        };
    }

    /** Replaces a crashed pane with a notice in the same slot and destroys
        its WebView. */
    static void paneGone(Activity host, WebView w) {
        try {
            android.view.ViewParent p = w.getParent();
            if (p instanceof android.view.ViewGroup) {
                android.view.ViewGroup parent = (android.view.ViewGroup) p;
                // The index and layout params are read before removal, so the notice takes the
                // same slot and size.
                int idx = parent.indexOfChild(w);
                android.view.ViewGroup.LayoutParams lp = w.getLayoutParams();
                parent.removeView(w);
                TextView t = new TextView(host);
                t.setText(UiText.t("This page stopped working. Close split view and open it again."));
                t.setGravity(android.view.Gravity.CENTER);
                // 16 dp in pixels. At density 2.75 that is 44 px.
                int pad = (int) (16 * host.getResources().getDisplayMetrics().density);
                t.setPadding(pad, pad, pad, pad);
                try { t.setTextColor(PopupGlass.text(host)); } catch (Throwable ignored) {}
                if (lp != null) parent.addView(t, Math.max(0, idx), lp);
                else parent.addView(t, Math.max(0, idx));
            }
        } catch (Throwable ignored) {}
        // Destroyed only after it has been detached from its parent.
        try { w.destroy(); } catch (Throwable ignored) {}
    }

    // --------------------------------------------------------- share sheet

    /** Text longer than this is shared as a file rather than inline. */
    static boolean shareAsFile(int chars) { return chars > SHARE_TEXT_MAX; }

    static void shareText(MainActivity host, String subject, String text) {
        String t = text == null ? "" : text;
        // Example: 100,000 characters go inline, and 100,001 go as a file.
        if (shareAsFile(t.length())) {
            try { PdfToolsUi.shareText(host, t, subject == null || subject.trim().isEmpty()
                    ? "Rabex Browser text" : subject); }
            catch (Throwable boom) {
                RabexToast.show(host, "Could not share this text", 0);
            }
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, t);
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
            host.startActivity(Intent.createChooser(intent, UiText.t("Share")));
        } catch (Throwable boom) {
            RabexToast.show(host, "Could not share this text", 0);
        }
    }

    // ----------------------------------------- Private Mode from the OS

    /** Schedules the index prune and, shortly after start, sweeps private
        session leftovers when no private session is active. */
    static void created(MainActivity host) {
        Zero450Priv.scheduleIndexPrune(host);
        try {
            host.ui.postDelayed(() -> {
                try {
                    // Runs 4 seconds later, by which time the activity may be destroyed.
                    if (host.isDestroyed()) return;
                    PrivateSession session = host.privateSession;
                    if (session.active == null) session.sweep();
                } catch (Throwable ignored) {}
            }, 4_000L);
        } catch (Throwable ignored) {}
    }

    /** Flushes cookies and hides the recents snapshot when App Lock is on. */
    static void paused(MainActivity host) {
        // Writes cookies to storage on pause, before the app can be killed in the background.
        try { android.webkit.CookieManager.getInstance().flush(); } catch (Throwable ignored) {}
        try { if (appLockOn(host)) hideRecents(host, true); } catch (Throwable ignored) {}
    }

    static void stopped(MainActivity host) {
        try {
            host.ui.removeCallbacks(host.nightLoop);
            /** Stop the idle loop while the UI is gone and run its idle step once. */
            if (host.hibernateLoop != null) {
                host.ui.removeCallbacks(host.hibernateLoop);
                host.hibernateIdle();
            }
        } catch (Throwable ignored) {}
        try {
            /** Pause the WebViews of background tabs; they are resumed in resumed(). */
            MainActivity.Tab current = host.tabs.isEmpty() ? null : host.tab();
            // Iterates over a copy, so tab changes during the loop cannot break the iteration.
            java.util.List<MainActivity.Tab> all = new java.util.ArrayList<>(host.tabs);
            for (MainActivity.Tab t : all) {
                // The current tab keeps running, and local documents are never paused.
                if (pauseOnStop(t == current, t.wv != null, t.localDocument)) {
                    try { t.wv.onPause(); pausedTabs.add(t.wv); } catch (Throwable ignored) {}
                }
            }
        } catch (Throwable ignored) {}
    }

    /** Only non-current tabs that have a WebView and are not local documents
        are paused on stop. */
    static boolean pauseOnStop(boolean current, boolean hasWebView, boolean localDocument) {
        return !current && hasWebView && !localDocument;
    }

    static void resumed(MainActivity host) {
        /** Resume every WebView paused on stop. */
        try {
            // Walks a copy, because weak-key removal can change the set while it is walked.
            for (WebView w : new java.util.ArrayList<>(pausedTabs))
                try { w.onResume(); } catch (Throwable ignored) {}
            pausedTabs.clear();
        } catch (Throwable ignored) {}
        /** Restart the 5-minute night loop and the 60s hibernate loop. */
        try {
            // Removing before posting keeps at most one pending run of each loop.
            host.ui.removeCallbacks(host.nightLoop);
            host.ui.postDelayed(host.nightLoop, 5 * 60_000L);
            if (host.hibernateLoop != null) {
                host.ui.removeCallbacks(host.hibernateLoop);
                host.ui.postDelayed(host.hibernateLoop, 60_000L);
            }
        } catch (Throwable ignored) {}
        /** Apply recents hiding and the secure-window setting. */
        try { hideRecents(host, appLockOn(host)); host.applySecure(); } catch (Throwable ignored) {}
    }

    /** App Lock counts as on only when it is enabled and a lock hash is stored. */
    static boolean appLockOn(MainActivity host) {
        // App Lock enabled without a stored hash counts as off.
        return host.sp != null && host.sp.getBoolean("appLock", false)
                && host.sp.contains("lockHash");
    }

    /** On Android 13 and later toggles the recents screenshot; earlier
        versions secure the window instead. */
    static void hideRecents(MainActivity host, boolean hide) {
        if (Build.VERSION.SDK_INT >= 33) {
            try { host.setRecentsScreenshotEnabled(!hide); } catch (Throwable ignored) {}
        } else if (hide) {
            MainActivity.secureWindow(host.getWindow());
        }
    }

    /** A return counts as quick when no lock time is recorded or at most a
        minute has passed since. */
    static boolean quickReturn(long lockedAt, long now) {
        // Example: 60,000 ms after locking is quick and 60,001 is not. A lock time later than now
        // also counts as quick.
        return lockedAt <= 0 || now - lockedAt <= 60_000L;
    }

    /** Keys whose wrong guesses are rate limited. */
    static boolean rated(String key) {
        return "pinHash".equals(key) || "lockHash".equals(key);
    }

    /** App Lock keeps its rate state in its own directory; other keys use the
        files directory. */
    static RabexVaultRate rate(Context context, String key) {
        // App Lock's rate state is kept apart from the files-directory state used by other keys.
        // An existing directory is fine for mkdirs.
        if ("lockHash".equals(key)) {
            java.io.File dir = new java.io.File(context.getFilesDir(), "applock-rate");
            dir.mkdirs();
            return new RabexVaultRate(dir);
        }
        return new RabexVaultRate(context.getFilesDir());
    }

    /** Remaining wait, capped at an hour: the larger of the cooldown and the
        deadline, the latter only counted when the elapsed value has reached
        its issue time. */
    static long waitLeft(long cooldownUntil, long monotonicNow, long wallDeadline,
                         long monotonicIssued, long monotonicElapsed) {
        long cooldownLeft = Math.max(0L, cooldownUntil - monotonicNow);
        // An elapsed value below its issue time counts as no deadline, so only the cooldown
        // applies. Example: cooldownUntil 10,000 at now 4,000 leaves 6,000. Issue 1,000, elapsed
        // 2,000 and deadline 5,000 leave 3,000. The larger value, 6,000, is returned.
        long realtimeLeft = monotonicIssued > 0 && monotonicElapsed >= monotonicIssued
                ? Math.max(0L, wallDeadline - monotonicElapsed)
                : 0L;
        long raw = Math.max(cooldownLeft, realtimeLeft);
        // Whatever the inputs, the wait never exceeds one hour (3,600,000 ms).
        return Math.min(3_600_000L, raw);
    }

    // ------------------------------------------------ site permissions

    /** Drops site settings made during an incognito session, unless Private
        Mode is still active. */
    static void incogEnded(MainActivity host) {
        try {
            // While Private Mode is active the incognito settings are kept.
            if (host.privateWorldActive) return;
            synchronized (Incog448.class) {
                if (Incog448.before.isEmpty()) return;
                host.sites = new JSONObject(Incog448.persistable(host.sites));
                Incog448.before.clear();
                Incog448.hostNew.clear();
            }
            // Applied outside the lock, after the settings object has been replaced.
            host.applySettingsAll();
        } catch (Throwable ignored) {}
    }

    /** Clears stored origin permissions, notification permissions and
        geolocation grants. */
    static void clearSitePermissions(MainActivity host) {
        try { host.pv().originPrefs().edit().clear().apply(); }
        catch (Throwable ignored) {}
        try { host.siteNotify().store.prefs().edit().clear().apply(); }
        catch (Throwable ignored) {}
        try { android.webkit.GeolocationPermissions.getInstance().clearAll(); }
        catch (Throwable ignored) {}
    }

    // -------------------------------------------------- private cookies

    /** Applies the cookie switch to every tab's cookie manager, skipping
        incognito tabs that are not isolated. */
    static void cookiesAll(MainActivity host, boolean on) {
        try {
            for (MainActivity.Tab t : new java.util.ArrayList<MainActivity.Tab>(host.tabs)) {
                if (t.wv == null || (t.incognito && !host.privateSession.isolated(t.wv))) continue;
                try { PrivateSession.cookies(t.wv).setAcceptCookie(on); } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
    }

    // ------------------------------------------------ private clipboard

    /** Whether the last clip was copied in a private context, and its hash. */
    static volatile boolean privateClip;
    static volatile int privateClipHash;

    /** Fingerprinted rather than stored, so the guard never holds clipboard
        text in memory either. */
    static int clipKey(String t) {
        // Trimmed first, so copies that differ only in surrounding whitespace match.
        return t == null ? 0 : t.trim().hashCode();
    }
    static boolean skipClip(boolean pasteIsPrivate, int foreigners, String clip) {
        if (!pasteIsPrivate) return false;
        /** no hash recorded: refuse */
        if (foreigners == 0) return true;
        /** Only the private copy itself is refused; a later unrelated copy is
            allowed. */
        return foreigners == clipKey(clip);
    }
    /** Records whether the current clip was copied while Private Mode or an
        incognito tab was active. */
    static void clipChanged(MainActivity host) {
        try {
            boolean incog = host.privateWorldActive
                    || (!host.tabs.isEmpty() && host.tab().incognito);
            // Copies made outside private contexts clear the flag, so pastes of them are never
            // refused.
            if (!incog) { privateClip = false; return; }
            ClipboardManager cm = (ClipboardManager) host.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData d = cm.getPrimaryClip();
            CharSequence s = d == null || d.getItemCount() == 0 ? null
                    : d.getItemAt(0).getText();
            // Only a fingerprint of the clip is kept. If the lookup fails, the catch below leaves
            // hash 0, which skipClip refuses.
            privateClipHash = clipKey(s == null ? "" : s.toString());
            privateClip = true;
        } catch (Throwable ignored) {
            privateClip = true; // could not look: refuse the paste
            privateClipHash = 0;
        }
    }

    /** Whether pasting this clip should be refused as a private copy. */
    static boolean clipFromPrivate(ClipData d) {
        try {
            CharSequence s = d == null || d.getItemCount() == 0 ? null
                    : d.getItemAt(0).getText();
            return skipClip(privateClip, privateClipHash, s == null ? "" : s.toString());
        } catch (Throwable ignored) {
            // If the clip cannot be read, the private flag alone decides.
            return privateClip;
        }
    }

    static final java.util.Set<WebView> clipInstalled =
            java.util.Collections.newSetFromMap(new java.util.WeakHashMap<>());
    /** Installs the script at document start once per WebView and also runs
        it on the current page. */
    static void clipStart(WebView w, String js) {
        try {
            // The weak set lets WebViews that are no longer referenced drop out without an
            // explicit remove.
            if (!clipInstalled.contains(w) && WebViewFeature.isFeatureSupported(
                    WebViewFeature.DOCUMENT_START_SCRIPT)) {
                WebViewCompat.addDocumentStartJavaScript(w, js,
                        java.util.Collections.singleton("*"));
                clipInstalled.add(w);
            }
        } catch (Throwable ignored) {}
        // Runs on every call, installed or not, because a document-start script only reaches
        // documents loaded after it was added.
        try { w.evaluateJavascript(js, null); } catch (Throwable ignored) {}
    }

    // --------------------------------------------- private lock strength

    /** Allows only strong (Class 3) biometrics on Android 11 and later. */
    static BiometricPrompt.Builder strong(BiometricPrompt.Builder b) {
        if (Build.VERSION.SDK_INT >= 30) {
            try {
                // Below API 30 the builder is returned unchanged.
                b.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG);
            } catch (Throwable ignored) {}
        }
        return b;
    }

    // ------------------------------------------------ permission request

    /** Cycles request codes within 9301..9390. */
    static int nextPermCode(int cur) {
        int n = cur + 1;
        // Any value outside the cycle, including 0 or a code from elsewhere, restarts at 9301.
        // Example: 9305 gives 9306, and 9390 wraps to 9301.
        return n > 9300 && n <= 9390 ? n : 9301;
    }

    /** When coarse location was granted, the fine location result is
        reported as granted too. */
    static int[] permResults(String[] perms, int[] results) {
        // Null arrays are returned unchanged. The loops stop at the shorter array, and the input
        // is cloned rather than modified.
        if (perms == null || results == null) return results;
        boolean grantedFine = false;
        for (int i = 0; i < perms.length && i < results.length; i++) {
            if ("android.permission.ACCESS_COARSE_LOCATION".equals(perms[i])
                    && results[i] == PackageManager.PERMISSION_GRANTED) grantedFine = true;
        }
        int[] out = results.clone();
        if (grantedFine) {
            // Example: perms [FINE, COARSE] with results [DENIED, GRANTED] become [GRANTED,
            // GRANTED].
            for (int i = 0; i < perms.length && i < out.length; i++) {
                if ("android.permission.ACCESS_FINE_LOCATION".equals(perms[i]))
                    out[i] = PackageManager.PERMISSION_GRANTED;
            }
        }
        return out;
    }

    // --------------------------------------------- background restraint

    static boolean front(MainActivity host, MainActivity.Tab tab) {
        try {
            // False for an empty tab list or on any error.
            return !host.tabs.isEmpty() && host.tab() == tab;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // ------------------------------------------------------- firewall UI

    static int firewallIndex(int stored) { return stored == 2 ? 1 : 0; }
    /**
     * Only index 1 stores 2, and every other index stores 0. Any stored value other than 2 shows
     * as Ask.
     */
    static int firewallStored(int index) { return index == 1 ? 2 : 0; }
    static String firewallLabel(int stored) { return FIREWALL[firewallIndex(stored)]; }

    /** Display host: strips the scheme, the path and a default port. */
    static String hostLabel(String h) {
        if (h == null) return "";
        String s = h.trim().replaceFirst("^[a-zA-Z][a-zA-Z0-9+.-]*://", "");
        int slash = s.indexOf('/');
        if (slash >= 0) s = s.substring(0, slash);
        if (s.endsWith(":443") || s.endsWith(":80")) s = s.substring(0, s.lastIndexOf(':'));
        return s;
    }

    // ------------------------------------------------------------ labels

    /** Translated word, or the lower-cased English word when no translation
        exists. */
    static String kindWord(String kind) {
        String translated = UiText.t(kind);
        return translated.equals(kind) ? kind.toLowerCase(java.util.Locale.ROOT) : translated;
    }

    /** Localized " and " separator. */
    static String and() { return " " + UiText.t("and") + " "; }

    // --------------------------------------------- WideVine and the prompt

    /** Handles protected media (DRM) requests. A decision is remembered per
        origin only outside incognito tabs and Private Mode. Returns false when
        the request does not ask for protected media. */
    static boolean drm(Privacy self, PermissionRequest request, MainActivity.Tab tab,
                       String origin, Privacy.Valid page) {
        boolean drm = false;
        try {
            for (String p : request.getResources())
                if ("android.webkit.resource.PROTECTED_MEDIA_ID".equals(p)) drm = true;
        } catch (Throwable ignored) {}
        if (!drm) return false;
        MainActivity host = self.a;
        // A request with no origin, or from a page no longer live, is denied at once. True still
        // tells the caller it was handled.
        if (origin == null || !page.live()) { try { request.deny(); } catch (Throwable ignored) {} return true; }
        // Stored value per origin: 1 means allow, 2 means block, and 0 or absent means ask.
        String match = origin + "|drm";
        boolean privateApp = tab.incognito || host.privateWorldActive;
        // Private tabs and Private Mode never read or write a saved choice, so they are prompted
        // every time.
        int saved = privateApp ? 0 : self.originPrefs().getInt(match, 0);
        if (saved == 1) { drmAnswer(request, true);  return true; }
        if (saved == 2) { drmAnswer(request, false); return true; }
        try {
            PlainPopupCard.present(host, host.ab(),
                    hostLabel(origin) + UiText.t(" wants to play protected video"),
                    UiText.t("This site uses protected media (DRM) to play videos. "
                            + "Allow it to identify this device for playback?"))
                    .setPositiveButton(UiText.t("Allow"), (d, w) -> {
                        // The page is checked again at click time. If it is no longer live, Allow
                        // denies and nothing is saved.
                        boolean live = page.live();
                        if (live && !privateApp) self.originPrefs().edit().putInt(match, 1).apply();
                        drmAnswer(request, live);
                    })
                    .setNegativeButton(UiText.t("Block"), (d, w) -> {
                        if (page.live() && !privateApp) self.originPrefs().edit().putInt(match, 2).apply();
                        drmAnswer(request, false);
                    })
                    .setOnCancelListener(d -> drmAnswer(request, false))
                    .show();
        } catch (Throwable ignored) { drmAnswer(request, false); }
        return true;
    }
    static void drmAnswer(PermissionRequest request, boolean grant) {
        try {
            if (grant) request.grant(new String[]{PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID});
            else request.deny();
        } catch (Throwable ignored) {}
    }

    // -------------------------------------------------- OS notification restoration

    /** The hint is due when the OS blocks notifications and it was never
        shown or last shown more than a week ago. */
    static boolean notifyHintDue(boolean osAllows, long last, long now) {
        // NOTIFY_HINT_GAP is 7 × 86,400,000 = 604,800,000 ms. Example: notifications blocked and
        // the hint last shown 8 days ago means it is due.
        return !osAllows && (last <= 0 || now - last > NOTIFY_HINT_GAP);
    }
    static void osNotifyHint(MainActivity host) {
        try {
            host.ui.postDelayed(() -> {
                try {
                    if (host.isDestroyed() || host.isFinishing()) return;
                    android.app.NotificationManager nm =
                            (android.app.NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
                    long now = System.currentTimeMillis();
                    if (!notifyHintDue(nm.areNotificationsEnabled(),
                            host.sp.getLong("priv450NotifyHint", 0), now)) return;
                    // The time is saved before the popup, so a popup that fails to show still
                    // waits a week.
                    host.sp.edit().putLong("priv450NotifyHint", now).apply();
                    PlainPopupCard.present(host, host.ab(),
                            UiText.t("Notifications are off for Rabex Browser"),
                            UiText.t("Android is blocking Rabex Browser notifications, so sites you allow can't show any. Turn them on in Android settings."))
                            .setPositiveButton(UiText.t("Open settings"), (d, w) -> {
                                try {
                                    host.startActivity(new android.content.Intent(
                                            android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                                            .putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, host.getPackageName()));
                                } catch (Throwable boom) {
                                    // Fallback when the per-app notification settings screen
                                    // cannot be opened.
                                    try {
                                        host.startActivity(new android.content.Intent(
                                                android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                android.net.Uri.parse("package:" + host.getPackageName())));
                                    } catch (Throwable ignored) {}
                                }
                            })
                            .setNegativeButton(UiText.t("Not now"), null)
                            .show();
                } catch (Throwable ignored) {}
            }, 700L);
        } catch (Throwable ignored) {}
    }

    // -------------------------------------------- Private Mode key loss

    /** Whether the throwable or any of its causes shows that the keystore key
        was invalidated or is unavailable. */
    static boolean keyGone(Throwable boom) {
        // Walks the whole cause chain, so a wrapped keystore error is still found.
        for (Throwable t = boom; t != null; t = t.getCause()) {
            String name = t.getClass().getName();
            String args = String.valueOf(t.getMessage());
            // The class is matched by name suffix. String.valueOf turns a null message into
            // "null", so contains never throws.
            if (name.endsWith("KeyPermanentlyInvalidatedException")
                    || args.contains("Private key unavailable"))
                return true;
        }
        return false;
    }
    static boolean privateKeyGone(MainActivity me, Throwable boom) {
        if (!keyGone(boom)) return false;
        // If the prompt cannot be shown, false is returned and the error stays with the caller.
        try {
            PlainPopupCard.present(me, me.ab(),
                    UiText.t("Android removed the Private Mode key"),
                    UiText.t("A fingerprint was added or removed on this phone, so Android deleted the key that opened your saved Private tabs. They cannot be opened any more. Reset Private Mode to start fresh with a new key? Normal tabs and Private Space files are not touched."))
                    .setPositiveButton(UiText.t("Reset Private Mode"), (d, w) -> resetPrivateWorld(me))
                    .setNegativeButton(UiText.t("Cancel"), null).show();
        } catch (Throwable ignored) { return false; }
        return true;
    }
    /** Deletes the dead key and its ciphertext, so the next open generates a
        new key. */
    static void resetPrivateWorld(MainActivity me) {
        try {
            KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
            // An AndroidKeyStore must be loaded before its aliases can be queried.
            ks.load(null);
            if (ks.containsAlias("rabex-private-world-wrap-v1")) ks.deleteEntry("rabex-private-world-wrap-v1");
        } catch (Throwable ignored) {}
        try {
            File f = new File(me.getNoBackupFilesDir(), "rabex-private-world-v1.enc");
            f.delete();
            // The backup copy is deleted too, so the old ciphertext cannot be restored from it.
            new File(f.getPath() + ".bak").delete();
            me.privateWorldVault = null;
        } catch (Throwable ignored) {}
        try { RabexToast.show(me, "Private Mode reset. Unlock it again to start fresh.", 1); }
        catch (Throwable ignored) {}
    }

    // ------------------------------------------------------ cookie hosts

    /** Hosts whose cookies belong to a site: the site, common subdomains, and
        seen hosts that lie under it. Accepts URLs as seen entries. */
    static java.util.List<String> cookieHosts(String site, Collection<String> seen) {
        // Keeps insertion order, and duplicates between the fixed prefixes and seen hosts
        // collapse.
        java.util.LinkedHashSet<String> out = new java.util.LinkedHashSet<>();
        if (site == null || site.isEmpty()) return new java.util.ArrayList<>(out);
        String exact = site.toLowerCase(java.util.Locale.ROOT);
        out.add(exact);
        out.add("www." + exact);
        for (String p : new String[]{"m.", "mobile.", "accounts.", "account.", "login.", "auth.", "secure.", "my.", "app."})
            out.add(p + exact);
        if (seen != null) for (String raw : seen) {
            String h = hostLabel(raw);
            int colon = h.lastIndexOf(':');
            if (colon > 0) h = h.substring(0, colon);
            h = h.toLowerCase(java.util.Locale.ROOT);
            // Matching on "." + site keeps a host such as notexample.com out when the site is
            // example.com.
            if (h.equals(exact) || h.endsWith("." + exact)) out.add(h);
        }
        return new java.util.ArrayList<>(out);
    }

    // ------------------------------------------------------------- rendering

    static String onOff(boolean on) {
        return UiText.t(on ? "On" : "Off");
    }

    /** Non-negative 31 bit request code derived from a download id and kind. */
    static int dlReq(long id, int kind) {
        // With kind 0 or 1, each id yields two distinct keys, one per kind.
        long key = id * 2L + (long) kind;
        // Bits 31 and up are folded onto the low bits, then only 31 bits are kept, so the result
        // is never negative. Example: id 5 and kind 1 give key 11, and key >>> 31 is 0 for any key
        // below 2^31, so the code is 11.
        long mixed = (key ^ (key >>> 31)) & 0x7fff_ffffL;
        return (int) mixed;
    }

    // ----------------------------------------------- Android memory pressure

    /** Low when the OS says so, or when available memory is within a quarter
        above the threshold. */
    static boolean memLow(boolean osLow, long availableBytes, long thresholdBytes) {
        // Example: a threshold of 400 MB with 450 MB available is low, since the limit is 400 +
        // 100 = 500 MB. A zero threshold or zero reading counts as low only when the OS flag is
        // set.
        return osLow || (thresholdBytes > 0 && availableBytes > 0
                && availableBytes < thresholdBytes + thresholdBytes / 4L);
    }

    static boolean realLow(Context context, int memoryClass) {
        return Trim448.realLow(memoryClass) || (Build.VERSION.SDK_INT >= 34
                && memoryClass >= android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
                && ((java.util.function.Supplier<Boolean>) () -> {
            try {
                android.app.ActivityManager manager = (android.app.ActivityManager)
                        context.getSystemService(Context.ACTIVITY_SERVICE);
                android.app.ActivityManager.MemoryInfo info =
                        new android.app.ActivityManager.MemoryInfo();
                manager.getMemoryInfo(info);
                return memLow(info.lowMemory, info.availMem, info.threshold);
            } catch (Throwable ignored) { return false; }
        }).get());
    }

    /** Minutes before idle tabs sleep under real memory pressure, at most 2;
        0 when there is no pressure. */
    static int sleepMinutes(Context context, int memoryClass, int minutes) {
        // Example: a 5-minute setting under pressure becomes 2, and a 1-minute setting stays 1.
        if (minutes > 0 && realLow(context, memoryClass)) return Math.min(2, minutes);
        return 0;
    }

    /** Rebuilds the history index from a snapshot on the knowledge database
        thread. */
    static void reindexHistory(Context context, JSONArray history) {
        // Serialised on the caller's thread, so later changes to the array do not reach the
        // worker.
        String snapshot = history == null ? "[]" : history.toString();
        try {
            KDB.execute(() -> {
                try {
                    JSONArray rows = new JSONArray(snapshot);
                    KnowledgeDb db = KnowledgeDb.get(context);
                    // Clearing and re-adding happen in one transaction. If anything throws,
                    // endTransaction without success rolls back and the old index stays.
                    synchronized (db) {
                        android.database.sqlite.SQLiteDatabase writable = db.getWritableDatabase();
                        writable.beginTransaction();
                        try {
                            db.clearKind("history");
                            for (int i = 0; i < rows.length(); i++) {
                                JSONObject e = rows.optJSONObject(i);
                                if (e != null) db.index("history", e.optString("title"),
                                        e.optString("url"), "", e.optLong("t"));
                            }
                            writable.setTransactionSuccessful();
                        } finally { writable.endTransaction(); }
                    }
                } catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }
    static void kdbRemove(Context context, String kind, String url) {
        try { KDB.execute(() -> {
            try { KnowledgeDb.get(context).remove(kind, url); } catch (Throwable ignored) {}
        }); } catch (Throwable ignored) {}
    }

    /** Indexes one row on the knowledge database thread. */
    static void kdbIndex(Context context, String kind, String title, String url, long when) {
        try {
            KDB.execute(() -> {
                try { KnowledgeDb.get(context).index(kind, title, url, "", when); }
                catch (Throwable ignored) {}
            });
        } catch (Throwable ignored) {}
    }

    /** Fixed-size pool of named daemon threads; idle threads time out after
        30 seconds. */
    static java.util.concurrent.ExecutorService pool(final String name, int threads) {
        // Core and maximum sizes are equal and the queue is unbounded, so tasks wait instead of
        // being rejected. With one thread, as for KDB, tasks run in submission order.
        java.util.concurrent.ThreadPoolExecutor executor =
                new java.util.concurrent.ThreadPoolExecutor(
                threads, threads,
                30L, java.util.concurrent.TimeUnit.SECONDS,
                new java.util.concurrent.LinkedBlockingQueue<>(),
                action -> {
                    Thread worker = new Thread(action, name);
                    // Daemon threads do not keep the process alive.
                    worker.setDaemon(true);
                    return worker;
                });
        // Idle workers, core ones included, exit after 30 seconds and are recreated for the next
        // task.
        executor.allowCoreThreadTimeOut(true);
        return executor;
    }

    // ------------------------------------------------------- camera rotation

    /** Converts sensor orientation and display rotation to a picture
        rotation; front cameras are mirrored. */
    static int cameraRotation(int sensorOrientation, int displayDegrees, boolean front) {
        // For inputs from 0 to 359 the result stays in 0..359. Example: back sensor 90 with
        // display 90 gives 0. Front sensor 270 with display 0 gives 90.
        return front
                ? (360 - (sensorOrientation + displayDegrees) % 360) % 360
                : (sensorOrientation - displayDegrees + 360) % 360;
    }

    /** Rotation for the first back camera; 90 when there is none or on error. */
    static int camRotation(final Activity host) {
        try {
            android.hardware.Camera.CameraInfo info =
                    new android.hardware.Camera.CameraInfo();
            int back = -1;
            for (int id = 0; id < android.hardware.Camera.getNumberOfCameras(); id++) {
                android.hardware.Camera.getCameraInfo(id, info);
                if (info.facing == android.hardware.Camera.CameraInfo.CAMERA_FACING_BACK) {
                    back = id;
                    break;
                }
            }
            if (back < 0) return 90;
            android.hardware.Camera.getCameraInfo(back, info);
            int displayDegrees = host.getWindowManager().getDefaultDisplay().getRotation();
            // getRotation returns the Surface.ROTATION_* constants 0 to 3, which are turned into
            // degrees here.
            displayDegrees = displayDegrees == 1 ? 90
                    : displayDegrees == 2 ? 180
                    : displayDegrees == 3 ? 270 : 0;
            return cameraRotation(info.orientation, displayDegrees, false);
        } catch (Throwable boom) {
            return 90;
        }
    }

    // ------------------------------------------------- battery broadcast reuse

    /** The last sampled broadcast and its monotonic capture time. */
    static volatile Intent batteryCached;
    static volatile long batteryAt;

    /** Whether an intent sampled at {@code at} is still fresh (under 30
        seconds old) at {@code now}. A clock that moved backwards or a missing
        sample is never fresh. */
    static boolean batteryFresh(long at, long now) {
        if (at <= 0L) return false;
        long age = now - at;
        // Example: a sample taken at 100,000 is fresh at 129,999 and stale at 130,000.
        return age >= 0L && age < 30_000L;
    }

    /** The sticky battery-changed broadcast, reused while fresh. */
    static Intent batteryIntent(Context context) {
        // Elapsed realtime is monotonic, so wall-clock changes do not make a sample look fresh or
        // stale.
        long now = android.os.SystemClock.elapsedRealtime();
        Intent cached = batteryCached;
        // A null result is stored but never reused, because reuse needs a non-null cache, so a
        // failed lookup is retried on the next call.
        if (cached != null && batteryFresh(batteryAt, now)) return cached;
        Intent fresh = null;
        // With a null receiver this returns the current sticky broadcast without registering
        // anything, so there is nothing to unregister.
        try { fresh = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED)); }
        catch (Throwable ignored) {}
        batteryCached = fresh;
        batteryAt     = now;
        return fresh;
    }

}
