/*
 * Finds audio and video on the open page with an injected script, parses the result on a worker
 * thread and leads the user through a media list, a preview and a quality sheet. From there it
 * either queues a download, prepares a segmented stream, queues a photo batch or runs a single
 * network-limited analysis request. Each step first captures the tab, WebView, permission epoch
 * and page URL, then checks them again with current() after every dialog, thread hop or deferred
 * gate, so a changed page produces the stale toast instead of an action. A resolved context, set
 * by bindResolved, loosens that URL check for one page until resolvedFinish clears it once work
 * has been queued. The analyzing flag allows only one analysis at a time.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONTokener;

/**
 * Holds the shared state for media detection and download on one activity; its methods are called
 * on the UI thread, and the worker threads they start post back to it.
 */
final class MediaQualityUi {
    final MainActivity activity;
    /**
     * Set by compareAndSet when an analysis starts and reset in that analysis's finally block, so
     * a second tap is refused while one is running.
     */
    final AtomicBoolean analyzing = new AtomicBoolean();
    final AtomicBoolean analysisPermit = new AtomicBoolean();
    final AtomicReference<DownloadConnection> preparationSocket = new AtomicReference<>();
    /**
     * When non-null and its sourcePage equals the source being checked, current() validates
     * through this context and the attached supplier instead of plain URL equality.
     */
    VdResolvedContext resolvedContext;
    BooleanSupplier resolvedAttached;

    MediaQualityUi(MainActivity activity) { this.activity = activity; }

    /**
     * Snapshots the tab's URL at bind time along with the view, epoch and source, so later checks
     * can tell whether the tab has moved on.
     */
    void bindResolved(MainActivity.Tab tab, WebView wv, long epoch, String source, BooleanSupplier attached) {
        resolvedContext = new VdResolvedContext(tab, wv, epoch, tab.url, source);
        resolvedAttached = attached;
    }
    void clearResolved() { resolvedContext = null; resolvedAttached = null; }

    /**
     * Reads the bound context now, not when the runnable runs. The runnable clears it only if that
     * same object is still bound and every identifier matches, so a newer binding made in the
     * meantime survives.
     */
    Runnable resolvedFinish(MainActivity.Tab tab, WebView wv, long epoch, String source) {
        VdResolvedContext context = resolvedContext;
        return () -> { if (context != null && resolvedContext == context && context.tab == tab
            && context.view == wv && context.epoch == epoch && Objects.equals(context.sourcePage, source)) clearResolved(); };
    }

    /**
     * Cheap activity checks run first; the tab index is checked against the list bounds before
     * tab() is compared, so an empty or shrunk tab list gives false rather than a stale tab.
     */
    boolean current(MainActivity.Tab tab, WebView wv, long epoch, String source) {
        if (activity.isDestroyed() || activity.isFinishing() || activity.lockShowing || activity.motionPaused
            || activity.tabs.isEmpty() || activity.cur < 0 || activity.cur >= activity.tabs.size()
            || activity.tab() != tab || !activity.tabs.contains(tab) || tab.wv != wv || tab.permissionEpoch != epoch) return false;
        // A resolved context for this exact source takes over: private world, incognito and local
        // documents are refused, the attached supplier must report true, and the context itself
        // must match the tab's current URL.
        if (resolvedContext != null && Objects.equals(resolvedContext.sourcePage, source)) return !activity.privateWorldActive
            && !tab.incognito && !tab.localDocument && resolvedAttached != null && resolvedAttached.getAsBoolean()
            && resolvedContext.matches(tab, wv, epoch, tab.url, source);
        // Without a resolved context the page must still be at the very URL the work started on;
        // any navigation, even a fragment change, makes the work stale.
        return Objects.equals(tab.url, source);
    }

    /**
     * Returns a JSON string of items with title, poster and options. URLs are resolved against the
     * base URI and kept only for http or https without credentials. Caps are 80 items, 40 options
     * per item, 8192 characters per URL and a 240000 budget charged as URL length plus 200. The
     * first pass reads up to 200 video/audio elements (current source, src, child sources); the
     * second reads up to 1000 source/link elements ending in a media extension. The shared seen
     * set keeps a URL from appearing twice, even across passes. The Java text block turns the
     * doubled backslash into the single one the regex needs.
     */
    static final String COLLECT = """
(function(){
var out=[],seen=new Set(),max=80,budget=0;
function good(s){try{var u=new URL(s,document.baseURI);return /^(https?:)$/.test(u.protocol)&&!u.username&&!u.password?u.href:''}catch(e){return ''}}
function add(item,s,mime,label,kind,w,h,loaded){s=good(s);if(!s||s.length>8192||seen.has(s)||item.options.length>=40||budget+s.length+200>240000)return;budget+=s.length+200;seen.add(s);item.options.push({url:s,mime:(mime||'').slice(0,100),label:(label||'').slice(0,80),kind:kind,width:w||0,height:h||0,loaded:!!loaded})}
Array.prototype.slice.call(document.querySelectorAll('video,audio'),0,200).forEach(function(e,index){if(out.length>=max)return;var kind=e.tagName.toLowerCase(),item={title:(e.getAttribute('aria-label')||e.title||((document.title||'Media')+' - '+kind+' '+(index+1))).slice(0,160),poster:(e.poster||'').slice(0,4096),options:[]},loaded=e.currentSrc||'';add(item,loaded,e.getAttribute('type'),'Currently loaded source',kind,e.videoWidth,e.videoHeight,e.readyState>=1);if(e.src&&e.src!==loaded)add(item,e.src,e.getAttribute('type'),e.getAttribute('label'),kind,0,0,false);e.querySelectorAll('source').forEach(function(s){add(item,s.src,s.type,s.getAttribute('label')||s.getAttribute('data-quality'),kind,0,0,false)});if(item.options.length)out.push(item)});
Array.prototype.slice.call(document.querySelectorAll('source,a'),0,1000).forEach(function(e){if(out.length>=max)return;var s=e.src||e.href||'';if(!/\\.(mp4|webm|m4v|mov|mp3|m3u8|mpd|mkv|m4a|ogg|aac|wav)([?#]|$)/i.test(s))return;var item={title:e.title||e.getAttribute('aria-label')||(e.textContent||'').trim().slice(0,160)||'Media link',poster:'',options:[]};add(item,s,e.getAttribute('type'),e.getAttribute('label'),'link',0,0,false);if(item.options.length)out.push(item)});
return JSON.stringify(out)
})()
""";

    /**
     * A false result asks only whether media exists and updates the floating button; a true result
     * opens the full selection flow.
     */
    void collect(MainActivity.Tab tab, boolean result) { collect(tab, result, false); }
    /**
     * Direct is set when returning from the quality sheet: it disables the one-option
     * auto-download and sends a single item straight to its preview.
     */
    void collect(MainActivity.Tab tab, boolean result, boolean direct) {
        if (tab == null || tab.wv == null || tab.localDocument) { if (result) RabexToast.show(activity, "Open a webpage with media first", 1); else activity.fab(false); return; }
        // These values are captured before the asynchronous script runs; later downloads use this
        // user agent and incognito flag, not whatever the tab has when the user finally taps.
        WebView wv = tab.wv;
        long epoch = tab.permissionEpoch;
        String source = tab.url;
        String collectingAgent = wv.getSettings().getUserAgentString();
        boolean collectingIncognito = tab.incognito;
        // The script returns a string, so the callback receives that string JSON-encoded a second
        // time; JSONTokener.nextValue() later unwraps the outer literal back into the array text.
        wv.evaluateJavascript(COLLECT, json -> {
            if (!current(tab, wv, epoch, source)) return;
            // Oversized results are rejected on the UI thread before any parsing thread is
            // started.
            if (json == null || json.length() > 650000) {
                if (result) activity.infoSheet("play", 0xFF0878FF, "Media list limit", "This page exposes too many media details. Try a smaller page.");
                else activity.fab(false); return; }
            // Parsing runs off the UI thread, and the result is posted back; current() is checked
            // again there because the user may navigate while parsing.
            new Thread(() -> {
                try {
                    List<DetectedMedia.Item> items = DetectedMedia.parse(new JSONTokener(json).nextValue().toString());
                    activity.ui.post(() -> {
                        if (!current(tab, wv, epoch, source)) return;
                        // In button mode only emptiness matters; no sheet is shown.
                        if (!result) { activity.fab(!items.isEmpty()); return; }
                        if (items.isEmpty()) {
                            // Nothing found in the DOM: pages that VdInstagramUi recognizes use
                            // its collector; all others go to the metadata fallback, both with the
                            // same captured context.
                            if (VdInstagramUi.matches(source)) VdInstagramUi.collect(this, tab, wv, epoch, source, collectingAgent, collectingIncognito);
                            else VdMetadataUi.fallback(this, tab, wv, epoch, source, collectingAgent, collectingIncognito);
                            return; }
                        // A single item with a single option skips the sheets when it is usable as
                        // is. The metadata flag uses Java precedence, so it reads as (known URL
                        // format and not the unverified page-metadata label) or a server-reported
                        // MIME. Example: a .mp4 URL with a normal label passes; the unverified
                        // label with no reported MIME does not, unless the option is a stream.
                        if (!direct && items.size() == 1 && items.get(0).options.size() == 1) {
                            DetectedMedia.Item item = items.get(0);
                            DetectedMedia.Option option = item.options.get(0);
                            boolean metadata = !DetectedMedia.format(option.url).isEmpty() && !option.label.equals("Page metadata, unverified") || !option.reportedMime.isEmpty();
                            if (metadata || option.stream()) { RabexToast.show(activity, "1 downloadable file found", 0); startDownload(item, option, tab, wv, epoch, source, collectingAgent, collectingIncognito, null); return; }
                        }
                        // When returning via Back, a single item opens its preview directly
                        // instead of a one-entry list.
                        if (direct && items.size() == 1) { show(items.get(0), tab, wv, epoch, source, collectingAgent, collectingIncognito); return; }
                        String[] labels = new String[items.size()];
                        // Each label reads like "Clip (3 sources)", with the singular word used
                        // when the count is one.
                        for (int i = 0; i < labels.length; i++) labels[i] = items.get(i).title + " (" + items.get(i).options.size() + " " + UiText.t(items.get(i).options.size() == 1 ? "source" : "sources") + ")";
                        // The listener gets the chosen index into items; the page is checked again
                        // because the sheet may stay open across navigation.
                        activity.listSheet("Media on this page", "Choose media. Source order is preserved; ads are not automatically ranked.", labels, choice -> {
                            if (current(tab, wv, epoch, source)) show(items.get(choice), tab, wv, epoch, source, collectingAgent, collectingIncognito);
                            else stale(); });
                    });
                } catch (Exception ignored) { activity.ui.post(() -> {
                    if (!current(tab, wv, epoch, source)) return;
                    if (result) activity.infoSheet("play", 0xFF0878FF, "Media list limit", "Media details could not be read within the supported limit.");
                    else activity.fab(false); }); }
            }, "rabex-media-parse").start();
        });
    }

    void stale() { RabexToast.show(activity, "Page changed. Reopen detected media.", 1); }

    void show(DetectedMedia.Item item, MainActivity.Tab tab, WebView wv, long epoch, String source, String collectingAgent, boolean collectingIncognito) {
        VdPreviewUi.show(this, item, tab, wv, epoch, source, collectingAgent, collectingIncognito);
    }

    /**
     * Builds the quality sheet. Options are listed under the section headings from
     * MediaOptionGroups.order(), but buttons[] and selected[0] use the option's index in
     * item.options, so display order and stored choice stay separate.
     */
    void sourceOptions(DetectedMedia.Item item, MainActivity.Tab tab, WebView wv, long epoch, String source, String collectingAgent, boolean collectingIncognito) {
        LinearLayout root = VdTheme.body(activity);
        root.addView(VdTheme.text(activity, "Download options - not queued yet", 20));
        root.addView(activity.sheetHead("download", 0xFF0878FF, item.title, activity.hostOf(source)));
        TextView note = activity.tv("Qualities found on this page.", 12, activity.cSub());
        note.setPadding(activity.dp(16), activity.dp(4), activity.dp(16), activity.dp(8)); root.addView(note);
        RadioGroup group = new RadioGroup(activity); group.setOrientation(LinearLayout.VERTICAL); group.setPadding(activity.dp(16), 0, activity.dp(16), 0);
        // selected[0] starts at option 0, matching the button checked below, so Player or Download
        // work even before any tap.
        int[] selected = {0}; RadioButton[] buttons = new RadioButton[item.options.size()];
        for (String section : MediaOptionGroups.order()) {
            boolean headingShown = false;
            for (int i = 0; i < item.options.size(); i++) {
                DetectedMedia.Option option = item.options.get(i);
                // A server-reported MIME from analysis takes precedence over the MIME read from
                // the page when choosing the section.
                String evidence = option.reportedMime.isEmpty() ? option.mime : option.reportedMime;
                if (!MediaOptionGroups.group(option.kind, evidence).equals(section)) continue;
                if (!headingShown) {
                    TextView heading = activity.tv(section, 14, activity.cText());
                    heading.setPadding(0, activity.dp(12), 0, activity.dp(4));
                    group.addView(heading);
                    headingShown = true;
                }
                // Generated IDs let the RadioGroup keep exactly one button checked across the
                // headings mixed in as children.
                RadioButton button = new RadioButton(activity); buttons[i] = button; button.setId(View.generateViewId());
                button.setText(option.description() + (option.stream() ? UiText.t("\nSegmented stream: prepare supported download") : ""));
                button.setTextColor(activity.cText()); button.setTextSize(13); button.setPadding(0, activity.dp(8), 0, activity.dp(8)); button.setMinimumHeight(activity.dp(56));
                // Option 0 is checked whatever section it lands in; the copied loop index gives
                // each listener its own value.
                group.addView(button); if (i == 0) button.setChecked(true); int choice = i; button.setOnClickListener(ignored -> selected[0] = choice);
            }
        }
        root.addView(group);
        // The dialog is created before the listeners are attached, so each listener can dismiss
        // it.
        Dialog sheet = VdTheme.sheet(activity, root);
        LinearLayout actions = new LinearLayout(activity); actions.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(12));
        TextView back = VdTheme.text(activity, "Back", 14); TextView play = VdTheme.text(activity, "Player", 14);
        TextView download = VdTheme.text(activity, "Next: download confirmation", 14);
        download.setBackground(VdTheme.surface(activity, true));
        TextView analyze = VdTheme.text(activity, "Analyze selected source", 14);
        analyze.setBackground(VdTheme.graySurface(activity));
        VdTheme.tint(analyze, activity.dark() ? 0xFFEFF6FF : 0xFF121826);
        analyze.setTypeface(Typeface.DEFAULT_BOLD); analyze.setGravity(Gravity.CENTER);

        LinearLayout findMore = new LinearLayout(activity); findMore.setGravity(Gravity.CENTER_VERTICAL);
        findMore.setPadding(activity.dp(16), activity.dp(12), activity.dp(16), activity.dp(12));
        GradientDrawable ob = new GradientDrawable(); ob.setCornerRadius(activity.dp(14));
        ob.setStroke(activity.dp(1), FeatureTheme.accent(activity, 0)); ob.setColor(Color.TRANSPARENT);
        findMore.setBackground(ob);
        TextView findText = new TextView(activity); findText.setText(UiText.t("Find more qualities")); findText.setTextSize(14);
        findText.setTypeface(Typeface.DEFAULT_BOLD); VdTheme.tint(findText, FeatureTheme.accent(activity, 0));
        findMore.addView(findText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        LinearLayout.LayoutParams fmLp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        fmLp.leftMargin = fmLp.rightMargin = activity.dp(16); fmLp.topMargin = activity.dp(8);
        root.addView(findMore, fmLp);
        TextView fmNote = activity.tv("Not available in this build.", 12, activity.cSub()); VdTheme.tint(fmNote, activity.cSub());
        fmNote.setPadding(activity.dp(16), activity.dp(4), activity.dp(16), activity.dp(4)); root.addView(fmNote);
        findMore.setContentDescription(UiText.t("Extract site formats, advanced engine. Not available in this build.")); findMore.setEnabled(false);

        root.addView(VdTheme.text(activity, "Format: original source only. No MP4/WebM/MKV conversion is simulated. Save destination, network, schedule and queue options follow in the existing confirmation.", 12));
        root.addView(analyze);
        // Analysis writes server metadata into the chosen option; the refresh callback rebuilds
        // every button label from the options so the sheet shows it.
        analyze.setOnClickListener(ignored -> {
            if (current(tab, wv, epoch, source)) analyze(item.options.get(selected[0]), tab, wv, epoch, source, collectingAgent, collectingIncognito, () -> {
                for (int i = 0; i < buttons.length; i++) buttons[i].setText(item.options.get(i).description() + (item.options.get(i).stream() ? UiText.t("\nSegmented stream: prepare supported download") : ""));
            });
            else { sheet.dismiss(); stale(); } });
        actions.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions.addView(play, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        root.addView(actions);
        root.addView(download, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(52)));
        // One-tap repeat of the user's previous explicit choice on this site (never automatic).
        String[] quick = DlQuickChoice.recall(activity, activity.hostOf(source), collectingIncognito);
        if (quick != null) {
            TextView qd = VdTheme.text(activity, UiText.t("Quick download: ") + (quick[1].isEmpty() ? quick[0] : quick[1]), 14);
            qd.setBackground(VdTheme.surface(activity, true)); qd.setGravity(Gravity.CENTER); qd.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(qd, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(52)));
            qd.setOnClickListener(ignored -> {
                if (!current(tab, wv, epoch, source)) { sheet.dismiss(); stale(); return; }
                // The remembered quality must exist among this item's options; otherwise nothing
                // is queued and the user chooses manually.
                DetectedMedia.Option match = DlQuickChoice.match(item, quick);
                if (match == null) { RabexToast.show(activity, "Previous quality unavailable here; choose below", 1); return; }
                // Remembering again stores the matched option, so the shortcut follows the most
                // recent use.
                DlQuickChoice.remember(activity, activity.hostOf(source), match, collectingIncognito);
                startDownload(item, match, tab, wv, epoch, source, collectingAgent, collectingIncognito, sheet);
            });
        }
        // Back runs detection again in direct mode, which prevents the single-option auto-download
        // from firing a second time.
        back.setOnClickListener(ignored -> {
            sheet.dismiss();
            if (current(tab, wv, epoch, source)) collect(tab, true, true); });
        play.setOnClickListener(ignored -> {
            if (!current(tab, wv, epoch, source)) { sheet.dismiss(); stale(); return; }
            DetectedMedia.Option option = item.options.get(selected[0]);
            // Playback uses the agent captured when the media was collected and names the source
            // page.
            sheet.dismiss(); activity.playMedia(new String[]{option.url}, new String[]{item.title}, 0, collectingAgent, source);
        });
        // The choice is stored before starting, even though startDownloadOutput may still refuse
        // it as stale or unverified.
        download.setOnClickListener(ignored -> {
            DetectedMedia.Option option = item.options.get(selected[0]);
            DlQuickChoice.remember(activity, activity.hostOf(source), option, collectingIncognito);
            startDownload(item, option, tab, wv, epoch, source, collectingAgent, collectingIncognito, sheet); });
        // Applied after all child views are added so the theme reaches every one of them.
        VdTheme.tree(activity, root);
        sheet.show();
    }

    /**
     * Queues verified single-file options straight into the download engine with a duplicate
     * check. Streams and unverified options go to startDownload after the network mode is set
     * through Vd450.net.
     */
    void startSimpleDownload(DetectedMedia.Item item, DetectedMedia.Option option, MainActivity.Tab tab, WebView wv, long epoch, String source,
                             String collectingAgent, boolean collectingIncognito, Dialog sheet, int argumentNetworkMode, Consumer<DlCore.Item> onQueued) {
        if (!current(tab, wv, epoch, source)) { if (sheet != null) sheet.dismiss(); stale(); return; }
        boolean metadata = !DetectedMedia.format(option.url).isEmpty() && !option.label.equals("Page metadata, unverified") || !option.reportedMime.isEmpty();
        if (option.stream() || !metadata) {
            Vd450.net(argumentNetworkMode);
            startDownload(item, option, tab, wv, epoch, source, collectingAgent, collectingIncognito, sheet);
            return;
        }
        VdPublicPairPlan pair;
        // A pair plan that can no longer be read counts as a changed source, and nothing is
        // queued.
        try { pair = option.pairPlan.isEmpty() ? null : VdPairMediaSource.read(option); }
        catch (IOException pairProblem) { RabexToast.show(activity, "Selected source changed. Nothing queued.", 1); return; }
        // Site permission belongs to the page named by the pair plan when there is one, otherwise
        // to the source page.
        String owning = pair == null ? source : pair.page;
        if (activity.siteInt(activity.hostOf(owning), "dlPerm", 1) == 2) { RabexToast.show(activity, "Downloads are blocked for this site", 1); return; }
        // The gate may run this later, so both the page state and the block setting are checked
        // again inside.
        Runnable run = () -> {
            if (!current(tab, wv, epoch, source) || activity.siteInt(activity.hostOf(owning), "dlPerm", 1) == 2) { stale(); return; }
            // Name order: an item's non-blank downloadName, else a name guessed from URL and MIME,
            // or for pairs the cleaned title plus the pair's extension.
            String simple = item.downloadName != null && !item.downloadName.trim().isEmpty()
                ? DlEngine.clean(item.downloadName)
                : (pair == null ? DlEngine.guessName(option.url, null, option.reportedMime.isEmpty() ? option.mime : option.reportedMime) : DlEngine.clean(item.title) + pair.extension());
            // Duplicates are matched on the URL actually fetched: the pair page for pairs, else
            // the option URL.
            String duplicateSource = pair == null ? option.url : pair.page;
            DlCore.Item existing = activity.dl().e.findDuplicate(duplicateSource, simple, collectingIncognito, collectingIncognito);
            // An existing entry with status 6 does not count, so the new download is queued
            // without asking.
            if (existing != null && existing.status != 6) {
                activity.abItems("Already in Downloads", "Existing files and work are kept.")
                    .setItems(UiText.t(new String[]{"Show existing", "Keep both", "Cancel"}), (ignored, pick) -> {
                        if (pick == 0) activity.showHub(0);
                        else if (pick == 1) queueSimple(item, option, pair, tab, wv, epoch, source, collectingAgent, collectingIncognito, sheet, argumentNetworkMode, simple, onQueued);
                    }).show();
                return;
            }
            queueSimple(item, option, pair, tab, wv, epoch, source, collectingAgent, collectingIncognito, sheet, argumentNetworkMode, simple, onQueued);
        };
        // When the gate returns true the download runs now; otherwise it has been handed the
        // runnable, which is why run checks its conditions again.
        if (activity.t12().downloadGateOrigin(owning, run)) run.run();
    }

    /**
     * Called right away or later from the duplicate dialog, so page state and site block are
     * checked again before queueing.
     */
    void queueSimple(DetectedMedia.Item item, DetectedMedia.Option option, VdPublicPairPlan pair, MainActivity.Tab tab, WebView wv, long epoch, String source,
                     String collectingAgent, boolean collectingIncognito, Dialog sheet, int argumentNetworkMode, String simple, Consumer<DlCore.Item> onQueued) {
        if (!current(tab, wv, epoch, source)) { stale(); return; }
        String owning = pair == null ? source : pair.page;
        if (activity.siteInt(activity.hostOf(owning), "dlPerm", 1) == 2) { stale(); return; }
        activity.dl().perms();
        // Pairs are fetched from the pair page with a fixed media agent and the pair's MIME; plain
        // options use the page's agent and the server MIME before the page MIME. Network mode 1
        // also sets the first flag argument.
        DlCore.Item queued = activity.dl().e.addOutput(pair == null ? option.url : pair.page,
            pair == null ? collectingAgent : "RABEX-Media-Download/1.0", owning, owning, simple,
            pair == null ? (option.reportedMime.isEmpty() ? option.mime : option.reportedMime) : pair.mime(), collectingIncognito,
            argumentNetworkMode == 1, false, 1, 0L, true, collectingIncognito, argumentNetworkMode,
            option.pairPlan, true, "", VdOutputIntent.original());
        // Releases the resolved context once something is queued, so later checks fall back to
        // plain URL equality.
        resolvedFinish(tab, wv, epoch, source).run();
        if (sheet != null) sheet.dismiss(); activity.refreshChips();
        // A caller's callback takes precedence; otherwise an inline paste view, if shown, tracks
        // the new download.
        if (onQueued != null) onQueued.accept(queued);
        else if (activity.vdPaste().inlineView != null) activity.vdPaste().inlineView.trackDownload(queued);
        // A status of 4 right after queueing is reported through the item's own error text.
        RabexToast.show(activity, queued.status == 4 ? queued.error : "Queued. Transfer starts when the selected network is available.", 1);
    }

    void startDownload(DetectedMedia.Item item, DetectedMedia.Option option, MainActivity.Tab tab, WebView wv, long epoch, String source,
                       String collectingAgent, boolean collectingIncognito, Dialog sheet) {
        startDownloadOutput(item, option, tab, wv, epoch, source, collectingAgent, collectingIncognito, sheet, VdOutputIntent.original());
    }

    /**
     * Stricter than current(): private world and incognito tabs are refused, and a site with
     * dlPerm 2 counts as not current.
     */
    boolean photoCurrent(MainActivity.Tab tab, WebView wv, long epoch, String source) {
		return !activity.privateWorldActive && !tab.incognito && current(tab, wv, epoch, source) && activity.siteInt(activity.hostOf(source), "dlPerm", 1) != 2;
	}

	void startDownloadPhotos(DetectedMedia.Item item, DetectedMedia.Option option, List<DetectedMedia.Item> photos,
		MainActivity.Tab tab, WebView wv, long epoch, String source, String collectingAgent,
		boolean collectingIncognito, Runnable reopen) {
		// Finishing the session always releases the resolved context and then reopens the caller's
		// view if one is given.
		Runnable release = resolvedFinish(tab, wv, epoch, source);
		DlPhotoSession session = new DlPhotoSession(() -> photoCurrent(tab, wv, epoch, source), () -> {
			release.run();
			if (reopen != null) reopen.run();
		});
		// Only non-incognito image options whose MIME maps to a supported extension go on; any
		// other case finishes the session at once.
		if (collectingIncognito || !photoCurrent(tab, wv, epoch, source) || !"image".equals(option.kind) || VdPhotoSource.extension(option.mime).isEmpty()) {
			session.finish();
			return;
		}
		Runnable run = () -> {
			if (!photoCurrent(tab, wv, epoch, source)) { session.finish(); return; }
			try {
				activity.dl().newDownloadOutputBatch(option.url, collectingAgent, null, option.mime, source,
					collectingIncognito, () -> photoCurrent(tab, wv, epoch, source), "", true, item.downloadName,
					VdOutputIntent.original(), photos, session::finish);
			} catch (RuntimeException failure) {
				session.finish();
				throw failure;
			}
		};
		// A site already allowed (dlPerm 1) starts at once; any other value asks first, since
		// blocked sites were already refused by photoCurrent.
		if (activity.siteInt(activity.hostOf(source), "dlPerm", 1) == 1) { run.run(); return; }
		// The dismiss listener also fires after Download or Always allow; the flag keeps it from
		// finishing a session that the batch now owns, while Cancel or back-out finish it.
		boolean[] handled = {false};
		PlainPopupCard.present(activity, activity.ab(), UiText.t("Download from ") + activity.hostOf(source) + "?", "")
			.setPositiveButton(UiText.t("Download"), (d, i) -> { handled[0] = true; run.run(); })
			.setNeutralButton(UiText.t("Always allow"), (d, i) -> {
				activity.siteSet(activity.hostOf(source), "dlPerm", 1); handled[0] = true; run.run();
			})
			.setNegativeButton(UiText.t("Cancel"), null)
			.setOnDismissListener(d -> { if (!handled[0]) session.finish(); }).show();
	}

    /**
     * Picks one of three routes for the option: a pair plan, segmented-stream preparation, or a
     * direct batch. Options without verified metadata are refused with an explanation.
     */
    void startDownloadOutput(DetectedMedia.Item item, DetectedMedia.Option option, MainActivity.Tab tab, WebView wv, long epoch, String source,
                             String collectingAgent, boolean collectingIncognito, Dialog sheet, VdOutputIntent intent) {
        if (intent == null) { RabexToast.show(activity, "Output selection unavailable", 1); return; }
        if (!current(tab, wv, epoch, source)) { if (sheet != null) sheet.dismiss(); stale(); return; }
        // Same test as above, plus image options whose MIME maps to a supported photo extension.
        boolean metadata = !DetectedMedia.format(option.url).isEmpty() && !option.label.equals("Page metadata, unverified") || !option.reportedMime.isEmpty()
            || "image".equals(option.kind) && !VdPhotoSource.extension(option.mime).isEmpty();
        if (!metadata) {
            PlainPopupCard.present(activity, activity.newAb(), "Source analysis needed",
                "Nothing is queued yet. This source needs verified server metadata. Tap Analyze selected source, choose a network, then tap Download again after server metadata appears.")
                .setPositiveButton(UiText.t("Done"), null).show();
            return;
        }
        // The plan is read once to check the owning site's permission before closing the sheet,
        // and again inside run because the gate may delay it.
        if (!option.pairPlan.isEmpty()) {
            try {
                VdPublicPairPlan preflight = VdPairMediaSource.read(option);
                if (activity.siteInt(activity.hostOf(preflight.page), "dlPerm", 1) == 2) { RabexToast.show(activity, "Downloads are blocked for this site", 1); return; }
                if (sheet != null) sheet.dismiss();
                Runnable run = () -> {
                    if (!current(tab, wv, epoch, source)) { stale(); return; }
                    try {
                        VdPublicPairPlan pair = VdPairMediaSource.read(option);
                        // The batch supplier checks the page and the pair site's block again each
                        // time it is asked, and resolvedFinish runs on completion.
                        activity.dl().newDownloadOutputBatch(pair.page, "RABEX-Media-Download/1.0", null, pair.mime(), pair.page,
                            collectingIncognito, () -> current(tab, wv, epoch, source) && activity.siteInt(activity.hostOf(pair.page), "dlPerm", 1) != 2,
                            option.pairPlan, true, item.downloadName, intent, null, resolvedFinish(tab, wv, epoch, source));
                    } catch (IOException changed) {
                        activity.infoSheet("download", 0xFF0878FF, "Selected pair unavailable", changed.getMessage());
                    }
                };
                if (activity.t12().downloadGateOrigin(preflight.page, run)) run.run();
            } catch (IOException changed) {
                activity.infoSheet("download", 0xFF0878FF, "Selected pair unavailable", changed.getMessage());
            }
            return;
        }
        // Streams are handed to StreamPrepareUi with the output intent; no site check happens
        // here.
        if (option.stream()) {
            new StreamPrepareUi(activity, this, item.downloadName, intent).start(option, tab, wv, epoch, source, collectingAgent, collectingIncognito);
            return;
        }
        if (activity.siteInt(activity.hostOf(source), "dlPerm", 1) == 2) { RabexToast.show(activity, "Downloads are blocked for this site", 1); return; }
        if (sheet != null) sheet.dismiss();
        Runnable run = () -> {
            if (!current(tab, wv, epoch, source)) { stale(); return; }
            activity.dl().newDownloadOutputBatch(option.url, collectingAgent, null, option.reportedMime.isEmpty() ? option.mime : option.reportedMime, source, collectingIncognito,
                () -> {
                    boolean allowed = current(tab, wv, epoch, source) && activity.siteInt(activity.hostOf(source), "dlPerm", 1) != 2;
                    if (!allowed) stale();
                    return allowed;
                }, "", true, item.downloadName, intent, null,
                resolvedFinish(tab, wv, epoch, source)); };
        if (activity.t12().downloadGateOrigin(source, run)) run.run();
    }

    /**
     * Runs one HEAD or GET request on a chosen network to read server MIME and size, or to parse
     * an HLS/DASH manifest, then stores or shows the result.
     */
    void analyze(DetectedMedia.Option option, MainActivity.Tab tab, WebView wv, long epoch, String source, String collectingAgent, boolean collectingIncognito, Runnable refresh) {
        RabexToast.show(activity, "VD stage: choose analysis network. Nothing queued yet", 1);
        DlEngine engine = activity.dl().e;
        activity.abItems("Analysis network",
            "One public-address-only request, without cookies, login credentials, page URL or page user-agent. Analysis can differ from authenticated downloads. VD default is Any: Wi-Fi or mobile data. Explicit Wi-Fi/Mobile/5G choices still apply. Maximum 20 seconds.")
            .setItems(UiText.t(new String[]{"Any (Wi-Fi or mobile data)", "Wi-Fi only", "Mobile data only", "5G only", "Cancel"}), (ignored, choice) -> {
                // The choice index doubles as the network mode (0 to 3); 4 is Cancel.
                if (choice == 4 || !current(tab, wv, epoch, source)) return; int networkMode = choice;
                // A throwaway item carries only the mode and policy so the engine can say whether
                // that network is allowed right now.
                DlCore.Item basis = new DlCore.Item(); basis.networkMode = networkMode; basis.videoDownloaderPolicy = true;
                String block = engine.networkBlock(basis);
                if (!engine.online() || !block.isEmpty()) { RabexToast.show(activity, block.isEmpty() ? "Offline. Try again when connected." : block, 1); return; }
                // Only one analysis runs at a time; the flag is cleared in the worker's finally
                // block or when the thread cannot start.
                if (!analyzing.compareAndSet(false, true)) { RabexToast.show(activity, "An analysis is already running", 0); return; }
                RabexToast.show(activity, "VD stage: analyzing source (up to 20 seconds)", 1);
                // aborted is shared by the UI watchdog and the worker; the connection reference
                // lets the watchdog disconnect a request that is blocking.
                AtomicBoolean aborted = new AtomicBoolean(); AtomicReference<DownloadConnection> connectionRef = new AtomicReference<>();
                // Re-check the chosen network policy until the deadline; cut the request
                // if the deadline passes, the page changes or the network policy no longer allows it.
                long networkDeadline = SystemClock.elapsedRealtime() + 20_000;
                // Runs every 200 ms until aborted; it disconnects on the deadline, a page change,
                // going offline or a network block.
                Runnable[] watch = new Runnable[1]; watch[0] = () -> {
                    if (aborted.get()) return;
                    if (SystemClock.elapsedRealtime() >= networkDeadline || !current(tab, wv, epoch, source) || !engine.online() || !engine.networkBlock(basis).isEmpty()) {
                        aborted.set(true); DownloadConnection pending = connectionRef.get(); if (pending != null) pending.disconnect();
                        if (current(tab, wv, epoch, source)) RabexToast.show(activity, "Analysis stopped: deadline or network policy changed", 1);
                    } else activity.ui.postDelayed(watch[0], 200);
                };
                activity.ui.post(watch[0]);
                try { new Thread(() -> {
                    List<MediaManifest.Quality> qualities = null; DownloadConnection connection = null;
                    try {
                        if (aborted.get()) return;
                        // The reference is set before aborted is checked again, so an abort that
                        // fires before the set still stops the request.
                        connection = new DownloadConnection(new URL(option.url), true);
                        connectionRef.set(connection); if (aborted.get()) return;
                        connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
                        // Plain files need only headers; manifests need the body, so they use GET.
                        connection.setRequestMethod(option.stream() ? "GET" : "HEAD");
                        connection.setRequestProperty("User-Agent", "RABEX-Media-Analysis/1.0");
                        // Identity encoding keeps the reported length and the manifest bytes
                        // uncompressed.
                        connection.setRequestProperty("Accept-Encoding", "identity");
                        int code = connection.getResponseCode();
                        // Any non-2xx code fails, 3xx included; 401 and 403 get a login message
                        // and the rest include the code.
                        if (code < 200 || code >= 300) throw new IOException(code == 401 || code == 403
                            ? "Login or source restrictions prevent public analysis" : "Source responded " + code + ". Analysis does not follow redirects.");
                        String mime = DetectedMedia.mimeToken(connection.getContentType());
                        // An option with the unverified page-metadata label must come back as
                        // audio, video or an HLS/DASH manifest type.
                        if (option.label.equals("Page metadata, unverified") && !(mime.startsWith("video/") || mime.startsWith("audio/") || mime.contains("mpegurl") || mime.contains("dash+xml")))
                            throw new IOException("Page metadata is not a verified video/audio response. No task was created.");
                        if (option.kind.equals("image") && VdPhotoSource.extension(mime).isEmpty())
                            throw new IOException("Photo source is not a supported raster image response. No download created.");
                        // Stays -1 when the server sends no length, which the result sheet shows
                        // as unknown.
                        long length = connection.getContentLengthLong();
                        if (option.stream()) {
                            // The 1 MiB limit is checked against the header and again while
                            // reading, since the header may be missing or low. Example: 1048000
                            // bytes held plus a 4096-byte read would exceed 1048576 and fail.
                            if (length > 1048576L) throw new IOException("Manifest exceeds analysis limit");
                            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                            InputStream input = connection.getInputStream(); byte[] part = new byte[4096]; int read;
                            while ((read = input.read(part)) != -1) {
                                // The deadline is also checked per chunk, since a slow body can
                                // outlast the watchdog's disconnect.
                                if (aborted.get() || SystemClock.elapsedRealtime() >= networkDeadline) throw new IOException("Analysis deadline reached");
                                if (buffer.size() + read > 1048576) throw new IOException("Manifest exceeds analysis limit"); buffer.write(part, 0, read);
                            }
                            String text = buffer.toString("UTF-8");
                            // A body starting with #EXTM3U is parsed as HLS; any other body is
                            // treated as DASH.
                            qualities = text.trim().startsWith("#EXTM3U")
                                ? MediaManifest.hls(option.url, text) : MediaManifest.dash(option.url, text);
                        }
                        if (aborted.get()) return;
                        // Copied into final locals for use inside the posted lambda.
                        List<MediaManifest.Quality> analysis = qualities; String analyzedMime = mime; long analyzedLength = length;
                        activity.ui.post(() -> {
                            // Results that arrive after the analysis deadline are discarded.
                            if (SystemClock.elapsedRealtime() >= networkDeadline) return;
                            if (!current(tab, wv, epoch, source)) { stale(); return; }
                            // For a non-stream option the server MIME and size are written into
                            // the option; a non-empty reportedMime then satisfies the
                            // verified-metadata test on the next Download.
                            if (analysis == null) {
                                option.reportedMime = analyzedMime; option.reportedSize = analyzedLength; refresh.run();
                                activity.infoSheet("download", 0xFF0878FF, "Source metadata", UiText.t("Server format: ") + (analyzedMime.isEmpty() ? UiText.t("unknown") : analyzedMime) + UiText.t("\nReported file size: ") + (analyzedLength >= 0 ? DlEngine.size(analyzedLength) : UiText.t("unknown")) + UiText.t("\nDetails show after download starts.")); return; }
                            String[] labels = new String[analysis.size()]; for (int i = 0; i < labels.length; i++) labels[i] = analysis.get(i).label();
                            activity.listSheet("Discovered stream qualities", "Quality metadata only here. Use Download in the source selector to prepare supported finite HLS/DASH and selected audio/video merge; unsupported formats are explained.", labels, pick -> {
                                if (!current(tab, wv, epoch, source)) stale(); else {
                                    MediaManifest.Quality quality = analysis.get(pick);
                                    // HLS qualities play through a URL built by Pl450 from the
                                    // variant, master and audio; DASH qualities only get an
                                    // explanation.
                                    if (quality.kind.startsWith("HLS")) activity.playMedia(new String[]{Pl450.hlsPlayUrl(quality.url, quality.master, quality.audio)}, new String[]{quality.label()}, 0, collectingAgent, source);
                                    else activity.infoSheet("play", 0xFF0878FF, "DASH limitation", "This metadata sheet does not select DASH playback. Use Download in the source selector to prepare a supported finite DASH representation. Unsupported plans are explained.");
                                }
                            }); });
                    } catch (Exception failure) { if (!aborted.get()) { String reason = failure.getMessage() == null ? "Source analysis unavailable" : failure.getMessage(); activity.ui.post(() -> { if (current(tab, wv, epoch, source)) activity.infoSheet("play", 0xFF0878FF, "Analysis unavailable", reason); }); } }
                    finally { if (connection != null) connection.disconnect(); aborted.set(true); activity.ui.removeCallbacks(watch[0]); analyzing.set(false); }
                }, "rabex-media-analysis").start(); }
                catch (RuntimeException threadUnavailable) { aborted.set(true); analyzing.set(false); activity.ui.removeCallbacks(watch[0]); }
            }).show();
    }
}
