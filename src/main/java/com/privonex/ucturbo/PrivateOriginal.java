/*
 * Rules for deciding whether a Private Space copy may be the only copy of a file. kind,
 * pickerLocalId and mediaDocument read content URI authorities, path segments and document IDs,
 * and rpfPlainSize derives a plaintext length from an encrypted length. find drives a caller's
 * Steps in a fixed order (verify the private copy, try the official match, then search) and
 * returns a Result code with a log of each decision. bulkDeleteMessage builds the warning text
 * from counts.
 */
package com.privonex.ucturbo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/** Safety rules for the only-hidden-copy warning.  Identity is proved only by comparing the
 * contents of the Private-Space copy with a resolved original. */
final class PrivateOriginal {
    /**
     * Values returned by kind.
     */
    static final int KIND_MEDIASTORE = 1, KIND_PICKER = 2, KIND_MEDIA_DOCUMENT = 3,
            KIND_DOCUMENT = 4, KIND_OTHER = 5;
    /**
     * Codes placed in Result.code by find.
     */
    static final int ASK_DELETE = 0, NOT_VERIFIED = 1, NO_ORIGINAL = 2, NOT_SAME_FILE = 3,
            UNPROVEN = 4;
    static final String PHOTO_PICKER_LOCAL = "com.android.providers.media.photopicker";

    private PrivateOriginal() {}

    /**
     * Accepts 1 to 18 ASCII digits, so Long.parseLong on the result cannot overflow; "42" passes,
     * while "", "-1" and "4a" fail.
     */
    static boolean digits(String s) {
        if (s == null || s.isEmpty() || s.length() > 18) return false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i); if (c < '0' || c > '9') return false;
        }
        return true;
    }

    /**
     * Example: authority "media" with segments [external, images, media, 42] gives
     * KIND_MEDIASTORE, because segment 1 is "images" and the last segment is digits; any picker
     * segment is checked first and wins.
     */
    static int kind(String authority, List<String> segs) {
        if (segs == null) segs = Collections.emptyList();
        if ("media".equals(authority)) {
            if (segs.contains("picker") || segs.contains("picker_get_content")) return KIND_PICKER;
            if (segs.size() >= 3 && digits(segs.get(segs.size() - 1))) {
                String c = segs.get(1);
                if ("images".equals(c) || "video".equals(c) || "audio".equals(c) ||
                        "file".equals(c) || "downloads".equals(c)) return KIND_MEDIASTORE;
            }
            return KIND_OTHER;
        }
        if ("com.android.providers.media.documents".equals(authority)) return KIND_MEDIA_DOCUMENT;
        if ("com.android.externalstorage.documents".equals(authority) ||
                "com.android.providers.downloads.documents".equals(authority)) return KIND_DOCUMENT;
        return KIND_OTHER;
    }

    /**
     * The path must end in PHOTO_PICKER_LOCAL, "media" and a number, e.g. [..., photopicker
     * authority, "media", "17"] gives 17; i < 1 ensures there is a segment before "media".
     */
    static long pickerLocalId(List<String> segs) {
        if (segs == null) return -1;
        int i = segs.lastIndexOf("media");
        if (i < 1 || i != segs.size() - 2) return -1;
        if (!PHOTO_PICKER_LOCAL.equals(segs.get(i - 1))) return -1;
        String s = segs.get(i + 1);
        return digits(s) ? Long.parseLong(s) : -1;
    }

    /** Returns { external collection, _ID } or null for an unresolvable Media provider document. */
    static String[] mediaDocument(String documentId) {
        // "image:42" gives {"images", "42"}; ":42", "image:" and "document:5" all give null.
        if (documentId == null) return null;
        int i = documentId.indexOf(':');
        if (i < 1) return null;
        String type = documentId.substring(0, i), id = documentId.substring(i + 1);
        if (!digits(id)) return null;
        if ("image".equals(type)) return new String[]{ "images", id };
        if ("video".equals(type)) return new String[]{ "video", id };
        if ("audio".equals(type)) return new String[]{ "audio", id };
        return null;
    }

    static String collectionForMime(String mime) {
        if (mime == null) return "other";
        mime = mime.toLowerCase(Locale.ROOT);
        if (mime.startsWith("image/")) return "images";
        if (mime.startsWith("video/")) return "video";
        if (mime.startsWith("audio/")) return "audio";
        return "other";
    }

    /** Plaintext size of an .rpf file from its encrypted length, or -1 if that length cannot be valid. */
    static long rpfPlainSize(long encryptedLength, int cipherBlock) {
        final int TAG = 32, HEADER = 4 + 32, FRAME = 4 + 28;
        long block = cipherBlock, frame = block + FRAME;
        if (encryptedLength < HEADER) return -1;
        long n = encryptedLength - HEADER, blocks = n / frame, r = n % frame;
        if (r != 0 && (r <= TAG || r - TAG >= block)) return -1;
        return blocks * block + (r != 0 ? r - TAG : 0);
    }

    /**
     * find treats a throwing callback as false, null or an empty list.
     */
    interface Steps<C> {
        boolean privateCopyVerified();
        C officialMatch();
        List<C> searchMatches();
        Boolean sameContent(C candidate); // null if unknown
    }

    static final class Result<C> {
        final int code; final C original; final boolean official; final List<String> log;
        Result(int code, C original, boolean official, List<String> log) {
            this.code = code; this.original = original; this.official = official; this.log = log;
        }
    }

    /**
     * An official match is accepted unless sameContent answers FALSE, so an unknown answer still
     * yields ASK_DELETE. In the search, the first TRUE candidate wins. Otherwise no candidates
     * gives NO_ORIGINAL, any unknown answer gives UNPROVEN, and all FALSE gives NOT_SAME_FILE.
     */
    static <C> Result<C> find(Steps<C> steps) {
        List<String> log = new ArrayList<>();
        boolean verified = false;
        try { verified = steps.privateCopyVerified(); } catch (Throwable ignored) {}
        log.add("verify:" + verified);
        if (!verified) return new Result<>(NOT_VERIFIED, null, false, log);

        C official = null;
        try { official = steps.officialMatch(); } catch (Throwable ignored) {}
        log.add("official:" + (official != null));
        if (official != null) {
            Boolean same = null;
            try { same = steps.sameContent(official); } catch (Throwable ignored) {}
            log.add("official-content:" + same);
            if (Boolean.FALSE.equals(same)) return new Result<>(NOT_SAME_FILE, null, true, log);
            return new Result<>(ASK_DELETE, official, true, log);
        }

        List<C> matches = null;
        try { matches = steps.searchMatches(); } catch (Throwable ignored) {}
        if (matches == null) matches = Collections.emptyList();
        log.add("search:" + matches.size());
        boolean unknown = false;
        for (C candidate : matches) {
            Boolean same = null;
            try { same = steps.sameContent(candidate); } catch (Throwable ignored) {}
            log.add("search-content:" + same);
            if (Boolean.TRUE.equals(same))
                return new Result<>(ASK_DELETE, candidate, false, log);
            if (same == null) unknown = true;
        }
        int code = matches.isEmpty() ? NO_ORIGINAL : (unknown ? UNPROVEN : NOT_SAME_FILE);
        return new Result<>(code, null, false, log);
    }

    /**
     * Both conditions must hold.
     */
    static boolean mayRemovePrivateAfterRestore(boolean provenOnlyCopy, boolean publicVerified) {
        return provenOnlyCopy && publicVerified;
    }

    /**
     * Example: total 3, proven 1 and unproven 2 give the opening line, "1 of them is the only
     * copy...", "For 2 files no gallery original...", and the closing warning.
     */
    static String bulkDeleteMessage(int total, int proven, int unproven) {
        StringBuilder sb = new StringBuilder();
        sb.append(total == 1 ? "1 file will be permanently deleted from Private Space."
                : total + " files will be permanently deleted from Private Space.");
        if (proven > 0) sb.append("\n\n").append(proven == 1
                ? "1 of them is the only copy" : proven + " of them are the only copy")
                .append(" (the gallery original was removed when it was hidden).");
        if (unproven > 0) sb.append("\n\n").append(unproven == 1
                ? "For 1 file" : "For " + unproven + " files")
                .append(" no gallery original could be found, so deleting may destroy the only copy.");
        sb.append("\n\nThis cannot be undone. To keep a file, use Restore instead.");
        return sb.toString();
    }
}
