/*
 * Handles links the user pastes into the video downloader and sends each one down one of several
 * paths. Some links go to the downloader body, some open as a direct media review, some are handed
 * to a YouTube or X/Twitter resolver, and the rest are loaded in a tab and scanned. The tab path
 * is open(), which waits for finished(), downloadResponse() or failed(); the fields pending,
 * completed and generation keep its delayed callbacks from acting twice or late. The in-place path
 * is openInPlace(), which resolves the source and then runs sizesInPlace() to HEAD-probe option
 * sizes on a worker thread before calling InlineResult.ready. The in-place path keeps its own
 * state (inPlace, youtube, twitter, sizeGeneration, fetchTab), and cancelInPlace() tears all of it
 * down.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.SystemClock;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Toast;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * Holds a single MainActivity and is driven from its UI thread, apart from the size-probe worker
 * started in sizesInPlace, which touches only sizeSocket and reads sizeChecking and
 * sizeGeneration.
 */
final class VdPasteUi {
    final MainActivity activity;
    /**
     * Becomes true once the current page scan has ended by timeout, finish or failure, so the
     * other delayed callbacks for that scan return without acting.
     */
    boolean completed;
    /**
     * Raised by every open() and by every failed() on the pending tab; delayed callbacks capture
     * it and stop when it no longer matches.
     */
    long generation;

    VdPasteUi(MainActivity activity) {
        this.activity = activity;
    }

    void entry() {
        // A page scan still waiting is abandoned first, so its later finish or timeout callbacks
        // find a changed generation and do nothing.
        if (pending != null) failed(pending);
        VdBodyUi.show(activity);
    }

    void diagnostics() {
    }

    /**
     * Fills the field with the first clipboard item if Feat451.pasteUrl accepts it as a link, and
     * otherwise shows a toast; a missing clip or zero items leaves the field untouched.
     */
    void clipboard(EditText field) {
        try {
            ClipboardManager manager = (ClipboardManager)
                    activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (manager != null && manager.hasPrimaryClip()) {
                ClipData clip = manager.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    // Only item 0 is read; an empty result from pasteUrl means the clip text is
                    // not a usable HTTP or HTTPS link.
                    String text = Feat451.pasteUrl(clip.getItemAt(0).getText());
                    if (!text.isEmpty()) {
                        field.setText(text);
                        // Puts the caret after the pasted text and drops focus.
                        field.setSelection(field.length());
                        field.clearFocus();
                    } else {
                        RabexToast.show(activity,
                                "Clipboard has no complete HTTP or HTTPS link", Toast.LENGTH_SHORT);
                    }
                }
            }
        } catch (RuntimeException e) {
            // Clipboard access can throw on some devices or when access is denied, so any
            // RuntimeException ends in a toast instead of a crash.
            RabexToast.show(activity,
                    "Clipboard not accessible; paste manually", Toast.LENGTH_SHORT);
        }
    }

    void paste() { entry(); }

    void open(String raw) {
        String site = Feat451.pasteUrl(raw);
        if (site.isEmpty()) {
            RabexToast.show(activity, "Enter a complete HTTP or HTTPS link", Toast.LENGTH_LONG);
            return;
        }
        // YouTube and googlevideo hosts go to the downloader body with the link prefilled. This
        // check runs before the mode checks below, so such links are routed even in private or
        // locked states.
        String host = activity.hostOf(site).toLowerCase(Locale.ROOT);
        if (host.equals("youtube.com") || host.endsWith(".youtube.com")
                || host.equals("youtu.be") || host.equals("googlevideo.com")
                || host.endsWith(".googlevideo.com")) {
            VdBodyUi.show(activity, "", site);
            return;
        }
        if (activity.privateWorldActive || activity.lockShowing || activity.motionPaused) {
            RabexToast.show(activity,
                    "Unlock and return to Normal Mode before pasting a link", Toast.LENGTH_LONG);
            return;
        }
        // cur is bounds-checked before activity.tab() is called, and private tabs are refused
        // because the page scan below opens only in normal mode.
        if (activity.cur >= 0 && activity.cur < activity.tabs.size()
                && activity.tab().incognito) {
            RabexToast.show(activity,
                    "Use Media on current page for a private tab. Paste link opens only in Normal Mode.",
                    Toast.LENGTH_LONG);
            return;
        }
        // A URL whose format DetectedMedia already recognizes needs no page load and goes straight
        // to review in the current tab.
        if (!DetectedMedia.format(site).isEmpty()) {
            showDirect(site);
            return;
        }
        // Open the page in a new tab; the media it exposes is collected once it finishes loading.
        activity.prepareExternalBrowser();
        // The new tab is appended and made current before openUrl, and pending records it so
        // finished(), downloadResponse() and failed() can tell it is the tab being scanned.
        MainActivity.Tab tab = new MainActivity.Tab();
        activity.tabs.add(tab);
        activity.cur = activity.tabs.size() - 1;
        pending = tab;
        completed = false;
        // The pre-incremented generation is captured for the 30-second timeout below; any later
        // open() or failed() makes the captured token stale.
        long token = ++generation;
        tab.vdPastePending = true;
        try {
            activity.openUrl(site);
        } catch (RuntimeException e) {
            failed(tab);
            activity.tabs.remove(tab);
            activity.cur = Math.max(0, activity.tabs.size() - 1);
            activity.showTab(activity.cur);
            RabexToast.show(activity, "Could not open pasted link", Toast.LENGTH_LONG);
            return;
        }
        RabexToast.show(activity, "Opening page to find exposed media", Toast.LENGTH_SHORT);
        activity.ui.postDelayed(() -> {
            // Fires only for the same scan, still pending and not yet completed. It clears the
            // scan state, but the card appears only if the tab is still on screen and the app is
            // neither locked nor paused.
            if (token != generation || completed || pending != tab) return;
            tab.vdPastePending = false;
            completed = true;
            pending = null;
            if (!activity.motionPaused && !activity.lockShowing && activity.tabs.contains(tab)
                    && activity.tab() == tab) {
                PlainPopupCard card = new PlainPopupCard(activity,
                        UiText.t("Page scan not ready"));
                card.row("clock", "Page remains open",
                        "The page did not finish within 30 seconds.")
                .note("When loaded, use Video Downloader > Media on current page. "
                        + "Nothing was downloaded.");
                card.builder.setPositiveButton(UiText.t("Done"), null);
                card.show();
            }
        }, 30000L);
    }

    /**
     * Same as the two-argument form with an empty MIME type, which leaves the media type for the
     * review step to work out.
     */
    void showDirect(String mediaUrl) { showDirect(mediaUrl, ""); }

    void showDirect(String mediaUrl, String mime) {
        // Does nothing without a valid current tab. A tab with no WebView gets one loaded with
        // about:blank, is shown, and the call is retried 300 ms later once the view exists.
        if (activity.cur < 0 || activity.cur >= activity.tabs.size()) return;
        MainActivity.Tab tab = activity.tab();
        if (tab.wv == null) {
            tab.wv = activity.makeWebView(tab);
            tab.url = "about:blank";
            if (tab.wv.getUrl() == null) tab.wv.loadUrl("about:blank");
            activity.showTab(activity.cur);
            activity.ui.postDelayed(() -> showDirect(mediaUrl), 300L);
            return;
        }
        // Wraps the URL as one item with one option and hands it to the quality sheet together
        // with the tab's permission epoch, URL, user agent and incognito flag.
        DetectedMedia.Item item = new DetectedMedia.Item();
        item.title = "Pasted media link";
        item.poster = "";
        DetectedMedia.Option option = new DetectedMedia.Option();
        option.url = mediaUrl;
        option.mime = mime;
        option.reportedMime = mime;
        option.label = "Pasted source";
        option.kind = "link";
        item.options.add(option);
        activity.mediaQuality().show(
                item, tab, tab.wv, tab.permissionEpoch, tab.url,
                tab.wv.getSettings().getUserAgentString(), tab.incognito);
    }

    void finished(MainActivity.Tab tab, WebView source, String url) {
        // Only the pending scan tab, still flagged and not completed, proceeds; page loads in
        // other tabs are ignored.
        if (pending != tab || !tab.vdPastePending || completed) return;
        long token = generation;
        // The generation and the tab's permission epoch are captured now, and the page is given
        // 500 ms to settle before its media is collected.
        long scope = tab.permissionEpoch;
        activity.ui.postDelayed(() -> {
            if (token != generation || pending != tab || completed) {
                return;
            }
            // current() is checked before the state is cleared. The scan ends either way, but
            // media is collected only if the tab still shows the same page in the same permission
            // epoch.
            boolean current = activity.mediaQuality().current(tab, source, scope, url);
            tab.vdPastePending = false;
            pending = null;
            completed = true;
            if (current) {
                activity.mediaQuality().collect(tab, true, true);
            }
        }, 500L);
    }

    /**
     * Returns true when the file response belonged to one of this class's flows, either an
     * in-place resolve or a pending page scan, and false for unrelated tabs.
     */
    boolean downloadResponse(MainActivity.Tab tab, String url, String rawMime) {
        if (inPlace != null && inPlace.tab == tab) {
            // The status sink is copied first because cancelInPlace sets inPlaceStatus to null and
            // posts its own cancel message; this message then follows.
            Consumer<String> safeStatus = inPlaceStatus;
            cancelInPlace();
            if (safeStatus != null) {
                safeStatus.accept("Source returned a file response. Review a direct media link; nothing downloaded.");
            }
            return true;
        }
        if (pending != tab || !tab.vdPastePending) return false;
        // The pending scan ends here. The response is offered as direct media only if it is audio,
        // video, an HLS playlist (a type containing mpegurl) or a DASH manifest (dash+xml), and
        // only while its tab is on screen and the app is unlocked.
        failed(tab);
        if (activity.tab() == tab && !activity.motionPaused && !activity.lockShowing) {
            String mime = DetectedMedia.mimeToken(rawMime);
            if (mime.startsWith("video/") || mime.startsWith("audio/")
                    || mime.contains("mpegurl") || mime.contains("dash+xml")) {
                showDirect(url, mime);
            } else {
                PlainPopupCard card = new PlainPopupCard(activity,
                        UiText.t("Not a supported media link"));
                card.row("info", "No verified media",
                        "This response is not a verified video, audio or stream manifest.")
                .note("Use Download Manager for other files.");
                card.builder.setPositiveButton(UiText.t("Done"), null);
                card.show();
            }
        }
        return true;
    }

    void openInPlace(String raw, BooleanSupplier active, Consumer<String> status,
                     InlineResult result) {
        // Any earlier in-place resolve, size probe or fetch tab is cancelled first, so at most one
        // in-place request runs at a time.
        cancelInPlace();
        String site = Feat451.pasteUrl(raw);
        if (site.isEmpty()) { status.accept(UiText.t("Enter a complete HTTP or HTTPS link")); return; }
        String linkHost = activity.hostOf(site).toLowerCase(Locale.ROOT);
        // YouTube page links go to VdYoutubeSource before any mode checks. A constructor or start
        // failure is reported as an unsupported source.
        if (linkHost.equals("youtube.com") || linkHost.endsWith(".youtube.com")
                || linkHost.equals("youtu.be")) {
            try {
                inPlaceStatus = status;
                youtube = new VdYoutubeSource(activity, site, active, status, result);
                youtube.start();
            } catch (Exception e) {
                status.accept("Unsupported public YouTube source. Nothing queued.");
            }
            return;
        }
        // Temporary googlevideo URLs are refused; only the original YouTube page link is accepted.
        if (linkHost.equals("googlevideo.com") || linkHost.endsWith(".googlevideo.com")) {
            status.accept("Paste the original YouTube page link, not a temporary source URL.");
            return;
        }
        if (VdTwitterSource.matches(linkHost)) {
            // X/Twitter needs an anchor tab. VdIntakeAnchor.index picks an existing tab or returns
            // a negative index, and in that case a fresh Tab is made but added to the list only
            // after it passes the usable check, so a refused link leaves the tab list unchanged.
            if (!active.getAsBoolean() || activity.privateWorldActive
                    || activity.lockShowing || activity.motionPaused) {
                status.accept("Use unlocked Normal Mode. Nothing downloaded.");
                return;
            }
            int index = VdIntakeAnchor.index(activity.cur, activity.tabs.size());
            MainActivity.Tab anchor;
            if (index < 0) {
                anchor = new MainActivity.Tab();
            } else {
                anchor = activity.tabs.get(index);
            }
            if (!VdIntakeAnchor.usable(active.getAsBoolean(), activity.privateWorldActive,
                    activity.lockShowing, activity.motionPaused, anchor.incognito,
                    anchor.localDocument)) {
                status.accept("Use an unlocked normal browser tab. Nothing downloaded.");
                return;
            }
            if (index < 0) {
                activity.tabs.add(anchor);
                index = 0;
            }
            activity.cur = index;
        }
        // The general checks below apply to every remaining link, and to X/Twitter links after the
        // anchor tab has been made current.
        if (activity.cur < 0 || activity.cur >= activity.tabs.size()) {
            status.accept("Open a browser tab first. Nothing downloaded."); return;
        }
        if (activity.privateWorldActive || activity.lockShowing || activity.motionPaused
                || activity.tab().incognito) {
            status.accept("Use unlocked Normal Mode. Nothing downloaded.");
            return;
        }
        // A link in a recognized media format skips page resolution and goes straight to size
        // probing against the current tab's WebView.
        if (!DetectedMedia.format(site).isEmpty()) {
            MainActivity.Tab tab = activity.tab();
            if (tab.wv == null) {
                status.accept("Open a normal browser tab first. Nothing downloaded.");
                return;
            }
            DetectedMedia.Item item = new DetectedMedia.Item();
            item.title = "Pasted media";
            item.poster = "";
            DetectedMedia.Option option = new DetectedMedia.Option();
            option.url = site;
            option.mime = "";
            option.label = "Pasted source";
            option.kind = "link";
            item.options.add(option);
            sizesInPlace(Collections.singletonList(item), tab, tab.wv, tab.permissionEpoch,
                    tab.url, tab.wv.getSettings().getUserAgentString(), active, status, result);
            return;
        }
        if (activity.t9().blocked(site)) {
            status.accept("Source blocked by your site settings. Nothing downloaded.");
            return;
        }
        if (VdTwitterSource.matches(linkHost)) {
            inPlaceStatus = status;
            // The one-element array lets the anonymous callback compare itself with the twitter
            // field. Callbacks from a cancelled or superseded request then see a different
            // instance and return.
            final VdTwitterSource[] rq = {null};
            try {
                rq[0] = new VdTwitterSource(activity, site, active, new VdPageResolver.Result() {
                    @Override public void ready(List<DetectedMedia.Item> items, MainActivity.Tab tab,
                            WebView wv, long epoch, String sourceUrl, String ua) {
                        // A successful result clears the request and its status sink before
                        // probing sizes. Probing is skipped if the presentation is no longer
                        // current.
                        if (twitter != rq[0] || !active.getAsBoolean()) return;
                        twitter = null;
                        inPlaceStatus = null;
                        status.accept("Review source. Nothing downloaded yet.");
                        // The presentation may have been replaced meanwhile; probe only if still current.
                        if (!activity.mediaQuality().current(tab, wv, epoch, sourceUrl)) return;
                        sizesInPlace(items, tab, wv, epoch, sourceUrl, ua, active, status, result);
                    }
                    @Override public void unavailable(String message) {
                        if (twitter != rq[0]) return;
                        twitter = null;
                        inPlaceStatus = null;
                        status.accept(message);
                    }
                });
            } catch (IOException e) {
                // The VdTwitterSource constructor signals a link that is not a specific post with
                // IOException.
                status.accept("Paste a direct link to a specific X/Twitter post. Nothing queued.");
                return;
            }
            MainActivity.Tab tab = activity.tab();
            twitter = rq[0];
            status.accept("Finding video. Nothing downloaded yet.");
            // twitter is assigned before start(), so a callback that arrives synchronously already
            // passes the identity check.
            twitter.start(tab);
            return;
        }
        if (VdTera450.matches(linkHost)) {
            status.accept("TeraBox links aren't supported in Rabex Browser yet. Nothing queued.");
            return;
        }
        if (linkHost.equals("t.me") || linkHost.equals("telegram.me")) {
            status.accept(Vd450.TELEGRAM_NO);
            return;
        }
        MainActivity.Tab previous = activity.tab();
        // The generic path loads the page in a new current tab. fetchTab and fetchPrevious record
        // it so closeFetchTab can remove it later and return to the tab that was showing.
        MainActivity.Tab tab = new MainActivity.Tab();
        activity.tabs.add(tab);
        activity.cur = activity.tabs.size() - 1;
        fetchTab = tab;
        fetchPrevious = previous;
        try {
            activity.openUrl(site);
            // openUrl must leave the new tab with a WebView and still current; otherwise the
            // exception sends control to the cleanup in the catch block.
            if (tab.wv == null || !activity.tabs.contains(tab) || activity.tab() != tab)
                throw new IllegalStateException("Source renderer unavailable");
            tab.wv.getSettings().setMediaPlaybackRequiresUserGesture(true);
            final boolean igTarget = VdInstagramUi.matches(site);
            final VdPageResolver[] request = {null};
            inPlaceStatus = status;
            // Same identity pattern as the X/Twitter request, checked against the inPlace field,
            // which is assigned just before start().
            request[0] = new VdPageResolver(activity, tab, site, active, new VdPageResolver.Result() {
                @Override public void ready(List<DetectedMedia.Item> items, MainActivity.Tab resultTab,
                                             WebView wv, long epoch, String sourceUrl, String ua) {
                    if (inPlace != request[0] || !active.getAsBoolean()) return;
                    inPlace = null;
                    inPlaceStatus = null;
                    if (igTarget) {
                        // Instagram: photos go straight to download; videos continue to source review.
                        List<DetectedMedia.Item> photos = photoItems(items);
                        List<DetectedMedia.Item> videos = videoItems(items);
                        if (!photos.isEmpty()) {
                            // The video step rechecks that the request is still active, the mode
                            // is normal and the page is current, because it may run later as the
                            // afterSet callback of the photo download.
                            Runnable videoStep = () -> {
                                if (videos.isEmpty() || !active.getAsBoolean()
                                        || activity.privateWorldActive || resultTab.incognito) return;
                                if (!activity.mediaQuality().current(resultTab, wv, epoch, sourceUrl)) {
                                    return;
                                }
                                status.accept("Review the video source below. "
                                        + "Videos are not downloaded yet.");
                                sizesInPlace(videos, resultTab, wv, epoch, sourceUrl, ua, active,
                                        status, result);
                            };
                            // directPhotos gets the video step only when videos exist. When it
                            // returns false (no reviewable photo) the video step runs at once
                            // instead.
                            if (directPhotos(photos, resultTab, wv, epoch, sourceUrl, ua, status,
                                    videos.isEmpty() ? null : videoStep)) return;
                            videoStep.run();
                            return;
                        }
                        if (!videos.isEmpty()) {
                            status.accept("Review source. Nothing downloaded yet.");
                            if (!activity.mediaQuality().current(resultTab, wv, epoch, sourceUrl)) {
                                return;
                            }
                            sizesInPlace(videos, resultTab, wv, epoch, sourceUrl, ua, active,
                                    status, result);
                        }
                        return;
                    }
                    status.accept("Review source. Nothing downloaded yet.");
                    if (!activity.mediaQuality().current(resultTab, wv, epoch, sourceUrl)) return;
                    sizesInPlace(items, resultTab, wv, epoch, sourceUrl, ua, active, status, result);
                }
                @Override public void unavailable(String message) {
                    if (inPlace != request[0]) return;
                    inPlace = null;
                    inPlaceStatus = null;
                    status.accept(message);
                }
            });
            inPlace = request[0];
            status.accept("Finding video. Nothing downloaded yet.");
            inPlace.start();
        } catch (RuntimeException e) {
            // Cleanup destroys the half-made WebView and removes the tab. cur returns to the
            // previous tab's index, or 0 if that tab is gone, since indexOf gives -1.
            if (tab.wv != null) {
                tab.wv.stopLoading();
                WebViewLife445.destroy(tab, tab.wv);
            }
            activity.tabs.remove(tab);
            activity.cur = Math.max(0, activity.tabs.indexOf(previous));
            activity.showTab(activity.cur);
            status.accept("Could not resolve source. Nothing downloaded.");
        }
    }

    /** Items whose options are all images. */
    List<DetectedMedia.Item> photoItems(List<DetectedMedia.Item> items) {
        // An item with no options never counts as a photo; one non-image option also excludes it.
        ArrayList<DetectedMedia.Item> out = new ArrayList<>();
        for (DetectedMedia.Item item : items) {
            boolean photo = !item.options.isEmpty();
            for (DetectedMedia.Option option : item.options) {
                if (!"image".equals(option.kind)) photo = false;
            }
            if (photo) out.add(item);
        }
        return out;
    }

    List<DetectedMedia.Item> videoItems(List<DetectedMedia.Item> items) {
        // One option of kind video is enough to include the item, even if its other options are
        // images.
        ArrayList<DetectedMedia.Item> out = new ArrayList<>();
        for (DetectedMedia.Item item : items) {
            boolean video = false;
            for (DetectedMedia.Option option : item.options) {
                if ("video".equals(option.kind)) video = true;
            }
            if (video) out.add(item);
        }
        return out;
    }

    /** Image MIME type from the URL path's extension ("" when the format is not recognized). */
    static String photoMime(String url) {
        // The query string is cut off before the extension is read, so "a/b.JPG?w=1" gives
        // extension "jpg" and returns "image/jpeg". A path with no dot returns an empty string.
        int query = url.indexOf('?');
        String path = query >= 0 ? url.substring(0, query) : url;
        int dot = path.lastIndexOf('.');
        if (dot < 0) return "";
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "webp": return "image/webp";
            case "heic": return "image/heic";
            case "heif": return "image/heif";
            case "avif": return "image/avif";
            default: return "";
        }
    }

    /** One confirmation downloads the whole reviewed Instagram photo set. */
    boolean directPhotos(List<DetectedMedia.Item> photos, MainActivity.Tab tab, WebView wv,
                                 long epoch, String sourceUrl, String userAgent,
                                 Consumer<String> status, Runnable afterSet) {
        // Each photo item is reduced to its single largest option, and items whose chosen URL has
        // no recognized image extension are counted as skipped. Returns false only when nothing is
        // left to download, and in that case it reports the result itself.
        ArrayList<DetectedMedia.Item> reviewable = new ArrayList<>();
        boolean referenceKnown = true;
        int unsupported = 0;
        for (DetectedMedia.Item item : photos) {
            DetectedMedia.Option pick = null;
            for (DetectedMedia.Option option : item.options) {
                // Largest listed candidate wins; ties keep the first.
                if (pick == null || (long) option.width * option.height
                        > (long) pick.width * pick.height) pick = option;
            }
            String mime = pick == null ? "" : photoMime(pick.url);
            if (mime.isEmpty()) { unsupported++; continue; }
            // referenceKnown turns false if any chosen option lacks positive dimensions, which
            // switches the status wording to say some picks were first page candidates.
            if (pick.width <= 0 || pick.height <= 0) referenceKnown = false;
            pick.mime = mime;
            // The item's other options are discarded, so the download sheet sees exactly the
            // chosen source.
            item.options.clear();
            item.options.add(pick);
            item.downloadName = VdPhotoSource.suggestedName(pick.url, mime);
            reviewable.add(item);
        }
        String reference = referenceKnown ? "largest listed source each"
                : "largest known-dimension source; first page candidate where dimensions unknown";
        String factNote = unsupported > 0
                ? " " + unsupported + " skipped: no supported image source." : "";
        if (reviewable.isEmpty()) {
            status.accept("No downloadable Instagram photo found on this page. Nothing queued.");
            return false;
        }
        // The first reviewable photo drives the confirmation and the rest ride along as trailing
        // items, so one confirmation with one set of settings covers the whole set. afterSet runs
        // after that set.
        ArrayList<DetectedMedia.Item> trailing =
                new ArrayList<>(reviewable.subList(1, reviewable.size()));
        DetectedMedia.Item first = reviewable.get(0);
        activity.mediaQuality().startDownloadPhotos(first, first.options.get(0), trailing,
                tab, wv, epoch, sourceUrl, userAgent, false, afterSet);
        status.accept((reviewable.size() == 1 ? "Photo ready - confirm Download to save it. "
                : reviewable.size() + " photos ready - confirm Download once; "
                        + "the same settings apply to all. ")
                + reference + ". Format from CDN link; server metadata unverified." + factNote);
        return true;
    }

    /**
     * Receives the probed items together with the page context they came from; sizesInPlace passes
     * true for sizeKnown.
     */
    interface InlineResult {
        void ready(List<DetectedMedia.Item> items, MainActivity.Tab pageTab, WebView pageView,
                   long epoch, String sourceUrl, String userAgent, boolean sizeKnown);
    }

    /**
     * Volatile because the probe worker reads it through the supported check while the UI thread
     * clears it.
     */
    volatile boolean sizeChecking;
    /**
     * Raised by each sizesInPlace and each cancelInPlace; probe tokens compare against it to
     * detect that they have been superseded.
     */
    long sizeGeneration;
    /**
     * The HEAD connection now running, exposed so the UI-thread watchdog and cancelInPlace can
     * disconnect it and unblock the worker.
     */
    volatile DownloadConnection sizeSocket;
    VdPageResolver inPlace;
    Consumer<String> inPlaceStatus;
    MainActivity.Tab fetchTab;
    MainActivity.Tab fetchPrevious;
    /**
     * Receives (progress, total) from work(); when it is null, progress is not reported.
     */
    BiConsumer<Integer, Integer> fetchWork;
    VdInlineUi inlineView;
    VdYoutubeSource youtube;
    VdTwitterSource twitter;

    void sizesInPlace(List<DetectedMedia.Item> items, MainActivity.Tab tab, WebView wv,
                              long epoch, String sourceUrl, String ua, BooleanSupplier active,
                              Consumer<String> status, InlineResult result) {
        // Every option's reportedSize is reset, but at most 40 options are probed. Progress totals
        // count options plus one, so 3 options report 1/4, then 2/4 through 4/4.
        inPlaceStatus = status;
        long token = ++sizeGeneration;
        sizeChecking = true;
        // All probing for this call must end within 45 seconds of elapsed realtime.
        long deadline = SystemClock.elapsedRealtime() + 45_000L;
        ArrayList<DetectedMedia.Option> options = new ArrayList<>();
        for (DetectedMedia.Item item : items) {
            for (DetectedMedia.Option option : item.options) {
                // Unknown size must not retain any value from an earlier generation.
                option.reportedSize = -1L;
                if (options.size() < 40) options.add(option);
            }
        }
        DlCore.Item sizePolicy = new DlCore.Item();
        sizePolicy.videoDownloaderPolicy = true;
        sizePolicy.networkMode = 0;
        // Probing continues only while this generation is current and the page, mode, network and
        // site settings still allow it.
        BooleanSupplier supported = Dlx451.safe(() -> sizeChecking && token == sizeGeneration
                && active.getAsBoolean() && !activity.privateWorldActive && !tab.incognito
                && !activity.motionPaused && !activity.lockShowing
                && activity.mediaQuality().current(tab, wv, epoch, sourceUrl)
                && activity.dl().e.online() && activity.dl().e.networkBlock(sizePolicy).isEmpty()
                && !activity.t9().blocked(sourceUrl)
                && activity.siteInt(activity.hostOf(sourceUrl), "dlPerm", 1) != 2);
        status.accept("Formats ready. Checking source sizes...");
        work(1, options.size() + 1);
        Runnable[] watchdog = new Runnable[1];
        // Disconnect the running probe once checks are no longer allowed or the deadline passes.
        watchdog[0] = () -> {
            if (!sizeChecking || token != sizeGeneration) return;
            if (!supported.getAsBoolean() || SystemClock.elapsedRealtime() >= deadline) {
                DownloadConnection socket = sizeSocket;
                if (socket != null) socket.disconnect();
            }
            activity.ui.postDelayed(watchdog[0], 100L);
        };
        activity.ui.post(watchdog[0]);
        new Thread(() -> {
            // Keyed by identity, so separate Option objects stay distinct. Results reach the
            // options only in the UI-thread post at the end, so the worker never writes option
            // fields.
            IdentityHashMap<DetectedMedia.Option, Long> found = new IdentityHashMap<>();
            IdentityHashMap<DetectedMedia.Option, String> foundMimes = new IdentityHashMap<>();
            int completed = 0;
            for (DetectedMedia.Option option : options) {
                if (!supported.getAsBoolean()) break;
                DownloadConnection connection = null;
                try {
                    // Streams, blocked URLs and any option reached after the deadline are skipped
                    // without a request, but the finally block still counts them toward progress.
                    if (option.stream()
                            || activity.t9().blocked(option.url)
                            || SystemClock.elapsedRealtime() >= deadline) continue;
                    connection = new DownloadConnection(new URL(option.url), true);
                    if (!supported.getAsBoolean()) {
                        connection.disconnect();
                        break;
                    }
                    sizeSocket = connection;
                    connection.setRequestMethod("HEAD");
                    connection.setConnectTimeout(8_000);
                    connection.setReadTimeout(8_000);
                    connection.setRequestProperty("User-Agent", "RABEX-Media-Analysis/1.0");
                    connection.setRequestProperty("Accept-Encoding", "identity");
                    int responseCode = connection.getResponseCode();
                    String contentType = DetectedMedia.mimeToken(connection.getContentType());
                    // Only a positive verified length is recorded. A failed check leaves the
                    // option absent from found, so its size stays unknown (-1).
                    long length = VdHeaderSize.verified(responseCode, contentType,
                            connection.getContentEncoding(), connection.getContentLengthLong());
                    if (length > 0L) {
                        found.put(option, length);
                        foundMimes.put(option, contentType);
                    }
                } catch (Exception ignored) {
                } finally {
                    if (connection != null) connection.disconnect();
                    // The field is cleared only if it still holds this connection in the current
                    // generation, so a newer probe's socket is never lost.
                    if (token == sizeGeneration && sizeSocket == connection)
                        sizeSocket = null;
                    // A copy is taken because the posted lambda needs an effectively final value
                    // of the progress count.
                    int done = completed + 1;
                    activity.ui.post(() -> {
                        if (supported.getAsBoolean())
                            work(done + 1, options.size() + 1);
                    });
                    completed++;
                }
            }
            activity.ui.post(() -> {
                activity.ui.removeCallbacks(watchdog[0]);
                // When checks were stopped, the message appears only if this generation is still
                // current; a cancel has already reported its own outcome.
                if (!supported.getAsBoolean()) {
                    if (token == sizeGeneration) {
                        sizeChecking = false;
                        status.accept("Source checks stopped. Nothing downloaded.");
                    }
                    return;
                }
                for (DetectedMedia.Option option : options) {
                    // Sizes and MIME types found by the probe are written onto the options here on
                    // the UI thread just before result.ready.
                    option.reportedSize = found.containsKey(option) ? found.get(option) : -1L;
                    if (foundMimes.containsKey(option)) {
                        option.reportedMime = foundMimes.get(option);
                    }
                }
                sizeChecking = false;
                work(options.size() + 1, options.size() + 1);
                status.accept("Formats and size checks ready. Nothing downloaded.");
                result.ready(items, tab, wv, epoch, sourceUrl, ua, true);
            });
        }, "vd-page-sizes").start();
    }

    void closeFetchTab() {
        // Both fields are cleared before any other work, so repeated calls do nothing. If the tab
        // has already left the list, nothing else is touched.
        if (fetchTab == null) return;
        MainActivity.Tab tab = fetchTab;
        fetchTab = null;
        MainActivity.Tab previous = fetchPrevious;
        fetchPrevious = null;
        if (!activity.tabs.contains(tab)) return;
        if (tab.wv != null) {
            try {
                tab.wv.stopLoading();
                WebViewLife445.destroy(tab, tab.wv);
            } catch (RuntimeException ignored) {
            }
        }
        activity.tabs.remove(tab);
        int index = previous == null ? -1 : activity.tabs.indexOf(previous);
        // Returns to the tab that was showing before the fetch, or else the last tab, or 0 when
        // the list is empty.
        activity.cur = index >= 0 ? index : Math.max(0, activity.tabs.size() - 1);
        activity.showTab(activity.cur);
    }

    boolean resolvingInPlace() {
        // && binds tighter than ||, so a YouTube or X/Twitter resolver counts only while it exists
        // and has not ended.
        return sizeChecking || inPlace != null || youtube != null && !youtube.ended
                || twitter != null && !twitter.ended;
    }

    void cancelInPlace() {
        activity.mediaQuality().clearResolved();
        // The progress flag, the resolvers and the status sink are captured before they are
        // cleared, so one "Canceled" message is sent only if something was actually running.
        // Callers that need their own message copy inPlaceStatus before calling.
        boolean progress = sizeChecking;
        // Raising the generation makes the running probe's supported check fail, and its final
        // post then stays silent.
        sizeGeneration++;
        sizeChecking = false;
        DownloadConnection socket = sizeSocket;
        if (socket != null) socket.disconnect();
        sizeSocket = null;
        boolean yt = youtube != null;
        if (youtube != null) { youtube.cancel(); youtube = null; }
        boolean tw = twitter != null;
        if (twitter != null) { twitter.cancel(); twitter = null; }
        VdPageResolver resolver = inPlace;
        Consumer<String> status = inPlaceStatus;
        inPlace = null;
        inPlaceStatus = null;
        if (resolver != null) {
            resolver.cancel();
            if (resolver.tab.wv != null) try { resolver.tab.wv.stopLoading(); }
            catch (RuntimeException ignored) { }
            if (status != null) status.accept("Canceled. Nothing downloaded.");
        } else if ((yt || tw || progress) && status != null)
            status.accept("Canceled. Nothing downloaded.");
        // Always removes the temporary fetch tab last, even when no resolver was running.
        closeFetchTab();
    }

    void leaving() {
        // Clears the inline view, cancels any in-place work, then abandons a pending page scan, in
        // that order.
        if (inlineView != null) inlineView.clear();
        cancelInPlace();
        if (pending != null) failed(pending);
    }


    void work(int progress, int total) {
        if (fetchWork != null) fetchWork.accept(progress, total);
    }

    void failed(MainActivity.Tab tab) {
        // Two independent checks: a tab can be both the in-place resolver's tab and the pending
        // scan, and both are then ended.
        if (inPlace != null && inPlace.tab == tab) {
            Consumer<String> status = inPlaceStatus;
            cancelInPlace();
            if (status != null)
                status.accept("Source page failed to load. Nothing downloaded.");
        }
        if (pending == tab) {
            tab.vdPastePending = false;
            pending = null;
            completed = true;
            // Raising generation makes the open() timeout and any queued finished() callback
            // return without acting.
            generation++;
        }
    }

    /**
     * The tab of the page scan started by open(); it is null when no scan is waiting.
     */
    MainActivity.Tab pending;

}
