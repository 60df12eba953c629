package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import org.json.JSONObject;

public class DlUi {
    final MainActivity a;
    final DlEngine e;

    // Styles the four output-mode chips and shows the controls that belong to the selected mode.
    private void styleOutputChoices(int[] mode, TextView[] views, int accent, TextView view, TextView view1, CheckBox box) {
        // The four chips map to mode[0] values 0 to 3. view is shown only in mode 3 and view1 only
        // in mode 0 (0 is VISIBLE, 8 is GONE). The box is checked in mode 1 and cleared in every
        // other mode.
        boolean no = false;
        for (int index = 0; index < 4; index++) {
            boolean selected = index == mode[0];
            TextView view2 = views[index];
            GradientDrawable drawable = new GradientDrawable();
            drawable.setCornerRadius(a.dp(16));
            boolean dark = a.dark();
            drawable.setColor(selected ? FeatureTheme.withAlpha(accent, dark ? 64 : 34) : dark ? 352321535 : 167772160);
            // Clamped to at least 1 px so a small density cannot round the unselected 1dp border
            // down to nothing.
            drawable.setStroke(Math.max(1, a.dp(selected ? 1.5F : 1)), selected ? accent : a.dark() ? 872415231 : 637534208);
            view2.setBackground(drawable);
            view2.setTextColor(selected ? accent : a.cText());
            view2.setTypeface(selected ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            view2.setSelected(selected);
        }
        view.setVisibility(mode[0] == 3 ? 0 : 8);
        view1.setVisibility(mode[0] == 0 ? 0 : 8);
        box.setChecked(mode[0] == 1 ? true : no);
    }

    private void runAndGo(Runnable runnable, String url, String pageUrl, String referrer, EditText nameInput, EditText errorInput, DlCore.Item item, CheckBox convertBox, CheckBox skipBox, CheckBox ignoreBox, int[] mode, long[] delay, Boolean keep, int[] modes, List detected) {
        // The runnable always runs before go, so go reads whatever state it sets.
        runnable.run();
        go(url, pageUrl, referrer, nameInput, errorInput, item, convertBox, skipBox, ignoreBox, mode[0], delay[0], keep.booleanValue(), modes[0], detected);
    }

    private void startClicked(boolean done, Consumer consumer, String url, EditText nameInput, boolean exclude, CheckBox convertBox, Runnable runnable, String pageUrl, String referrer, EditText errorInput, DlCore.Item item, CheckBox skipBox, CheckBox ignoreBox, int[] mode, long[] delay, int[] modes, List detected, AlertDialog dialog, BooleanSupplier supplier, View view) {
        // When done is set, the callback receives true for start; queueClicked passes false for
        // queue-only. The duplicate check is skipped.
        if (done) {
            consumer.accept(true);
        } else {
            dupCheck(url, nameInput, exclude, convertBox.isChecked(), () -> {
                runnable.run();
                go(url, pageUrl, referrer, nameInput, errorInput, item, convertBox, skipBox, ignoreBox, mode[0], delay[0], true, modes[0], detected);
            }, dialog, supplier);
        }
    }

    private void queueClicked(boolean done, Consumer consumer, String url, EditText nameInput, boolean exclude, CheckBox convertBox, Runnable runnable, String pageUrl, String referrer, EditText errorInput, DlCore.Item item, CheckBox skipBox, CheckBox ignoreBox, int[] mode, long[] delay, int[] modes, List detected, AlertDialog dialog, BooleanSupplier supplier, View view) {
        if (done) {
            consumer.accept(false);
        } else {
            dupCheck(url, nameInput, exclude, convertBox.isChecked(), () -> {
                runnable.run();
                go(url, pageUrl, referrer, nameInput, errorInput, item, convertBox, skipBox, ignoreBox, mode[0], delay[0], false, modes[0], detected);
            }, dialog, supplier);
        }
    }

    void sheetWindow(AlertDialog dialog) {
        try {
            Window window = dialog.getWindow();
            if (window == null) return;
            // 80 is Gravity.BOTTOM. With width -1 (MATCH_PARENT) and height -2 (WRAP_CONTENT), the
            // dialog sits as a full-width bottom sheet.
            window.setGravity(80);
            window.setLayout(-1, -2);
            RabexMotion.sheet(window);
            // Posted so the title view is looked up after the dialog has been laid out.
            window.getDecorView().post(() -> compactTitle(dialog));
        } catch (Throwable ignored) {
        }
    }

    void compactTitle(AlertDialog dialog) {
        try {
            if (!dialog.isShowing()) return;
            // getIdentifier returns 0 when the platform has no such id. In that case the title
            // size is left unchanged.
            int identifier = a.getResources().getIdentifier("alertTitle", "id", "android");
            TextView view = identifier == 0 ? null : (TextView) dialog.findViewById(identifier);
            if (view != null) view.setTextSize(16);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The video flag wins over mime and extension. String.matches must match the whole extension,
     * so "ts" matches only "ts" and not "tsx". Checks run in order, so a video/ mime is classified
     * before any audio rule.
     */
    static String kindOf(String name, String mimeType, boolean video) {
        if (video) return "Video";
        String mime = DownloadType.mime(mimeType);
        String ext = DownloadType.ext(name);
        if (mime.startsWith("video/") || ext.matches("mp4|mkv|webm|mov|avi|3gp|m3u8|ts")) return "Video";
        if (mime.startsWith("audio/") || ext.matches("mp3|m4a|aac|wav|flac|ogg|opus")) return "Audio";
        if (mime.startsWith("image/") || ext.matches("jpg|jpeg|png|gif|webp|bmp|heic|heif|avif|svg")) return "Image";
        if (mime.equals("application/pdf") || ext.equals("pdf")) return "PDF";
        if (ext.equals("apk")) return "App";
        if (ext.matches("zip|rar|7z|gz|tar")) return "Archive";
        if (ext.matches("doc|docx|xls|xlsx|ppt|pptx|epub|txt|csv|rtf")) return "Document";
        return "File";
    }

    /**
     * "File" and any unknown kind fall back to the "download" icon.
     */
    static String kindIcon(String kind) {
        switch (kind) {
            case "Video":
                return "play";
            case "Audio":
                return "music";
            case "Image":
                return "image";
            case "PDF":
                return "file";
            case "App":
                return "apps";
            case "Archive":
                return "archive";
            case "Document":
                return "doc";
            default:
                return "download";
        }
    }

    /**
     * Runs action at most once. If active reports false, the dialog is dismissed and nothing runs.
     * A status-6 match counts as no duplicate.
     */
    void dupCheck(String url, EditText nameInput, boolean exclude, boolean video, Runnable action, AlertDialog dialog, BooleanSupplier active) {
        if (!active.getAsBoolean()) {
            dialog.dismiss();
            return;
        }
        DlCore.Item item = e.findDuplicate(url, DlEngine.clean(nameInput.getText().toString()), video, exclude);
        if (item == null || item.status == 6) {
            action.run();
            dialog.dismiss();
            return;
        }
        boolean finished = item.status == 3;
        MainActivity mainActivity = a;
        String str = item.name;
        AlertDialog.Builder builder = mainActivity.abItems("Already downloaded", str + (item.total > 0 ? "\n" + DlEngine.size(item.total) : "") + (!finished ? UiText.t("\nThis link is already in the list.") : ""));
        // Each labels array must stay index-aligned with its choice array below; which selects by
        // position.
        String[] labels = finished ? new String[]{"Open existing", "Replace", "Keep both", "Cancel"} : new String[]{"Show list", "Keep both", "Cancel"};
        builder.setItems(UiText.t(labels), (di, which) -> {
            if (!active.getAsBoolean()) {
                dialog.dismiss();
                return;
            }
            String choice = finished ? new String[]{"open", "replace", "both", "cancel"}[which] : new String[]{"list", "both", "cancel"}[which];
            if (choice.equals("open")) open(item);
            else if (choice.equals("list")) a.showHub(0);
            else if (choice.equals("replace")) {
                // The replacement only runs once the second dialog is confirmed.
                itemDialog("Replace existing download?", DownloadDiscard.discardText(a, item, true) + UiText.t(" The replacement runs only after this confirmation."), Arrays.asList("Keep existing", "Replace"), Arrays.asList(new Runnable[]{() -> {
                }, () -> {
                    Dl451.replacing(e, item);
                    action.run();
                    dialog.dismiss();
                }}), true);
                return;
            } else if (!choice.equals("both")) return;
            else {
                // Keep both records the URL with Dl451 before the new download is added.
                Dl451.keep(e, url);
                action.run();
            }
            dialog.dismiss();
        }).show();
    }

    /**
     * Single-download form. A null photo list takes the non-batch path.
     */
    void go(String url, String pageUrl, String quality, EditText nameInput, EditText hashInput, DlCore.Item previewItem, CheckBox headRetry, CheckBox wifiOnly, CheckBox basicHeaders, int rangeMode, long millis, boolean start, int segments) {
        go(url, pageUrl, quality, nameInput, hashInput, previewItem, headRetry, wifiOnly, basicHeaders, rangeMode, millis, start, segments, null);
    }

    void go(String url, String pageUrl, String quality, EditText nameInput, EditText hashInput, DlCore.Item item, CheckBox headRetry, CheckBox wifiOnly, CheckBox basicHeaders, int rangeMode, long millis, boolean start, int segments, List<DetectedMedia.Item> photos) {
        if (photos != null) {
            // Batch path. The hash is validated before anything is queued. An empty hash means no
            // check.
            if (!item.hash.isEmpty() && !DownloadReliability.sha256(item.hash)) {
                RabexToast.show(a, "That file check code isn't valid.", 1);
                return;
            }
            ArrayList<DlPhotoBatch.Entry> rows = new ArrayList<>();
            // The first row is always the main URL. Photos with no options are skipped, and only
            // their first option is used.
            rows.add(new DlPhotoBatch.Entry(url, item.mime, DlEngine.clean(nameInput.getText().toString())));
            for (DetectedMedia.Item photo : photos) {
                if (photo.options.isEmpty()) continue;
                DetectedMedia.Option option = photo.options.get(0);
                rows.add(new DlPhotoBatch.Entry(option.url, option.mime, DlEngine.clean(photo.downloadName)));
            }
            boolean retryChecked = headRetry.isChecked();
            boolean basicChecked = basicHeaders.isChecked();
            int[] added = DlPhotoBatch.run(rows, (candidate, name) -> {
                DlCore.Item active = e.findDuplicate(candidate, name, retryChecked, item.noNormalCookies);
                // An existing match counts as already in the list unless its status is 4.
                return active != null && active.status != 4;
            }, entry -> addBatchPhoto(pageUrl, quality, retryChecked, segments, basicChecked, rangeMode, millis, start, item, url, entry));
            // added holds [queued, already in list, failed], in that order.
            RabexToast.show(a, added[0] + UiText.t(millis > 0 ? " photos scheduled" : start ? " photos queued" : " photos added to queue") + ", " + added[1] + UiText.t(" already in list, ") + added[2] + UiText.t(" failed"), 1);
            a.refreshChips();
            return;
        }
        // MP3 output is refused for private downloads and when the first checkbox is ticked;
        // nothing is queued.
        if (item.desiredOutput.equals("mp3") && (item.noNormalCookies || headRetry.isChecked())) {
            RabexToast.show(a, "Private MP3 conversion is unavailable. Nothing queued.", 1);
            return;
        }
        // Rejected before perms() and before addOutput, so an invalid hash never creates an item.
        if (!item.hash.isEmpty() && !DownloadReliability.sha256(item.hash)) {
            hashInput.setBackground(RabexAppearance332.inputGlass(a, true));
            hashInput.setError(UiText.t("The file check code must be 64 letters and numbers (SHA-256). No download queued."));
            hashInput.requestFocus();
            RabexToast.show(a, "The file check code must be 64 letters and numbers (SHA-256). No download queued.", 1);
            return;
        }
        perms();
        VdOutputIntent output = item.desiredOutput.equals("mp3") ? VdOutputIntent.mp3(item.mp3Kbps) : VdOutputIntent.original();
        String name = DlEngine.clean(output.fileName(nameInput.getText().toString()));
        DlCore.Item download;
        try {
            // A probed item uses its resolved item.url instead of the typed url. The start flag is
            // only passed when no delay is set, so scheduled items wait.
            download = e.addOutput(item.probed ? item.url : url, pageUrl, quality, quality, name, item.mime, headRetry.isChecked(), segments == 1, basicHeaders.isChecked(), rangeMode, millis, start && millis == 0, item.noNormalCookies, segments, item.streamPlan, item.videoDownloaderPolicy, item.hash, item.desiredOutput.equals("mp3") ? VdOutputIntent.mp3(item.mp3Kbps) : VdOutputIntent.original());
        } catch (IllegalArgumentException e) {
            Log.w("RABEX", "download not queued", e);
            RabexToast.show(a, UiText.t("Couldn't add this download. Try again."), 1);
            return;
        }

        ArrayList<DlPhotoBatch.Entry> extraRows = new ArrayList<>();
        if (photos != null) for (DetectedMedia.Item photo : photos) {
            if (photo.options.isEmpty()) continue;
            DetectedMedia.Option option = photo.options.get(0);
            extraRows.add(new DlPhotoBatch.Entry(option.url, option.mime, DlEngine.clean(photo.downloadName.isEmpty() ? DlEngine.guessName(option.url, null, option.mime) : photo.downloadName)));
        }
        int[] photoCounts = DlPhotoBatch.run(extraRows, (candidate, photoName) -> {
            DlCore.Item active = e.findDuplicate(candidate, photoName, headRetry.isChecked(), headRetry.isChecked());
            return active != null && active.status == 3;
        }, entry -> addExtraPhoto(pageUrl, quality, headRetry, segments, basicHeaders, rangeMode, millis, start, item, entry));
        int queuedPhotos = photoCounts[0], skippedPhotos = photoCounts[1], failedPhotos = photoCounts[2];
        // Three cases. Immediate start gives "Queued · name", no delay without start gives "Added
        // to queue", and a positive delay gives "Scheduled · name".
        String message = start && millis == 0 ? a.tr("Queued") + " \u00b7 " + download.name : millis <= 0 ? a.tr("Added to queue") : a.tr("Scheduled") + " \u00b7 " + download.name;
        if (queuedPhotos > 0)
            message += " +" + queuedPhotos + " " + a.tr(queuedPhotos > 1 ? "photos" : "photo");
        if (skippedPhotos > 0) message += " \u00b7 " + skippedPhotos + " " + a.tr("already saved");
        if (failedPhotos > 0) message += " \u00b7 " + failedPhotos + " " + a.tr("failed");
        RabexToast.show(a, message, 0);
        a.refreshChips();
        if (item.videoDownloaderPolicy) VdTheme.added(a, download);
    }

    /**
     * Only the entry matching the main URL carries the hash; other photos get an empty hash. A
     * returned status of 4 is raised as an IOException.
     */
    private void addBatchPhoto(String pageUrl, String quality, boolean retryChecked, int segments, boolean basicChecked, int rangeMode, long millis, boolean start, DlCore.Item item, String originalUrl, DlPhotoBatch.Entry entry) throws Exception {
        if (e.addOutput(entry.url, pageUrl, quality, quality, entry.name, entry.mime, retryChecked, segments == 1, basicChecked, rangeMode, millis, start && millis == 0L, item.noNormalCookies, segments, "", true, entry.url.equals(originalUrl) ? item.hash : "", VdOutputIntent.original()).status == 4)
            throw new IOException("Photo could not be queued");
    }

    /**
     * An IllegalArgumentException from addOutput is rethrown as an IOException carrying its
     * message.
     */
    private void addExtraPhoto(String pageUrl, String quality, CheckBox headRetry, int segments, CheckBox basicHeaders, int rangeMode, long millis, boolean start, DlCore.Item item, DlPhotoBatch.Entry entry) throws Exception {
        try {
            e.addOutput(entry.url, pageUrl, quality, quality, entry.name, entry.mime, headRetry.isChecked(), segments == 1, basicHeaders.isChecked(), rangeMode, millis, start && millis == 0L, item.noNormalCookies, segments, item.streamPlan, item.videoDownloaderPolicy, "", item.desiredOutput.equals("mp3") ? VdOutputIntent.mp3(item.mp3Kbps) : VdOutputIntent.original());
        } catch (IllegalArgumentException ex) {
            throw new IOException("Not queued: " + ex.getMessage());
        }
    }

    void nsaAccess() {
        PlainPopupCard.present(a, a.ab(), "5G badge on downloads (optional)", "Android requires precise location access for serving-cell network state. Rabex reads only NR connection status and timestamp, not coordinates or cell IDs; none are saved or sent. Allow to try confirming NSA on your active data SIM. Device may still report unknown. Location permission is app-wide; Disable stops this feature but does not revoke the system grant. Skip leaves the current feature setting unchanged, without repeated prompts. Use Disable to turn it off. You can open this option again later.").setPositiveButton(UiText.t("Enable"), (x, y) -> {
            // The preference is written false first. It becomes true only when both permissions
            // are already granted; otherwise it stays off while the system prompt is shown.
            a.sp.edit().putBoolean("nsaEvidenceEnabled", false).apply();
            e.nsa.clear();
            if (a.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == 0 && a.checkSelfPermission("android.permission.READ_PHONE_STATE") == 0) {
                a.sp.edit().putBoolean("nsaEvidenceEnabled", true).apply();
                e.nsa.check();
                e.kick();
            } else
                a.requestPermissions(new String[]{"android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION", "android.permission.READ_PHONE_STATE"}, 7713);
        }).setNeutralButton(UiText.t("Disable"), (x, y) -> {
            // Disable turns the feature off and clears NSA state. Any granted permission stays
            // granted.
            a.sp.edit().putBoolean("nsaEvidenceEnabled", false).apply();
            e.nsa.clear();
            e.kick();
        }).setNegativeButton(UiText.t("Skip"), null).show();
    }

    void networkTypeAccess() {
        PlainPopupCard.present(a, a.ab(), "Show mobile network type", "Android may call this the Phone permission. This feature reads network type only, not your number or calls. Allow phone-state access to read the active data SIM network type for the live label and strict 5G check. No phone numbers or call history are read by this feature. Without access the label stays unknown and strict 5G waits. A carrier 5G icon can also mean NSA, which is not confirmed standalone NR.").setPositiveButton(UiText.t("Allow"), (x, y) -> a.requestPermissions(new String[]{"android.permission.READ_PHONE_STATE"}, 7710)).setNegativeButton(UiText.t("Not now"), null).show();
    }

    void recovery() {
        PlainPopupCard card = new PlainPopupCard(a, UiText.t("Retained download work"));
        card.note("Export copies files. Originals stay in app storage.").action("download", UiText.t("Stream recovery"), UiText.t("Retained files and export"), () -> {
            card.dialog.dismiss();
            streamRecovery();
        }).row("music", UiText.t("MP3 conversion"), UiText.t("Converted on this phone - 320 kbps")).action("play", UiText.t("Preview working files"), UiText.t("Keep old files and free a preview slot"), () -> {
            card.dialog.dismiss();
            (new VdPreviewRecoveryUi(this)).show();
        });
        card.show();
    }

    void mp3Recovery() {
        // The inventory and detail reads run off the UI thread. Results and errors are posted back
        // through a.ui.
        new Thread(() -> {
            try {
                List<File> inventory = VdMp3Retention.inventory(a.getFilesDir(), false);
                String[] labels = new String[inventory.size()];
                for (int i = 0; i < labels.length; i++) {
                    JSONObject d = VdMp3Retention.detail(a.getFilesDir(), inventory.get(i));
                    // Each label reads "name | source size | file name", with "Conversion" used
                    // when the name is missing.
                    labels[i] = d.optString("name", "Conversion") + " | source " + DlEngine.size(d.optLong("sourceBytes")) + " | " + inventory.get(i).getName();
                }
                a.ui.post(() -> a.listSheet("Public MP3 conversion files", "Catalogs can repeat the same source after retries. Export includes known source, MP3 work file and journals only. Stream segment folders and published output are not copied. Bytes remain until app data is cleared or the app is uninstalled.", labels, index -> a.listSheet("Export conversion files", "A copy can contain the original video/audio and conversion journals. Select a destination you trust. No restore/import or playback guarantee.", new String[]{"Choose export destination", "Keep files"}, choice -> {
                    // Index 0 is "Choose export destination". Any other choice keeps the files and
                    // does nothing.
                    if (choice != 0) return;
                    // Set before launching the picker so the result for 7788 can find the file. It
                    // is cleared again if no activity can handle CREATE_DOCUMENT.
                    a.pendingStreamRecoveryExport = inventory.get(index);
                    Intent intent = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/zip").putExtra("android.intent.extra.TITLE", "RABEX-mp3-work.zip");
                    try {
                        a.startActivityForResult(intent, 7788);
                    } catch (Exception ex) {
                        a.pendingStreamRecoveryExport = null;
                        RabexToast.show(a, "No export destination available; source kept", 1);
                    }
                })));
            } catch (Exception ex) {
                a.ui.post(() -> a.infoSheet("download", -16221953, "Conversion files unavailable", ex.getMessage()));
            }
        }, "mp3-retention-inventory").start();
    }

    void streamRecovery() {
        new Thread(() -> {
            try {
                List<File> items = StreamRecovery.inventory(e.recoveryRoot());
                String[] labels = new String[items.size()];
                long totalContainer = 0;
                for (int i = 0; i < labels.length; i++) {
                    File ledger = items.get(i);
                    // Active bytes are measured against the app's "dl" folder, apart from the
                    // container size.
                    long container = StreamRecovery.bytes(ledger), active = StreamRecovery.activeBytes(new File(a.getFilesDir(), "dl"), ledger);
                    totalContainer += container;
                    String phase = StreamRecovery.detail(ledger).optString("phase");
                    // Any phase other than "restored" or "complete", including an empty one, is
                    // labelled incomplete.
                    labels[i] = ledger.getName() + " | container " + DlEngine.size(container) + " | active sources " + DlEngine.size(active) + " | " + phase + (phase.equals("restored") ? " (metadata only; payload restored)" : phase.equals("complete") ? " (complete retained copy)" : " (incomplete; export disabled)");
                }
                // Copied into a final local so the posted lambda can capture it.
                long total = totalContainer;
                a.ui.post(() -> a.listSheet("Retained stream recovery", DlEngine.size(total) + " in retained containers (includes ledgers). Active-source bytes shown separately; totals may repeat shared sources. No automatic expiry; open a kept copy to delete it. Export makes a copy. Restore never overwrites active data; older/removed rows may be export-only.", labels, index -> recoveryActions(items.get(index))));
            } catch (Exception ex) {
                a.ui.post(() -> a.infoSheet("download", -16221953, "Recovery unavailable", ex.getMessage()));
            }
        }, "recovery-inventory").start();
    }
}
