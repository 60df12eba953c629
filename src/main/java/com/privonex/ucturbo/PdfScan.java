/*
 * Turns photos of paper pages into a PDF. Pages enter one process-wide Session in three ways: the
 * in-app camera, the phone's camera app through a headless Host fragment, or the photo picker.
 * Each photo is decoded under SRC_MAX and cached as a source JPEG. Its edges are found as a
 * fractional quad, and then on PdfUi.POOL it is warped, rotated and filtered into an output JPEG
 * and two thumbnails. The review sheet, the tray and the filter row are rebuilt from
 * currentSession by refreshAll after every change, and a page marked busy blocks its own edits and
 * blocks making the PDF. makePdf gathers options and runs build, which embeds each output JPEG,
 * can lay invisible Tesseract text over it, can stamp the last page, then saves the result and
 * deletes the cached files.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;

import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType0Font;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory;
import com.tom_roush.pdfbox.pdmodel.graphics.image.PDImageXObject;
import com.tom_roush.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import com.tom_roush.pdfbox.pdmodel.graphics.state.RenderingMode;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Scan paper documents into a PDF: pages come from the in-app camera, the phone's camera app or
 * imported photos. Page edges are detected and shown in a corner editor to confirm or fix, each
 * page gets a filter, and the PDF can carry an invisible OCR text layer and a stamp.
 */
final class PdfScan {

    /**
     * The shared-preferences file that holds the scan settings: scan_filter, scan_size,
     * scan_quality, scan_ocr and scan_ocr_lang, all read and written in this class.
     */
    static final String PREFS_NAME = "rabex_pdf";

    /** Photos are held at or below this on the long side. */
    static final int SRC_MAX = 2500;

    /**
     * Everything here is static, and the private constructor keeps the holder from being
     * instantiated.
     */
    private PdfScan() {
    }

    /** One scanning session, kept process-wide so its pages outlive the review sheet. */
    static final class Session {

        /**
         * Pages in PDF order. Dragging in the tray reorders this list in place, selected indexes
         * into it, and build works from a copy taken when Create PDF is tapped.
         */
        final ArrayList<PageItem> pages = new ArrayList<>();

        /** Set once the session has been discarded or its PDF created. */
        boolean finished;

        /** The in-app camera while it is open. Null when not scanning. */
        PdfScanCamera cam;

        /** The review sheet, kept so it can be refreshed when a page is added mid-scan. */
        PdfUi.Page review;

        /** Keeps an empty session's review sheet open when the camera closes. */
        boolean keepEmpty;

        /**
         * Index of the page shown in the preview. After the last page is deleted it can be -1;
         * selectedItem clamps any out-of-range value to the last page before using it.
         */
        int selected;
        /**
         * View references of the current review sheet. showReview rebuilds them each time it opens
         * a sheet, and refreshAll only touches them while review is open.
         */
        LinearLayout tray;
        LinearLayout emptyBox;
        LinearLayout editBox;
        FrameLayout previewBox;
        ImageView preview;
        /** A spinner over the preview while the selected page is being rendered. */
        ProgressBar spin;
        TextView counter;
        LinearLayout filterRow;
    }

    /** One page through the whole pipeline. */
    static final class PageItem {

        /** The photo as taken, retained so a corner fix or a filter change re-warps the original
         * instead of re-warping what was already flattened. Lives in the app cache. */
        File src;

        /** Quad in the source photo: TL, TR, BR, BL as 0..1 fractions of its size. */
        float[] quad;
        /**
         * Extra rotation in degrees, applied after the warp. rotateSel adds 90 or 270 modulo 360,
         * so it stays one of 0, 90, 180 or 270.
         */
        int rot;
        /**
         * Filter index 0..3. It selects PdfScanCamera.FILTER_NAMES for display and is passed to
         * PdfScanEdges.apply. A new page starts from defaultFilter.
         */
        int filter;

        /** True while warp + filter are running off the main thread. */
        volatile boolean busy;
        /**
         * Set when prepare or render throws. addFile and addUris then drop the page and delete its
         * files, while rerender only shows a toast and clears it.
         */
        String error;

        /** The flattened, filtered page on disk. This is what gets embedded and OCR'd. */
        File out;

        /** The filtered tray thumbnail, and the unfiltered base the filter tiles preview from. */
        Bitmap thumb;
        Bitmap base;
    }

    /**
     * The one live session, or null. discard and a successful build clear it; start, the camera
     * callbacks and the import callback create it on demand.
     */
    static Session currentSession;

    /** Open the tool fresh, or offer to pick up the pages an interrupted scan left behind. */
    static void open(MainActivity a) {
        // Only an unfinished session that still has pages is offered back. An empty or finished
        // one goes straight to start, which discards it.
        if (currentSession != null && !currentSession.finished && !currentSession.pages.isEmpty()) {
            a.ab().setTitle(UiText.t("Continue your scan?"))
                    .setMessage(currentSession.pages.size() + UiText.t(currentSession.pages.size() == 1 ? " page is" : " pages are")
                            + UiText.t(" still waiting from your last scan."))
                    .setPositiveButton(UiText.t("Continue"), (d, w) -> {
                        // Continue reopens the sheet only when none is showing, so a second sheet
                        // is not stacked over a live one.
                        if (currentSession.review == null || currentSession.review.closed) {
                            showReview(a);
                        }
                    })
                    .setNegativeButton(UiText.t("Start new"), (d, w) -> {
                        // Start new deletes the old pages' cached files before opening a fresh
                        // session and the camera.
                        discard();
                        start(a);
                    })
                    .show();
            return;
        }
        start(a);
    }

    /**
     * Discards first, so the earlier session's cache files are deleted before the new empty
     * session replaces it. The review sheet is built before the camera, so the camera closes back
     * onto it.
     */
    static void start(MainActivity a) {
        discard();
        currentSession = new Session();
        showReview(a);
        startCamera(a);
    }

    /** Forget the session and delete its staged photos from the app cache. */
    static void discard() {
        // The static is cleared before cleanup, so any callback that checks currentSession during
        // or after this already sees no session.
        Session s = currentSession;
        currentSession = null;
        if (s == null) {
            return;
        }
        // Marks the old object finished, so open will not offer it even through a stale reference.
        s.finished = true;
        for (PageItem p : s.pages) {
            forget(p);
        }
        s.pages.clear();
    }

    /**
     * Deletes both cached JPEGs of a page. The thumb and base bitmaps stay in memory until the
     * page object itself is dropped. Errors are swallowed because removal from the list matters
     * more than the files.
     */
    static void forget(PageItem p) {
        try {
            if (p.src != null) {
                p.src.delete();
            }
            if (p.out != null) {
                p.out.delete();
            }
        } catch (Throwable ig) {
            // Cache cleanup only.
        }
    }

    /**
     * Returns the last filter the user chose, or 1 when none was ever saved. It is written both by
     * a camera capture and by setFilter.
     */
    static int defaultFilter(Context c) {
        return c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getInt("scan_filter", 1);
    }

    // ── OCR language ────────────────────────────────────────────────────────
    // The Tesseract language data is looked up in assets/tessdata/.

    /** Whether the Hindi language data ships in this build. */
    static boolean hindiBundled(Context c) {
        // Counts the data as present only if the asset opens and yields at least one byte, so a
        // missing or empty asset gives false.
        try (InputStream in = c.getAssets().open("tessdata/hin.traineddata")) {
            return in.read() >= 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** Whether the English data ships in this build, which decides whether OCR is usable at all. */
    static boolean englishBundled(Context c) {
        // Same probe as hindiBundled. ocrOn, makePdf and the language fallback all depend on its
        // answer.
        try (InputStream in = c.getAssets().open("tessdata/eng.traineddata")) {
            return in.read() >= 0;
        } catch (Throwable t) {
            return false;
        }
    }

    /** OCR is on when the user asked for it (default on) and the English data is actually bundled. */
    static boolean ocrOn(Context c) {
        // englishBundled is checked first, so a saved "on" preference cannot enable OCR in a build
        // without the English data.
        return englishBundled(c)
                && c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("scan_ocr", true);
    }

    /**
     * The recognition language. Defaults to English and Hindi when the Hindi data is bundled,
     * otherwise English.
     */
    static String ocrLang(Context c) {
        // Example: with nothing saved and Hindi present the result is "hin+eng"; with "hin+eng"
        // saved but Hindi absent it falls to "eng". The value is a Tesseract language string
        // joined with "+".
        SharedPreferences p = c.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String saved = p.getString("scan_ocr_lang", null);
        if (saved == null) {
            if (hindiBundled(c)) {
                saved = "hin+eng";
            } else {
                saved = "eng";
            }
        }
        // A saved Hindi choice falls back to English when the Hindi data is missing.
        if (saved.contains("hin") && !hindiBundled(c)) {
            saved = "eng";
        }
        return saved;
    }

    /**
     * Short status text built from ocrOn, then from whether the language string contains "hin".
     */
    static String ocrLabel(Context c) {
        if (!ocrOn(c)) {
            return "OCR off";
        }
        return ocrLang(c).contains("hin")
                ? "OCR on (English + हिंदी)" : "OCR on (English)";
    }

    // ── Permission + activity results ───────────────────────────────────────

    /** Headless fragment that receives the camera permission result and activity results. */
    public static final class Host extends Fragment {

        /**
         * Callback for the single pending permission request.
         */
        interface Perm { void got(boolean granted); }

        /**
         * Callback for the single pending activity result. It receives the result code and the
         * returned Intent.
         */
        interface Result { void got(int code, Intent data); }

        /**
         * Each kind has only one slot, so a new request replaces an earlier unanswered callback.
         * Each slot is cleared before its callback runs, so it fires at most once.
         */
        Perm pendingPerm;
        Result pendingResult;

        @Override
        public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
            // Only res[0] is read because exactly one permission is ever requested. An empty
            // array, as from an interrupted request, counts as denied.
            Perm p = pendingPerm;
            pendingPerm = null;
            if (p != null) {
                p.got(res != null && res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED);
            }
        }

        @Override
        public void onActivityResult(int code, int result, Intent data) {
            // The request code is not compared, so whichever callback is pending receives the
            // result.
            Result p = pendingResult;
            pendingResult = null;
            // With no pending callback, the result may belong to a system-camera capture that
            // Pdf450Scan remembered; let it recover the photo.
            if (p == null && Pdf450Scan.recover(getActivity(), code, result)) {
                return;
            }
            // Any exception from the callback becomes a toast, so it never escapes into the
            // fragment's result delivery.
            if (p != null) {
                try {
                    p.got(result, data);
                } catch (Throwable t) {
                    PdfUi.toast(getActivity(), "Could not read the result");
                }
            }
        }
    }

    /**
     * Reuses the fragment by tag or adds a new one. commitNowAllowingStateLoss attaches it
     * synchronously, so the caller can call requestPermissions or startActivityForResult on it
     * straight away.
     */
    static Host host(MainActivity a) {
        FragmentManager fm = a.getFragmentManager();
        Fragment f = fm.findFragmentByTag("rabex_pdf_scan");
        if (f instanceof Host) {
            return (Host) f;
        }
        Host h = new Host();
        fm.beginTransaction().add(h, "rabex_pdf_scan").commitNowAllowingStateLoss();
        return h;
    }

    /** Run {@code then} now when the camera is already allowed, otherwise ask and run it after the
     * OS reports back. */
    static void withCamera(MainActivity a, Runnable then) {
        // With the permission already held, the action runs synchronously and no fragment is
        // created.
        if (a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            then.run();
            return;
        }
        try {
            Host h = host(a);
            // Runs after the system dialog answers. It either continues, explains a permanent
            // denial with a Settings shortcut, or only shows a toast when the user may still be
            // asked again.
            h.pendingPerm = granted -> {
                if (granted) {
                    then.run();
                } else if (!a.shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {
                    // Permanently denied: the system will not ask again, so offer the app's
                    // Settings page instead.
                    a.ab().setTitle(UiText.t("Camera is off for Rabex Browser"))
                            .setMessage(UiText.t("To scan pages, allow Camera for Rabex Browser in Settings. You can still import photos."))
                            .setPositiveButton(UiText.t("Open settings"), (d, w) -> {
                                try {
                                    // Opens this app's own detail page in system Settings, where
                                    // the camera permission can be switched on by hand.
                                    a.startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.parse("package:" + a.getPackageName())));
                                } catch (Throwable ignored) {
                                }
                            })
                            .setNeutralButton(UiText.t("Import photos"), (d, w) -> importPhotos(a))
                            .setNegativeButton(UiText.t("Cancel"), null)
                            .show();
                } else {
                    PdfUi.toast(a, "Camera permission is needed to scan. You can import photos instead.");
                }
            };
            // The request goes through the fragment, so the answer reaches
            // Host.onRequestPermissionsResult and then pendingPerm.
            h.requestPermissions(new String[]{Manifest.permission.CAMERA}, 7801);
        } catch (Throwable t) {
            PdfUi.toast(a, "Could not ask for camera permission");
        }
    }

    // ── Camera ──────────────────────────────────────────────────────────────

    static void startCamera(MainActivity a) {
        withCamera(a, () -> {
            // The camera can be started from menus after the session was discarded, so it creates
            // one if needed.
            if (currentSession == null) {
                currentSession = new Session();
            }
            // Only one camera at a time: a second start while cam is set does nothing.
            if (currentSession.cam != null) {
                return;
            }
            if (!PdfScanCamera.hasCamera2(a)) {
                // Without Camera2 support, fall back to the phone's own camera app.
                systemCamera(a);
                return;
            }
            // The camera opens on the saved default filter. The listener below routes captures
            // into addFile and its close events back to the session.
            PdfScanCamera cam = new PdfScanCamera(a, defaultFilter(a), new PdfScanCamera.Listener() {
                @Override
                public void captured(File photo, float[] quad) {
                    // A capture that arrives after the session is gone is ignored.
                    if (currentSession == null) {
                        return;
                    }
                    // Remember the chosen filter so the next scan opens with the same one.
                    a.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                            .putInt("scan_filter", currentSession.cam != null ? currentSession.cam.filter() : defaultFilter(a))
                            .apply();
                    // deleteSrc is true because prepare copies the photo into the session cache.
                    // The live-preview quad is only a preset that detection on the full photo
                    // overrides.
                    addFile(a, photo, quad, true);
                }
                @Override
                public void done() {
                    // Both done and openTray go through closeCamera, so the review sheet stays
                    // open even with no pages.
                    closeCamera();
                }
                @Override
                public void openTray() {
                    closeCamera();
                }
                @Override
                public void importPhotos() {
                    PdfScan.importPhotos(a);
                }
                @Override
                public void cameraFailed(String reason) {
                    // Offer the phone's own camera or an import instead of a dead end.
                    closeCamera();
                    a.ab().setTitle(UiText.t("In-app camera unavailable"))
                            .setMessage(UiText.t(reason) + UiText.t(". Use your phone's camera app instead? The page edges are found on the photo after you take it."))
                            .setPositiveButton(UiText.t("Phone camera"), (d, w) -> systemCamera(a))
                            .setNeutralButton(UiText.t("Import photos"), (d, w) -> PdfScan.importPhotos(a))
                            .setNegativeButton(UiText.t("Cancel"), null)
                            .show();
                }
                @Override
                public void closed() {
                    // cam is cleared only once the camera reports itself closed, which lets
                    // startCamera open a new one later.
                    if (currentSession != null && currentSession.cam != null && currentSession.cam.closed) {
                        currentSession.cam = null;
                    }
                    // Closing the camera with nothing captured also closes the empty review sheet,
                    // unless the close was requested through closeCamera().
                    if (currentSession != null && currentSession.pages.isEmpty()
                            && currentSession.review != null && !currentSession.review.closed
                            && !currentSession.keepEmpty) {
                        currentSession.review.close();   // its onClose discards this now-empty session
                    }
                    // Resets the flag, so a later close that does not go through closeCamera falls
                    // back to closing an empty sheet.
                    PdfScan.keepEmpty(false);
                }
            });
            // Stored before show, so refreshCamera and the listener can reach the camera at once.
            // refreshCamera then pushes the current page count to it.
            currentSession.cam = cam;
            cam.show();
            refreshCamera(a);
        });
    }

    /** Mark whether an empty session should keep its review sheet when the camera closes. */
    static void keepEmpty(boolean b) {
        // Does nothing without a session. The flag is read only by the camera's closed callback.
        if (currentSession != null) {
            currentSession.keepEmpty = b;
        }
    }

    /** Tear out the camera. The session — any pages already captured — survives underneath it. */
    static void closeCamera() {
        if (currentSession != null && currentSession.cam != null) {
            // Set before dismiss, so the closed callback that dismiss leads to sees it and leaves
            // an empty sheet open.
            keepEmpty(true);
            currentSession.cam.dismiss();
        }
    }

    static void refreshCamera(MainActivity a) {
        if (currentSession == null || currentSession.cam == null) {
            return;
        }
        // Searches back from the end for the newest page with a thumbnail, because pages still
        // being prepared have none yet.
        PageItem last = null;
        for (int i = currentSession.pages.size() - 1; i >= 0; i--) {
            if (currentSession.pages.get(i).thumb != null) {
                last = currentSession.pages.get(i);
                break;
            }
        }
        // The count includes busy pages, while the preview image is the newest finished one, or
        // null.
        currentSession.cam.updatePages(currentSession.pages.size(), last != null ? last.thumb : null);
    }

    // ── System camera fallback ──────────────────────────────────────────────

    /**
     * Hand the shutter to the phone's own camera app. The photo is written to a target from
     * {@link PdfScanCamProvider}, and the page corners are found on it afterwards.
     */
    static void systemCamera(MainActivity a) {
        withCamera(a, () -> {
            // Keeps the generic message unless a more specific failure is recognised below.
            String err = "Could not open the camera app";
            try {
                // One-element array used as an out-parameter: newTarget fills in the file behind
                // the returned Uri, and the result callback reads it.
                File[] photo = new File[1];
                Uri uri = PdfScanCamProvider.newTarget(a, photo);
                Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // The grant flags and the ClipData carry write access to the Uri along with the
                // Intent. The loop below also grants it explicitly to every activity that can
                // handle the capture.
                i.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                i.setClipData(ClipData.newRawUri("photo", uri));
                for (ResolveInfo r : a.getPackageManager().queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY)) {
                    try {
                        a.grantUriPermission(r.activityInfo.packageName, uri,
                                Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Throwable ig) {
                    }
                }
                Host h = host(a);
                // Remembered so Pdf450Scan can recover the capture if the pending callback is lost.
                Pdf450Scan.remember(a, photo[0]);
                h.pendingResult = (code, data) -> {
                    Pdf450Scan.forget(a);
                    // Only a successful result with a non-empty file becomes a page. Otherwise the
                    // empty target file is deleted.
                    if (code == Activity.RESULT_OK && photo[0].length() > 0) {
                        // The session may have been discarded, or its sheet closed, while the
                        // camera app was in front, so both are restored before the page is added.
                        if (currentSession == null) {
                            currentSession = new Session();
                            showReview(a);
                        } else if (currentSession.review == null || currentSession.review.closed) {
                            showReview(a);
                        }
                        // A null quad means edges are found on the full photo, falling back to the
                        // inset quad when none are found.
                        addFile(a, photo[0], null, true);
                        // Offers a loop: Next page launches the camera app again through this same
                        // method.
                        a.ab().setTitle(UiText.t("Page ") + currentSession.pages.size() + UiText.t(" added"))
                                .setMessage(UiText.t("Scan the next page?"))
                                .setPositiveButton(UiText.t("Next page"), (d, w) -> systemCamera(a))
                                .setNegativeButton(UiText.t("Done"), null)
                                .show();
                    } else {
                        photo[0].delete();
                    }
                };
                h.startActivityForResult(i, 7802);
                // Returns after a successful launch so the error toast below is skipped.
                return;
            } catch (ActivityNotFoundException e) {
                // No app can handle the capture Intent. Any other failure keeps the generic
                // message.
                err = "No camera app found on this phone";
            } catch (Throwable t) {
            }
            PdfUi.toast(a, err);
        });
    }

    // ── Import photos ───────────────────────────────────────────────────────

    static void importPhotos(MainActivity a) {
        try {
            Intent i;
            // On API 33 and later the system photo picker is used, otherwise the document picker
            // with multiple selection allowed.
            if (Build.VERSION.SDK_INT >= 33) {
                i = new Intent(MediaStore.ACTION_PICK_IMAGES);
                int max = 50;
                try {
                    // The picker limit is capped at 50 and at what the platform allows. If the
                    // platform call throws, 50 is kept.
                    max = Math.min(50, MediaStore.getPickImagesMaxLimit());
                } catch (Throwable ig) {
                }
                // The extra is set only when more than one photo is allowed.
                if (max > 1) {
                    i.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX, max);
                }
            } else {
                i = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                        .addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            }
            Host h = host(a);
            h.pendingResult = (code, data) -> {
                if (code != Activity.RESULT_OK || data == null) {
                    return;
                }
                ArrayList<Uri> uris = new ArrayList<>();
                // Several selected photos come back as ClipData and a single one as the Intent's
                // data, so both places are read.
                if (data.getClipData() != null) {
                    for (int k = 0; k < data.getClipData().getItemCount(); k++) {
                        uris.add(data.getClipData().getItemAt(k).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                if (uris.isEmpty()) {
                    return;
                }
                // The camera is closed and the sheet reopened if needed, so imported pages appear
                // in the review sheet rather than behind the camera.
                closeCamera();
                if (currentSession == null) {
                    currentSession = new Session();
                }
                if (currentSession.review == null || currentSession.review.closed) {
                    showReview(a);
                }
                addUris(a, uris);
            };
            h.startActivityForResult(i, 7803);
        } catch (Throwable t) {
            PdfUi.toast(a, "No photo picker found on this phone");
        }
    }

    // ── Pages from the camera / a file (one at a time) ──────────────────────

    /**
     * Add one page from a photo file, like {@link #addUris} does for picker results.
     *
     * @param deleteSrc true to delete the source after copying it into the session cache
     */
    static void addFile(MainActivity a, File src, float[] quad, boolean deleteSrc) {
        // Works only on an existing session; the captured s is used from here on, so a page never
        // lands in a later session.
        Session s = currentSession;
        if (s == null) {
            return;
        }
        // A busy placeholder is added and selected before any decoding, so the tray and preview
        // show a spinner at once.
        PageItem p = new PageItem();
        p.filter = defaultFilter(a);
        p.busy = true;
        s.pages.add(p);
        s.selected = s.pages.size() - 1;
        refreshAll(a);
        PdfUi.POOL.execute(() -> {
            try {
                // Decodes under SRC_MAX and runs prepare on the worker. This sets p.src, p.quad,
                // p.out and the thumbnails, or throws.
                prepare(a, p, decodeCapped(a, null, src, SRC_MAX), quad);
            } catch (Throwable t) {
                // Memory exhaustion gets its own message, because very large photos are the likely
                // way to run out here.
                p.error = t instanceof OutOfMemoryError ? "Not enough memory for this photo" : "Could not read this photo";
            } finally {
                // busy is cleared and the incoming file deleted in finally, so both happen whether
                // prepare succeeded or failed.
                p.busy = false;
                if (deleteSrc) {
                    src.delete();
                }
            }
            a.ui.post(() -> {
                // A failed page is removed from the list and its cached files deleted before the
                // refresh.
                if (p.error != null) {
                    s.pages.remove(p);
                    forget(p);
                    PdfUi.toast(a, p.error);
                }
                refreshAll(a);
            });
        });
    }

    // ── Pages from photos ───────────────────────────────────────────────────

    static void addUris(MainActivity a, List<Uri> uris) {
        Session s = currentSession;
        if (s == null) {
            return;
        }
        ArrayList<PageItem> added = new ArrayList<>();
        // One busy placeholder per Uri, so the order of pages follows the order the picker
        // returned them in.
        for (int i = 0; i < uris.size(); i++) {
            PageItem p = new PageItem();
            p.filter = defaultFilter(a);
            p.busy = true;
            added.add(p);
            s.pages.add(p);
        }
        // Selects the first new page. Example: 2 existing pages plus 3 imported makes 5, and
        // selected becomes 2, the third page.
        s.selected = s.pages.size() - added.size();
        refreshAll(a);

        // One worker task handles all Uris in sequence, so pages finish in list order and prepare
        // recycles each decoded photo before the next is read.
        PdfUi.POOL.execute(() -> {
            int failed = 0;
            for (int i = 0; i < uris.size(); i++) {
                PageItem p = added.get(i);
                try {
                    prepare(a, p, decodeCapped(a, uris.get(i), null, SRC_MAX), null);
                } catch (Throwable t) {
                    // Only marks the page as failed. The text is never shown, because failures are
                    // counted and reported together below.
                    p.error = "x";
                    failed++;
                } finally {
                    p.busy = false;
                }
                // Refreshes after each photo, so thumbnails appear one by one instead of all at
                // the end.
                a.ui.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshAll(a);
                    }
                });
            }
            final int bad = failed;
            a.ui.post(() -> {
                // Failed placeholders are removed only after the whole batch, so list positions do
                // not shift while the worker is still filling pages.
                for (PageItem p : added) {
                    if (p.error != null) {
                        s.pages.remove(p);
                        forget(p);
                    }
                }
                // Removals can leave selected past the end. Example: selected 4 with 4 pages left
                // becomes 3.
                if (s.selected >= s.pages.size()) {
                    s.selected = Math.max(0, s.pages.size() - 1);
                }
                refreshAll(a);
                if (bad > 0) {
                    PdfUi.toast(a, bad + UiText.t(bad == 1 ? " photo" : " photos") + UiText.t(" could not be read"));
                }
            });
        });
    }

    /**
     * Detect the page edges on a decoded photo, write the source and render the first flattened
     * page. Worker thread.
     *
     * @param preset a quad already found on the live preview, or null
     */
    static void prepare(Context c, PageItem p, Bitmap bmp, float[] preset) throws IOException {
        // Sources are written to cacheDir/pdf-scan under a nanoTime name, so concurrent pages
        // never share a file.
        File dir = new File(c.getCacheDir(), "pdf-scan");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        File src = new File(dir, "src_" + System.nanoTime() + ".jpg");
        try (FileOutputStream os = new FileOutputStream(src)) {
            // The decoded photo is stored as JPEG at quality 93. Every later corner or filter
            // change re-reads this file instead of the already flattened output.
            bmp.compress(Bitmap.CompressFormat.JPEG, 93, os);
        }
        p.src = src;
        // Prefer the quad detected on the photo; otherwise the preset; else the near-full inset.
        // This is an editable hint — the user can fix the corners in the editor.
        float[] detected = detect(bmp);
        // Detection is tried on the full photo first, then the preset from the live preview, then
        // inset().
        float[] quad = detected != null ? detected : preset;
        p.quad = quad != null ? quad : inset();
        // render gets the bitmap already in memory, which saves a second decode. render does not
        // recycle a bitmap it was given, so it is recycled here afterwards.
        render(c, p, bmp);
        bmp.recycle();
    }

    /** The quad used when nothing was detected: the whole frame minus a small inset. */
    static float[] inset() {
        // A 3% margin on every side. Example: TL (0.03,0.03), TR (0.97,0.03), BR (0.97,0.97), BL
        // (0.03,0.97), stored as x,y pairs.
        final float m = 0.03f;
        return new float[]{m, m, 1f - m, m, 1f - m, 1f - m, m, 1f - m};
    }

    /** Downscale to ≤ ~600px and run {@link PdfScanEdges#detect}. Never throws into the caller:
     * detection is a hint, and a page with no hint starts at the near-full quad. */
    static float[] detect(Bitmap bmp) {
        try {
            // Example: a 2500x1875 photo gives k = 600/2500 = 0.24, so detection runs on 600x450
            // pixels. A side never drops below 40 px.
            final int work = 600;
            int w = bmp.getWidth(), h = bmp.getHeight();
            float k = Math.min(1f, (float) work / Math.max(w, h));
            int dw = Math.max(40, Math.round(w * k)), dh = Math.max(40, Math.round(h * k));
            Bitmap small = Bitmap.createScaledBitmap(bmp, dw, dh, true);
            int[] px = new int[dw * dh];
            small.getPixels(px, 0, dw, 0, 0, dw, dh);
            // createScaledBitmap can hand back the same bitmap when no scaling is needed, and that
            // one belongs to the caller, so it is not recycled here.
            if (small != bmp) {
                small.recycle();
            }
            // Detection works on a luma array of the small image, and its result is used as the
            // page's fractional quad.
            int[] luma = PdfScanEdges.luma(px);
            return PdfScanEdges.detect(luma, dw, dh);
        } catch (Throwable t) {
            return null;
        }
    }

    /** Re-read the retained source, warp it to the stored quad, filter it and store the display
     * pages. Worker thread. Editor apply and filter re-run re-warp from the source so edits are
     * non-destructive and never stack. */
    static void render(Context c, PageItem p, Bitmap srcBmp) throws IOException {
        // Locks on the page, so two renders of the same page, from the UI and from build, cannot
        // interleave their file swaps.
        synchronized (p) {
            // With no bitmap given, the retained source is decoded again under SRC_MAX.
            Bitmap src = srcBmp != null ? srcBmp : decodeCapped(c, null, p.src, SRC_MAX);
            try {
                Bitmap warped = warp(src, p.quad, SRC_MAX);
                // rotate returns the same instance when rot is 0, so the warped bitmap is recycled
                // only when a new one was made.
                Bitmap rotated = rotate(warped, p.rot);
                if (rotated != warped) {
                    warped.recycle();
                }
                // The base thumbnail is taken before filtering, so the filter tiles can preview
                // every filter on unfiltered pixels.
                Bitmap base = scaleTo(rotated, 220);       // unfiltered, for the filter tiles
                int[] argb = new int[rotated.getWidth() * rotated.getHeight()];
                rotated.getPixels(argb, 0, rotated.getWidth(), 0, 0, rotated.getWidth(), rotated.getHeight());
                // The filter runs in place on the ARGB array, which is then written back into the
                // rotated bitmap.
                PdfScanEdges.apply(argb, rotated.getWidth(), rotated.getHeight(), p.filter);
                rotated.setPixels(argb, 0, rotated.getWidth(), 0, 0, rotated.getWidth(), rotated.getHeight());

                File dir = new File(c.getCacheDir(), "pdf-scan");
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
                // Each render writes a new file name. This changes the path refreshAll keeps in
                // the preview's tag, so the preview reloads.
                File out = new File(dir, "page_" + System.nanoTime() + ".jpg");
                try (FileOutputStream os = new FileOutputStream(out)) {
                    rotated.compress(Bitmap.CompressFormat.JPEG, 92, os);
                }
                Bitmap thumb = scaleTo(rotated, 240);
                rotated.recycle();

                // The new output is published before the old file is deleted, so p.out always
                // names a file that exists.
                File oldOut = p.out;
                p.out = out;
                if (oldOut != null) {
                    oldOut.delete();
                }
                p.thumb = thumb;
                p.base = base;
            } finally {
                // Only a bitmap decoded inside this method is recycled; one passed in stays the
                // caller's to free.
                if (srcBmp == null) {
                    src.recycle();
                }
            }
        }
    }

    /**
     * Perspective-warp {@code src} to a flattened rectangle bounded by {@code maxDim}, on a white
     * background. Falls back to a plain stretch when the quad has no projective mapping.
     */
    static Bitmap warp(Bitmap src, float[] quadFrac, int maxDim) {
        // The fractions are scaled by size minus one to get pixel corners. Example: x 0.5 on a
        // 2001-wide photo becomes 1000.
        int sw = src.getWidth(), sh = src.getHeight();
        float[] quad = new float[8];
        for (int i = 0; i < 8; i += 2) {
            quad[i] = quadFrac[i] * (sw - 1);
            quad[i + 1] = quadFrac[i + 1] * (sh - 1);
        }
        // PdfScanEdges.outputSize picks the flattened width and height from the corner positions,
        // bounded by maxDim.
        int[] size = PdfScanEdges.outputSize(quad, maxDim);
        int ow = size[0], oh = size[1];
        Bitmap b = Bitmap.createBitmap(ow, oh, Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix();
        // Maps the four quad corners onto the output rectangle in TL, TR, BR, BL order. If no such
        // mapping exists, the whole photo is stretched to fill the output instead.
        if (!m.setPolyToPoly(quad, 0, new float[]{0f, 0f, ow, 0f, ow, oh, 0f, oh}, 0, 4)) {
            m.setRectToRect(new RectF(0f, 0f, sw, sh), new RectF(0f, 0f, ow, oh), Matrix.ScaleToFit.FILL);
        }
        Canvas canvas = new Canvas(b);
        // White fills any part of the output that the mapped source does not cover.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, m, new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG));
        return b;
    }

    static Bitmap rotate(Bitmap src, int deg) {
        // Normalises any integer to 0..359. Example: -90 becomes 270 and 450 becomes 90.
        int rot = ((deg % 360) + 360) % 360;
        if (rot == 0) {
            // Returns the input itself for no rotation, so callers compare identity before
            // recycling.
            return src;
        }
        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postRotate(rot);
        return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), m, true);
    }

    static Bitmap scaleTo(Bitmap src, int maxDim) {
        // Example: 2000x1500 scaled to 240 gives k = 0.12, so 240x180.
        float k = (float) maxDim / Math.max(src.getWidth(), src.getHeight());
        if (k >= 1f) {
            // When the image is already small enough, a copy is returned, so the result never
            // aliases src and src can be recycled afterwards.
            return src.copy(Bitmap.Config.ARGB_8888, false);
        }
        return Bitmap.createScaledBitmap(src, Math.max(1, Math.round(src.getWidth() * k)),
                Math.max(1, Math.round(src.getHeight() * k)), true);
    }

    /** Decode with {@code inSampleSize} so a large camera JPEG never reaches ARGB_8888 at full
     * size, then downscale to {@code maxDim} on the long side and upright it from EXIF. */
    static Bitmap decodeCapped(Context c, Uri uri, File file, int maxDim) throws IOException {
        // The stream is opened three times: once for the bounds, once for the pixels and once for
        // the EXIF orientation.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = open(c, uri, file)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            throw new IOException("Not an image");
        }

        int sample = 1;
        // Doubles the sample while half the long side still reaches maxDim. Example: 6000 px with
        // maxDim 2500: 6000/2 = 3000 ≥ 2500, so sample is 2; 6000/4 = 1500 < 2500 stops it, and
        // the pixels decode at 3000.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxDim) {
            sample *= 2;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inSampleSize = sample;
        opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bmp;
        try (InputStream in = open(c, uri, file)) {
            bmp = BitmapFactory.decodeStream(in, null, opt);
        }
        if (bmp == null) {
            throw new IOException("Not an image");
        }

        // Only the 90, 180 and 270 orientations are applied; any other EXIF value, or an
        // unreadable one, leaves the image unrotated.
        int rot = 0;
        try (InputStream in = open(c, uri, file)) {
            int o = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                rot = 90;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                rot = 180;
            } else if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                rot = 270;
            }
        } catch (Throwable ignored) {
        }
        // Continuing the example: 3000 px decoded gives k = 2500/3000 ≈ 0.833, so the long side
        // ends at 2500.
        float k = Math.min(1f, (float) maxDim / Math.max(bmp.getWidth(), bmp.getHeight()));
        // Returns the decoded bitmap directly when it needs neither scaling nor rotation.
        if (rot == 0 && k >= 1f) {
            return bmp;
        }
        android.graphics.Matrix m = new android.graphics.Matrix();
        // Scaling comes before rotation in the matrix, so the scale applies to the decoded axes
        // and the rotation turns the result.
        if (k < 1f) {
            m.postScale(k, k);
        }
        if (rot != 0) {
            m.postRotate(rot);
        }
        Bitmap out = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (out != bmp) {
            bmp.recycle();
        }
        return out;
    }

    static InputStream open(Context c, Uri uri, File file) throws IOException {
        // A file takes precedence over the Uri. Both paths are wrapped in a 64 KiB buffer.
        if (file != null) {
            return new BufferedInputStream(new FileInputStream(file), 64 * 1024);
        }
        InputStream in = c.getContentResolver().openInputStream(uri);
        // A resolver that returns no stream is turned into an IOException, so decodeCapped fails
        // the same way as for a missing file.
        if (in == null) {
            throw new IOException("Cannot open");
        }
        return new BufferedInputStream(in, 64 * 1024);
    }

    // ── Review: capture, tray, edit ─────────────────────────────────────────

    static int dpToPixels(Context c, float dp) {
        return PdfUi.dp(c, dp);
    }

    /** The review sheet the camera returns to: a start card while empty, else the selected page,
     * its edits, filters and the page tray. */
    static void showReview(MainActivity a) {
        // Builds a complete new sheet each time and overwrites s.review and every view field on
        // the session.
        Session s = currentSession;
        if (s == null) {
            return;
        }
        s.review = PdfUi.page(a, "Scan to PDF", () -> reviewMenu(a));
        // Closing the sheet discards the session only if it is still current, has no camera open
        // and has no pages. A sheet closed with pages leaves them for open to offer again.
        s.review.onClose = () -> {
            if (currentSession == s && s.cam == null && s.pages.isEmpty()) {
                discard();
            }
        };

        // emptyBox holds the start card and editBox everything else; refreshAll shows exactly one
        // of them depending on whether there are pages.
        s.emptyBox = new LinearLayout(a);
        s.emptyBox.setOrientation(LinearLayout.VERTICAL);
        s.editBox = new LinearLayout(a);
        s.editBox.setOrientation(LinearLayout.VERTICAL);
        s.review.body.addView(s.emptyBox);
        s.review.body.addView(s.editBox);

        // ── Starting point ──────────────────────────────────────────────────
        LinearLayout start = PdfUi.cardBox(a);
        start.addView(PdfUi.label(a, "Scan paper into a clean PDF", 16f, PdfUi.text(a), true));
        TextView why = PdfUi.label(a,
                "Edges are found automatically. You can fix the corners, pick a filter and add as many pages as you like. Everything stays on this phone.",
                13f, PdfUi.sub(a), false);
        why.setPadding(0, dpToPixels(a, 6), 0, dpToPixels(a, 10));
        start.addView(why);
        start.addView(PdfUi.button(a, "photo_camera", "Scan with camera", true,
                v -> startCamera(a)), PdfUi.gap(a, 4));
        start.addView(PdfUi.button(a, "photo_camera", "Use phone camera app", false,
                v -> systemCamera(a)), PdfUi.gap(a, 8));
        start.addView(PdfUi.button(a, "photo_library", "Import photos", false,
                v -> importPhotos(a)), PdfUi.gap(a, 8));
        s.emptyBox.addView(start);

        // ── Selected page preview ───────────────────────────────────────────
        LinearLayout prevCard = PdfUi.cardBox(a);
        prevCard.setPadding(dpToPixels(a, 10), dpToPixels(a, 10), dpToPixels(a, 10), dpToPixels(a, 10));
        s.previewBox = new FrameLayout(a);
        s.preview = new ImageView(a);
        s.preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        s.previewBox.addView(s.preview, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        s.spin = new ProgressBar(a);
        s.spin.setIndeterminateTintList(ColorStateList.valueOf(0xFFE53935));
        s.previewBox.addView(s.spin, new FrameLayout.LayoutParams(dpToPixels(a, 40),
                dpToPixels(a, 40), Gravity.CENTER));
        // The preview takes 42% of the screen height. Example: 2400 px tall gives 1008 px.
        int previewPx = Math.round(a.getResources().getDisplayMetrics().heightPixels * 0.42f);
        prevCard.addView(s.previewBox, new LinearLayout.LayoutParams(-1, previewPx));
        // Tapping the preview opens the corner editor, but not while the page is still being
        // rendered.
        s.preview.setOnClickListener(v -> {
            PageItem p = selectedItem();
            if (p != null && !p.busy) {
                cropEditor(a, p);
            }
        });
        s.counter = PdfUi.label(a, "", 12.5f, PdfUi.sub(a), false);
        s.counter.setGravity(Gravity.CENTER);
        s.counter.setPadding(0, dpToPixels(a, 8), 0, 0);
        prevCard.addView(s.counter);
        s.editBox.addView(prevCard);

        // ── Page edits ──────────────────────────────────────────────────────
        LinearLayout edits = PdfUi.row(a);
        edits.setPadding(0, dpToPixels(a, 10), 0, 0);
        edits.addView(action(a, "crop", "Crop", v -> {
            PageItem p = selectedItem();
            if (p != null && !p.busy) {
                cropEditor(a, p);
            }
        }), rw(a));
        // 270 degrees turns the page left. The same rotate_right icon is reused with its first
        // child mirrored horizontally.
        View rl = action(a, "rotate_right", "Left", v -> rotateSel(a, 270));
        ((ViewGroup) rl).getChildAt(0).setScaleX(-1f);   // mirrored rotate_right is rotate-left
        edits.addView(rl, rw(a));
        edits.addView(action(a, "rotate_right", "Right", v -> rotateSel(a, 90)), rw(a));
        edits.addView(action(a, "delete", "Delete", v -> deleteSel(a)), rw(a));
        s.editBox.addView(edits);

        // ── Filters ─────────────────────────────────────────────────────────
        s.editBox.addView(PdfUi.section(a, "Filter"));
        HorizontalScrollView fscroll = new HorizontalScrollView(a);
        fscroll.setHorizontalScrollBarEnabled(false);
        s.filterRow = PdfUi.row(a);
        s.filterRow.setGravity(Gravity.TOP);
        fscroll.addView(s.filterRow);
        s.editBox.addView(fscroll);

        // ── Tray ────────────────────────────────────────────────────────────
        s.editBox.addView(PdfUi.section(a, "Pages  ·  long-press and drag to reorder"));
        HorizontalScrollView tscroll = new HorizontalScrollView(a);
        tscroll.setHorizontalScrollBarEnabled(false);
        s.tray = PdfUi.row(a);
        s.tray.setPadding(0, dpToPixels(a, 4), 0, dpToPixels(a, 4));
        tscroll.addView(s.tray);
        s.editBox.addView(tscroll);

        // ── Bottom bar ──────────────────────────────────────────────────────
        LinearLayout bar = PdfUi.row(a);
        bar.setPadding(dpToPixels(a, 16), dpToPixels(a, 10), dpToPixels(a, 16), dpToPixels(a, 14));
        bar.setBackgroundColor(PdfUi.card(a));
        bar.addView(PdfUi.button(a, "add", "Add page", false,
                v -> addMenu(a)), new LinearLayout.LayoutParams(0, -2, 1f));
        bar.addView(new View(a), new LinearLayout.LayoutParams(dpToPixels(a, 10), 1));
        // Refuses to open the options sheet with no pages. makePdf also checks that none is busy.
        bar.addView(PdfUi.button(a, "picture_as_pdf", "Make PDF", true, v -> {
            if (s.pages.isEmpty()) {
                PdfUi.toast(a, "Scan or import a page first");
                return;
            }
            makePdf(a);
        }), new LinearLayout.LayoutParams(0, -2, 1.3f));
        s.review.bottom.addView(bar);

        // The first refresh decides between the start card and the editor for this new sheet.
        refreshAll(a);
    }

    static View action(Context c, String icon, String label, View.OnClickListener click) {
        // A bordered tile with an icon and a label. It carries the label as its content
        // description and the given click handler.
        LinearLayout w = PdfUi.iconTile(c, icon, 24, PdfUi.accent(c), 28, label, 12f, PdfUi.text(c), 1);
        w.setPadding(dpToPixels(c, 4), dpToPixels(c, 8), dpToPixels(c, 4), dpToPixels(c, 8));
        w.setMinimumHeight(dpToPixels(c, 64));
        w.setBackground(PdfUi.press(c, PdfUi.round(PdfUi.card(c), dpToPixels(c, 12),
                PdfUi.line(c), Math.max(1, dpToPixels(c, 1)))));
        w.setClickable(true);
        w.setContentDescription(label);
        w.setOnClickListener(click);
        return w;
    }

    static LinearLayout.LayoutParams rw(Context c) {
        // Zero width with weight 1, so the tiles in a row share its width equally, with 3 dp on
        // each side.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.leftMargin = dpToPixels(c, 3);
        lp.rightMargin = dpToPixels(c, 3);
        return lp;
    }

    static PageItem selectedItem() {
        Session s = currentSession;
        if (s == null || s.pages.isEmpty()) {
            return null;
        }
        // Clamps a stale index, for example -1 after the last page was deleted, to the last page.
        if (s.selected < 0 || s.selected >= s.pages.size()) {
            s.selected = s.pages.size() - 1;
        }
        return s.pages.get(s.selected);
    }

    static void reviewMenu(MainActivity a) {
        String[] opts = {"Scan with camera", "Use phone camera app", "Import photos",
                "Apply this filter to all pages", "Discard all pages"};
        // HeroMenu.open returning non-null means it showed the menu itself. Otherwise the plain
        // list below is shown with the same five actions in the same order.
        if (HeroMenu.open(a, HeroMenu.tapped(), 19, opts, new Runnable[]{
                () -> startCamera(a),
                () -> systemCamera(a),
                () -> importPhotos(a),
                () -> filterAll(a),
                () -> a.ab().setTitle("Discard all pages?")
                        .setPositiveButton(UiText.t("Discard"), (d, w) -> {
                            // Discarding all pages keeps the session and its sheet, so refreshAll
                            // switches the sheet back to the start card.
                            Session s = currentSession;
                            if (s != null) {
                                for (PageItem p : s.pages) {
                                    forget(p);
                                }
                                s.pages.clear();
                                refreshAll(a);
                            }
                        }).setNegativeButton(UiText.t("Cancel"), null).show()}) != null) {
            return;
        }
        // Indices match the opts order: 0 camera, 1 camera app, 2 import, 3 apply filter to all,
        // anything else the discard confirmation.
        a.ab().setItems(UiText.t(opts), (d, w) -> {
            if (w == 0) {
                startCamera(a);
            } else if (w == 1) {
                systemCamera(a);
            } else if (w == 2) {
                importPhotos(a);
            } else if (w == 3) {
                filterAll(a);
            } else {
                a.ab().setTitle("Discard all pages?")
                        .setPositiveButton(UiText.t("Discard"), (d2, w2) -> {
                            Session s = currentSession;
                            if (s != null) {
                                for (PageItem p : s.pages) {
                                    forget(p);
                                }
                                s.pages.clear();
                                refreshAll(a);
                            }
                        }).setNegativeButton(UiText.t("Cancel"), null).show();
            }
        }).show();
    }

    static void addMenu(MainActivity a) {
        String[] opts = {"Scan with camera", "Use phone camera app", "Import photos"};
        a.ab().setTitle(UiText.t("Add page"))
                .setItems(UiText.t(opts), (d, w) -> {
                    // Indices match opts: 0 in-app camera, 1 phone camera app, otherwise import.
                    if (w == 0) {
                        startCamera(a);
                    } else if (w == 1) {
                        systemCamera(a);
                    } else {
                        importPhotos(a);
                    }
                }).show();
    }

    static void refreshAll(MainActivity a) {
        // The camera's page count is updated even when no sheet is open.
        refreshCamera(a);
        final Session s = currentSession;
        if (s == null || s.review == null || s.review.closed) {
            return;
        }
        // With no pages only the visibility flip happens; the editor views are left as they are.
        boolean empty = s.pages.isEmpty();
        s.emptyBox.setVisibility(empty ? View.VISIBLE : View.GONE);
        s.editBox.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) {
            return;
        }

        PageItem sel = selectedItem();
        // The counter is 1-based, and its hint changes while the selected page is busy.
        s.counter.setText(UiText.f("Page %1$d of %2$d", s.selected + 1, s.pages.size())
                + UiText.t(sel != null && sel.busy ? "  ·  finding edges..." : "  ·  tap the page to adjust corners"));
        if (sel != null && sel.out != null && !sel.busy) {
            // The preview's tag holds the path being shown, so a decode that finishes after the
            // selection moved on is dropped.
            String want = sel.out.getPath();
            // Decodes only when the path differs from the tag, so repeated refreshes of the same
            // page do not reload the preview.
            if (!want.equals(s.preview.getTag())) {
                final File f = sel.out;
                final ImageView target = s.preview;
                target.setTag(want);
                PdfUi.POOL.execute(() -> {
                    Bitmap bmp = null;
                    try {
                        // The preview is decoded at up to 1400 px on the long side, off the main
                        // thread; a failure leaves the old image in place.
                        bmp = decodeCapped(a, null, f, 1400);
                    } catch (Throwable ig) {
                    }
                    final Bitmap loaded = bmp;
                    a.ui.post(() -> {
                        // A bitmap that arrives after the tag has moved to another page is
                        // recycled and not shown.
                        if (loaded != null && !want.equals(target.getTag())) {
                            loaded.recycle();
                            return;
                        }
                        if (loaded != null) {
                            // Cross-fade to the new page instead of popping it.
                            target.setAlpha(0.35f);
                            target.setImageBitmap(loaded);
                            target.animate().alpha(1f).setDuration(160).start();
                        }
                    });
                });
            }
        }
        // The spinner over the preview follows only the selected page's busy flag.
        s.spin.setVisibility(sel != null && sel.busy ? View.VISIBLE : View.GONE);

        // Tray and filter row are rebuilt on every refresh; buildFilters skips the work when
        // nothing changed.
        buildTray(a);
        buildFilters(a);
    }

    static void buildFilters(MainActivity a) {
        Session s = currentSession;
        if (s == null) {
            return;
        }
        // Skip the rebuild when the row already matches the selected page.
        if (Pdf450Cam.sameFilters(s.filterRow, selectedItem())) {
            return;
        }
        s.filterRow.removeAllViews();
        final PageItem sel = selectedItem();
        if (sel == null) {
            return;
        }
        // One tile per filter index, 0 to 3, each named from PdfScanCamera.FILTER_NAMES.
        for (int f = 0; f < 4; f++) {
            LinearLayout tile = new LinearLayout(a);
            tile.setOrientation(LinearLayout.VERTICAL);
            tile.setGravity(Gravity.CENTER_HORIZONTAL);
            tile.setPadding(dpToPixels(a, 4), dpToPixels(a, 4), dpToPixels(a, 4), dpToPixels(a, 4));

            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // The active filter gets a red 3 dp border and accent text; the others get a 1 dp line
            // border.
            iv.setBackground(PdfUi.round(PdfUi.card(a), dpToPixels(a, 10),
                    f == sel.filter ? 0xFFE53935 : PdfUi.line(a), dpToPixels(a, f == sel.filter ? 3 : 1)));
            iv.setPadding(dpToPixels(a, 3), dpToPixels(a, 3), dpToPixels(a, 3), dpToPixels(a, 3));
            tile.addView(iv, new LinearLayout.LayoutParams(dpToPixels(a, 64), dpToPixels(a, 82)));

            TextView nm = PdfUi.label(a, PdfScanCamera.FILTER_NAMES[f], 12f,
                    f == sel.filter ? PdfUi.accent(a) : PdfUi.text(a), true);
            PdfUi.centre(nm, 2);
            nm.setPadding(0, dpToPixels(a, 4), 0, 0);
            tile.addView(nm, new LinearLayout.LayoutParams(-1, -2));

            final int fi = f;
            // Each tile captures the page selected when the row was built, and setFilter ignores
            // it while that page is busy.
            tile.setOnClickListener(v -> setFilter(a, sel, fi));
            tile.setContentDescription(PdfScanCamera.FILTER_NAMES[f]);
            s.filterRow.addView(tile, new LinearLayout.LayoutParams(dpToPixels(a, 78), -2));

            // Each tile previews its filter on a copy of the unfiltered base, off the main thread.
            if (sel.base != null) {
                final Bitmap baseRef = sel.base;
                PdfUi.POOL.execute(() -> {
                    try {
                        Bitmap cp = baseRef.copy(Bitmap.Config.ARGB_8888, true);
                        int[] argb = new int[cp.getWidth() * cp.getHeight()];
                        cp.getPixels(argb, 0, cp.getWidth(), 0, 0, cp.getWidth(), cp.getHeight());
                        PdfScanEdges.apply(argb, cp.getWidth(), cp.getHeight(), fi);
                        cp.setPixels(argb, 0, cp.getWidth(), 0, 0, cp.getWidth(), cp.getHeight());
                        a.ui.post(() -> iv.setImageBitmap(cp));
                    } catch (Throwable ignored) {
                    }
                });
            }
        }
    }

    static void setFilter(MainActivity a, PageItem p, int f) {
        // Ignored while the page is rendering, or when the filter is already the chosen one.
        if (p.busy || p.filter == f) {
            return;
        }
        p.filter = f;
        // The choice is saved as the default, so new pages and the next camera session start with
        // it.
        a.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putInt("scan_filter", f).apply();
        rerender(a, p);
    }

    static void filterAll(MainActivity a) {
        Session s = currentSession;
        PageItem src = selectedItem();
        if (s == null || src == null) {
            return;
        }
        // Copies the selected page's filter to every page that differs and re-renders each one;
        // pages that already match are skipped. The default filter preference is not changed.
        for (PageItem p : s.pages) {
            if (p != src && p.filter != src.filter) {
                p.filter = src.filter;
                rerender(a, p);
            }
        }
        PdfUi.toast(a, PdfScanCamera.FILTER_NAMES[src.filter] + UiText.t(" applied to all pages"));
    }

    static void rotateSel(MainActivity a, int deg) {
        PageItem p = selectedItem();
        if (p == null || p.busy) {
            return;
        }
        // Example: 270 plus a left turn of 270 gives 540 % 360 = 180.
        p.rot = (p.rot + deg) % 360;
        rerender(a, p);
    }

    static void deleteSel(MainActivity a) {
        Session s = currentSession;
        PageItem p = selectedItem();
        if (s == null || p == null) {
            return;
        }
        // Shows the 1-based number, and captures the page and session at the moment the dialog
        // opens.
        a.ab().setTitle(UiText.t("Delete page ") + (s.selected + 1) + "?")
                .setPositiveButton(UiText.t("Delete"), (d, w) -> {
                    s.pages.remove(p);
                    forget(p);
                    // Deleting the last page moves the selection one back; deleting the only page
                    // leaves -1 with an empty list, and refreshAll then shows the start card.
                    if (s.selected >= s.pages.size()) {
                        s.selected = s.pages.size() - 1;
                    }
                    refreshAll(a);
                }).setNegativeButton(UiText.t("Cancel"), null).show();
    }

    /** Re-warp + re-filter one page off the main thread, then refresh. */
    static void rerender(MainActivity a, PageItem p) {
        // busy is set and shown before the worker starts, so edits, filter taps and makePdf are
        // held off until the render ends.
        p.busy = true;
        refreshAll(a);
        PdfUi.POOL.execute(() -> {
            try {
                render(a, p, null);
            } catch (Throwable t) {
                // Only marks the failure; the page keeps its previous output, and the toast below
                // reports it.
                p.error = "render";
            } finally {
                p.busy = false;
            }
            a.ui.post(new Runnable() {
                @Override
                public void run() {
                    if (p.error != null) {
                        // Cleared after the toast, so the page stays usable and a later failure is
                        // reported again.
                        p.error = null;
                        PdfUi.toast(a, "Could not update this page");
                    }
                    refreshAll(a);
                }
            });
        });
    }

    // ── Tray ────────────────────────────────────────────────────────────────

    static void buildTray(MainActivity a) {
        final Session s = currentSession;
        // Rebuilt from scratch each time, so every cell's captured index matches the current list
        // order.
        s.tray.removeAllViews();
        for (int i = 0; i < s.pages.size(); i++) {
            final int idx = i;
            final PageItem p = s.pages.get(i);
            FrameLayout cell = new FrameLayout(a);
            ImageView iv = new ImageView(a);
            iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
            if (p.thumb != null) {
                iv.setImageBitmap(p.thumb);
            }
            // The selected cell gets a red 3 dp border and a red number badge.
            boolean sel = i == s.selected;
            iv.setBackground(PdfUi.round(PdfUi.card(a), dpToPixels(a, 8),
                    sel ? 0xFFE53935 : PdfUi.line(a), dpToPixels(a, sel ? 3 : 1)));
            iv.setPadding(dpToPixels(a, 3), dpToPixels(a, 3), dpToPixels(a, 3), dpToPixels(a, 3));
            cell.addView(iv, new FrameLayout.LayoutParams(dpToPixels(a, 58), dpToPixels(a, 76)));

            TextView n = PdfUi.label(a, String.valueOf(i + 1), 11f, 0xFFFFFFFF, true);
            n.setGravity(Gravity.CENTER);
            n.setBackground(PdfUi.round(sel ? 0xFFE53935 : 0xAA000000, dpToPixels(a, 9), 0, 0));
            cell.addView(n, new FrameLayout.LayoutParams(dpToPixels(a, 18), dpToPixels(a, 18), Gravity.LEFT | Gravity.BOTTOM));

            if (p.busy) {
                ProgressBar pb = new ProgressBar(a);
                pb.setIndeterminateTintList(ColorStateList.valueOf(0xFFE53935));
                cell.addView(pb, new FrameLayout.LayoutParams(dpToPixels(a, 24), dpToPixels(a, 24), Gravity.CENTER));
            }
            cell.setContentDescription(UiText.f("Page %s", String.valueOf(i + 1)));
            cell.setOnClickListener(v -> {
                // A tap on the already-selected cell opens the corner editor; a tap on any other
                // cell only selects it.
                if (s.selected == idx) {
                    if (!p.busy) {
                        cropEditor(a, p);
                    }
                } else {
                    s.selected = idx;
                    refreshAll(a);
                }
            });
            // Reorder by long-press drag. Every cell is a drop target; the dragged index rides in
            // the local state so a drop moves from there to here.
            cell.setOnLongClickListener(v -> {
                try {
                    v.startDragAndDrop(ClipData.newPlainText("page", String.valueOf(idx)),
                            new View.DragShadowBuilder(v), idx, 0);
                    v.setAlpha(0.4f);
                } catch (Throwable ig) {
                }
                return true;
            });
            // Every cell accepts drags. Entering a cell enlarges it as a hint, and a drop on it
            // moves the dragged page to this cell's index.
            cell.setOnDragListener((v, e) -> {
                switch (e.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        return true;
                    case DragEvent.ACTION_DRAG_ENTERED:
                        v.setScaleX(1.08f); v.setScaleY(1.08f);
                        return true;
                    case DragEvent.ACTION_DRAG_EXITED:
                        v.setScaleX(1f); v.setScaleY(1f);
                        return true;
                    case DragEvent.ACTION_DROP: {
                        Object st = e.getLocalState();
                        if (st instanceof Integer) {
                            int from = (Integer) st, to = idx;
                            // Example: dragging index 0 onto index 2 in [A,B,C,D] removes A to
                            // give [B,C,D], then inserts at 2 to give [B,C,A,D]; the selection
                            // follows A.
                            if (from != to && from < s.pages.size()) {
                                PageItem moved = s.pages.remove(from);
                                s.pages.add(to, moved);
                                s.selected = to;
                            }
                        }
                        // The refresh is posted, so the tray is rebuilt after this drop callback
                        // returns.
                        a.ui.post(new Runnable() {
                            @Override
                            public void run() {
                                refreshAll(a);
                            }
                        });
                        return true;
                    }
                    case DragEvent.ACTION_DRAG_ENDED:
                        v.setAlpha(1f);
                        v.setScaleX(1f); v.setScaleY(1f);
                        return true;
                }
                // Returning true for every action keeps this cell receiving the rest of the drag's
                // events.
                return true;
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dpToPixels(a, 58), dpToPixels(a, 76));
            lp.rightMargin = dpToPixels(a, 10);
            s.tray.addView(cell, lp);
        }

        // A plus tile always ends the tray and opens the same menu as the Add page button.
        TextView add = PdfUi.icon(a, "add", 28, PdfUi.accent(a));
        add.setBackground(PdfUi.press(a, PdfUi.round(PdfUi.soft(a), dpToPixels(a, 8),
                PdfUi.line(a), Math.max(1, dpToPixels(a, 1)))));
        add.setContentDescription(UiText.t("Add page"));
        add.setOnClickListener(v -> addMenu(a));
        s.tray.addView(add, new LinearLayout.LayoutParams(dpToPixels(a, 58), dpToPixels(a, 76)));
    }

    // ── Crop / straighten editor ────────────────────────────────────────────

    /**
     * Full-screen dark editor: the source photo with four draggable corner handles, an
     * auto-detect action and a loupe while a corner is held. The user decides what is cropped.
     */
    static void cropEditor(final MainActivity a, final PageItem p) {
        // Needs the retained source photo; a page that has not been prepared yet has none.
        if (p.src == null) {
            return;
        }
        // A full-screen black dialog with window animations off; the content fades in below
        // instead.
        final Dialog dlg = a.regAlert(new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen));
        Window w = dlg.getWindow();
        if (w != null) {
            w.setWindowAnimations(0);
            w.setStatusBarColor(0xFF111111);
            w.setNavigationBarColor(0xFF111111);
        }
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(0xFF111111);

        final CropView crop = new CropView(a);
        LinearLayout col = new LinearLayout(a);
        col.setOrientation(LinearLayout.VERTICAL);
        LinearLayout top = PdfUi.row(a);
        top.setPadding(dpToPixels(a, 6), 0, dpToPixels(a, 6), 0);
        TextView cancel = PdfUi.icon(a, "close", 26, 0xFFFFFFFF);
        cancel.setContentDescription(UiText.t("Cancel"));
        cancel.setBackground(PdfUi.press(a, new ColorDrawable(Color.TRANSPARENT)));
        top.addView(cancel, new LinearLayout.LayoutParams(dpToPixels(a, 48), dpToPixels(a, 48)));
        TextView title = PdfUi.label(a, "Adjust corners", 17f, 0xFFFFFFFF, true);
        title.setGravity(Gravity.CENTER);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1f));
        TextView apply = PdfUi.icon(a, "check", 26, 0xFFFF7A70);
        apply.setContentDescription(UiText.t("Apply"));
        apply.setBackground(PdfUi.press(a, new ColorDrawable(Color.TRANSPARENT)));
        top.addView(apply, new LinearLayout.LayoutParams(dpToPixels(a, 48), dpToPixels(a, 48)));
        col.addView(top, new LinearLayout.LayoutParams(-1, dpToPixels(a, 56)));

        col.addView(crop, new LinearLayout.LayoutParams(-1, 0, 1f));

        TextView hint = PdfUi.label(a, "Drag the red corners onto the page corners", 12.5f, 0xFFBDBDBD, false);
        hint.setGravity(Gravity.CENTER);
        hint.setPadding(0, dpToPixels(a, 6), 0, dpToPixels(a, 6));
        col.addView(hint);

        LinearLayout bot = PdfUi.row(a);
        bot.setPadding(dpToPixels(a, 10), dpToPixels(a, 6), dpToPixels(a, 10), dpToPixels(a, 16));
        // Runs detection on the bitmap currently shown (capped at 1800 px), off the main thread,
        // and moves the handles only when a quad is found.
        bot.addView(darkAction(a, "auto_fix_high", "Auto detect", v -> {
            Bitmap shown = crop.bmp;
            if (shown == null) {
                return;
            }
            PdfUi.POOL.execute(() -> {
                float[] q = detect(shown);
                a.ui.post(() -> {
                    if (q == null) {
                        PdfUi.toast(a, "No clear page edge found. Drag the corners by hand.");
                    } else {
                        crop.setQuad(q);
                    }
                });
            });
        }), new LinearLayout.LayoutParams(0, -2, 1f));
        // Resets the handles to the photo's own corners, so the whole photo is kept.
        bot.addView(darkAction(a, "crop", "Full photo", v -> crop.setQuad(new float[]{
                0, 0, 1, 0, 1, 1, 0, 1})), new LinearLayout.LayoutParams(0, -2, 1f));
        col.addView(bot);
        root.addView(col, new FrameLayout.LayoutParams(-1, -1));
        dlg.setContentView(root);

        cancel.setOnClickListener(v -> dlg.dismiss());
        apply.setOnClickListener(v -> {
            // Works on a copy of the handles, so a cancelled or rejected edit leaves p.quad
            // untouched.
            float[] q = crop.quad();
            double[] dq = new double[8];
            for (int i = 0; i < 8; i++) {
                dq[i] = q[i];
            }
            // The quad must be convex and cover at least 1% of the unit square. Example: corners
            // from 0.45 to 0.55 on both axes enclose exactly 0.01.
            if (!PdfScanEdges.convex(dq) || PdfScanEdges.polyArea(dq) < 0.01) {
                PdfUi.toast(a, "The corners cross over. Put each red corner on its own page corner.");
                return;
            }
            // The new quad replaces the old one, and rerender warps the original source again
            // rather than the flattened page.
            p.quad = q;
            dlg.dismiss();
            rerender(a, p);
        });
        // The editor's bitmap is recycled on any dismiss: cancel, apply or a load failure.
        dlg.setOnDismissListener(d -> {
            Bitmap b = crop.bmp;
            crop.bmp = null;
            if (b != null) {
                b.recycle();
            }
        });
        // The root starts transparent and fades in over PdfUi.fadeMs(a, 180).
        root.setAlpha(0f);
        dlg.show();
        root.animate().alpha(1f).setDuration(PdfUi.fadeMs(a, 180)).start();

        PdfUi.POOL.execute(() -> {
            Bitmap bmp = null;
            try {
                // The source is decoded for the editor at up to 1800 px.
                bmp = decodeCapped(a, null, p.src, 1800);
            } catch (Throwable ig) {
            }
            final Bitmap loaded = bmp;
            a.ui.post(() -> {
                if (loaded == null) {
                    PdfUi.toast(a, "Could not open this photo");
                    dlg.dismiss();
                } else if (!dlg.isShowing()) {
                    loaded.recycle();
                } else {
                    crop.setBitmap(loaded, p.quad);
                }
            });
        });
    }

    static View darkAction(Context c, String icon, String label, View.OnClickListener click) {
        // The editor's version of action: white icon and label on a transparent pressed
        // background.
        LinearLayout w = PdfUi.iconTile(c, icon, 24, 0xFFFFFFFF, 28, label, 12f, 0xFFFFFFFF, 1);
        w.setPadding(dpToPixels(c, 4), dpToPixels(c, 8), dpToPixels(c, 4), dpToPixels(c, 8));
        w.setMinimumHeight(dpToPixels(c, 64));
        w.setBackground(PdfUi.press(c, new ColorDrawable(Color.TRANSPARENT)));
        w.setClickable(true);
        w.setContentDescription(label);
        w.setOnClickListener(click);
        return w;
    }

    /** The four-corner handle editor drawn over the source photo. */
    static final class CropView extends View {

        /**
         * Corner handles in the editor, kept separate from the page's quad until Apply.
         */
        final float[] quad = new float[8];          // TL TR BR BL as 0..1
        Bitmap bmp;
        /**
         * Where the bitmap lands in view coordinates; vx and vy convert fractions through it.
         */
        final RectF dst = new RectF();
        /**
         * Maps bitmap pixels to dst. It draws the photo and also the photo inside the loupe.
         */
        final Matrix toView = new Matrix();
        /**
         * Index of the held corner 0..3, or -1 when nothing is held.
         */
        int drag = -1;
        /**
         * Offset from the finger to the handle centre at touch-down, so the handle keeps that
         * offset instead of jumping under the finger.
         */
        float touchX, touchY;
        final float density;
        final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint dim = new Paint();
        final Paint handle = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ringBg = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Paint cross = new Paint(Paint.ANTI_ALIAS_FLAG);
        final Path path = new Path();

        CropView(Context c) {
            super(c);
            density = c.getResources().getDisplayMetrics().density;
            line.setStyle(Paint.Style.STROKE);
            line.setStrokeWidth(2.5f * density);
            line.setColor(0xFFE53935);
            dim.setColor(0x88000000);
            handle.setColor(0x33E53935);
            ringBg.setStyle(Paint.Style.STROKE);
            ringBg.setStrokeWidth(3f * density);
            ringBg.setColor(0xFFE53935);
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(3f * density);
            ring.setColor(0xFFFFFFFF);
            cross.setColor(0xFFE53935);
            cross.setStrokeWidth(1.5f * density);
            // A hardware layer for the view; onDraw fills the shading path and redraws the photo
            // each frame.
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        void setBitmap(Bitmap b, float[] q) {
            bmp = b;
            // Copies the quad in, falling back to inset() for null, so dragging never writes into
            // the caller's array.
            System.arraycopy(q != null ? q : inset(), 0, quad, 0, 8);
            layoutDst();
            invalidate();
        }

        void setQuad(float[] q) {
            System.arraycopy(q, 0, quad, 0, 8);
            invalidate();
        }

        float[] quad() {
            // Returns a copy, so the caller can keep it while the user goes on dragging.
            return quad.clone();
        }

        void layoutDst() {
            // Skipped until there is a bitmap and the view has been measured; onSizeChanged calls
            // it again once a size exists.
            if (bmp == null || getWidth() == 0) {
                return;
            }
            float pad = 22f * density;
            // Fits the bitmap inside the view less 22 dp on each side, centred. Example: 1080x1800
            // view at density 3 (66 px pad) and a 1800x1350 bitmap: k = min(948/1800, 1668/1350) ≈
            // 0.527, giving about 948x711.
            float k = Math.min((getWidth() - 2 * pad) / bmp.getWidth(),
                    (getHeight() - 2 * pad) / bmp.getHeight());
            float w = bmp.getWidth() * k, h = bmp.getHeight() * k;
            dst.set((getWidth() - w) / 2f, (getHeight() - h) / 2f,
                    (getWidth() + w) / 2f, (getHeight() + h) / 2f);
            toView.setRectToRect(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), dst, Matrix.ScaleToFit.FILL);
        }

        @Override
        protected void onSizeChanged(int w, int h, int ow, int oh) {
            layoutDst();
        }

        float vx(int i) {
            // Converts a fractional corner to a view x inside dst; vy does the same for y.
            return dst.left + quad[i * 2] * dst.width();
        }

        float vy(int i) {
            return dst.top + quad[i * 2 + 1] * dst.height();
        }

        @Override
        protected void onDraw(Canvas cv) {
            if (bmp == null) {
                return;
            }
            cv.drawBitmap(bmp, toView, bp);

            // Shade everything outside the quad.
            path.reset();
            // The dim layer is the photo rectangle minus the quad polygon, so only the area
            // outside the page is darkened.
            path.addRect(dst, Path.Direction.CW);
            Path hole = new Path();
            hole.moveTo(vx(0), vy(0));
            for (int i = 1; i < 4; i++) {
                hole.lineTo(vx(i), vy(i));
            }
            hole.close();
            path.op(hole, Path.Op.DIFFERENCE);
            cv.drawPath(path, dim);
            cv.drawPath(hole, line);

            for (int i = 0; i < 4; i++) {
                cv.drawCircle(vx(i), vy(i), 14f * density, handle);
                cv.drawCircle(vx(i), vy(i), 11f * density, ringBg);
            }
            // The loupe is drawn only while a corner is held, centred on that corner.
            if (drag >= 0) {
                loupe(cv, vx(drag), vy(drag), hole);
            }
        }

        /** Magnify the area under a held corner; a dragged finger hides the very thing it moves. */
        void loupe(Canvas cv, float x, float y, Path hole) {
            float r = 58f * density;
            // The loupe sits in the top corner on the side away from the finger. Example: a finger
            // in the left half puts it at the right edge.
            float lx = x < getWidth() / 2f ? getWidth() - r - 14f * density : 14f * density + r;
            float ly = 14f * density + r;
            // When the finger is high enough to be under the top loupe, the loupe moves to the
            // bottom.
            if (y < ly + r + 30f * density && Math.abs(x - lx) < r * 1.5f) {
                ly = getHeight() - r - 14f * density;
            }
            int save = cv.save();
            Path clip = new Path();
            clip.addCircle(lx, ly, r, Path.Direction.CW);
            cv.clipPath(clip);
            cv.drawColor(0xFF222222);
            float zoom = 2.5f;
            // Moves the held point to the loupe centre and magnifies 2.5 times, with drawing
            // clipped to the circle.
            cv.translate(lx - x * zoom, ly - y * zoom);
            cv.scale(zoom, zoom);
            cv.drawBitmap(bmp, toView, bp);
            Paint q = new Paint(line);
            // The outline stroke is divided by the zoom, so it keeps its normal thickness on
            // screen inside the loupe.
            q.setStrokeWidth(line.getStrokeWidth() / zoom);
            cv.drawPath(hole, q);
            cv.restoreToCount(save);
            cv.drawCircle(lx, ly, r, ring);
            cv.drawLine(lx - 10f * density, ly, lx + 10f * density, ly, cross);
            cv.drawLine(lx, ly - 10f * density, lx, ly + 10f * density, cross);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // No touch handling until a bitmap is laid out with a usable width.
            if (bmp == null || dst.width() < 1) {
                return false;
            }
            float x = e.getX(), y = e.getY();
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN: {
                    int best = -1;
                    float bd = Float.MAX_VALUE;
                    // Picks the nearest of the four handles and takes it only within 48 dp; a
                    // touch further away is not consumed.
                    for (int i = 0; i < 4; i++) {
                        float d = (float) Math.hypot(x - vx(i), y - vy(i));
                        if (d < bd) {
                            bd = d;
                            best = i;
                        }
                    }
                    if (bd < 48f * density) {
                        drag = best;
                        touchX = x - vx(best);
                        touchY = y - vy(best);
                        // Stops parent views from taking over the gesture while a corner is being
                        // dragged.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        invalidate();
                        return true;
                    }
                    return false;
                }
                case MotionEvent.ACTION_MOVE:
                    if (drag >= 0) {
                        // Converts the finger position, minus the grab offset, back to a fraction
                        // of dst, clamped to 0..1 so a corner cannot leave the photo.
                        float nx = (x - touchX - dst.left) / dst.width();
                        float ny = (y - touchY - dst.top) / dst.height();
                        quad[drag * 2] = Math.max(0f, Math.min(1f, nx));
                        quad[drag * 2 + 1] = Math.max(0f, Math.min(1f, ny));
                        invalidate();
                        return true;
                    }
                    return false;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (drag >= 0) {
                        drag = -1;
                        invalidate();
                        return true;
                    }
                    return false;
            }
            return false;
        }
    }

    // ── Options + build ─────────────────────────────────────────────────────

    static final class Opts {
        /**
         * Read by build to choose the page box, the size cap and JPEG quality, OCR, the file name
         * and the stamp.
         */
        int size = 0;                // 0 A4 · 1 Letter · 2 Fit to photo
        int quality = 1;             // 0 small · 1 balanced · 2 high
        boolean ocr;
        String lang = "eng";
        String name;
        boolean stamp;
    }

    static String stampText() {
        // The date uses the English locale, so month names do not change with the device language.
        return "Rabex PDF Tool · Created "
                + new SimpleDateFormat("d MMM yyyy", Locale.ENGLISH).format(new Date());
    }

    static void makePdf(final MainActivity a) {
        final Session s = currentSession;
        if (s == null) {
            return;
        }
        // Refuses while any page is still rendering, so build never reads a half-written page.
        for (PageItem p : s.pages) {
            if (p.busy) {
                PdfUi.toast(a, "Still finishing a page, one moment");
                return;
            }
        }

        // Filled from saved settings first; the sheet edits this same object and Create PDF saves
        // it back.
        final Opts o = new Opts();
        SharedPreferences prefs = a.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        o.size = prefs.getInt("scan_size", 0);
        o.quality = prefs.getInt("scan_quality", 1);
        o.ocr = ocrOn(a);
        o.lang = ocrLang(a);
        o.stamp = PdfUi.stampOn(a);
        o.name = "Scan_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());

        final PdfUi.Page dlg = PdfUi.page(a, "Make PDF", null);
        dlg.body.addView(PdfUi.section(a, "File name"));
        LinearLayout name = PdfUi.cardBox(a);
        final EditText file = PdfUi.field(a, "File name", o.name);
        name.addView(file);
        TextView where = PdfUi.label(a, s.pages.size() + UiText.t(s.pages.size() == 1 ? " page" : " pages")
                + UiText.t(" · saved to ") + PdfUi.where(), 12.5f, PdfUi.sub(a), false);
        where.setPadding(dpToPixels(a, 2), dpToPixels(a, 8), 0, 0);
        name.addView(where);
        dlg.body.addView(name);

        // Page size
        dlg.body.addView(PdfUi.section(a, "Page size"));
        LinearLayout sstrip = PdfUi.cardBox(a);
        final String[] slab = {"A4", "Letter", "Fit to photo"};
        final TextView[] schips = new TextView[3];
        LinearLayout scr = PdfUi.row(a);
        for (int i = 0; i < slab.length; i++) {
            final int idx = i;
            // The chips act as a radio group: a tap sets o.size and restyles all three.
            schips[i] = PdfUi.chip(a, slab[i], o.size == i, v -> {
                o.size = idx;
                for (int k = 0; k < schips.length; k++) {
                    PdfUi.chipState(a, schips[k], k == idx);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dpToPixels(a, 36));
            lp.rightMargin = dpToPixels(a, 8);
            scr.addView(schips[i], lp);
        }
        sstrip.addView(scr);
        dlg.body.addView(sstrip);

        // Quality
        dlg.body.addView(PdfUi.section(a, "Quality"));
        LinearLayout qstrip = PdfUi.cardBox(a);
        final String[] qlab = {"Small file", "Balanced", "High"};
        final TextView[] qchips = new TextView[3];
        LinearLayout qr = PdfUi.row(a);
        for (int i = 0; i < qlab.length; i++) {
            final int idx = i;
            qchips[i] = PdfUi.chip(a, qlab[i], o.quality == i, v -> {
                o.quality = idx;
                for (int k = 0; k < qchips.length; k++) {
                    PdfUi.chipState(a, qchips[k], k == idx);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, dpToPixels(a, 36));
            lp.rightMargin = dpToPixels(a, 8);
            qr.addView(qchips[i], lp);
        }
        qstrip.addView(qr);
        TextView size = PdfUi.label(a, "Small is best for WhatsApp and online forms; High keeps fine print sharp.", 12.5f, PdfUi.sub(a), false);
        size.setPadding(dpToPixels(a, 2), dpToPixels(a, 8), 0, 0);
        qstrip.addView(size);
        dlg.body.addView(qstrip);

        // OCR + stamp
        dlg.body.addView(PdfUi.section(a, "Text"));
        LinearLayout ocrBox = PdfUi.cardBox(a);
        final boolean engOk = englishBundled(a);
        final boolean hinOk = hindiBundled(a);
        final Switch ocrSw = PdfUi.toggle(a, ocrBox, "Make text searchable (OCR)",
                engOk ? "Reads the text on this phone and adds it invisibly, so you can search and copy it. Nothing is uploaded."
                      : "Text reading data is not in this build.", o.ocr && engOk);
        // Without the English data the switch is disabled and shows an explanation instead.
        ocrSw.setEnabled(engOk);
        final LinearLayout langRow = PdfUi.row(a);
        langRow.setPadding(0, dpToPixels(a, 6), 0, 0);
        final TextView[] lc = new TextView[2];
        lc[0] = PdfUi.chip(a, "English", !o.lang.contains("hin"), v -> {
            o.lang = "eng";
            PdfUi.chipState(a, lc[0], true);
            PdfUi.chipState(a, lc[1], false);
        });
        lc[1] = PdfUi.chip(a, "English + हिंदी", o.lang.contains("hin"), v -> {
            // Without the Hindi data the English + Hindi chip stays selectable-looking but dimmed,
            // and a tap only shows a toast.
            if (!hinOk) {
                PdfUi.toast(a, "Hindi needs the Hindi language data, which is not in this build. English works.");
                return;
            }
            o.lang = "hin+eng";
            PdfUi.chipState(a, lc[0], false);
            PdfUi.chipState(a, lc[1], true);
        });
        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(-2, dpToPixels(a, 36));
        llp.rightMargin = dpToPixels(a, 8);
        langRow.addView(lc[0], llp);
        langRow.addView(lc[1], new LinearLayout.LayoutParams(-2, dpToPixels(a, 36)));
        if (!hinOk) {
            lc[1].setAlpha(0.45f);
        }
        ocrBox.addView(langRow);
        langRow.setVisibility(ocrSw.isChecked() ? View.VISIBLE : View.GONE);
        ocrSw.setOnCheckedChangeListener((b, checked) -> {
            o.ocr = checked;
            langRow.setVisibility(checked ? View.VISIBLE : View.GONE);
        });
        TextView ocrNote = PdfUi.label(a, "OCR adds a few seconds per page.", 12.5f, PdfUi.sub(a), false);
        ocrNote.setPadding(dpToPixels(a, 2), dpToPixels(a, 6), 0, 0);
        ocrBox.addView(ocrNote);
        dlg.body.addView(ocrBox);

        dlg.body.addView(PdfUi.section(a, "Output"));
        LinearLayout stampBox = PdfUi.cardBox(a);
        final Switch stampSw = PdfUi.toggle(a, stampBox,
                "Rabex stamp on the last page", stampText(), o.stamp);
        // The stamp choice is saved at once through PdfUi.setStamp; the other options are saved
        // only when Create PDF is tapped.
        stampSw.setOnCheckedChangeListener((b, checked) -> {
            o.stamp = checked;
            PdfUi.setStamp(a, checked);
        });
        dlg.body.addView(stampBox);

        LinearLayout bot = PdfUi.row(a);
        bot.setPadding(dpToPixels(a, 16), dpToPixels(a, 10), dpToPixels(a, 16), dpToPixels(a, 14));
        bot.setBackgroundColor(PdfUi.card(a));
        bot.addView(PdfUi.button(a, "picture_as_pdf", "Create PDF", true, v -> {
            o.name = file.getText().toString().trim();
            // A blank name falls back to a fresh timestamp name.
            if (o.name.isEmpty()) {
                o.name = "Scan_" + new SimpleDateFormat("yyyy-MM-dd_HHmm", Locale.US).format(new Date());
            }
            // Re-reads the switches and requires the English data again, so OCR is never requested
            // without it.
            o.ocr = ocrSw.isChecked() && engOk;
            o.stamp = stampSw.isChecked();
            prefs.edit().putInt("scan_size", o.size).putInt("scan_quality", o.quality)
                    .putBoolean("scan_ocr", o.ocr).putString("scan_ocr_lang", o.lang).apply();
            // build works on a copy, so changes to s.pages while it runs do not alter the pages
            // being written.
            final ArrayList<PageItem> snapshot = new ArrayList<>(s.pages);
            // On success the sheets close, the session is marked finished, every snapshot page's
            // cache is deleted, and currentSession is cleared if it is still this session.
            PdfUi.work(a, "Creating PDF", prog -> build(a, snapshot, o, prog), built -> {
                dlg.close();
                s.finished = true;
                if (s.review != null) {
                    s.review.close();
                }
                for (PageItem p : snapshot) {
                    forget(p);
                }
                if (currentSession == s) {
                    currentSession = null;
                }
                PdfUi.doneSheet(a, built.saved, "PDF ready", built.detail);
            });
        }), new LinearLayout.LayoutParams(-1, -2));
        dlg.bottom.addView(bot);
    }

    /** The saved PDF and the summary shown with it. */
    static final class Built {

        /**
         * Filled by build from PdfUi.save. Its uri, name and bytes go to the recent list.
         */
        PdfUi.Saved saved;
        /**
         * The one-line summary shown with the finished file: page count, OCR outcome and any stamp
         * failure.
         */
        String detail;
    }

    // ── OCR ─────────────────────────────────────────────────────────────────

    /** One Tesseract instance for the whole PDF, driven page by page. */
    static final class Ocr {

        final TessBaseAPI api;
        final String lang;
        /**
         * deva is cached per document: devaDoc records which document the cache belongs to and
         * devaTried that the search already ran.
         */
        PDType0Font deva;
        PDDocument devaDoc;
        boolean devaTried;

        Ocr(Context c, String lang) throws Exception {
            this.lang = lang;
            api = new TessBaseAPI();
            // Uses the app's files directory as Tesseract's data path. build calls
            // TessdataInstaller.ensure before constructing this.
            String datapath = c.getFilesDir().getAbsolutePath();
            // A failed init releases the native instance before throwing, so build goes on without
            // OCR.
            if (!api.init(datapath, lang)) {
                api.recycle();
                throw new Exception("OCR init failed");
            }
        }

        void close() {
            // Releases the native Tesseract instance; errors are ignored because the PDF has
            // already been written or has failed.
            try {
                api.recycle();
            } catch (Throwable ignored) {
            }
        }

        /** Lay the recognised words of {@code src} invisibly over one drawn page. Worker thread.
         * @return the words written, and the words skipped for want of a font that can draw them */
        int[] layer(PDDocument doc, PDPageContentStream cs, Bitmap src,
                    float ox, float oy, float w, float h, PdfUi.Progress prog) throws IOException {
            final int ocrMax = 2200;
            // Recognition runs at most at 2200 px on the long side; smaller pages are used as they
            // are.
            float factor = Math.min(1f, (float) ocrMax / Math.max(src.getWidth(), src.getHeight()));
            Bitmap input = factor < 1f ? Bitmap.createScaledBitmap(src,
                    Math.round(src.getWidth() * factor), Math.round(src.getHeight() * factor), true) : src;
            try {
                int iw = input.getWidth(), ih = input.getHeight();
                api.setImage(input);
                api.getUTF8Text();                       // drive recognition, or there is no result
                ResultIterator it = api.getResultIterator();
                if (it == null) {
                    return new int[]{0, 0};
                }
                // Converts image pixels to PDF points inside the drawn image rectangle; sx and sy
                // can differ slightly.
                float sx = w / iw, sy = h / ih;
                PDFont latin = PDType1Font.HELVETICA;
                int placed = 0, dropped = 0;
                boolean open = false;
                try {
                    it.begin();
                    do {
                        String t = it.getUTF8Text(TessBaseAPI.PageIteratorLevel.RIL_WORD);
                        Rect r = it.getBoundingRect(TessBaseAPI.PageIteratorLevel.RIL_WORD);
                        if (t == null || r == null) {
                            continue;
                        }
                        t = t.trim();
                        if (t.isEmpty() || r.width() <= 0 || r.height() <= 0) {
                            continue;
                        }
                        // Words with confidence below 20 are skipped without being counted as
                        // dropped.
                        if (it.confidence(TessBaseAPI.PageIteratorLevel.RIL_WORD) < 20) {
                            continue;                    // skip low-confidence words
                        }
                        // Helvetica for what it can encode, else an embedded Devanagari face.
                        PDFont font;
                        // Helvetica is tried first. Only when it cannot encode the word is the
                        // embedded Devanagari font tried, and a word neither can encode is counted
                        // as dropped.
                        if (canEncode(latin, t)) {
                            font = latin;
                        } else {
                            font = deva(doc);
                            if (font == null || !canEncode(font, t)) {
                                font = null;
                            }
                        }
                        if (font == null) {
                            dropped++;
                            continue;
                        }
                        float bw = r.width() * sx, bh = r.height() * sy;
                        // Size from the word height, then set the horizontal scale (Tz) so the
                        // run spans the word's image width.
                        float size = Math.max(1f, bh * 0.92f);
                        float unit = font.getStringWidth(t) / 1000f * size;
                        if (unit <= 0) {
                            dropped++;
                            continue;
                        }
                        // Horizontal scaling is clamped to 5..1000 percent.
                        float hz = Math.max(5f, Math.min(1000f, bw * 100f / unit));
                        float x = ox + r.left * sx;
                        // Flips y, because PDF space starts at the bottom. Example: ih 2200 and
                        // r.bottom 2000 give oy + 200*sy, then 20% of the box height is added to
                        // lift the baseline.
                        float y = oy + (ih - r.bottom) * sy + bh * 0.2f;
                        // One text object is opened lazily, so a page with no usable words gets no
                        // text operators.
                        if (!open) {
                            cs.beginText();
                            cs.setRenderingMode(RenderingMode.NEITHER); // invisible, still selectable
                            open = true;
                        }
                        cs.setFont(font, size);
                        cs.setHorizontalScaling(hz);
                        cs.setTextMatrix(com.tom_roush.pdfbox.util.Matrix.getTranslateInstance(x, y));
                        cs.showText(t);
                        placed++;
                    } while (it.next(TessBaseAPI.PageIteratorLevel.RIL_WORD));
                } finally {
                    // The iterator is freed and an open text object closed even if writing fails,
                    // and scaling is reset to 100 so later drawing is not stretched.
                    it.delete();
                    if (open) {
                        cs.setHorizontalScaling(100f);
                        cs.endText();
                    }
                }
                return new int[]{placed, dropped};
            } finally {
                // Only a scaled-down copy is recycled; the caller's bitmap is left for build to
                // free.
                if (input != src) {
                    input.recycle();
                }
            }
        }

        /** Whether {@code font} can encode {@code text}. */
        static boolean canEncode(PDFont font, String text) {
            try {
                // Encoding throws for glyphs the font lacks, so any exception counts as "cannot
                // draw".
                font.encode(text);
                return true;
            } catch (Throwable e) {
                return false;
            }
        }

        /** Embed a Devanagari face from the system fonts, best-scored first, as a subset. Cached
         * per document. */
        PDType0Font deva(PDDocument doc) {
            // The search runs once per document; a failed search is cached as null too, so it is
            // not repeated for every word.
            if (devaDoc == doc && devaTried) {
                return deva;
            }
            devaDoc = doc;
            devaTried = true;
            deva = null;
            File[] all = new File("/system/fonts").listFiles();
            if (all == null) {
                return null;
            }
            ArrayList<File> hits = new ArrayList<>();
            for (File f : all) {
                String n = f.getName().toLowerCase(Locale.ROOT);
                // Candidates are non-bold .ttf files in /system/fonts whose names contain
                // "devanagari".
                if (n.contains("devanagari") && n.endsWith(".ttf") && !n.contains("bold")) {
                    hits.add(f);
                }
            }
            // Sorted by score, highest first. Example: "SansDevanagari-Regular.ttf" scores 4 + 2 =
            // 6, while "SansDevanagariUI-VF.ttf" scores 2 - 1 - 2 = -1.
            Collections.sort(hits, (a, b) -> score(b.getName()) - score(a.getName()));
            for (File f : hits) {
                try (InputStream in = new FileInputStream(f)) {
                    // Loaded with subsetting on, so only the glyphs used end up embedded. The
                    // first font that can encode a Hindi sample word is kept.
                    PDType0Font candidate = PDType0Font.load(doc, in, true);
                    if (canEncode(candidate, "हिंदी")) {
                        deva = candidate;
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            return deva;
        }

        /**
         * Favours regular sans faces over UI-tuned and variable-font files, judged by file name
         * substrings alone.
         */
        static int score(String name) {
            String n = name.toLowerCase(Locale.ROOT);
            int s = 0;
            if (n.contains("regular")) {
                s += 4;
            }
            if (n.contains("sans")) {
                s += 2;
            }
            if (n.contains("ui")) {
                s -= 1;
            }
            if (n.contains("vf")) {
                s -= 2;
            }
            return s;
        }
    }

    /** Embed the flattened pages as JPEGs and add an invisible text layer over each, stamp the
     * last page, then save and register the result. Worker thread. */
    static Built build(MainActivity a, List<PageItem> pages, Opts o, PdfUi.Progress prog) throws Exception {
        // PDFBox needs its resource loader set up with a Context before any document work.
        PDFBoxResourceLoader.init(a.getApplicationContext());
        // Quality 0, 1 and 2 map to a long side of 1600, 2200 or SRC_MAX px and to JPEG quality
        // 0.62, 0.78 or 0.9.
        int maxPx = o.quality == 0 ? 1600 : o.quality == 1 ? 2200 : SRC_MAX;
        float jpg = o.quality == 0 ? 0.62f : o.quality == 1 ? 0.78f : 0.9f;

        Ocr ocr = null;
        String ocrWarn = "";
        if (o.ocr) {
            prog.set("Preparing text reading...", -1);
            // A failure to start OCR is not fatal: ocr stays null, the PDF is built without text,
            // and the summary carries the warning.
            try {
                TessdataInstaller.ensure(a);
                ocr = new Ocr(a, o.lang);
            } catch (Throwable t) {
                ocrWarn = "Text reading could not start on this phone, so the PDF has no searchable text.";
            }
        }

        File dir = new File(a.getCacheDir(), "pdf-work");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        // The PDF is written to cacheDir/pdf-work, and the cache copies are deleted after saving.
        File pdf = new File(dir, "scan_" + System.nanoTime() + ".pdf");
        File finalFile = pdf;

        int placed = 0, dropped = 0;
        try (PDDocument doc = new PDDocument()) {
            int total = pages.size();
            for (int pi = 0; pi < total; pi++) {
                prog.check();
                final PageItem p = pages.get(pi);
                prog.set(UiText.f("Page %1$d of %2$d", pi + 1, total)
                        + (ocr != null ? " · " + UiText.t("reading text") : ""),
                        (int) (pi * 100f / total));
                // Renders the page again when its output file is missing; this is the same render
                // the editor uses.
                if (p.out == null || !p.out.isFile()) {
                    render(a, p, null);   // rebuild a missing flattened page
                }
                Bitmap bmp = decodeCapped(a, null, p.out, maxPx);
                try {
                    float w = bmp.getWidth(), h = bmp.getHeight();
                    boolean land = w > h;
                    PDRectangle box;
                    // Fit to photo makes the longer side 842 pt. Example: 1200x1600 portrait gives
                    // 631.5x842. A4 is 595.28x841.89 pt and Letter 612x792, swapped for landscape
                    // photos.
                    if (o.size == 2) {
                        box = land ? new PDRectangle(842f, 842f * h / w) : new PDRectangle(842f * w / h, 842f);
                    } else {
                        float pw = o.size == 1 ? 612f : 595.28f, ph = o.size == 1 ? 792f : 841.89f;
                        box = land ? new PDRectangle(ph, pw) : new PDRectangle(pw, ph);
                    }
                    // Fits and centres the image. Example: 1600x1200 on landscape A4
                    // (841.89x595.28): k = min(0.526, 0.496) = 0.496, so about 794x595, with ox ≈
                    // 24.
                    float k = Math.min(box.getWidth() / w, box.getHeight() / h);
                    float dw = w * k, dh = h * k;
                    float ox = (box.getWidth() - dw) / 2f, oy = (box.getHeight() - dh) / 2f;

                    PDPage page = new PDPage(box);
                    doc.addPage(page);
                    // Filter 2 is encoded at a slightly higher JPEG quality.
                    float qq = p.filter == 2 ? Math.min(0.95f, jpg + 0.08f) : jpg;
                    PDImageXObject img = JPEGFactory.createFromImage(doc, bmp, qq);
                    PDPageContentStream cs = new PDPageContentStream(doc, page);
                    try {
                        cs.drawImage(img, ox, oy, dw, dh);
                        if (ocr != null) {
                            // The OCR text is written into the same content stream after the
                            // image, so it lies over the page and its word counts add up across
                            // pages.
                            int[] pd = ocr.layer(doc, cs, bmp, ox, oy, dw, dh, prog);
                            placed += pd[0];
                            dropped += pd[1];
                        }
                    } finally {
                        cs.close();
                    }
                } finally {
                    bmp.recycle();
                }
            }

            prog.set("Saving...", 96);
            doc.save(pdf);
        } catch (Throwable t) {
            if (ocr != null) {
                ocr.close();
            }
            throw t;
        }
        if (ocr != null) {
            ocr.close();
        }

        boolean stamped = false;
        // The engine stamp is tried first. Its file is used whenever it is non-empty, and an
        // exception falls back to selfStamp on the unstamped PDF.
        if (o.stamp) {
            File stampedFile = new File(dir, "scan_stamped_" + System.nanoTime() + ".pdf");
            try {
                PdfAdvancedEngine.Output output = new PdfAdvancedEngine.Output();
                output.rabexStamp = true;
                output.stampVerb = "Created";
                PdfAdvancedEngine.Result r = PdfAdvancedEngine.edit(a,
                        new PdfAdvancedEngine.Source(pdf), stampedFile, output);
                if (stampedFile.isFile() && stampedFile.length() > 0) {
                    // The engine's file is used; it counts as stamped unless the engine says otherwise.
                    finalFile = stampedFile;
                    stamped = r == null || r.stamped;
                }
            } catch (Throwable t) {
                // Engine stamp failed — fall back to the self-contained stamp.
                stampedFile.delete();
                try {
                    selfStamp(pdf, stampedFile);
                    if (stampedFile.isFile() && stampedFile.length() > 0) {
                        finalFile = stampedFile;
                        stamped = true;
                    }
                } catch (Throwable t2) {
                    stampedFile.delete();
                }
            }
        }

        Built b = new Built();
        // Both the working PDF and the stamped copy are deleted in finally, whether or not saving
        // succeeds.
        try {
            prog.check();
            b.saved = PdfUi.save(a, finalFile, PdfUi.safeName(o.name, ".pdf"), "application/pdf");
        } finally {
            pdf.delete();
            if (finalFile != pdf) {
                finalFile.delete();
            }
        }
        try {
            // Failing to add the file to the recent list is ignored, so the saved PDF is still
            // reported.
            PdfRecent.add(a, b.saved.uri, b.saved.name, b.saved.bytes, "scan");
        } catch (Throwable ignored) {
        }

        StringBuilder sb = new StringBuilder();
        sb.append(pages.size() == 1 ? UiText.t("1 page") : UiText.f("%d pages", pages.size()));
        // The summary reports on OCR only if it was requested: why it could not start, that no
        // text was found, or the word counts including any dropped words.
        if (o.ocr) {
            if (ocr == null) {
                sb.append(". ").append(ocrWarn);
            } else if (placed == 0) {
                sb.append(". ").append(UiText.t("No readable text was found, so nothing is searchable."));
            } else {
                sb.append(" · ").append(UiText.f("searchable text added (%d words)", placed));
                if (dropped > 0) {
                    sb.append(". ").append(UiText.f("%d words could not be added (no matching font on this phone)", dropped));
                }
            }
        }
        if (o.stamp && !stamped) {
            sb.append(". ").append(UiText.t("The Rabex stamp could not be added."));
        }
        b.detail = sb.toString();

        return b;
    }

    /** Self-contained fallback stamp via PDFBox when the engine fails. Worker thread. */
    static void selfStamp(File in, File out) throws IOException {
        try (PDDocument doc = PDDocument.load(in)) {
            // Only the last page is stamped, using its media box as the reference.
            PDPage page = doc.getPage(doc.getNumberOfPages() - 1);
            PDRectangle box = page.getMediaBox();
            String text = stampText();
            PDType1Font font = PDType1Font.HELVETICA;
            float size = 6.5f;
            // Example: a text width of 20000 font units at 6.5 pt gives 130 pt, so the text starts
            // 140 pt left of the right edge.
            float width = font.getStringWidth(text) / 1000f * size;
            // Appends to the page's content with compression on, and resets the graphics state, so
            // the page's own drawing does not affect the stamp.
            try (PDPageContentStream cs = new PDPageContentStream(doc, page,
                    PDPageContentStream.AppendMode.APPEND, true, true)) {
                PDExtendedGraphicsState egs = new PDExtendedGraphicsState();
                // The stamp is 6.5 pt grey Helvetica at 72% fill opacity, right-aligned 10 pt from
                // the edge and 7 pt above the bottom.
                egs.setNonStrokingAlphaConstant(0.72f);
                cs.setGraphicsStateParameters(egs);
                cs.setNonStrokingColor(0.4f, 0.4f, 0.4f);
                cs.beginText();
                cs.setFont(font, size);
                cs.newLineAtOffset(box.getLowerLeftX() + box.getWidth() - 10 - width, box.getLowerLeftY() + 7);
                cs.showText(text);
                cs.endText();
            }
            doc.save(out);
        }
    }
}
