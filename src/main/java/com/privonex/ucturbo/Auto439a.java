/*
 * Static helpers that let the browser's WebView callbacks show their own dialogs and apply a few
 * device and network adjustments. JavaScript alert, confirm, leave-page and prompt requests, HTTP
 * sign-in requests and certificate errors each become an AlertDialog built from a.ab(). Each of
 * these paths settles the WebView's result or handler at most once through a shared done flag.
 * Per-WebView state lives in two weak maps: floods throttles page dialogs, and declines remembers
 * hosts whose certificate warning was refused. The remaining helpers pick a tint style by nearest
 * colour, cache a low-memory check, add a Save-Data header to http(s) loads and choose a
 * search-suggestion endpoint.
 */
package com.privonex.ucturbo;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.net.http.SslError;
import android.os.Build;
import android.os.SystemClock;
import android.text.InputType;
import android.text.SpannableString;
import android.view.inputmethod.EditorInfo;
import android.webkit.HttpAuthHandler;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

final class Auto439a {
    private Auto439a() {
    }

    static final boolean ACCENT_THEME = true;
    static final boolean HIDE_COMING_SOON = true;
    static final boolean HIDE_COMING_SOON_VD_STRIP = false;
    static final boolean LOW_RAM = true;
    static final boolean SAVE_DATA = true;
    static final boolean SSL_CARD = true;
    /**
     * Minute values returned by hibMin when the user has not chosen one: HIB_MIN_DEFAULT normally,
     * LOW_RAM_HIB_MIN when lowRam is true.
     */
    static final int HIB_MIN_DEFAULT = 20;
    static final int LOW_RAM_HIB_MIN = 5;
    /**
     * Memory class ceiling in megabytes for lowRamRule; a class of exactly 192 still counts as
     * low.
     */
    static final int LOW_RAM_MEMORY_CLASS_MB = 192;
    static final boolean OWN_TOAST_MENU = true;
    static final boolean JS_DIALOGS = true;
    static final boolean JS_PROMPT = true;
    static final boolean HTTP_AUTH = true;
    /**
     * Kind codes for jsDialog and dialogTitle; jsDialog handles any value other than ALERT or
     * CONFIRM as a leave-page prompt in its else branch.
     */
    static final int ALERT = 0;
    static final int CONFIRM = 1;
    static final int LEAVE = 2;
    /**
     * Once FLOOD_MAX dialogs from one WebView fall within FLOOD_WINDOW_MS, further ones are
     * refused for FLOOD_QUIET_MS.
     */
    static final int FLOOD_MAX = 3;
    static final long FLOOD_WINDOW_MS = 5000L;
    static final long FLOOD_QUIET_MS = 10000L;
    /**
     * One Flood per WebView, shared by jsDialog and jsPrompt; weak keys let an entry go once its
     * WebView is no longer strongly referenced.
     */
    static final WeakHashMap<WebView, Flood> floods = new WeakHashMap<>();

    /**
     * Only WebViews held by one of a.tabs may raise dialogs; a null view or one not found there
     * returns false, and callers then cancel the request.
     */
    static boolean owned(MainActivity a, WebView webView) {
        if (webView == null) return false;
        for (MainActivity.Tab t : a.tabs) if (t.wv == webView) return true;
        return false;
    }

    /**
     * Leave-page dialogs get a fixed title. Other kinds name the host, so example.com gives
     * "example.com" plus the translated " says", and a null or empty host falls back to a generic
     * title.
     */
    static String dialogTitle(String host, int kind) {
        if (kind == LEAVE) return "Leave this page?";
        return host != null && !host.isEmpty() ? host + UiText.t(" says") : "This page says";
    }

    /**
     * Replaces a blank message, or the stock leave/reload text (compared trimmed and ignoring
     * case), with a standard warning; any other page text is shown as given.
     */
    static String leaveMessage(String message) {
        if (message == null || message.trim().isEmpty()
                || message.trim().equalsIgnoreCase("Is it OK to leave/reload this page?")) {
            return "Changes you made may not be saved.";
        }
        return message;
    }

    /**
     * Wraps the text in a SpannableString only when it is the page's own non-empty message object
     * (reference equality, not equals), so substituted or defaulted text is returned as is.
     */
    static CharSequence pageText(String message, String source) {
        return message != null && message == source && !message.isEmpty() ? new SpannableString(message) : message;
    }

    /**
     * Returns false only for a null result, telling the caller the dialog was not handled; every
     * other path returns true after the result has been, or will be, confirmed or cancelled.
     */
    static boolean jsDialog(MainActivity a, WebView view, String url, String message,
                            JsResult result, int kind) {
        if (result == null) return false;
        // While the activity is ending, locked or paused, or the view is not a tab's, the page's
        // request is cancelled instead of shown.
        if (a.isDestroyed() || a.isFinishing() || a.lockShowing || a.motionPaused || !owned(a, view)) {
            result.cancel();
            return true;
        }
        // Created lazily on the first dialog from this view.
        Flood f = floods.get(view);
        if (f == null) {
            f = new Flood();
            floods.put(view, f);
        }
        String host = a.hostOf(url == null ? "" : url);
        // Throttled requests are cancelled and a short toast reports the block; any error from the
        // toast is swallowed so the cancelled result stands.
        if (!f.allow(SystemClock.elapsedRealtime())) {
            result.cancel();
            try {
                RabexToast.show(a, (host.isEmpty() ? UiText.t("This page") : host) + UiText.t(": more pop-ups blocked"), Toast.LENGTH_SHORT);
            } catch (Throwable ignored) {
            }
            return true;
        }
        // A one-element array lets the lambdas share and set the flag. It keeps the result settled
        // once, since a button click dismisses the dialog and that also fires the dismiss
        // listener.
        boolean[] done = {false};
        try {
            AlertDialog.Builder b = a.ab().setTitle(dialogTitle(host, kind));
            // A null message on a non-leave dialog is shown as an empty string.
            String safeMessage = kind == LEAVE ? leaveMessage(message) : (message == null ? "" : message);
            b.setMessage(pageText(safeMessage, message));
            if (kind == ALERT) {
                b.setPositiveButton("OK", (d, w) -> {
                    if (!done[0]) {
                        done[0] = true;
                        result.confirm();
                    }
                });
            } else if (kind == CONFIRM) {
                b.setPositiveButton("OK", (d, w) -> {
                    if (!done[0]) {
                        done[0] = true;
                        result.confirm();
                    }
                });
                b.setNegativeButton("Cancel", (d, w) -> {
                    if (!done[0]) {
                        done[0] = true;
                        result.cancel();
                    }
                });
            } else {
                // Leave-page dialog: the positive Stay button cancels, which keeps the page, and
                // the negative Leave button confirms the navigation.
                b.setPositiveButton("Stay", (d, w) -> {
                    if (!done[0]) {
                        done[0] = true;
                        result.cancel();
                    }
                });
                b.setNegativeButton("Leave", (d, w) -> {
                    if (!done[0]) {
                        done[0] = true;
                        result.confirm();
                    }
                });
            }
            // Dismissing without a button, by back press or outside touch, counts an alert as
            // acknowledged but treats a confirm or leave prompt as declined.
            b.setOnDismissListener(d -> {
                if (!done[0]) {
                    done[0] = true;
                    if (kind == ALERT) result.confirm();
                    else result.cancel();
                }
            });
            b.show();
        } catch (Throwable ignored) {
            // If building or showing the dialog fails, the request is cancelled so the page is not
            // left waiting for an answer.
            if (!done[0]) {
                done[0] = true;
                result.cancel();
            }
        }
        return true;
    }

    /**
     * Uses the same gating and flood check as jsDialog and shares its per-view Flood, but a
     * blocked prompt is cancelled with no toast.
     */
    static boolean jsPrompt(MainActivity a, WebView view, String url, String message,
                            String defaultValue, JsPromptResult result) {
        if (result == null) return false;
        if (a.isDestroyed() || a.isFinishing() || a.lockShowing || a.motionPaused || !owned(a, view)) {
            result.cancel();
            return true;
        }
        Flood f = floods.get(view);
        if (f == null) {
            f = new Flood();
            floods.put(view, f);
        }
        String host = a.hostOf(url == null ? "" : url);
        if (!f.allow(SystemClock.elapsedRealtime())) {
            result.cancel();
            return true;
        }
        boolean[] done = {false};
        try {
            LinearLayout l = new LinearLayout(a);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
            // The message line is added only when non-empty; the title comes from dialogTitle with
            // ALERT, so it names the host.
            if (message != null && !message.isEmpty()) {
                TextView tv = a.tv(message, 14, a.cSub());
                tv.setText(message);
                tv.setPadding(a.dp(4), 0, a.dp(4), a.dp(6));
                l.addView(tv);
            }
            EditText input = new EditText(a);
            input.setSingleLine(true);
            // Prefills the page's default answer and places the cursor at its end.
            if (defaultValue != null) {
                input.setText(defaultValue);
                input.setSelection(input.length());
            }
            l.addView(input);
            a.ab().setTitle(dialogTitle(host, ALERT)).setView(l)
                    .setPositiveButton("OK", (d, w) -> {
                        if (!done[0]) {
                            done[0] = true;
                            // OK returns the typed text, possibly empty; Cancel, dismissal or a
                            // failure all cancel, and the page's prompt() call then receives null.
                            result.confirm(input.getText().toString());
                        }
                    })
                    .setNegativeButton("Cancel", (d, w) -> {
                        if (!done[0]) {
                            done[0] = true;
                            result.cancel();
                        }
                    })
                    .setOnDismissListener(d -> {
                        if (!done[0]) {
                            done[0] = true;
                            result.cancel();
                        }
                    })
                    .show();
        } catch (Throwable ignored) {
            if (!done[0]) {
                done[0] = true;
                result.cancel();
            }
        }
        return true;
    }

    // Index of the preset closest to the accent by weighted RGB distance.
    static int nearestPreset(int accent, int[] presets) {
        int best = 0;
        long bestd = Long.MAX_VALUE;
        for (int i = 0; i < presets.length; i++) {
            int p = presets[i];
            long dr = ((accent >> 16) & 0xFF) - ((p >> 16) & 0xFF);
            long dg = ((accent >> 8) & 0xFF) - ((p >> 8) & 0xFF);
            long db = (accent & 0xFF) - (p & 0xFF);
            // Green weighs most, then blue, then red, and alpha bits are masked off. For example,
            // accent 0xFF0000 against preset 0x00FF00 gives 2·255² + 4·255² = 390150, while an
            // exact match gives 0. Ties keep the earlier index, and an empty array yields 0.
            long d = 2 * dr * dr + 4 * dg * dg + 3 * db * db;
            if (d < bestd) {
                bestd = d;
                best = i;
            }
        }
        return best;
    }

    /**
     * Builds a style name from the nearest preset index; for example, index 3 gives "UcTint3".
     */
    static String accentStyleName(int accent) {
        return "UcTint" + nearestPreset(accent, ThemeStudio.PRESETS);
    }

    static void applyAccentTheme(Activity a) {
        try {
            // Looks the style up by name at runtime; getIdentifier returns 0 when no such style
            // exists.
            int id = a.getResources().getIdentifier(accentStyleName(ThemeStudio.accent), "style", a.getPackageName());
            // With id 0 the theme is left unchanged; force true lets the tint override attributes
            // the theme already set.
            if (id != 0) a.getTheme().applyStyle(id, true);
        } catch (Throwable e) {
            // Failures are passed to RingLog439.note under the accent.theme tag rather than
            // thrown.
            RingLog439.note(a, "accent.theme", e);
        }
    }

    static String authMessage(String host, String realm) {
        // The first piece names the host, or uses a generic site phrase when the host is null or
        // empty.
        String where = host == null || host.isEmpty() ? UiText.t("This site needs a username and password") : host + UiText.t(" needs a username and password");
        // A realm is trimmed and quoted in parentheses, so " Admin " adds (\"Admin\"). before the
        // closing note; a blank realm ends the sentence with a plain period.
        String area = realm == null || realm.trim().isEmpty() ? "." : " (\"" + realm.trim() + "\").";
        return where + area + UiText.t(" They are not saved.");
    }

    /**
     * Returns false only when no handler is given; otherwise the handler is cancelled at once or
     * settled by a button, dismissal or failure path.
     */
    static boolean httpAuth(MainActivity a, WebView view, HttpAuthHandler handler,
                            String host, String realm) {
        if (handler == null) return false;
        if (a.isDestroyed() || a.isFinishing() || a.lockShowing || a.motionPaused || !owned(a, view)) {
            handler.cancel();
            return true;
        }
        boolean[] done = {false};
        try {
            LinearLayout l = new LinearLayout(a);
            l.setOrientation(LinearLayout.VERTICAL);
            l.setPadding(a.dp(20), a.dp(8), a.dp(20), 0);
            TextView tv = a.tv(authMessage(host, realm), 14, a.cSub());
            tv.setPadding(a.dp(4), 0, a.dp(4), a.dp(6));
            l.addView(tv);
            EditText user = new EditText(a);
            EditText pass = new EditText(a);
            user.setHint(UiText.t("Username"));
            pass.setHint(UiText.t("Password"));
            user.setSingleLine(true);
            pass.setSingleLine(true);
            // Both fields use password input variations: the username one is visible and the
            // password one is masked.
            user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
            pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            // IME_FLAG_NO_PERSONALIZED_LEARNING exists from API 26; it asks the keyboard not to
            // learn from what is typed in either field.
            if (Build.VERSION.SDK_INT >= 26) {
                user.setImeOptions(user.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
                pass.setImeOptions(pass.getImeOptions() | EditorInfo.IME_FLAG_NO_PERSONALIZED_LEARNING);
            }
            l.addView(user);
            l.addView(pass);
            a.ab().setTitle("Sign in").setView(l)
                    .setPositiveButton("Sign in", (d, w) -> {
                        if (!done[0]) {
                            done[0] = true;
                            // Credentials go straight from the fields to the handler; nothing here
                            // stores them.
                            handler.proceed(user.getText().toString(), pass.getText().toString());
                        }
                    })
                    .setNegativeButton("Cancel", (d, w) -> {
                        if (!done[0]) {
                            done[0] = true;
                            handler.cancel();
                        }
                    })
                    .setOnDismissListener(d -> {
                        if (!done[0]) {
                            done[0] = true;
                            handler.cancel();
                        }
                    })
                    .show();
        } catch (Throwable ignored) {
            if (!done[0]) {
                done[0] = true;
                handler.cancel();
            }
        }
        return true;
    }

    /**
     * Turns an SslError primary code into the phrase placed after the colon in sslCard's message.
     * Codes not listed, such as SSL_INVALID, get the generic wording.
     */
    static String sslReason(int code) {
        switch (code) {
            case android.net.http.SslError.SSL_EXPIRED:
                return "the certificate has expired";
            case android.net.http.SslError.SSL_NOTYETVALID:
                return "the certificate is not valid yet";
            case android.net.http.SslError.SSL_UNTRUSTED:
                return "the certificate is not from a trusted authority";
            case android.net.http.SslError.SSL_IDMISMATCH:
                return "the certificate is for a different site";
            case android.net.http.SslError.SSL_DATE_INVALID:
                return "the certificate date is invalid";
            default:
                return "the certificate is not valid";
        }
    }

    /**
     * How long, in elapsedRealtime milliseconds, later certificate errors from a refused host are
     * cancelled without asking again.
     */
    static final long DECLINE_MS = 30000L;
    /**
     * Per-WebView decline records, weakly keyed like floods.
     */
    static final WeakHashMap<WebView, Declines> declines = new WeakHashMap<>();

    /**
     * Maps a lower-cased host to the time it was last declined; a null host is stored as the empty
     * string.
     */
    static final class Declines {
        final HashMap<String, Long> declinedAt = new HashMap<>();

        void declined(String host, long now) {
            declinedAt.put(host == null ? "" : host.toLowerCase(java.util.Locale.ROOT), now);
        }

        /**
         * For example, after a decline at 100000 ms, an error at 125000 ms is within 30000 ms and
         * is auto-cancelled, while one at 130000 ms asks again.
         */
        boolean recentlyDeclined(String host, long now) {
            Long at = declinedAt.get(host == null ? "" : host.toLowerCase(java.util.Locale.ROOT));
            return at != null && now - at < DECLINE_MS;
        }
    }

    static boolean mainHost(String pageHost, String mainUrl) {
        return pageHost != null && !pageHost.isEmpty()
                && pageHost.equalsIgnoreCase(mainUrl == null ? "" : mainUrl);
    }

    /**
     * Returns the view's Declines, creating and storing one on first use so later errors see
     * earlier refusals.
     */
    static Declines declinesFor(WebView view) {
        Declines d = declines.get(view);
        if (d == null) {
            d = new Declines();
            declines.put(view, d);
        }
        return d;
    }

    /**
     * Returns false only when handler or error is null; otherwise the handler is cancelled at once
     * or resolved through this dialog or confirmProceed.
     */
    static boolean sslCard(MainActivity a, MainActivity.Tab t, WebView view,
                           SslErrorHandler handler, SslError error) {
        if (handler == null || error == null) return false;
        // The host is taken from the failing request's URL; an empty host still works as a decline
        // key and is shown as a generic site name.
        String host = a.hostOf(error.getUrl() == null ? "" : error.getUrl());
        if (a.isDestroyed() || a.isFinishing() || a.lockShowing || a.motionPaused
                || !owned(a, view) || !Ssl451.pageHost(a, t, view, host)) {
            handler.cancel();
            return true;
        }
        Declines declined = declinesFor(view);
        // A host refused within DECLINE_MS is cancelled without a dialog, so repeated errors from
        // the same page do not prompt again.
        if (declined.recentlyDeclined(host, SystemClock.elapsedRealtime())) {
            handler.cancel();
            return true;
        }
        // done settles the handler once. proceed marks that Continue anyway was chosen, because
        // that click dismisses this dialog and the dismiss listener must then leave the handler to
        // confirmProceed.
        boolean[] done = {false};
        boolean[] proceed = {false};
        try {
            a.ab().setTitle("Connection not secure")
                    .setMessage((host.isEmpty() ? UiText.t("This site") : host) + UiText.t(" can't prove it is the real site: ")
                            + UiText.t(sslReason(error.getPrimaryError()))
                            + UiText.t(".\n\nSomeone may be trying to read what you send. Rabex Browser stopped loading this page."))
                    .setPositiveButton("Go back", (d, w) -> {
                        if (!done[0]) {
                            done[0] = true;
                            // Go back records the refusal, cancels the load and hands navigation
                            // to Ssl451.back.
                            declined.declined(host, SystemClock.elapsedRealtime());
                            handler.cancel();
                            Ssl451.back(a, t, view, host);
                        }
                    })
                    .setNeutralButton("Continue anyway", (d, w) -> {
                        if (!done[0]) {
                            // done stays false here because the same array is passed on, and
                            // confirmProceed's buttons settle the handler.
                            proceed[0] = true;
                            confirmProceed(a, t, view, handler, host, done, declined);
                        }
                    })
                    .setOnDismissListener(d -> {
                        // Dismissing without a choice counts as a refusal and is recorded like Go
                        // back, but without navigating.
                        if (!done[0] && !proceed[0]) {
                            done[0] = true;
                            declined.declined(host, SystemClock.elapsedRealtime());
                            handler.cancel();
                        }
                    })
                    .show();
        } catch (Throwable ignored) {
            if (!done[0]) {
                done[0] = true;
                handler.cancel();
            }
        }
        return true;
    }

    /**
     * Second step, reached from sslCard's Continue anyway. It shares sslCard's done array and
     * Declines, so exactly one of its paths settles the handler.
     */
    static void confirmProceed(MainActivity a, MainActivity.Tab t, WebView view,
                               SslErrorHandler handler, String host, boolean[] done,
                               Declines declined) {
        try {
            a.ab().setTitle(UiText.t("Continue to ") + (host.isEmpty() ? UiText.t("this site") : host) + "?")
                    .setMessage("Only continue if you trust this Wi-Fi and this site. "
                            + "Passwords and card numbers you type here could be seen by others.")
                    .setPositiveButton("Go back", (d, w) -> {
                        if (!done[0]) {
                            done[0] = true;
                            declined.declined(host, SystemClock.elapsedRealtime());
                            handler.cancel();
                            Ssl451.back(a, t, view, host);
                        }
                    })
                    .setNegativeButton("Continue", (d, w) -> {
                        if (!done[0]) {
                            done[0] = true;
                            // Only this button calls proceed, letting the page load despite the
                            // certificate error; it sits in the negative slot, while Go back holds
                            // the positive one.
                            handler.proceed();
                        }
                    })
                    .setOnDismissListener(d -> {
                        // Backing out of this confirmation also counts as a refusal, so it cancels
                        // the load and records the host.
                        if (!done[0]) {
                            done[0] = true;
                            declined.declined(host, SystemClock.elapsedRealtime());
                            handler.cancel();
                        }
                    })
                    .show();
        } catch (Throwable ignored) {
            if (!done[0]) {
                done[0] = true;
                handler.cancel();
            }
        }
    }

    /**
     * Steps the WebView back only if it is still the tab's current view and has history; errors
     * are ignored.
     */
    static void goBack(MainActivity.Tab t, WebView view) {
        try {
            if (t.wv == view && view.canGoBack()) view.goBack();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Result of the first lowRam check that had a non-null context, kept in this static field;
     * null means not yet computed.
     */
    static Boolean lowRamCached = null;

    /**
     * Low when the system reports a low-RAM device or the per-app memory class is 1 to 192 MB. For
     * example, class 192 is low and 256 is not; 0 or less is ignored.
     */
    static boolean lowRamRule(boolean deviceLowRam, int memoryClassMb) {
        return deviceLowRam || (memoryClassMb > 0 && memoryClassMb <= LOW_RAM_MEMORY_CLASS_MB);
    }

    static boolean lowRam(Context context) {
        // A null context returns false without caching, so a later call with a context still
        // computes the value.
        if (context == null) return false;
        Boolean cached = lowRamCached;
        if (cached != null) return cached;
        boolean low = false;
        try {
            android.app.ActivityManager am = (android.app.ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                low = lowRamRule(am.isLowRamDevice(), am.getMemoryClass());
            }
        } catch (Throwable ignored) {
        }
        // A failed lookup caches false as well.
        lowRamCached = low;
        return low;
    }

    /**
     * A user-set value wins, even 0; otherwise low-RAM devices get LOW_RAM_HIB_MIN and others get
     * HIB_MIN_DEFAULT.
     */
    static int hibMin(boolean userSet, int userMinutes, boolean lowRam) {
        return userSet ? userMinutes : (lowRam ? LOW_RAM_HIB_MIN : HIB_MIN_DEFAULT);
    }

    /**
     * Returns a fresh map holding Save-Data: on only for http or https URLs, with the scheme
     * matched case-insensitively. Disabled, null or other schemes such as file: or about: give
     * null, so the caller loads without extra headers.
     */
    static Map<String, String> saveDataHeaders(boolean enabled, String url) {
        if (!enabled || url == null) return null;
        String u = url.toLowerCase(java.util.Locale.ROOT);
        if (!u.startsWith("http://") && !u.startsWith("https://")) return null;
        Map<String, String> headers = new HashMap<>();
        headers.put("Save-Data", "on");
        return headers;
    }

    static void load(MainActivity a, WebView view, String url) {
        Map<String, String> headers = null;
        try {
            // The dataSaver preference defaults to off; any error while reading it leaves headers
            // null and falls back to a plain load.
            boolean on = a.sp != null && a.sp.getBoolean("dataSaver", false);
            headers = saveDataHeaders(on, url);
        } catch (Throwable ignored) {
        }
        if (headers != null) {
            view.loadUrl(url, headers);
        } else {
            view.loadUrl(url);
        }
    }

    static final String GOOGLE_SUGGEST =
            "https://suggestqueries.google.com/complete/search?client=firefox&q=";
    static final boolean SUGGEST_ENGINE = true;

    static String suggestBase(String engineName, String baseUrl) {
        String name = engineName == null ? "" : engineName.trim().toLowerCase(java.util.Locale.ROOT);
        String url = baseUrl == null ? "" : baseUrl.toLowerCase(java.util.Locale.ROOT);
        url = url.replaceFirst("^[a-z]+://", "");
        int slash = url.indexOf('/');
        String host = slash >= 0 ? url.substring(0, slash) : url;
        if (name.equals("bing") || host.equals("bing.com") || host.endsWith(".bing.com")) {
            return "https://api.bing.com/osjson.aspx?query=";
        }
        if (name.equals("ddg") || name.equals("duckduckgo")
                || host.equals("duckduckgo.com") || host.endsWith(".duckduckgo.com")) {
            return "https://duckduckgo.com/ac/?type=list&q=";
        }
        if (name.equals("ecosia") || host.equals("ecosia.org") || host.endsWith(".ecosia.org")) {
            return "https://ac.ecosia.org/autocomplete?type=list&q=";
        }
        return GOOGLE_SUGGEST;
    }

    /**
     * Reads the engine key from preferences and the URL of the engine whose name equals
     * t8().defName(), then defers to the two-argument overload. With no match, the URL stays empty
     * and only the key decides. Any exception, including a null a.sp, returns Google's endpoint.
     */
    static String suggestBase(MainActivity a) {
        try {
            String key = a.sp.getString("engine", "google");
            String current = a.t8().defName();
            String url = "";
            org.json.JSONArray engines = a.t8().engines();
            for (int i = 0; i < engines.length(); i++) {
                JSONObject engine = engines.optJSONObject(i);
                if (engine != null && engine.optString("name").equals(current)) {
                    url = engine.optString("url");
                    break;
                }
            }
            return suggestBase(key, url);
        } catch (Throwable ignored) {
            return GOOGLE_SUGGEST;
        }
    }

    /**
     * Per-view throttle that keeps the last FLOOD_MAX allowed times in a ring buffer; blocked
     * calls are not recorded.
     */
    static final class Flood {
        long[] times = new long[FLOOD_MAX];
        int count = 0;
        long quietUntil = 0L;

        /**
         * For example, calls at 0, 1000 and 2000 ms are allowed. At 3000 ms all three stored times
         * are under 5000 ms old, so the call is refused, quietUntil becomes 13000 and count is
         * cleared. The next call at or after 13000 starts fresh.
         */
        boolean allow(long now) {
            if (now < quietUntil) return false;
            int recent = 0;
            for (int i = 0; i < Math.min(count, FLOOD_MAX); i++) {
                if (now - times[i] < FLOOD_WINDOW_MS) recent++;
            }
            if (recent >= FLOOD_MAX) {
                quietUntil = now + FLOOD_QUIET_MS;
                // Resetting count makes the loop ignore stale slots, since it reads only the first
                // min(count, FLOOD_MAX) entries.
                count = 0;
                return false;
            }
            // Once the buffer is full, this overwrites the oldest slot.
            times[count % FLOOD_MAX] = now;
            count++;
            return true;
        }
    }
}
