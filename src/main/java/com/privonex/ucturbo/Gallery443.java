package com.privonex.ucturbo;

import android.Manifest;

import java.util.regex.Pattern;

/** Helpers for the gallery's media permission flow, share-copy and
 * kept-queue recognition, and the user-facing texts (English / Hindi). */
final class Gallery443 {
    private Gallery443() {}

    /** True for the read permissions the gallery asks for. */
    static boolean isMediaPermission(String p) {
        return Manifest.permission.READ_MEDIA_IMAGES.equals(p)
            || Manifest.permission.READ_MEDIA_VIDEO.equals(p)
            || Manifest.permission.READ_MEDIA_AUDIO.equals(p)
            || Manifest.permission.READ_EXTERNAL_STORAGE.equals(p);
    }

    /** True only when the array is non-empty and every entry is a media
     * permission. */
    static boolean isMediaRequest(String[] perms) {
        if (perms == null || perms.length == 0) return false;
        // A null entry is not a media permission, so it makes the whole request false.
        for (String p : perms) if (!isMediaPermission(p)) return false;
        return true;
    }

    /** Maps a gallery request code to its kind; any other code maps to -1. */
    static final int RC_VIDEO = 21, RC_AUDIO = 22, RC_FILES = 7704;
    static final int KIND_VIDEO = 0, KIND_AUDIO = 1, KIND_FILES = 2;
    static int kind(int requestCode) {
        if (requestCode == RC_VIDEO) return KIND_VIDEO;
        if (requestCode == RC_AUDIO) return KIND_AUDIO;
        if (requestCode == RC_FILES) return KIND_FILES;
        return -1;
    }

    /** Whether to explain that the permission must be enabled in settings:
     * never when something was granted or the system may still ask; otherwise
     * when the denial came back within FAST_MS or the user has denied this
     * kind before. */
    static final long FAST_MS = 500;
    static boolean explain(int[] results, boolean anyGranted, boolean canAskAgain,
                           long heldMs, int sameKindDeniedCount) {
        if (results == null || results.length == 0) return false;
        if (anyGranted || canAskAgain) return false;
        // A negative heldMs counts as unknown, not fast. With no earlier denial, a denial after
        // 300 ms explains and one after 800 ms does not, while any earlier denial of this kind
        // explains whatever the timing.
        return (heldMs >= 0 && heldMs < FAST_MS) || sameKindDeniedCount >= 1;
    }

    /** Preference key for the stored denial count. */
    static final String PREF_DENIALS = "mediaDeny443";

    /** Updated denial count: reset when all were granted, otherwise
     * incremented up to 9; an empty or missing result leaves it unchanged. */
    static int nextDenials(int stored, int[] results, boolean allGranted) {
        if (results == null || results.length == 0) return stored;
        if (allGranted) return 0;
        // A negative stored count restarts from 0, so -3 becomes 1. The cap keeps the count at 9
        // or below, so 9 stays 9.
        return Math.min(Math.max(stored, 0) + 1, 9);
    }

    /**
     * A null or any other language falls back to English.
     */
    static boolean hi(String lang) { return "hi".equals(lang); }

    /** [title, body, positive button, negative button] of the explanation
     * dialog. */
    static String[] explainText(String lang, int kind) {
        boolean h = hi(lang);
        // Any kind other than KIND_AUDIO or KIND_VIDEO, including the -1 returned for unknown
        // codes, gets the combined files texts.
        String what = kind == KIND_AUDIO
            ? (h ? "संगीत और ऑडियो" : "Music and audio")
            : kind == KIND_VIDEO
                ? (h ? "फ़ोटो और वीडियो" : "Photos and videos")
                : (h ? "फ़ोटो और वीडियो, संगीत और ऑडियो"
                      : "Photos and videos, Music and audio");
        String offLine = kind == KIND_AUDIO
            ? (h ? "ऑडियो की अनुमति बंद है" : "Audio access is off")
            : kind == KIND_VIDEO
                ? (h ? "वीडियो की अनुमति बंद है" : "Video access is off")
                : (h ? "फ़ाइलों की अनुमति बंद है" : "File access is off");
        String forWhat = kind == KIND_AUDIO
            ? (h ? "आपके फ़ोन के गाने यहाँ दिखाने के लिए"
                  : "To show the music on your phone here")
            : kind == KIND_VIDEO
                ? (h ? "आपके फ़ोन के वीडियो यहाँ दिखाने और चलाने के लिए"
                      : "To list and play the videos on your phone here")
                : (h ? "आपकी फ़ोन की फ़ाइलें यहाँ दिखाने के लिए"
                      : "To show your phone's files here");
        return new String[]{
            offLine,
            h ? "आपने पहले \"अनुमति न दें\" चुना था, इसलिए Android अब दोबारा नहीं पूछेगा।\n\n"
                + forWhat
                + ": नीचे \"सेटिंग्स खोलें\" दबाएँ → अनुमतियाँ → " + what
                + " → अनुमति दें। फिर Rabex Browser में वापस आएँ।\n\n"
                + "Rabex Browser आपकी फ़ाइलें कहीं नहीं भेजता।"
              : "You chose \"Don't allow\" before, so Android will not ask again.\n\n" + forWhat
                + ": tap \"Open settings\" below → Permissions → " + what + " → Allow. "
                + "Then come back to Rabex Browser.\n\n"
                + "Rabex Browser never sends your files anywhere.",
            h ? "सेटिंग्स खोलें" : "Open settings",
            h ? "अभी नहीं" : "Not now"
        };
    }

    /** Shown when the app settings screen could not be opened. */
    static String settingsFailed(String lang) {
        return hi(lang)
            ? "सेटिंग्स नहीं खुलीं। फ़ोन की सेटिंग्स → ऐप्स → Rabex Browser → अनुमतियाँ खोलें।"
            : "Could not open settings. Open phone Settings → Apps → Rabex Browser → Permissions.";
    }

    static final String[] SHARE_TITLES = {"Rabex Browser image", "Rabex Browser QR"};

    /** True for a gallery row the app itself wrote when sharing: the title
     * must equal the expected (non-empty) title, and the name must be either
     * a UCTurbo share file in the app's picture folder or one of the share
     * titles, optionally numbered and with a .jpg/.jpeg extension. */
    static boolean isRabexShareCopy(String name, String relPath,
                                    String title, String expectedTitle) {
        // The title check comes first, so an empty or missing expected title rejects every row
        // whatever its name.
        if (title == null || expectedTitle == null
            || expectedTitle.isEmpty() || !title.equals(expectedTitle)) return false;
        // Only the name is trimmed; the path is compared as given, and both comparisons are
        // case-sensitive.
        String nm = name == null ? "" : name.trim();
        String path = relPath == null ? "" : relPath;
        if (path.startsWith("Pictures/UCTurbo")
            && nm.matches("UCTurbo-share-\\d{10,}\\.(jpg|jpeg|png|gif|webp)")) {
            return true;
        }
        for (String t : SHARE_TITLES) {
            // Pattern.quote keeps the title literal. This accepts names such as "Rabex Browser
            // image", "Rabex Browser QR (12).jpg" and "Rabex Browser image.jpeg", but not "(1234)"
            // or ".png".
            if (nm.matches(Pattern.quote(t) + "( \\(\\d{1,3}\\))?(\\.jpe?g)?")) {
                return true;
            }
        }
        return false;
    }

    /** True for a kept copy of an unreadable download queue:
     * dl_queue.unreadable-&lt;10+ digits&gt;.json */
    static boolean isKeptQueueCopy(String name) {
        return name != null
            && name.matches("dl_queue\\.unreadable-\\d{10,}\\.json");
    }

    /** The timestamp in a kept copy's name, or -1 when the name is not a kept
     * copy or the digits overflow. */
    static long keptQueueTime(String name) {
        if (!isKeptQueueCopy(name)) return -1;
        try {
            // skip "dl_queue.unreadable-" and drop ".json"
            return Long.parseLong(name.substring(20, name.length() - 5));
        } catch (Throwable ignore) {
            return -1;
        }
    }

    /** Only file restores need a content proof. */
    static boolean restoreNeedsProof(int kind) { return kind == KIND_FILES; }

    static final int RESTORE_GO = 0;
    static final int RESTORE_ALREADY_THERE = 1;

    /** RESTORE_ALREADY_THERE when the proof is TRUE, otherwise RESTORE_GO. */
    static int afterProof(Boolean proof) {
        // A null proof, where no answer is available, counts like FALSE and lets the restore go
        // ahead.
        return Boolean.TRUE.equals(proof) ? RESTORE_ALREADY_THERE : RESTORE_GO;
    }

    /** [title, body] shown when an identical file is already in the gallery. */
    static String[] alreadyThere(String lang) {
        return hi(lang)
            ? new String[]{"गैलरी में पहले से है",
                "यही फ़ाइल (हर byte मिलाकर जाँची) आपकी गैलरी में पहले से है, इसलिए Restore ने दूसरी कॉपी नहीं बनाई।\n\nप्राइवेट कॉपी Private Space में सुरक्षित है। ज़रूरत न हो तो उसे यहाँ से डिलीट कर सकते हैं।"}
            : new String[]{"Already in your Gallery",
                "This exact file (checked byte by byte) is already in your Gallery, so Restore did not make a second copy.\n\nThe private copy is still safe in Private Space. You can delete it here if you no longer need it."};
    }

    /** Shown while the gallery comparison runs. */
    static String checkingText(String lang) {
        return hi(lang)
            ? "गैलरी से मिलान हो रहा है… कुछ भी डिलीट नहीं होगा।"
            : "Checking against your Gallery… Nothing is deleted.";
    }

    /** Label for a share copy found in the gallery. */
    static String shareLabel(String lang, String displayName) {
        return (hi(lang)
            ? "गैलरी में Rabex Browser की शेयर कॉपी: "
            : "Rabex Browser share copy in Gallery: ") + displayName;
    }

    /** Subtitle for a share copy: its folder without trailing slashes
     * ("Pictures" when unknown) plus an explanation. */
    static String shareSub(String lang, String relPath) {
        String folder = (relPath == null || relPath.isEmpty())
            ? "Pictures" : relPath.replaceAll("/+$", "");
        return hi(lang)
            ? folder + " • पुराने Rabex Browser ने शेयर करते समय यह कॉपी गैलरी में बनाई थी (Android के अनुसार Rabex Browser की बनाई)। आपकी डाउनलोड या प्राइवेट फ़ाइल नहीं।"
            : folder + " • Older Rabex Browser made this Gallery copy when you shared a picture (Android records Rabex Browser as its maker). Not a download, not a private file.";
    }

    /** Label for a kept download-queue copy. */
    static String queueLabel(String lang) {
        return hi(lang) ? "डाउनलोड-सूची की पुरानी कॉपी" : "Old download-list copy";
    }

    /** Subtitle for a kept download-queue copy, with the date it was kept. */
    static String queueSub(String lang, String date) {
        return hi(lang)
            ? "ऐप के अंदर • " + date + " को डाउनलोड-सूची न पढ़ पाने पर रखी गई। आपकी डाउनलोड की गई फ़ाइलों पर कोई असर नहीं।"
            : "Inside the app • kept on " + date + " when the download list could not be read. Your downloaded files are not affected.";
    }

    /** File name for a shared image. */
    static String shareName(long ms, int salt) {
        // For example, shareName(1700000000000, 7) gives "img-1700000000000-7.png".
        return "img-" + ms + "-" + salt + ".png";
    }

}
