package com.privonex.ucturbo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import java.io.File;

/**
 * A web page's file upload (an input of type file): the system picker, with the camera offered
 * when the page takes pictures, and the one answer the page waits for. One request at a time; a
 * new request cancels the one before it.
 */
final class Upload448 {
    /** Request code of the upload picker. */
    static final int RC = 7746;

    /** The page's callback, answered exactly once. */
    static ValueCallback<Uri[]> callback;
    /** The camera file of the open request, empty until the camera writes it, and its address. */
    static volatile File pending;
    static volatile Uri pendingUri;
    /** The last camera picture handed to a page. */
    static volatile File last;

    private Upload448() {}

    /** Opens the picker for the page's request; false when nothing could be opened, after the page
     *  was answered with nothing. */
    static boolean open(MainActivity a, ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams params) {
        answer(a, null);
        callback = cb;
        UploadResults.multi = UploadResults.isMulti(params);
        Intent pick;
        try { pick = params == null ? null : params.createIntent(); } catch (Throwable t) { pick = null; }
        if (pick == null) pick = new Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        if (UploadResults.multi) pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        Intent chooser = Intent.createChooser(pick, UiText.t("Choose a file"));
        if (wantsCamera(params)) {
            try {
                File[] out = new File[1];
                Uri target = PdfScanCamProvider.newTarget(a, out);
                Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, target)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                if (camera.resolveActivity(a.getPackageManager()) != null) {
                    pending = out[0];
                    pendingUri = target;
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{camera});
                } else out[0].delete();
            } catch (Throwable ignored) {
                // no camera file: the picker alone is offered
            }
        }
        try {
            a.startActivityForResult(chooser, RC);
            return true;
        } catch (Throwable t) {
            RabexToast.show(a, "No file picker found on this phone", 0);
            answer(a, null);
            return false;
        }
    }

    /** The page asks for pictures: capture is on, or its accepted types are images (or anything). */
    static boolean wantsCamera(WebChromeClient.FileChooserParams params) {
        if (params == null) return false;
        try {
            if (params.isCaptureEnabled()) return true;
            String[] types = params.getAcceptTypes();
            if (types == null || types.length == 0) return true;
            for (String t : types) if (t == null || t.isEmpty() || t.startsWith("image/") || t.equals("*/*")) return true;
        } catch (Throwable ignored) {}
        return false;
    }

    /** The picker's result: the picked files, or the camera picture when one was taken. True for this
     *  request code, answered or not. */
    static boolean result(MainActivity a, int req, int res, Intent data) {
        if (req != RC) return false;
        Uri[] picked = UploadResults.parse(res, data);
        File shot = pending;
        if ((picked == null || picked.length == 0) && res == Activity.RESULT_OK && shot != null && shot.length() > 0) {
            picked = new Uri[]{pendingUri};
            last = shot;
            // A picture taken in Private Mode is deleted when Private Mode locks.
            if (a.privateWorldActive) Cam449.taken(shot, true);
            pending = null;
            pendingUri = null;
        }
        answer(a, picked);
        return true;
    }

    /** Gives the page its answer (null: nothing chosen) and ends the request; an unused, empty camera
     *  file is deleted. */
    static void answer(MainActivity a, Uri[] uris) {
        ValueCallback<Uri[]> cb = callback;
        callback = null;
        File unused = pending;
        pending = null;
        pendingUri = null;
        if (unused != null && unused.length() == 0) unused.delete();
        if (cb != null) {
            try { cb.onReceiveValue(uris); } catch (Throwable ignored) {}
        }
    }
}
