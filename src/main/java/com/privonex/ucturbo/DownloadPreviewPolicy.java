package com.privonex.ucturbo;

import java.util.Locale;

/** Which downloaded or opened files get the app's own offline preview. */
final class DownloadPreviewPolicy {
    private DownloadPreviewPolicy() {}

    /**
     * "docx", "pptx", "xlsx" or "zip" for a local (content or file) item named, or typed, as one;
     * "" for anything else, which gets no Office preview.
     */
    static String officeKind(String scheme, String nameOrMime) {
        if (scheme == null || nameOrMime == null) return "";
        String s = scheme.toLowerCase(Locale.ROOT);
        if (!s.equals("content") && !s.equals("file")) return "";
        String v = nameOrMime.trim().toLowerCase(Locale.ROOT);
        if (v.endsWith(".docx") || v.equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document")) return "docx";
        if (v.endsWith(".pptx") || v.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")) return "pptx";
        if (v.endsWith(".xlsx") || v.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) return "xlsx";
        if (v.endsWith(".zip") || v.equals("application/zip") || v.equals("application/x-zip-compressed")) return "zip";
        return "";
    }

    /** A content: item named .txt or .csv, or typed text/plain or text/csv, opens in the app's text view. */
    static boolean contentText(String scheme, String name, String mime) {
        if (!"content".equalsIgnoreCase(scheme)) return false;
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT), m = DownloadType.mime(mime);
        return n.endsWith(".txt") || n.endsWith(".csv") || m.equals("text/plain") || m.equals("text/csv");
    }

    /** A content: item named .pdf or typed application/pdf opens in the app's PDF viewer. */
    static boolean contentPdf(String scheme, String name, String mime) {
        if (!"content".equalsIgnoreCase(scheme)) return false;
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        return n.endsWith(".pdf") || DownloadType.mime(mime).equals("application/pdf");
    }
}
