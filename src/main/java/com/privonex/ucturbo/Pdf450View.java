/*
 * Shows a PDF in a dialog one page at a time, with Prev and Next buttons and a page label. open()
 * builds the renderer and reports open failures as toasts, then lays out the views. showPage
 * queues each render on one background executor and posts the bitmap back to the UI thread.
 * Dismissing the dialog closes the renderer, descriptor and temp file on that same executor.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Read-only PDF page navigation. */
final class Pdf450View {
    static final int OK = 0;
    static final int LOCKED = 1;
    static final int BROKEN = 2;

    private Pdf450View() {}

    /**
     * SecurityException is what PdfRenderer throws for a password-protected file, so it maps to
     * LOCKED; every other throwable counts as BROKEN.
     */
    static int kind(Throwable failure) {
        return failure instanceof SecurityException ? LOCKED : BROKEN;
    }

    /**
     * Only the prefixed wording names Private Space; any kind other than LOCKED gets the BROKEN
     * text.
     */
    static String failText(int kind, boolean prefixed) {
        if (kind == LOCKED) {
            return prefixed
                    ? "This PDF is password-protected and can't be opened in Private Space"
                    : "This PDF is password-protected";
        }
        return prefixed
                ? "This PDF can't be opened in Private Space"
                : "This PDF can't be opened here";
    }

    /**
     * Shows a one-based number, so index 0 of 12 reads as page 1 of 12.
     */
    static String pageText(int zeroBased, int total) {
        return UiText.f("Page %1$d of %2$d", zeroBased + 1, total);
    }

    /**
     * Returns false after a failed open, once the descriptor is closed, the temp is released and a
     * toast is shown. Returns true once the dialog content and listeners are set. A locked file
     * outside private failure mode gets an Unlock action that opens the password tool.
     */
    static boolean open(MainActivity activity, File pdf, boolean privateFailure, Dialog dialog, File temp) {
        ParcelFileDescriptor descriptor = null;
        PdfRenderer renderer;
        try {
            descriptor = ParcelFileDescriptor.open(pdf, ParcelFileDescriptor.MODE_READ_ONLY);
            renderer = new PdfRenderer(descriptor);
        } catch (Throwable failure) {
            // Non-null here means only the renderer constructor failed, so the open descriptor
            // must still be closed.
            if (descriptor != null) try {
                descriptor.close();
            } catch (Throwable ignored) {
            }
            Pdf450Temp.done(temp);
            int kind = kind(failure);
            if (kind == LOCKED && !privateFailure) {
                RabexToast.show(activity, UiText.t(failText(kind, false)), Toast.LENGTH_LONG,
                        UiText.t("Unlock"), () -> {
                            try {
                                PdfToolsUi.password(activity, Uri.fromFile(pdf), true);
                            } catch (Throwable ignored) {
                            }
                        });
            } else {
                RabexToast.show(activity, UiText.t(failText(kind, privateFailure)), Toast.LENGTH_SHORT);
            }
            return false;
        }

        // A single thread renders every page and later closes the renderer, so renders never
        // overlap and close never runs mid-render.
        ExecutorService rendererThread = Executors.newSingleThreadExecutor();
        // One-element arrays let the lambdas below share and change these values.
        boolean[] closed = {false};
        int[] page = {0};
        int[] request = {0};
        int total = renderer.getPageCount();
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xFF000000);
        ImageView image = new ImageView(activity);
        image.setBackgroundColor(0xFFFFFFFF);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(image, new FrameLayout.LayoutParams(-1, -2));
        // Height 0 with weight 1 gives the scroll area all space above the control row.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER);
        controls.setPadding(0, activity.dp(8), 0, activity.dp(8));
        TextView previous = label(activity, UiText.t("\u2190 Prev"), 14);
        previous.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        previous.setMinHeight(activity.dp(48));
        TextView label = label(activity, "", 12);
        label.setGravity(Gravity.CENTER);
        TextView next = label(activity, UiText.t("Next \u2192"), 14);
        next.setPadding(activity.dp(20), activity.dp(12), activity.dp(20), activity.dp(12));
        next.setMinHeight(activity.dp(48));
        controls.addView(previous);
        controls.addView(label, new LinearLayout.LayoutParams(0, -2, 1f));
        controls.addView(next);
        root.addView(controls);
        dialog.setContentView(root);
        int screenWidth = Math.max(1, activity.getResources().getDisplayMetrics().widthPixels);

        final TextView finalLabel = label;
        PdfRenderer finalRenderer = renderer;
        ParcelFileDescriptor finalDescriptor = descriptor;
        int[] finalPage = page;

        Runnable showPage = () -> {
            int wanted = finalPage[0];
            // Each call takes a new request number. If Next is tapped twice quickly, requests 1
            // and 2 are queued; when the first bitmap arrives request[0] is already 2, so it is
            // recycled, not shown.
            int current = ++request[0];
            finalLabel.setText(pageText(wanted, total));
            try {
                rendererThread.execute(() -> {
                    // Skips renders queued before dismissal, since the renderer is closed after
                    // them.
                    if (closed[0]) return;
                    Bitmap bitmap = null;
                    try (PdfRenderer.Page opened = finalRenderer.openPage(wanted)) {
                        int[] box = PdfInput.raster(opened.getWidth(), opened.getHeight(), screenWidth);
                        bitmap = Bitmap.createBitmap(box[0], box[1], Bitmap.Config.ARGB_8888);
                        // White fill so parts the page leaves unpainted are not transparent.
                        bitmap.eraseColor(0xFFFFFFFF);
                        opened.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } catch (Throwable ignored) {
                        // Drops any partial bitmap; null makes the UI thread show the page error
                        // toast.
                        if (bitmap != null) bitmap.recycle();
                        bitmap = null;
                    }
                    Bitmap done = bitmap;
                    activity.runOnUiThread(() -> {
                        // Results that are stale, dismissed or for a destroyed activity are
                        // recycled, not displayed.
                        if (closed[0] || current != request[0] || activity.isDestroyed()) {
                            if (done != null) done.recycle();
                        } else if (done != null) {
                            image.setImageBitmap(done);
                        } else {
                            RabexToast.show(activity, UiText.t("This page can't be shown"), Toast.LENGTH_SHORT);
                        }
                    });
                });
            } catch (Throwable ignored) {
            }
        };

        showPage.run();

        previous.setOnClickListener(v -> {
            // Keeps the index within 0..total-1; taps at either end do nothing.
            if (finalPage[0] > 0) {
                finalPage[0]--;
                showPage.run();
            }
        });

        next.setOnClickListener(v -> {
            if (finalPage[0] < total - 1) {
                finalPage[0]++;
                showPage.run();
            }
        });

        dialog.setOnDismissListener(closing -> {
            // Set first so queued renders and pending UI posts skip their work.
            closed[0] = true;
            try {
                // Closing is queued behind any pending render; shutdown lets queued tasks finish
                // and refuses new ones.
                rendererThread.execute(() -> {
                    try {
                        finalRenderer.close();
                    } catch (Throwable ignored) {
                    }
                    try {
                        finalDescriptor.close();
                    } catch (Throwable ignored) {
                    }
                    Pdf450Temp.done(temp);
                });
                rendererThread.shutdown();
            } catch (Throwable ignored) {
                // If the close task could not be queued, the descriptor is closed directly.
                try {
                    finalDescriptor.close();
                } catch (Throwable alsoIgnored) {
                }
            }
            // Pdf450Temp.done only untracks and deletes, so the second call from the close task is
            // harmless.
            Pdf450Temp.done(temp);
        });

        return true;
    }

    private static TextView label(MainActivity activity, String text, float sp) {
        TextView view = new TextView(activity);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(0xFFE5EFF6);
        return view;
    }
}
