package com.privonex.ucturbo;

import java.util.List;

/**
 * Rules of the automatic update download (network, storage, snooze, stale files) and the texts of
 * its cards, notifications and settings rows, in English and Hindi.
 */
final class UpdatePlan444 {
    private UpdatePlan444() {}

    /** A "Later" on a notice keeps that code quiet for one day. */
    static final long SNOOZE_MS = 24L * 60L * 60L * 1000L;
    /** Free space kept beyond the missing bytes, the same margin the transfer keeps. */
    static final long SPARE_BYTES = 16L << 20;

    /** The snoozed code while its snooze lasts, else 0. */
    static int snoozedCode(int code, long until, long now) {
        return code > 0 && now < until ? code : 0;
    }

    static long snoozeUntil(long now) { return now + SNOOZE_MS; }

    /**
     * A background download needs update checks and automatic download on, a network, and either
     * an unmetered one or the mobile-data permission.
     */
    static boolean autoDownload(boolean checks, boolean auto, boolean mobile,
                                boolean network, boolean metered) {
        return checks && auto && network && (!metered || mobile);
    }

    /** Room for the missing bytes plus the spare margin; nothing missing always fits. */
    static boolean enoughSpace(long usable, long missing) {
        return missing <= 0 || usable >= missing + SPARE_BYTES;
    }

    /**
     * True while the notice for code should wait for its background download: not ready yet, a
     * download running or just started, and the code not held back by a failed download.
     */
    static boolean hold(boolean ready, boolean running, boolean started, int failedCode, int code) {
        return !ready && (running || started) && failedCode != code;
    }

    /**
     * Only the update folders' own files count: the saved release (release.json, update.part,
     * release.tmp) and the installer snapshots (SHA-256 named .apk/.json and their temp files).
     * They are stale once their release code is not above the installed one.
     */
    static boolean stale(String name, int code, int installed) {
        if (name == null || code > installed) return false;
        return name.equals("release.json") || name.equals("update.part") || name.equals("release.tmp")
                || name.matches("[0-9a-f]{64}\\.(apk|json)")
                || name.matches("(snapshot|metadata)-[0-9]+\\.tmp");
    }

    /** The Hindi notes when Hindi is shown and the release has them, else the English ones. */
    static List<String> notes(List<String> en, List<String> hiNotes, boolean hi) {
        return hi && hiNotes != null && !hiNotes.isEmpty() ? hiNotes : en;
    }

    static String busy(boolean hi) {
        return hi ? "अपडेट अपने-आप डाउनलोड हो रहा है। थोड़ी देर बाद फिर कोशिश करें।"
                : "An update is downloading in the background. Try again in a moment.";
    }

    static String failed(boolean hi) {
        return hi ? "अपडेट तैयार नहीं हो सका। फिर कोशिश करें।"
                : "Couldn't prepare the update. Try again.";
    }

    static String preparing(boolean hi) {
        return hi ? "अपडेट तैयार हो रहा है…" : "Preparing the update…";
    }

    static String installNow(boolean hi) { return hi ? "अभी इंस्टॉल करें" : "Install now"; }

    static String download(boolean hi) { return hi ? "डाउनलोड करें" : "Download"; }

    static String later(boolean hi) { return hi ? "बाद में" : "Later"; }

    static String openSettings(boolean hi) { return hi ? "सेटिंग्स खोलें" : "Open settings"; }

    static String whatsNew(boolean hi) { return hi ? "नया क्या है:" : "What's new:"; }

    static String rowTitle(String version) { return "Rabex Browser " + version; }

    static String readyTitle(boolean hi) {
        return hi ? "अपडेट इंस्टॉल के लिए तैयार" : "Update ready to install";
    }

    static String readyLine(boolean hi, String version) {
        return hi ? "वर्ज़न " + version + " डाउनलोड होकर जाँचा जा चुका है।"
                : "Version " + version + " is downloaded and checked.";
    }

    static String readyNote(boolean hi) {
        return hi ? "इंस्टॉल से पहले एंड्रॉयड आपसे पूछेगा। आपका डेटा बना रहेगा।"
                : "Android asks you before installing. Your data stays.";
    }

    static String availLine(boolean hi, String version, long size) {
        return hi ? "वर्ज़न " + version + " · " + MainActivity.mb(size)
                : "Version " + version + " · " + MainActivity.mb(size);
    }

    /** The card's data line when Net450.availNote has none for the settings. */
    static String availNote(boolean hi, boolean mobileData) {
        if (mobileData) return hi ? "आप मोबाइल डेटा पर हैं। डाउनलोड में डेटा खर्च हो सकता है।"
                : "You're on mobile data. Downloading may use your data plan.";
        return hi ? "यह Wi-Fi पर अपने-आप डाउनलोड होता है। अभी लेने के लिए “अपडेट करें” दबाएँ।"
                : "It downloads by itself on Wi-Fi. Tap Update to get it now.";
    }

    static String notifReadyTitle(boolean hi) {
        return hi ? "अपडेट इंस्टॉल के लिए तैयार" : "Update ready to install";
    }

    static String notifReadyText(boolean hi, String version) {
        return hi ? "वर्ज़न " + version + " जाँचा जा चुका है। इंस्टॉल करने के लिए टैप करें।"
                : "Version " + version + " is checked. Tap to install.";
    }

    static String notifAvailText(boolean hi, String version) {
        return hi ? "वर्ज़न " + version + " आ गया है। देखने के लिए टैप करें।"
                : "Version " + version + " is out. Tap to see it.";
    }

    static String allowTitle(boolean hi) {
        return hi ? "अपडेट इंस्टॉल करने की अनुमति दें" : "Allow installing the update";
    }

    static String allowLine(boolean hi) {
        return hi ? "एंड्रॉयड सेटिंग्स में Rabex Browser के लिए “इस सोर्स से अनुमति दें” चालू करें, फिर वापस आएँ।"
                : "In Android settings, turn on “Allow from this source” for Rabex Browser, then come back.";
    }

    static String rowAuto(boolean hi) {
        return hi ? "अपडेट अपने-आप डाउनलोड करें" : "Download updates automatically";
    }

    static String rowAutoSub(boolean hi) {
        return hi ? "Wi-Fi पर नया वर्ज़न पीछे डाउनलोड होता है। इंस्टॉल हमेशा पूछकर होता है।"
                : "On Wi-Fi a new version downloads in the background. Installing always asks first.";
    }

    static String rowMobile(boolean hi) {
        return hi ? "मोबाइल डेटा पर भी" : "Also on mobile data";
    }

    static String rowMobileSub(boolean hi) {
        return hi ? "मोबाइल डेटा पर भी अपडेट डाउनलोड करें। डेटा खर्च हो सकता है।"
                : "Download updates on mobile data too. Network charges may apply.";
    }

    static String rowChecks(boolean hi) {
        return hi ? "Rabex Browser खुला होने पर नया वर्ज़न देखता है।"
                : "Rabex Browser checks for a new version while open.";
    }
}
