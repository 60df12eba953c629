/*
 * Drives the download list UI. It loads row thumbnails on one shared background thread, backed by
 * a shared LRU cache, and shows them as rounded images. It routes row taps, long presses and card
 * buttons to the engine `e`, and asks for confirmation when a paused or failed download cannot
 * simply continue. While `sel` is non-empty, row taps toggle selection instead of opening.
 * `updateLive` adds up the speeds of active items for the header and hub labels, then refreshes
 * every registered `LiveRow`.
 */
package com.privonex.ucturbo;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.LruCache;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DlUi {
    /**
     * Static, so all instances share one cache. It is created on first use in `bindThumb`, keyed
     * by "id|finalUri", and written only from the UI thread.
     */
    static LruCache<String, Bitmap> thumbs;
    /**
     * A single-thread executor, so thumbnail decodes run one at a time, in the order rows were
     * bound.
     */
    static ExecutorService thumbWorker;
    final MainActivity a;
    final DlEngine e;
    /**
     * Selected item ids in insertion order. While non-empty, `rowClick` toggles membership instead
     * of opening the item.
     */
    final Set<Long> sel = new LinkedHashSet<>();
    /**
     * Every row in this map is refreshed by `updateLive` on each tick.
     */
    final Map<Long, LiveRow> liveRows = new LinkedHashMap<>();
    TextView totalSpeed;

    void bindThumb(DlCore.Item item, FrameLayout frameLayout) {
        if (thumbs == null) thumbs = Perf445.thumbCache();
        if (thumbWorker == null) thumbWorker = Executors.newSingleThreadExecutor();
        // The tag identifies which item the layout currently shows, so stale loads are dropped.
        String tag = item.id + "|" + item.finalUri;
        frameLayout.setTag(tag);
        // A cache hit is shown at once and never reaches the worker.
        Bitmap cached = thumbs.get(tag);
        if (cached != null) { showThumb(frameLayout, cached); return; }
        // Only category "Video" takes the frame-extraction path. Every other item is decoded as an
        // image.
        boolean video = "Video".equals(item.category);
        Uri uri = Uri.parse(item.finalUri);
        // The queued job holds the layout weakly, so a discarded row can still be collected while
        // decodes are pending.
        WeakReference<FrameLayout> layout = new WeakReference<>(frameLayout);
        thumbWorker.execute(() -> {
            Bitmap bitmap = null;
            try {
                if (!video) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the dimensions and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    try (InputStream stream = a.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(stream, null, options);
                    }
                    // If the bounds could not be read, for example for a non-image file, the
                    // bitmap stays null and the job ends without posting.
                    if (options.outWidth > 0 && options.outHeight > 0) {
                        options.inSampleSize = 1;
                        // Doubles the sample size until both sides are at most 256. For a
                        // 4000x3000 image: 2000x1500, 1000x750, 500x375, 250x187, so inSampleSize
                        // ends at 16.
                        while (options.outWidth / options.inSampleSize > 256
                                || options.outHeight / options.inSampleSize > 256) {
                            options.inSampleSize *= 2;
                        }
                        options.inJustDecodeBounds = false;
                        // The stream is reopened because the bounds pass already consumed the
                        // first one.
                        try (InputStream stream = a.getContentResolver().openInputStream(uri)) {
                            bitmap = BitmapFactory.decodeStream(stream, null, options);
                        }
                    }
                } else {
                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                    try {
                        // File URIs are read by path. Other schemes go through the context so
                        // content URIs resolve.
                        if ("file".equals(uri.getScheme()))
                            retriever.setDataSource(uri.getPath());
                        else retriever.setDataSource(a, uri);
                        // From API 27 the frame is scaled within 128x128 at decode time. Older
                        // versions get the full frame, which the block below shrinks. Option 2 is
                        // OPTION_CLOSEST_SYNC, the nearest sync frame to time 0.
                        if (Build.VERSION.SDK_INT >= 27)
                            bitmap = retriever.getScaledFrameAtTime(0, 2, 128, 128);
                        else bitmap = retriever.getFrameAtTime(0, 2);
                    } finally {
                        try {
                            retriever.release();
                        } catch (Exception ignored) { }
                    }
                }
                // Caps the longest side at 128 and keeps the aspect ratio. For 250x187 the scale
                // is 0.512, giving 128x96. Each side is at least 1 pixel.
                if (bitmap != null && (bitmap.getWidth() > 128 || bitmap.getHeight() > 128)) {
                    float scale = 128f / Math.max(bitmap.getWidth(), bitmap.getHeight());
                    Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                            Math.max(1, Math.round(bitmap.getWidth() * scale)),
                            Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
                    // `createScaledBitmap` can return the same instance, so the source is recycled
                    // only when a new bitmap was made.
                    if (scaled != bitmap) bitmap.recycle();
                    bitmap = scaled;
                }
            } catch (Exception | OutOfMemoryError ignored) { }
            if (bitmap == null) return;
            Bitmap result = bitmap;
            // Caching and view changes happen on the UI thread. The bitmap is cached even if the
            // row has moved on, so a later bind of the same item hits the cache.
            a.ui.post(() -> {
                thumbs.put(tag, result);
                FrameLayout target = layout.get();
                // Shows the image only if the layout still carries this item's tag and is
                // attached. A recycled row now showing another item is left alone.
                if (target != null && tag.equals(target.getTag()) && target.isAttachedToWindow())
                    showThumb(target, result);
            });
        });
    }

    /**
     * Replaces the layout's children with a full-size, center-cropped image clipped to 10dp
     * rounded corners and excluded from accessibility.
     */
    void showThumb(FrameLayout frameLayout, Bitmap bitmap) {
        ImageView imageView = new ImageView(a);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setImageBitmap(bitmap);
        imageView.setClipToOutline(true);
        imageView.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), a.dp(10));
            }
        });
        imageView.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        frameLayout.removeAllViews();
        frameLayout.addView(imageView, new FrameLayout.LayoutParams(-1, -1));
    }

    View row(DlCore.Item item, Runnable runnable) {
        return Card452.row(this, item, runnable);
    }

    /**
     * Playback needs `prefixPlayableV2` to return exactly `Boolean.TRUE`. Null or false shows the
     * toast instead.
     */
    private void playDownload(DlCore.Item item, View view) {
        RabexHaptics.tick(view);
        if (!Boolean.TRUE.equals(DlPrefix.prefixPlayableV2(item))) {
            RabexToast.show(a, "Not enough downloaded to play yet", Toast.LENGTH_LONG);
            return;
        }
        String streamUri = DlLivePlay.uri(item);
        // With no live stream URI the tap does nothing further.
        if (streamUri == null) return;
        // The player receives a one-item playlist. Private items show a generic name.
        Intent intent = PlayerGate447.mark(new Intent(a, PlayerActivity.class))
                .putExtra("uris", new String[]{streamUri})
                .putExtra("names", new String[]{item.priv ? "Private file" : item.name})
                .putExtra("index", 0).putExtra("playOrigin", "direct")
                .putExtra("privateSource", item.priv);
        a.startActivity(intent);
    }

    private void openMenu(DlCore.Item item, Runnable runnable, View view) {
        HeroMenu.tap(view);
        menu(item, runnable);
    }

    private void checkPhoneState(View view) {
        // Branches on whether READ_PHONE_STATE has been granted.
        if (a.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED)
            networkTypeAccess();
        else nsaAccess();
    }

    private void primaryAction(DlCore.Item item, Runnable runnable, View view) {
        // A pending "clear" action runs `finishClear` on its own thread. The result sheet and the
        // refresh are then posted back to the UI thread.
        if (item.streamAction.equals("clear")) {
            new Thread(() -> {
                String message = e.finishClear(item.id);
                a.ui.post(() -> {
                    a.infoSheet("download", 0xFF0878FF, "Clear recovery", message);
                    runnable.run();
                });
            }, "clear-recovery").start();
            return;
        }
        // Status 3 opens the item and returns without running the refresh.
        if (item.status == 3) {
            open(item);
            return;
        }
        // A running item with a non-zero `stop` ignores the tap: no pause and no refresh.
        if (item.stop != 0 && item.running) return;
        // Statuses 2 and 4 go through the resume checks. Any other status is paused. The refresh
        // runs either way.
        if (item.status == 2 || item.status == 4) resumeChoice(item, runnable);
        else e.pause(item.id);
        runnable.run();
    }

    private void secondaryAction(DlCore.Item item, Runnable runnable, View view) {
        // For status 3, private items go to the private area and others to the downloads app. Any
        // other status asks to cancel.
        if (item.status == 3) {
            if (item.priv) a.enterPrivate();
            else a.openDownloadsApp();
        } else cancelDialog(item, runnable);
    }

    private void rowClick(DlCore.Item item, TextView textView, Runnable runnable, View rowView) {
        // Checked in order: a pending clear forwards to the given button's click, then selection
        // mode toggles, then status 3 opens. Anything else does nothing.
        if (item.streamAction.equals("clear")) textView.performClick();
        else if (!sel.isEmpty()) {
            // `remove` returns false when the id was absent, so this toggles membership.
            if (!sel.remove(item.id)) sel.add(item.id);
            runnable.run();
        } else if (item.status == 3) {
            open(item);
            runnable.run();
        }
    }

    private boolean longPress(DlCore.Item item, Runnable runnable, View view) {
        RabexHaptics.tick(view);
        sel.add(item.id);
        runnable.run();
        // Returning true consumes the long press, so no click follows, and adding to `sel` enters
        // selection mode.
        return true;
    }

    TextView cardButton(String label, int color, int inset) {
        TextView textView = a.tv(label, 12, color);
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setGravity(Gravity.CENTER);
        textView.setMinHeight(a.dp(36));
        textView.setPadding(a.dp(3), a.dp(6), a.dp(3), a.dp(6));
        textView.setSingleLine(true);
        textView.setEllipsize(TextUtils.TruncateAt.END);
        textView.setIncludeFontPadding(false);
        textView.setBackground(null);
        // Applies the shared press feedback, so every card button reacts the same way to touch.
        RabexMotion.press(textView);
        return textView;
    }

    void bulkResume(List<Long> ids, boolean failedOnly, Runnable refresh) {
        ArrayList<DlCore.Item> restart = new ArrayList<>();
        for (DlCore.Item item : e.all()) {
            // A null `ids` means every item the engine holds.
            if (ids != null && !ids.contains(item.id)) continue;
            // With `failedOnly`, only status 4 qualifies. Otherwise status 2 or 4 does.
            if (failedOnly ? item.status != 4 : item.status != 2 && item.status != 4) continue;
            // Items needing confirmation are collected: either a restart is flagged, or bytes are
            // saved without range support and neither `hashPending` nor `conversionSourceReady` is
            // set. The rest are retried (status 4) or resumed at once.
            if (item.restartRequired || (!item.hashPending && !item.conversionSourceReady && item.done.get() > 0 && !item.ranges))
                restart.add(item);
            else if (item.status == 4) e.retry(item.id);
            else e.resume(item.id);
        }
        // When every item could continue directly, no dialog is shown.
        if (restart.isEmpty()) return;
        String[] names = new String[restart.size()];
        for (int index = 0; index < names.length; index++)
            names[index] = restart.get(index).priv ? "Private download" : restart.get(index).name;
        // Tapping one name runs `resumeChoice` for that item only. The other listed items stay as
        // they are.
        RabexFooter.builder(a, a.dark() ? R.style.UcDlgD : R.style.UcDlgL)
                .setTitle(restart.size() + UiText.t(" downloads need restart confirmation"))
                .setItems(UiText.t(names), (dialog, index) -> resumeChoice(restart.get(index), refresh))
                .setNegativeButton(UiText.t("Keep paused"), null)
                .show();
    }

    void resumeChoice(DlCore.Item item, Runnable runnable) {
        // A running item is left untouched and no refresh runs.
        if (item.running) return;
        // `&&` binds tighter than `||`, so this reads (no hash pending and no conversion source
        // ready) or restart required.
        if (!item.hashPending && !item.conversionSourceReady || item.restartRequired) {
            // Stream downloads with a plan, needing a restart or holding a pending stream action,
            // are offered a restart that keeps recovery data.
            if (!item.streamPlan.isEmpty() && (item.restartRequired || !item.streamAction.isEmpty())) {
                PlainPopupCard.present(a, a.ab(), "Restart stream with recovery?",
                        "Saved segments and checkpoints stay in app-private recovery, not erased. " +
                                "Explicit restart starts a fresh active stream.")
                        .setPositiveButton(UiText.t("Restart with recovery"), (dialog, index) -> {
                            e.restartZero(item.id);
                            runnable.run();
                        })
                        .setNegativeButton(UiText.t("Keep paused"), (dialog, index) -> {
                            e.pause(item.id);
                            runnable.run();
                        })
                        .show();
            } else if (item.restartRequired || item.done.get() > 0 && !item.ranges) {
                PlainPopupCard.present(a, a.ab(), "Resume needs source verification",
                        "Saved bytes are kept. Recheck the current link, or supply a fresh authorized link " +
                                "to the SAME file. Resume needs range support, matching strong identity/size " +
                                "and valid saved progress. Keep paused only closes this dialog; it does not resume.")
                        .setPositiveButton(UiText.t("Recheck link"), (dialog, index) ->
                                e.recheckResume(item.id, item.url, message -> {
                                    PlainPopupCard card = new PlainPopupCard(a, "Resume check", a.ab());
                                    card.row("info", "Source check result", message);
                                    card.builder.setPositiveButton(UiText.t("Close"), null);
                                    card.show();
                                    runnable.run();
                                }))
                        .setNeutralButton(UiText.t("Fresh link"), (dialog, index) -> {
                            EditText editText = new EditText(a);
                            editText.setHint(UiText.t("Fresh URL to the same file"));
                            a.ab().setTitle(UiText.t("Verify fresh source")).setView(editText)
                                    .setMessage(UiText.t("Resumes only if it's still the same file."))
                                    .setPositiveButton(UiText.t("Check"), (popup, ignored) -> {
                                        String value = editText.getText().toString().trim();
                                        // A fresh link must pass `DetectedMedia.safe`. Otherwise a
                                        // toast is shown and no check starts.
                                        if (!DetectedMedia.safe(value)) {
                                            RabexToast.show(a, "Enter a valid HTTP media link", Toast.LENGTH_LONG);
                                            return;
                                        }
                                        e.recheckResume(item.id, value, message -> {
                                            PlainPopupCard card = new PlainPopupCard(a, "Resume check", a.ab());
                                            card.row("info", "Source check result", message);
                                            card.builder.setPositiveButton(UiText.t("Close"), null);
                                            card.show();
                                            runnable.run();
                                        });
                                    })
                                    .setNegativeButton(UiText.t("Keep paused"), (popup, ignored) -> {
                                        e.pause(item.id);
                                        runnable.run();
                                    })
                                    .show();
                        })
                        .setNegativeButton(UiText.t("Keep paused"), (dialog, index) -> {
                            e.pause(item.id);
                            runnable.run();
                        })
                        .show();
            } else {
                // When neither dialog applies, the item is retried or resumed directly without
                // running the refresh callback.
                if (item.status == 4) e.retry(item.id);
                else e.resume(item.id);
            }
        } else {
            // Fast path: failed items are retried, everything else resumed, and the list is then
            // refreshed.
            if (item.status == 4) e.retry(item.id);
            else e.resume(item.id);
            runnable.run();
        }
    }

    void updateLive() {
        double totalSpeed = 0;
        int running = 0;
        for (DlCore.Item item : e.all()) {
            // Only status 1 with a zero `stop` counts as actively transferring.
            if (item.status != 1 || item.stop != 0) continue;
            // Negative speeds count as zero. For speeds 1500000 and -1 the total is 1500000.
            totalSpeed += Math.max(0, item.speed);
            running++;
        }
        // With nothing running the text is empty, and the labels turn INVISIBLE, keeping their
        // layout space.
        String speed = running > 0 ? DlEngine.size((long) totalSpeed) + "/s" : "";
        if (this.totalSpeed != null) {
            this.totalSpeed.setText(UiText.t(speed));
            this.totalSpeed.setVisibility(running > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (a.hubSpeed != null) {
            a.hubSpeed.setText(UiText.t(speed));
            a.hubSpeed.setVisibility(running > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        if (a.hubGlow != null) a.hubGlow.setActive(running > 0);
        for (LiveRow row : liveRows.values()) row.update();
    }

}
