/*
 * Shows a sheet with one label per photo option of a detected item, then a popup for the chosen
 * source offering Analyze, Review download and Back. Each callback re-checks ui.current against
 * the captured tab, WebView, generation and URL, and calls ui.stale instead of acting when that
 * check fails. Analyze (through its callback) and Back both return to this sheet by calling show
 * again with the same arguments.
 */
package com.privonex.ucturbo;

import android.webkit.WebView;

/** Lists the page-supplied photo sources of an Instagram post and starts a single photo download. */
final class VdPhotoUi {
    static void show(MediaQualityUi ui, DetectedMedia.Item item, MainActivity.Tab tab, WebView webView,
            long generation, String url, String ua, boolean pageIncognito) {
        MainActivity activity = ui.activity;
        // Nothing is shown if the page state has already changed before the sheet opens.
        if (!ui.current(tab, webView, generation, url)) return;
        String[] labels = new String[item.options.size()];
        for (int index = 0; index < labels.length; index++) {
            DetectedMedia.Option option = item.options.get(index);
            // Without a reported MIME the label omits the size even when one is known; with a MIME
            // and size -1, option 0 reads Photo source 1 - <mime> / size unknown.
            labels[index] = "Photo source " + (index + 1) + " - "
                    + (option.reportedMime.isEmpty() ? "Size not known yet" : option.reportedMime
                    + " / " + (option.reportedSize < 0 ? "size unknown" : DlEngine.size(option.reportedSize)));
        }
        activity.listSheet("Instagram photo sources",
                "Exact post's page-supplied photo candidates. These are not video qualities, original resolution or converted files. No download queued.",
                labels, source -> {
            if (!ui.current(tab, webView, generation, url)) {
                ui.stale();
                return;
            }
            DetectedMedia.Option chosen = item.options.get(source);
            PlainPopupCard.present(activity, activity.newAb(), "Photo download",
                    "Analyze first using the existing network choice. Server image format is required; URL suffix and page dimensions are not proof. Final name/save/network confirmation follows, one selected file only.")
                    .setNeutralButton(UiText.t("Analyze source"), (dialog, which) -> ui.analyze(chosen, tab, webView,
                            generation, url, ua, pageIncognito,
                            () -> show(ui, item, tab, webView, generation, url, ua, pageIncognito)))
                    .setPositiveButton(UiText.t("Review download"), (dialog, which) -> {
                        if (!ui.current(tab, webView, generation, url)) {
                            ui.stale();
                            return;
                        }
                        // Review is refused until analysis has set a MIME that VdPhotoSource maps
                        // to a file extension; the popup closes and nothing is queued.
                        if (VdPhotoSource.extension(chosen.reportedMime).isEmpty()) {
                            activity.infoSheet("info", -16221953, "Analyze photo first",
                                    "Select Analyze source, then choose the same source again after verified image server metadata appears. No download created.");
                            return;
                        }
                        // The download name is derived from the chosen URL and MIME just before
                        // startDownload uses the item.
                        item.downloadName = VdPhotoSource.suggestedName(chosen.url, chosen.reportedMime);
                        ui.startDownload(item, chosen, tab, webView, generation, url, ua, pageIncognito, null);
                    })
                    .setNegativeButton(UiText.t("Back"), (dialog, which) -> show(ui, item,
                            tab, webView, generation, url, ua, pageIncognito))
                    .show();
        });
    }
}
