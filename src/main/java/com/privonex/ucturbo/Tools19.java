package com.privonex.ucturbo;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Security Guardian (real findings about the current page and the downloads, no score), the file
 * types that can run code, and the way into Rabex Vault.
 */
public class Tools19 {
    /** Endings of file types that can run code; the first one a name ends with names the warning. */
    static final String[] RISKY = {".apk", ".apks", ".xapk", ".exe", ".msi", ".bat", ".cmd", ".scr", ".com",
            ".jar", ".ps1", ".vbs", ".lnk", ".sh", ".docm", ".dotm", ".xlsm", ".xltm", ".pptm", ".potm"};
    /** PBKDF2 rounds of the old Vault PIN hash. */
    static final int PIN_ROUNDS = 10_000;

    final MainActivity a;
    private RabexVaultUi vault;

    Tools19(MainActivity a) { this.a = a; }

    /** The file name ends with one of RISKY, in any case. */
    boolean risky(String name) {
        if (name == null) return false;
        String n = name.toLowerCase(Locale.ROOT).trim();
        for (String e : RISKY) if (n.endsWith(e)) return true;
        return false;
    }

    /** The old Vault's PIN hash: PBKDF2-HMAC-SHA256 of the PIN with its salt, Base64 without wrapping. */
    String hash(String pin, byte[] salt) throws Exception {
        PBEKeySpec spec = new PBEKeySpec(pin.toCharArray(), salt, PIN_ROUNDS, 256);
        try {
            byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.encodeToString(key, Base64.NO_WRAP);
        } finally {
            spec.clearPassword();
        }
    }

    /** Rabex Vault; one screen object per activity, so its pending import/export survives a picker. */
    void openVault() {
        if (vault == null) vault = new RabexVaultUi(a);
        vault.open();
    }

    /** onResume: the vault finishes what waited for the app to come back. */
    void resumed() {
        if (vault != null) vault.resumed();
    }

    /** onStop and screen off: the vault locks. */
    void lock() {
        if (vault != null) vault.lock();
    }

    /** onDestroy: the vault locks for good and its worker ends. */
    void dispose() {
        if (vault != null) vault.dispose();
        vault = null;
    }

    /** Picker and confirmation results of the vault. */
    boolean onResult(int req, int res, Intent data) {
        return vault != null && vault.result(req, res, data);
    }

    /** The findings, each {title, explanation}; empty when nothing stands out. */
    ArrayList<String[]> findings(String url) {
        ArrayList<String[]> out = new ArrayList<>();
        if (url != null && url.startsWith("http")) {
            Uri u = Uri.parse(url);
            String host = u.getHost() == null ? "" : u.getHost().toLowerCase(Locale.ROOT);
            if (url.startsWith("http://"))
                out.add(new String[]{"This page is not encrypted", "It was loaded over http. Anyone on the network can read or change what you send and see. Do not type passwords or card numbers here."});
            if (host.matches("[0-9.]+") || host.contains(":") || host.startsWith("["))
                out.add(new String[]{"The address is a raw IP number", "Real shops, banks and services use names. A bare number as the address is common in phishing links."});
            if (host.contains("xn--") || !host.matches("[a-z0-9.:\\[\\]-]*"))
                out.add(new String[]{"Look-alike address", UiText.f("The site name uses letters from other alphabets (%s). Such names can imitate a well-known site letter by letter.", host)});
            if (u.getUserInfo() != null)
                out.add(new String[]{"The address hides its real site", UiText.f("Text before an @ in a link is not the site. The real site is %s.", host)});
        }
        long week = System.currentTimeMillis() - 7L * 24 * 3600_000L;
        for (DlCore.Item it : DlEngine.get(a).all()) {
            if (it.priv || it.status != 3 || it.completedAt < week || !risky(it.name)) continue;
            out.add(new String[]{UiText.t("Risky download: ") + it.name, "Files of this type can run code on your phone or inside other apps. Open it only if you trust where it came from. Rabex Browser has no virus scanner."});
        }
        return out;
    }

    /** The guardian page for the current page and recent downloads. */
    void guardian() {
        if (a.privateWorldActive || a.tab().incognito || a.lockShowing || a.motionPaused) {
            a.unavailableFeature("Security Guardian", "Return to Normal Mode to use this normal-world tool.");
            return;
        }
        MainActivity.Tab t = a.tab();
        String url = t.wv != null && t.wv.getUrl() != null ? t.wv.getUrl() : t.url;
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Security Guardian", b);
        b.addView(a.tv("Only real findings about this page and your downloads of the last 7 days. There is no score, and no finding does not mean a site is safe.", 13, a.cSub()));
        b.addView(a.msec(url != null && url.startsWith("http") ? a.hostOf(url) : UiText.t("No web page open")));
        ArrayList<String[]> f = findings(url);
        if (f.isEmpty()) b.addView(a.empty("Nothing found"));
        for (String[] x : f) b.addView(a.mrow(x[0], "Why am I seeing this?", () ->
                PlainPopupCard.present(a, a.ab(), "Why am I seeing this?", x[1]).setPositiveButton(UiText.t("Close"), null).show()));
        d.show();
    }
}
