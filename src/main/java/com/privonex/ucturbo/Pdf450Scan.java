package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Transient scanner state. Paths are joined with LF; paths containing LF are skipped. */
final class Pdf450Scan {
    private Pdf450Scan() {}
    static final String K_PHOTO = "scan450_photo";
    static final String K_PAGES = "scan450_pages";
    /**
     * recover only handles results carrying this request code.
     */
    static final int RC_CAMERA = 7802;

    static String joinPaths(List<String> paths) {
        StringBuilder sb = new StringBuilder();
        for (String path : paths) {
            // Null, empty and LF-containing paths are dropped, so splitPaths returns exactly the
            // kept ones.
            if (path == null || path.isEmpty() || path.indexOf('\n') >= 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(path);
        }
        return sb.toString();
    }

    static List<String> splitPaths(String raw) {
        ArrayList<String> out = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return out;
        // Empty segments are ignored, so an empty or LF-only string gives an empty list.
        for (String p : raw.split("\n")) if (!p.isEmpty()) out.add(p);
        return out;
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("rabex_pdf", Context.MODE_PRIVATE);
    }

    /** Records the pending camera photo and the current session's page paths. Written with
     *  commit() so the marker is on disk before the process may be killed. */
    static void remember(Context c, File photo) {
        try {
            ArrayList<String> pages = new ArrayList<>();
            PdfScan.Session s = PdfScan.currentSession;
            if (s != null) for (PdfScan.PageItem item : s.pages)
                if (item != null && item.src != null) pages.add(item.src.getPath());
            // Null is stored as "", which recover treats as no pending photo.
            prefs(c).edit().putString(K_PHOTO, photo == null ? "" : photo.getPath())
                    .putString(K_PAGES, joinPaths(pages)).commit();
        } catch (Throwable ignored) { }
    }

    /** Clears the pending-capture marker. */
    static void forget(Context c) {
        try { prefs(c).edit().remove(K_PHOTO).remove(K_PAGES).apply(); }
        catch (Throwable ignored) { }
    }

    /** Consume the pending marker for a camera result and rebuild the scan session if it was lost.
     *  Returns true when the result was handled here. */
    static boolean recover(Activity activity, int requestCode, int resultCode) {
        if (requestCode != RC_CAMERA
                || !(activity instanceof MainActivity)) return false;
        MainActivity a = (MainActivity) activity;
        String photo = prefs(a).getString(K_PHOTO, "");
        List<String> pages = splitPaths(prefs(a).getString(K_PAGES, ""));
        // Cleared before any check so a bad or repeated result cannot trigger recovery twice.
        forget(a);  // marker consumed exactly once
        if (photo == null || photo.isEmpty()) return false;
        File shot = new File(photo);
        // A cancelled, missing or empty shot is deleted and the result still counts as handled.
        if (resultCode != Activity.RESULT_OK || !shot.isFile()
                || shot.length() <= 0) { shot.delete(); return true; }

        // Stored page paths are used only when the session was lost; a live session keeps its own
        // pages.
        boolean rebuild = PdfScan.currentSession == null;
        if (rebuild) PdfScan.currentSession = new PdfScan.Session();
        if (PdfScan.currentSession.review == null
                || PdfScan.currentSession.review.closed) PdfScan.showReview(a);
        if (rebuild) for (String path : pages) {
            File page = new File(path);
            if (page.isFile()) PdfScan.addFile(a, page, null, true);
        }
        // The new shot is added after restored pages so it comes last.
        PdfScan.addFile(a, shot, null, true);
        if (rebuild) PdfUi.toast(a, "Your scan was restored after Android closed "
                + "Rabex Browser in the background");
        return true;
    }
}
