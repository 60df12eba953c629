/*
 * Decides whether a write for a target host belongs to the active incognito tab. The tab must be
 * incognito, Private Space must be inactive and settings closed, and the target host must relate
 * by domain to the tab's host.
 */
package com.privonex.ucturbo;

import java.util.Locale;

/**
 * Decides whether a site write comes from the current incognito tab, outside
 * Private Space and with settings closed.
 */
final class Incog449 {
    private Incog449() {
    }

    static boolean fromIncognitoTab(MainActivity a, String host) {
        try {
            MainActivity.Tab tab = a.tab();
            boolean incog = tab != null && tab.incognito;
            boolean settings = a.setDlg != null && a.setDlg.isShowing();
            String url = tab == null ? "" : a.hostOf(tab.url);
            return fromTab(incog, a.privateWorldActive, settings, url, host);
        } catch (Throwable ignored) {
            // Any failure reading activity state counts as not incognito.
            return false;
        }
    }

    static boolean fromTab(boolean tabIncog, boolean privateWorld, boolean settingsOpen,
                           String activeHost, String targetHost) {
        if (!tabIncog || privateWorld || settingsOpen) {
            return false;
        }
        if (targetHost == null) {
            return true;
        }
        String active = norm(activeHost);
        String target = norm(targetHost);
        if (active.isEmpty() || target.isEmpty()) {
            return false;
        }
        return target.equals(active)
                || target.endsWith("." + active)
                || active.endsWith("." + target);
    }

    static String norm(String host) {
        return host == null ? "" : host.trim().toLowerCase(Locale.ROOT)
                .replaceFirst("^www\\.", "");
    }
}
