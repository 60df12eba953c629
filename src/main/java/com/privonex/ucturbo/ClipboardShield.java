/*
 * Guards web pages' clipboard reads inside the browser's tabs. The script from js() wraps
 * navigator.clipboard.readText and read so that each call first raises a window.prompt with a
 * prefixed message. onJsPrompt catches that prompt, checks the tab and the stored mode, inspects
 * the current clipboard text, and answers "allow", "deny" or "mask:" plus masked text. The wrapper
 * turns that answer into the real read, a resolved masked string or a NotAllowedError rejection.
 * The clipboard-change listener clears the per-domain timestamps in told, which note uses to
 * throttle toasts.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

/** Clipboard read guard. */
final class ClipboardShield {
    /**
     * Mode values are stored in preferences under "clipShield" and default to MASK; their order
     * matches the choices in modeDialog.
     */
    static final int OFF = 0, MASK = 1, BLOCK = 2;
    static final String PREFIX = "rabex-clip:";
    final MainActivity a;
    final Map<String, Long> told = new HashMap<>();
    long lastClipAt;
    boolean lastSensitive;
    ClipboardShield(MainActivity a) { this.a = a; }
    int mode() { return a.sp.getInt("clipShield", MASK); }
    void setMode(int mode) {
        // Clamps to the OFF..BLOCK range, so 5 is stored as 2 and -1 as 0.
        a.sp.edit().putInt("clipShield", Math.max(OFF, Math.min(BLOCK, mode))).apply();
    }

    String js() {
        // The window.__rabexClipV flag stops the wrappers from being applied twice on the same
        // page. A null prompt result or a thrown error counts as 'deny'. read() passes only on
        // 'allow', so a mask answer makes it reject.
        return "(function(){if(window.__rabexClipV)return;window.__rabexClipV=1;"
            + "try{function ask(){try{var r=window.prompt('" + PREFIX + "read','');return r==null?'deny':String(r)}catch(e){return 'deny'}}"
            + "if(navigator.clipboard){var rt=navigator.clipboard.readText;"
            + "if(typeof rt==='function')navigator.clipboard.readText=function(){var d=ask();if(d==='allow')return rt.apply(this,arguments);"
            + "if(d.indexOf('mask:')===0)return Promise.resolve(d.substring(5));return Promise.reject(new DOMException('Read permission denied.','NotAllowedError'))};"
            + "var rd=navigator.clipboard.read;"
            + "if(typeof rd==='function')navigator.clipboard.read=function(){var d=ask();if(d==='allow')return rd.apply(navigator.clipboard,arguments);"
            + "return Promise.reject(new DOMException('Read permission denied.','NotAllowedError'))};" + "}"
            + "}catch(e){}})()";
    }
    /**
     * Runs on every primary clip change, so a domain already notified can get a fresh toast for
     * the new content.
     */
    ClipboardManager.OnPrimaryClipChangedListener listener() { return () -> {
        lastClipAt = System.currentTimeMillis();
        lastSensitive = false;
        told.clear();
        Priv450.clipChanged(a);
    }; }
    boolean onJsPrompt(WebView view, String url, String message, String input, JsPromptResult result) {
        // Returning false leaves prompts without the prefix to normal prompt handling.
        if (message == null || !message.startsWith(PREFIX)) return false;
        if (!message.substring(PREFIX.length()).equals("read")) {
            result.confirm("deny"); return true;
        }
        // Reads are denied while motion is paused, the lock screen is showing, or the activity is
        // destroyed.
        if (a.motionPaused || a.lockShowing || a.isDestroyed()) {
            result.confirm("deny"); return true;
        }
        boolean owned = false;
        // Only WebViews that belong to one of the activity's tabs can get anything but "deny".
        for (MainActivity.Tab tb : a.tabs) if (tb.wv == view) owned = true;
        if (!owned) { result.confirm("deny"); return true; }
        int mode = mode();
        if (mode == OFF) { result.confirm("allow"); return true; }
        String clip = current();
        // Clipboard text that ClipboardPolicy does not flag is passed through unchanged.
        if (!sensitive(clip)) { result.confirm("allow"); return true; }
        String domain = a.hostOf(url == null ? "" : url);
        if (domain.isEmpty()) domain = "This site";
        boolean incognito = false;
        for (MainActivity.Tab tb : a.tabs)
            if (tb.wv == view) { incognito = tb.incognito || a.privateWorldActive; break; }
        if (mode == BLOCK) {
            result.confirm("deny"); note(domain, UiText.t("blocked a sensitive clipboard read"));
            if (!incognito) EventLog.log(a, "site", "Clipboard read blocked",
                domain + " - sensitive content was not shared");
        } else {
            result.confirm("mask:" + mask(clip)); note(domain, UiText.t("saw a masked clipboard"));
            if (!incognito) EventLog.log(a, "site", "Clipboard read masked",
                domain + " - sensitive content was hidden");
        }
        return true;
    }
    void note(String domain, String action) {
        long now = System.currentTimeMillis(); Long old = told.get(domain);
        // A repeat notice for the same domain within 30 seconds is skipped. For example, notices
        // at 10 s and 25 s show only once, and one at 45 s shows again.
        if (old != null && now - old < 30_000) return; told.put(domain, now);
        RabexToast.show(a, domain + ": " + action, Toast.LENGTH_LONG);
    }
    String current() { try {
        ClipboardManager c = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData d = c == null ? null : c.getPrimaryClip();
        // Returns "" when there is no service, no clip, no items, or non-text first item. Any
        // exception also yields "".
        if (d == null || d.getItemCount() == 0) return "";
        CharSequence t = d.getItemAt(0).getText(); return t == null ? "" : t.toString();
    } catch (Throwable t) { return ""; } }
    static boolean sensitive(String s) {
        return ClipboardPolicy.sensitive(s);
    }
    static boolean luhn(String n) {
        return ClipboardPolicy.luhn(n);
    }
    static String mask(String s) {
        return ClipboardPolicy.mask(s);
    }
    void modeDialog() {
        String[] m = {"Off", "Mask sensitive content", "Block sensitive reads"};
        // The chosen index n maps directly onto OFF, MASK and BLOCK.
        a.newAb().setTitle(UiText.t("Clipboard guard")).setSingleChoiceItems(UiText.t(m), mode(), (d, n) -> {
            setMode(n); d.dismiss(); RabexToast.show(a, "Applies to pages you open next", Toast.LENGTH_SHORT);
        }).setNeutralButton(UiText.t("What it does"), (d, q) -> PlainPopupCard.present(a, a.newAb(), "Clipboard guard",
            "When a website tries to read your clipboard, Rabex Browser checks the current clipboard text first.\n\n"
            + "Mask: one-time codes are hidden and payment cards show only their last four digits.\n\n"
            + "Block: the site gets no clipboard text at all while sensitive content is on the clipboard.\n\n"
            + "Detection is conservative, not proof that unmarked secrets are safe. Android may show a clipboard-access notice. "
            + "The clipboard content itself is never stored or logged - only the site and the decision.")
            .setPositiveButton(UiText.t("OK"), null).show()).show();
    }
}
