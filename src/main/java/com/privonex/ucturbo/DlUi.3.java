/*
 * Builds the download hub page: a header with filter chips or bulk actions for the selection, a
 * scrolling list of download rows, and a bottom bar of add, batch and overflow actions. hub()
 * creates a refresh runnable that derives a key from the filter, the selection and each matching
 * item's id and status, rebuilding through build() only when that key changes and otherwise
 * refreshing live labels through updateLive(). A generation counter shared by every callback lets
 * a replaced or detached page's timers and listeners stop on their own. Engine change events are
 * coalesced into one delayed refresh, while touch and scroll state defer rebuilds until scrolling
 * settles. After a rebuild, cards whose position changed slide from their previous top offset.
 * recoveryActions offers an action sheet for a stream recovery ledger.
 */
package com.privonex.ucturbo;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

public class DlUi {

    /**
     * Labels for the bulk Priority dialog; the chosen index 0 to 3 is passed straight to
     * setPriority, so the order of these entries is the priority order.
     */
    static final String[] PRIO = {"Low", "Normal", "High", "Highest"};

    /* ── Host activity. ── */
    final MainActivity a;

    /* ── Download engine. ── */
    final DlEngine e;

    /**
     * Filter name read by match(); any value other than the five named cases falls to the default
     * branch. build() overwrites it briefly while counting per filter.
     */
    String filter = "All";
    /**
     * Selected download ids in insertion order. Each refresh drops ids that are gone or no longer
     * match, and a non-empty set switches the header to bulk actions.
     */
    final Set<Long> sel = new LinkedHashSet<>();

    /* ── Hub card view per download id from the latest build. ── */
    final Map<Long, View> hubCards = new LinkedHashMap<>();
    /* ── Top offsets captured per download id before a rebuild, used to animate moves. ── */
    final Map<Long, Integer> moveFrom = new HashMap<>();
    /* ── Per-download progress labels updated without rebuilding the list. ── */
    final Map<Long, LiveRow> liveRows = new LinkedHashMap<>();
    /* ── Last shown status per download; status changes trigger a fade-in. ── */
    final Map<Long, Integer> visualStates = new HashMap<>();
    TextView totalSpeed;
    /* ── True while the user touches the list. ── */
    boolean hubDragging;
    /* ── Time of the last scroll, so rebuilds wait until scrolling settles. ── */
    long hubLastScroll;
    /* ── Suppresses row movement animation on the first build only. ── */
    boolean hubFirstBuild;
    /* ── Incremented per hub page; stale callbacks compare against it and stop. ── */
    int hubGeneration;
    /**
     * Refresh runnable of the currently attached hub page, or null once it detaches;
     * refreshVisibleHub() runs it.
     */
    Runnable hubRefresh;

    /* ── Action sheet for a stream recovery ledger. ── */
    void recoveryActions(File ledger) {
        // A ledger that cannot be read shows an info sheet and ends with no action. One with job
        // -1 and action "preview-retain" goes to the preview recovery screen instead of the
        // generic sheet.
        try {
            JSONObject info = StreamRecovery.detail(ledger);
            if (info.optLong("job") == -1 && info.optString("action").equals("preview-retain")) {
                new VdPreviewRecoveryUi(this).retained(ledger);
                return;
            }
        } catch (Exception e) {
            a.infoSheet("download", 0xFF0878FF, "Recovery unavailable", "Invalid recovery ledger; no action taken");
            return;
        }
        // Choices map by index: 0 export, 1 restore, 2 reconcile, 3 delete.
        a.listSheet("Stream recovery", "Retained working bytes stay in app storage. Export copies them; restoring requires an idle matching queue row.", new String[] {"Export recovery copy", "Restore working bytes (current idle row only)", "Finish interrupted retention and queue action", "Delete this kept copy (free storage)"}, choice -> {
            if (choice == 3) { Dl450Zero.askDelete(this, ledger); return; }
            // The ledger is stored on the activity so the result for request code 7788 knows which
            // copy to write; if no activity accepts the create-document intent, a toast reports it
            // and nothing is written.
            if (choice == 0) { a.pendingStreamRecoveryExport = ledger; Intent save = new Intent("android.intent.action.CREATE_DOCUMENT").addCategory("android.intent.category.OPENABLE").setType("application/zip").putExtra("android.intent.extra.TITLE", "RABEX-stream-recovery.zip"); try { a.startActivityForResult(save, 7788); } catch (Exception ex) { RabexToast.show(a, "No export destination available; bytes kept", 1); } return; }
            // Restore and reconcile run off the UI thread; any choice other than 1 reaches this
            // line only as 2, which reconciles. The returned message is posted back to the UI
            // thread for display.
            new Thread(() -> { final String msg = choice == 1 ? this.e.restoreRecovery(ledger) : this.e.reconcileRecovery(ledger); a.ui.post(() -> a.infoSheet("download", 0xFF0878FF, "Stream recovery", msg)); }, "recovery-action").start();
        });
    }

    /* ── Download hub page. ── */
    void hub(FrameLayout body) {
        // Every callback below captures this value and exits when it no longer equals
        // hubGeneration. For example, if the old page held 3 and this one gets 4, the old timer
        // sees 3 != 4 and stops reposting.
        final int generation = ++hubGeneration;
        /* ── Signature of the last build; a rebuild happens only when it changes. ── */
        final String[] lastKey = new String[1];
        /* ── True while an engine-triggered refresh is already scheduled. ── */
        final boolean[] refreshQueued = new boolean[1];
        // Shared state is reset so rows, selections and offsets from an earlier page never leak
        // into this one.
        sel.clear();
        liveRows.clear();
        visualStates.clear();
        hubCards.clear();
        moveFrom.clear();
        hubDragging = false;
        hubLastScroll = 0;
        hubFirstBuild = true;
        LinearLayout root = new LinearLayout(a);
        root.setOrientation(LinearLayout.VERTICAL);
        body.addView(root, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout top = new LinearLayout(a);
        top.setOrientation(LinearLayout.VERTICAL);
        root.addView(top);
        LinearLayout content = new LinearLayout(a);
        content.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(true);
        content.setPadding(a.dp(8), a.dp(4), a.dp(8), a.dp(8));
        scroll.addView(content);
        // Zero height with weight 1 gives the list all the leftover height, so the header and
        // bottom bar keep their natural size.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bottom = new LinearLayout(a);
        bottom.setPadding(a.dp(4), a.dp(4), a.dp(4), a.dp(4));
        bottom.setBackground(a.round(a.dark() ? 0xFF1B2A3B : 0xF5FFFFFF, 20));
        bottom.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(bottom);
        /* Any manual scroll pauses rebuilds for a brief settle period. */
        scroll.setOnScrollChangeListener((v, sx, sy, ox, oy) -> hubLastScroll = SystemClock.uptimeMillis());
        // The one-element array lets the lambda refer to itself; it passes itself to build() so
        // chip and dialog callbacks can trigger the same refresh.
        final Runnable[] httpRefresh = new Runnable[1];
        httpRefresh[0] = () -> {
            if (generation != hubGeneration) return;
            // Pruning keeps bulk actions limited to rows that are still present and visible under
            // the current filter.
            sel.removeIf(downloadId -> { DlCore.Item item = e.get(downloadId); return item == null || !match(item); });
            // Example: filter "Active", selection [7], item 7 at status 1 and item 9 at status 2
            // give "Active[7]:7/1". If item 9 turns to status 1, ":9/1" is appended and a rebuild
            // follows. Byte progress is not in the key, so progress alone only updates live
            // labels.
            String key = filter + sel.toString();
            for (DlCore.Item item2 : e.all())
                if (match(item2))
                    key += ":" + item2.id + "/" + item2.status;
            if (!key.equals(lastKey[0])) {
                /* While the user scrolls, only live labels update; the rebuild waits. */
                if (body.isAttachedToWindow() && body.isShown() && (hubDragging || SystemClock.uptimeMillis() - hubLastScroll < 350)) { updateLive(); return; }
                // Old card tops must be recorded before build() discards those views; the
                // post-layout pass compares them with the new positions.
                moveFrom.clear();
                for (Map.Entry<Long, View> row : hubCards.entrySet())
                    moveFrom.put(row.getKey(), row.getValue().getTop());
                lastKey[0] = key;
                build(top, content, bottom, httpRefresh[0]);
                // Movement is animated only after the first build, with motion enabled, not
                // paused, no lock screen showing, and the page visible.
                if (!hubFirstBuild && RabexMotion.enabled(a) && !a.motionPaused && !a.lockShowing && body.isShown()) {
                    // Rebuilding the content can shift the scroll position, so it is saved here
                    // and restored once the new layout exists.
                    final int savedY = scroll.getScrollY();
                    // Posting waits until the new cards are laid out so getTop() reports their new
                    // place. Generation and scroll state are checked again because they may have
                    // changed in between.
                    content.post(() -> {
                        if (generation != hubGeneration || !body.isShown() || hubDragging || SystemClock.uptimeMillis() - hubLastScroll < 350) return;
                        scroll.scrollTo(0, savedY);
                        for (Map.Entry<Long, View> row : hubCards.entrySet()) {
                            Integer from = moveFrom.get(row.getKey());
                            View card = row.getValue();
                            if (from != null && from != card.getTop()) {
                                card.animate().cancel();
                                // Example: a card that was at top 400 and is now at 120 gets
                                // translation 280. It appears where it was, then glides to 0 over
                                // 280 ms.
                                card.setTranslationY(from - card.getTop());
                                card.animate().translationY(0).setDuration(280).setInterpolator(new DecelerateInterpolator()).start();
                            }
                        }
                    });
                }
                // Cleared even when no animation ran, so later builds may animate.
                hubFirstBuild = false;
            } else updateLive();
        };
        hubRefresh = httpRefresh[0];
        // Returning false leaves scrolling to the ScrollView. Lifting or cancelling ends the drag
        // and posts a refresh after 400 ms, just past the 350 ms settle window, so a deferred
        // rebuild happens.
        scroll.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) hubDragging = true;
            else if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                hubDragging = false; hubLastScroll = SystemClock.uptimeMillis();
                a.ui.postDelayed(() -> { if (generation == hubGeneration && body.isShown()) httpRefresh[0].run(); }, 400);
            }
            return false;
        });
        /* Byte and status labels of running rows update on a timer without rebuilding the list. */
        final Runnable liveTick = new Runnable() {
            @Override
            public void run() {
                // Once the page is replaced, detached or hidden, the timer returns without
                // reposting itself.
                if (generation != hubGeneration || !body.isAttachedToWindow() || !body.isShown()) return;
                // When Perf445.quiet reports true for the current drag and scroll state, this tick
                // skips text updates but still reschedules.
                if (!Perf445.quiet(hubDragging, hubLastScroll))
                    for (LiveRow row : liveRows.values())
                        if (row.item.status == 1 && row.item.stop == 0) {
                            Perf445.text(row.status, UiText.t(status(row.item)));
                            // Example: 750 of 1000 bytes gives 75%. Math.min caps the value at
                            // 100, and a total of zero or less shows no percent, which also avoids
                            // dividing by zero.
                            Perf445.text(row.percent, row.item.total > 0
                                    ? (int) Math.min(100, row.item.done.get() * 100 / row.item.total) + "%" : "");
                        }
                // The tick interval comes from Perf445.byteMs(100).
                a.ui.postDelayed(this, Perf445.byteMs(100));
            }
        };
        /* Engine changes are coalesced into at most one pending refresh. */
        final Runnable liveRefresh = () -> {
            // The flag is cleared first so an engine change arriving during this refresh can queue
            // the next one.
            refreshQueued[0] = false;
            if (generation == hubGeneration && body.isAttachedToWindow() && body.isShown()) httpRefresh[0].run();
        };
        body.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View v) {
                /* A replaced page must not attach a second timer. */
                if (generation != hubGeneration) return;
                // Attach starts the live timer and registers the engine listener. While a refresh
                // is queued, the listener ignores further events, so a burst of changes within 400
                // ms produces one refresh.
                a.badges().opened("Downloads"); a.ui.post(liveTick); Leak453r7.dlOwner(a);
                e.setListener(() -> {
                    if (generation != hubGeneration || !body.isAttachedToWindow() || !body.isShown() || refreshQueued[0]) return;
                    refreshQueued[0] = true;
                    a.ui.postDelayed(liveRefresh, 400);
                });
            }
            @Override public void onViewDetachedFromWindow(View v) {
                // Callbacks are removed before the generation check, so even a stale page stops
                // its timer and any pending refresh.
                a.ui.removeCallbacks(liveTick); a.ui.removeCallbacks(liveRefresh); refreshQueued[0] = false;
                if (generation != hubGeneration) return;
                /* Release references so the next hub page starts clean. */
                hubGeneration++;
                hubCards.clear(); moveFrom.clear(); hubRefresh = null;
                e.setListener(null); sel.clear(); liveRows.clear(); visualStates.clear();
            }
        });
        // With lastKey still null and the drag state reset, this first call builds the page.
        httpRefresh[0].run();
    }

    void showActions() {
        // The overflow menu gets refreshVisibleHub, so its actions refresh whichever hub page is
        // currently attached.
        overflow(this::refreshVisibleHub);
    }

    /* Rebuilds the current hub page, if one is shown. */
    void refreshVisibleHub() { if (hubRefresh != null) hubRefresh.run(); }

    /* Running rows first, finished rows last. */
    int orderRank(DlCore.Item item) { return item.status == 1 && item.stop == 0 ? 0 : item.status == 3 ? 2 : 1; }

    List<DlCore.Item> orderedItems() {
        List<DlCore.Item> ordered = new ArrayList<>(e.all());
        // Collections.sort is stable, so rows with equal rank keep the order returned by e.all().
        Collections.sort(ordered, (first, second) -> Integer.compare(orderRank(first), orderRank(second)));
        return ordered;
    }

    /* Rows awaiting undo of a removal are hidden. */
    boolean match(DlCore.Item item) {
        // Pending-undo rows are hidden under every filter, and a stream action of "clear" shows a
        // row under every filter. Status 6 is excluded only in the default branch; the named
        // filters never test for it.
        if (a.dlUndo437().isPending(item.id)) return false;
        if (item.streamAction.equals("clear")) return true;
        switch (filter) {
            case "Active": return item.status == 1 || item.status == 5;
            case "Paused": return item.status == 2;
            case "Queued": return item.status == 0;
            case "Done": return item.status == 3;
            case "Failed": return item.status == 4;
            default: return item.status != 6;
        }
    }

    /* Rebuilds the header, the rows and the bottom bar. */
    void build(LinearLayout top, LinearLayout content, LinearLayout bottom, Runnable refresh) {
        // Running animations are cancelled first so the discarded views stop animating.
        for (View card : hubCards.values()) card.animate().cancel();
        hubCards.clear(); top.removeAllViews(); content.removeAllViews(); bottom.removeAllViews(); liveRows.clear(); totalSpeed = null;
        /* With a selection, the header shows bulk actions; otherwise the filter chips. */
        if (!sel.isEmpty()) {
            TextView n = a.tv(sel.size() + UiText.t(" selected"), 14, a.cText());
            n.setTypeface(Typeface.DEFAULT_BOLD); top.addView(n);
            n.setPadding(a.dp(20), a.dp(8), 0, a.dp(8));
            // Each chip's tag names its action. Pause and Resume keep the selection and then
            // refresh. Priority and Remove return early and refresh from their dialogs, and any
            // other tag clears the selection before refreshing.
            top.addView(Two452r5.chips(a, teal(), v -> {
                // The ids are copied so the dialog callbacks act on the selection as it was when
                // the chip was tapped.
                String action = String.valueOf(v.getTag()); List<Long> ids = new ArrayList<>(sel);
                if (action.equals("Pause")) { for (long id : ids) e.pause(id); }
                else if (action.equals("Resume")) { bulkResume(ids, false, refresh); }
                else if (action.equals("Priority")) { a.ab().setItems(UiText.t(PRIO), (d, p) -> { for (long id : ids) e.setPriority(id, p); refresh.run(); }).show(); return; }
                else if (action.equals("Remove")) { StringBuilder lines = new StringBuilder();
                    // Each line shows what removal discards. A finished row (status 3) with no
                    // stream plan also names the final file that the delete choice discards.
                    for (long id : ids) { DlCore.Item item = e.get(id); if (item != null) lines.append("\n").append(item.name).append(" - ").append(DownloadDiscard.discardText(a, item, false)); if (item != null && item.status == 3 && item.streamPlan.isEmpty()) lines.append(UiText.t(" Delete-files choice also discards ")).append(DownloadDiscard.finalFile(a, item).text()).append('.'); }
                    // Both choices call remove for every id, with false keeping files and true
                    // deleting them; both then clear the selection and refresh.
                    itemDialog(UiText.t("Remove ") + ids.size() + UiText.t(" items?"), UiText.t("Exact discard review:") + lines + UiText.t("\nStream working bytes are retained. List-only still discards normal partial/resume bytes shown above."), Arrays.asList("Remove from list (stream work retained)", "Remove/delete normal files (stream bytes retained)"), Arrays.asList((Runnable) () -> { for (long id : ids) e.remove(id, false); sel.clear(); refresh.run(); }, (Runnable) () -> { for (long id : ids) e.remove(id, true); sel.clear(); refresh.run(); }), false);
                    return; }
                else sel.clear(); refresh.run(); }));
        } else {
            HorizontalScrollView fs = new HorizontalScrollView(a);
            fs.setHorizontalScrollBarEnabled(false);
            LinearLayout ft = new LinearLayout(a);
            ft.setPadding(a.dp(14), a.dp(2), a.dp(14), a.dp(6));
            fs.addView(ft);
            String[] names = new String[]{"All", "Active", "Paused", "Queued", "Done", "Failed"};
            int[] totals = new int[names.length];
            /* Counts per filter reuse match() by switching the filter temporarily. */
            String saved = filter;
            for (DlCore.Item item : e.all())
                for (int i = 0; i < names.length; i++) {
                    filter = names[i];
                    if (match(item)) totals[i]++;
                }
            filter = saved;
            int enabledChip = teal();
            for (int i = 0; i < names.length; i++) {
                String f = names[i];
                int count = totals[i];
                boolean sl = f.equals(filter);
                /* Empty filters are hidden unless selected or "All". */
                if (count == 0 && !sl && i != 0) continue;
                TextView t = a.tv(UiText.t(f) + (count > 0 ? "  " + count : ""), 13, sl ? enabledChip : a.cText());
                t.setTag("rabexKeepInk"); t.setGravity(Gravity.CENTER);
                t.setMinHeight(a.dp(32)); t.setPadding(a.dp(12), 0, a.dp(12), 0);
                GradientDrawable chip = new GradientDrawable(); chip.setCornerRadius(a.dp(16));
                boolean dark = a.dark(); chip.setColor(sl ? FeatureTheme.withAlpha(enabledChip, dark ? 0x40 : 0x1F) : (dark ? 0x14FFFFFF : 0x0A000000)); chip.setStroke(Math.max(1, a.dp(sl ? 1.5f : 1)), sl ? enabledChip : (a.dark() ? 0x33FFFFFF : 0x22000000)); t.setBackground(chip);
                if (sl) t.setTypeface(Typeface.DEFAULT_BOLD);
                t.setSelected(sl);
                t.setContentDescription(UiText.t(f) + ", " + count + (sl ? UiText.t(", selected") : ""));
                RabexMotion.press(t);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2); lp.rightMargin = a.dp(6);
                // The key includes the filter, so tapping a chip always leads to a rebuild.
                t.setOnClickListener(v2 -> { filter = f; refresh.run(); }); ft.addView(t, lp);
            }
            top.addView(fs);
            // Resume all passes null ids to bulkResume and then refreshes the page.
            if (e.resumable() > 0) {
                LinearLayout bar = new LinearLayout(a);
                bar.setGravity(Gravity.CENTER_VERTICAL);
                bar.setPadding(a.dp(20), a.dp(8), a.dp(14), a.dp(8));
                bar.setBackgroundColor(a.dark() ? 0xFF22303D : 0xFFEAF0FF);
                bar.addView(a.tv(e.resumable() + UiText.t(e.resumable() == 1 ? " download" : " downloads") + UiText.t(" paused when Rabex Browser closed"), 13.5f, a.cText()), new LinearLayout.LayoutParams(0, -2, 1));
                TextView ra = a.tv("Resume all", 13.5f, teal()); ra.setTypeface(Typeface.DEFAULT_BOLD);
                ra.setOnClickListener(v -> { bulkResume(null, false, refresh); refresh.run(); });
                bar.addView(ra); top.addView(bar);
            }
        }
        int visible = 0;
        // Cards are added in ranked order and recorded in hubCards so the next rebuild can measure
        // their moves.
        for (DlCore.Item item : orderedItems()) {
            if (!match(item)) continue; visible++;
            View row = row(item, refresh);
            hubCards.put(item.id, row);
            // put() returns the status from the previous build; a row whose status changed fades
            // in from 0.55, while a new row (null) appears without a fade.
            Integer previous = visualStates.put(item.id, item.status); content.addView(row);
            if (previous != null && previous != item.status && RabexMotion.enabled(a)) { row.setAlpha(0.55f); row.animate().alpha(1f).setDuration(220).start(); }
        }
        // The earlier-downloads link counts entries in a.arr("downloads") and appears only under
        // the "All" and "Done" filters.
        int legacy = a.arr("downloads").length();
        if (legacy > 0 && (filter.equals("All") || filter.equals("Done"))) {
            TextView old = a.tv(UiText.t("Earlier downloads (") + legacy + ")", 13.5f, teal());
            old.setPadding(a.dp(20), a.dp(14), a.dp(20), a.dp(14));
            old.setOnClickListener(v -> a.showDownloads());
            content.addView(old);
        }
        // The empty-state message shows only when there are neither matching rows nor a shown
        // earlier-downloads link.
        if (visible == 0 && (legacy == 0 || !(filter.equals("All") || filter.equals("Done")))) {
            content.addView(a.empty(filter.equals("All") ? UiText.t("Download list is empty") : UiText.t("Nothing in ") + UiText.t(filter)));
            // The Video Downloader shortcut appears only in the empty "All" state.
            if (filter.equals("All")) {
TextView v = a.tv("Open Video Downloader", 13.5f, teal());
v.setTag("rabexKeepInk");
v.setTypeface(Typeface.DEFAULT_BOLD);
v.setGravity(Gravity.CENTER);
v.setMinHeight(a.dp(40));
v.setPadding(a.dp(18), 0, a.dp(18), 0);
    GradientDrawable action = new GradientDrawable();
    action.setCornerRadius(a.dp(20));
    action.setColor(FeatureTheme.withAlpha(teal(), a.dark() ? 0x33 : 0x1A));
    v.setBackground(action);
RabexMotion.press(v);
v.setOnClickListener(x -> a.toolVideo());
LinearLayout.LayoutParams vl = new LinearLayout.LayoutParams(-2, -2); vl.gravity = Gravity.CENTER_HORIZONTAL; vl.topMargin = a.dp(12);
content.addView(v, vl);

            }
        }
        IconView plus = new IconView(a, "plus", a.cText()).stroke(1.7f);
        plus.setPadding(a.dp(10), a.dp(10), a.dp(10), a.dp(10));
        bottom.addView(plus, new LinearLayout.LayoutParams(a.dp(40), a.dp(40)));
        TextView pg = a.tv("Batch", 14, a.cText()); pg.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8)); bottom.addView(pg);
        TextView grab = a.tv("Grab from page", 14, a.cText()); grab.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8)); bottom.addView(grab);
        /* ── Flexible spacer. ── */
        bottom.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        IconView more = new IconView(a, "dots", a.cText()).stroke(1.7f); more.setPadding(a.dp(9), a.dp(9), a.dp(9), a.dp(9));
        more.setContentDescription(UiText.t("More download actions")); RabexMotion.press(more);
        plus.setOnClickListener(v -> {
            EditText inp = new EditText(a); inp.setHint(UiText.t("https://...")); inp.setTextColor(a.cText());
            /* Prefill with a link from the clipboard, if any. */
            try { ClipboardManager cb = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE); ClipData c = cb.getPrimaryClip(); if (c != null && c.getItemCount() > 0) { String s = String.valueOf(c.getItemAt(0).getText()); if (s.startsWith("http")) inp.setText(s); } } catch (Throwable ignored) {}
            // Input must start with "http", or a toast asks for a valid link. The download uses
            // the mobile user agent and the current tab's URL.
            a.ab().setTitle(UiText.t("Add download")).setView(inp).setPositiveButton(UiText.t("Next"), (d, w) -> {
                String u = inp.getText().toString().trim();
                if (u.startsWith("http")) newDownload(u, a.mobileUA, null, null, a.tab().url);
                else RabexToast.show(a, "Enter a valid link", Toast.LENGTH_SHORT);
            }).setNegativeButton(UiText.t("Cancel"), null).show();
        });
        pg.setOnClickListener(v -> batch(null)); grab.setOnClickListener(v -> grab());
        // Called after the rebuild so the new rows show current values at once.
        updateLive();
        // The overflow menu gets this page's refresh runnable.
        more.setOnClickListener(v -> { HeroMenu.tap(v); overflow(refresh); });
    }

}
