package com.privonex.ucturbo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The permission firewall: camera, microphone and location per exact origin (saved as
 * "origin|kind" = 0 ask, 1 allow, 2 block), a global block per kind (the "permBlock_kind"
 * preference), and the prompt that pages' requests go through. Incognito tabs and Private Mode are asked every time and nothing is saved.
 */
final class Privacy {
    /** Display names and stored keys of the three kinds, in their index order. */
    static final String[] PN = {"Camera", "Microphone", "Location"};
    static final String[] KIND = {"cam", "mic", "loc"};
    /** Display names of the stored values 0, 1 and 2. */
    static final String[] POL = {"Ask", "Allow", "Block"};

    final MainActivity a;

    Privacy(MainActivity a) { this.a = a; }

    /** Host parsing that never throws: "" for anything without a host. */
    static final class Uri2 {
        private Uri2() {}

        static String host(String url) {
            try {
                String h = url == null ? null : Uri.parse(url).getHost();
                return h == null ? "" : h;
            } catch (RuntimeException e) {
                return "";
            }
        }
    }

    /** Whether the page that asked is still the one showing, checked again when the user answers. */
    interface Valid { boolean live(); }

    SharedPreferences originPrefs() { return a.getSharedPreferences("origin_perms", Context.MODE_PRIVATE); }

    /** The saved choice of origin for kind k: 0 ask, 1 allow, 2 block. */
    int policy(String origin, int k) {
        int v = originPrefs().getInt(origin + "|" + KIND[k], 0);
        return v < 0 || v > 2 ? 0 : v;
    }

    /** Saves the choice; 0 (ask) removes the entry. */
    void setSite(String origin, int k, int value) {
        if (origin == null || origin.isEmpty()) return;
        SharedPreferences.Editor e = originPrefs().edit();
        if (value <= 0 || value > 2) e.remove(origin + "|" + KIND[k]); else e.putInt(origin + "|" + KIND[k], value);
        e.apply();
    }

    boolean blockedEverywhere(int k) { return a.sp.getBoolean("permBlock_" + KIND[k], false); }

    /** The Privacy Center: the global blocks, this site's choices and the permission audit. */
    void center() {
        LinearLayout b = a.mbody();
        Dialog d = a.mpage("Privacy Center", b);
        b.addView(a.tv("Camera, microphone and location are asked per exact site. A global block refuses every site without asking. Incognito tabs and Private Mode ask each time and save nothing.", 13, a.cSub()));
        b.addView(a.msec("Permission firewall"));
        for (int k = 0; k < 3; k++) {
            final int fk = k;
            b.addView(a.mtog(UiText.t("Block ") + UiText.t(PN[k]).toLowerCase(Locale.getDefault()) + UiText.t(" for every site"), null,
                    blockedEverywhere(k), (v, on) -> a.sp.edit().putBoolean("permBlock_" + KIND[fk], on).apply()));
        }
        String url = a.tabs.isEmpty() ? null : a.tab().url;
        String origin = WebOrigin.normalize(url);
        if (origin != null && !a.tab().incognito && !a.privateWorldActive)
            b.addView(a.mrow(UiText.t("This site: ") + origin, "Camera, microphone, location, downloads, pop-ups", () -> { d.dismiss(); a.t12().perms(origin); }));
        b.addView(a.mrow("Permission audit", "Every site with a saved choice, and Android's own permissions", () -> { d.dismiss(); a.t21().permAudit(); }));
        b.addView(a.mrow("Anti-fingerprinting", "Not available in this version", null));
        d.show();
    }

    /**
     * A page's request (WebChromeClient.onPermissionRequest) for the tab: protected media goes to
     * Priv450.drm, camera and microphone through the saved choices or a prompt, anything else is
     * refused.
     */
    void onPermissionRequest(MainActivity.Tab tab, PermissionRequest request) {
        WebView view = tab.wv;
        String origin = WebOrigin.normalize(request.getOrigin() == null ? null : request.getOrigin().toString());
        Valid page = () -> a.tabs.contains(tab) && tab.wv == view && view != null
                && origin != null && origin.equals(WebOrigin.normalize(view.getUrl()));
        if (Priv450.drm(this, request, tab, origin, page)) return;
        ArrayList<String> wanted = new ArrayList<>();
        ArrayList<Integer> kinds = new ArrayList<>();
        for (String r : request.getResources()) {
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(r)) { wanted.add(r); kinds.add(0); }
            else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(r)) { wanted.add(r); kinds.add(1); }
        }
        if (origin == null || wanted.isEmpty() || !page.live()) { request.deny(); return; }
        decide(tab, origin, kinds, page, allow -> {
            if (allow) request.grant(wanted.toArray(new String[0])); else request.deny();
        });
    }

    /** A page asking for the location (WebChromeClient.onGeolocationPermissionsShowPrompt). */
    void onGeolocation(MainActivity.Tab tab, String requestOrigin, GeolocationPermissions.Callback callback) {
        WebView view = tab.wv;
        String origin = WebOrigin.normalize(requestOrigin);
        Valid page = () -> a.tabs.contains(tab) && tab.wv == view && view != null
                && origin != null && origin.equals(WebOrigin.normalize(view.getUrl()));
        ArrayList<Integer> kinds = new ArrayList<>();
        kinds.add(2);
        if (origin == null || !page.live()) { callback.invoke(requestOrigin, false, false); return; }
        decide(tab, origin, kinds, page, allow -> callback.invoke(requestOrigin, allow, false));
    }

    interface Answer { void give(boolean allow); }

    /**
     * Blocked anywhere (globally, by the site's choice, or by Android) refuses; allowed by every
     * kind's saved choice grants; otherwise the user is asked, and outside private browsing the
     * answer is saved for each kind.
     */
    void decide(MainActivity.Tab tab, String origin, ArrayList<Integer> kinds, Valid page, Answer answer) {
        boolean privateApp = tab.incognito || a.privateWorldActive;
        boolean allAllowed = true;
        StringBuilder names = new StringBuilder();
        for (int k : kinds) {
            if (blockedEverywhere(k) || (!privateApp && policy(origin, k) == 2)) { answer.give(false); return; }
            if (!androidAllows(k)) {
                RabexToast.show(a, UiText.f("Allow %s for Rabex Browser in Android settings first", UiText.t(PN[k])), 1);
                answer.give(false);
                return;
            }
            if (privateApp || policy(origin, k) != 1) allAllowed = false;
            if (names.length() > 0) names.append(Priv450.and());
            names.append(Priv450.kindWord(PN[k]));
        }
        if (allAllowed) { answer.give(true); return; }
        try {
            PlainPopupCard.present(a, a.ab(), Priv450.hostLabel(origin) + UiText.t(" wants to use your ") + names,
                    privateApp ? UiText.t("This private tab does not remember the answer.") : UiText.t("Your answer is remembered for this site. Change it in Site permissions."))
                    .setPositiveButton(UiText.t("Allow"), (x, y) -> {
                        boolean live = page.live();
                        if (live && !privateApp) for (int k : kinds) setSite(origin, k, 1);
                        answer.give(live);
                    })
                    .setNegativeButton(UiText.t("Block"), (x, y) -> {
                        if (page.live() && !privateApp) for (int k : kinds) setSite(origin, k, 2);
                        answer.give(false);
                    })
                    .setOnCancelListener(x -> answer.give(false))
                    .show();
        } catch (RuntimeException e) {
            answer.give(false);
        }
    }

    /** Android lets the app itself use the kind. */
    boolean androidAllows(int k) {
        String p = k == 0 ? Manifest.permission.CAMERA : k == 1 ? Manifest.permission.RECORD_AUDIO
                : Manifest.permission.ACCESS_FINE_LOCATION;
        return a.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED
                || (k == 2 && a.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }
}
