package com.privonex.ucturbo;

import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DlUi {
    static final String[] OVERFLOW_LABELS437 = {"Pause all", "Resume all", "Retry failed",
            "Clear completed (stream recovery kept)", "Download settings", "Storage and cleanup", "Automation rules",
            "Network check", "Search everything", "Open device Downloads folder", "Recovery and export"};
    static final String[] OVERFLOW_ICONS437 = {"pause", "play", "reload", "trash", "gear", "archive", "clock", "data",
            "search", "download", "file"};
    PopupWindow menu437;
    RabexMenuDialog overflowDialog;
    Runnable[] overflowPendingAction;
    Dialog sheet437;
    final MainActivity a;
    final DlEngine e;

    /**
     * Clears the pending pick before dismissing, so a dialog closed from here never runs the
     * action a user had tapped. Fields are nulled before dismiss() so a re-entrant call sees
     * nothing left to close.
     */
    void closeOverflow() {
        if (overflowPendingAction != null) overflowPendingAction[0] = null;
        if (overflowDialog != null) overflowDialog.closeNow();
        Dialog d = sheet437;
        sheet437 = null;
        if (d != null) {
            try { d.dismiss(); } catch (Throwable ignored) {}
        }
        PopupWindow p = menu437;
        menu437 = null;
        if (p != null) {
            try { p.dismiss(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Indices follow OVERFLOW_LABELS437 and OVERFLOW_ICONS437, so all three must be reordered
     * together. Index 9 ("Open device Downloads folder") has no branch and reaches the final else.
     * `after` runs after every pick, including pause and clear.
     */
    void overflowPick437(int index, Runnable after) {
        if (index == 0) e.pauseAll();
        else if (index == 1) bulkResume(null, false, after);
        else if (index == 2) bulkResume(null, true, after);
        else if (index == 3) e.clearCompleted();
        else if (index == 4) settings();
        else if (index == 5) a.tl().storage();
        else if (index == 6) a.tl().automation();
        else if (index == 7) a.tl().network();
        else if (index == 8) a.tl().search();
        else if (index == 10) recovery();
        else a.openDownloadsApp();
        after.run();
    }

    /**
     * Returns false when no anchor exists or HeroMenu gives no popup, and overflow() then falls
     * back to the bottom sheet.
     */
    boolean overflowDrop437(Runnable after) {
        View anchor = HeroMenu.tapped();
        if (anchor == null && a.hubDlg != null && a.hubDlg.isShowing()
                && a.hubDlg.getWindow() != null)
            anchor = HeroMenu.menuButton(a.hubDlg.getWindow().getDecorView());
        if (anchor == null) return false;
        Runnable[] actions = new Runnable[OVERFLOW_LABELS437.length];
        for (int i = 0; i < actions.length; i++) {
            final int pick = i;
            // Each pick is checked again at tap time because the activity may have paused or
            // finished while the popup was open.
            actions[i] = () -> { if (!a.motionPaused && !a.isFinishing() && !a.isDestroyed()) overflowPick437(pick, after); };
        }
        // Closes any earlier popup or sheet first so only one overflow surface is tracked in
        // menu437.
        closeOverflow();
        PopupWindow p = HeroMenu.open(a, anchor, 7,
                OVERFLOW_LABELS437, actions, OVERFLOW_ICONS437, null, -1);
        if (p == null) return false;
        menu437 = p;
        return true;
    }

    /**
     * Does nothing while motion is paused or a sheet is already showing, so repeated taps cannot
     * stack sheets.
     */
    void overflow(Runnable after) {
        if (a.motionPaused) return;
        if (overflowDialog != null && overflowDialog.isShowing()) return;
        if (overflowDrop437(after)) return;
        RabexMenuDialog d = new RabexMenuDialog(a);
        // A one-slot array lets row clicks hand their action to the dismiss listener, which runs
        // it only after the close has finished.
        Runnable[] pending = new Runnable[]{null};
        overflowDialog = d; overflowPendingAction = pending;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(CardMotion.scrimColor());
        root.setOnClickListener(v -> { if (!d.closing) d.dismiss(); });
        LinearLayout sheet = new LinearLayout(a);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(12));
        sheet.setBackground(FeatureTheme.popupPlain(a, 7));
        sheet.setClickable(true);
        View grip = new View(a);
        grip.setBackground(a.round(a.dark() ? -12361606 : -3942682, 2));
        LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(a.dp(32), a.dp(4)); gp.gravity = Gravity.CENTER; gp.bottomMargin = a.dp(8);
        sheet.addView(grip, gp);
        TextView head = a.tv("Download actions", 15, a.cText()); head.setTypeface(Typeface_bold()); head.setPadding(a.dp(8),0,a.dp(8),a.dp(8));
        sheet.addView(head);
        ScrollView scroll = new ScrollView(a); scroll.setFillViewport(false);
        LinearLayout list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL); scroll.addView(list);
        for (int i = 0; i < OVERFLOW_LABELS437.length; i++) {
            final int pick = i;
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(a.dp(48)); row.setPadding(a.dp(8),a.dp(6),a.dp(8),a.dp(6));
            IconView ic = new IconView(a, OVERFLOW_ICONS437[i], FeatureTheme.accent(a, 7)).stroke(1.7f); ic.setPadding(a.dp(7),a.dp(7),a.dp(7),a.dp(7));
            ic.setBackground(a.round(a.dark()?-14665907:-1379073,10)); row.addView(ic,new LinearLayout.LayoutParams(a.dp(32),a.dp(32)));
            TextView label = a.tv(OVERFLOW_LABELS437[i],13.5f,a.cText()); label.setPadding(a.dp(12),0,0,0); row.addView(label,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
            row.setBackground(a.round(a.dark()?1612460100:1627389951,12));a.rip(row);RabexMotion.press(row); row.setOnClickListener(v -> { if(d.closing)return; pending[0]=()->overflowPick437(pick,after);d.dismiss(); }); list.addView(row);
        }
        // Height for every row plus the header, grown with font scale but never shrunk. For
        // example, 11 rows × 48 × 1.3 + 76 = 762.4 dp.
        int maxSheet=a.dp(OVERFLOW_LABELS437.length*48*Math.max(1f,a.getResources().getConfiguration().fontScale)+76);
        sheet.addView(scroll,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,0,1));
        FrameLayout.LayoutParams panelLp=new FrameLayout.LayoutParams(-1,Math.min(maxSheet,Math.max(1,a.getResources().getDisplayMetrics().heightPixels-a.dp(96))),Gravity.BOTTOM);panelLp.setMargins(a.dp(12),a.dp(12),a.dp(12),a.dp(12));
        // Re-fits the panel when the window resizes, keeping a 24 dp gap (12 dp per side). The
        // height is set only when it changes, which avoids a relayout loop.
        root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->{int h=Math.min(maxSheet,Math.max(1,b-t-a.dp(24)));if(panelLp.height!=h){panelLp.height=h;sheet.setLayoutParams(panelLp);}});
        root.addView(sheet, panelLp);
        d.setContentView(root);
        d.getWindow().setWindowAnimations(0);
        d.setOnDismissListener(ignored -> { Runnable action = pending[0]; pending[0] = null;
            // A newer dialog may already have replaced the fields. In that case this stale dismiss
            // neither clears the newer state nor runs its action.
            boolean current = overflowDialog == d && overflowPendingAction == pending;
            if (current) { overflowDialog = null; overflowPendingAction = null; }
            if (current && action != null && !a.motionPaused && !a.isFinishing()
                    && !a.isDestroyed()) action.run(); });
        PopupGlass.tree(sheet, a); d.show();
        d.getWindow().setLayout(-1,-1); d.reveal(sheet);
    }

    /**
     * Each label pairs with the action at the same index. `actions` must be at least as long as
     * `labels`.
     */
    void itemDialog(String title, String body, List<String> labels,
                    List<Runnable> actions, boolean pair) {
        if (a.motionPaused) return;
        // Opening an item dialog closes any overflow menu and discards its pending pick.
        closeOverflow();
        RabexMenuDialog d = new RabexMenuDialog(a);
        Runnable[] pending = new Runnable[]{null};
        overflowDialog = d; overflowPendingAction = pending;
        FrameLayout root = new FrameLayout(a);
        root.setBackgroundColor(CardMotion.scrimColor());
        root.setOnClickListener(v -> { if (!d.closing) d.dismiss(); });
        LinearLayout panel = new LinearLayout(a);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(a.dp(16), a.dp(16), a.dp(16), a.dp(12));
        panel.setBackground(FeatureTheme.popupPlain(a, 7));
        panel.setClickable(true); panel.setElevation(a.dp(8));
        TextView head = a.tv(title, 16, a.cText()); head.setTypeface(Typeface_bold());
        head.setMaxLines(2); head.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        head.setPadding(a.dp(4), 0, a.dp(4), a.dp(12)); panel.addView(head);
        ScrollView bodyScroll = new ScrollView(a); LinearLayout content = new LinearLayout(a); content.setOrientation(LinearLayout.VERTICAL); bodyScroll.addView(content); panel.addView(bodyScroll, new LinearLayout.LayoutParams(-1,-2));
        if (body != null) { TextView msg = a.tv(body, 14, a.cSub()); msg.setPadding(a.dp(4), 0, a.dp(4), a.dp(18)); content.addView(msg); }
        // The two-button layout is used only with exactly two labels and two actions. Any other
        // count falls back to the row list.
        if (pair && labels.size() == 2 && actions.size() == 2) {
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER);
            row.setPadding(0, a.dp(2), 0, a.dp(2));
            TextView cancel = a.sbtn(labels.get(0));
            cancel.setTextColor(FeatureTheme.accent(a, 7));
            cancel.setBackground(a.round(a.dark() ? -14665907 : -1379073, 12));
            TextView confirm = a.sbtn(labels.get(1));
            confirm.setTextColor(a.dark() ? -19285 : -5033655);
            confirm.setBackground(a.round(a.dark() ? -13620420 : -4367, 12));
            cancel.setOnClickListener(v -> { if (d.closing) return; pending[0] = actions.get(0); d.dismiss(); });
            confirm.setOnClickListener(v -> { if (d.closing) return; pending[0] = actions.get(1); d.dismiss(); });
            row.addView(cancel, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(confirm, new LinearLayout.LayoutParams(0, -2, 1));
            ((LinearLayout.LayoutParams) confirm.getLayoutParams()).leftMargin = a.dp(10);
            content.addView(row);
        } else {
            for (int i = 0; i < labels.size(); i++) {
                final int pick = i;
                String item = labels.get(i);
                // Destructive styling depends on these exact label strings, so a renamed label
                // loses its warning colour.
                boolean destructive = item.equals("Cancel download") || item.equals("Remove from list (stream work retained)");
                int color = destructive ? (a.dark() ? -19285 : -5033655) : FeatureTheme.accent(a, 7);
                LinearLayout row = new LinearLayout(a);
                row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(a.dp(48));
                row.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
                row.setBackground(a.round(destructive ? (a.dark() ? -13620420 : -4367)
                        : (a.dark() ? -14665907 : -919554), 12));
                // A mapped glyph of "info" means no icon, and the label then drops its left
                // padding.
                String mapped = PopupGlass.glyph(item); boolean overflow = "info".equals(mapped);
                if (!overflow) { IconView icon = new IconView(a, mapped, color).stroke(1.7f);
                    icon.setPadding(a.dp(5), a.dp(5), a.dp(5), a.dp(5)); row.addView(icon, new LinearLayout.LayoutParams(a.dp(28), a.dp(28))); }
                TextView label = a.tv(item, 14, color); label.setPadding(overflow ? 0 : a.dp(12), 0, 0, 0);
                row.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
                a.rip(row); RabexMotion.press(row);
                row.setOnClickListener(v -> { if (d.closing) return; pending[0] = actions.get(pick); d.dismiss(); });
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = a.dp(6);
                content.addView(row, lp);
            }
        }
        int width = -1; FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, -2, Gravity.CENTER); lp.setMargins(a.dp(24), a.dp(24), a.dp(24), a.dp(24));
        // Caps the body scroll so the panel fits the window with 24 dp margins. Content is
        // measured at the real width so short bodies do not scroll. Heights have floors of 72 dp
        // for the window area and 48 dp for the body.
        root.addOnLayoutChangeListener((v,l,t,r,b,ol,ot,or,ob)-> { int h=Math.max(a.dp(72), b-t-a.dp(48)); int bodyH=Math.max(a.dp(48),h-panel.getPaddingTop()-panel.getPaddingBottom()-head.getMeasuredHeight()); content.measure(View.MeasureSpec.makeMeasureSpec(Math.max(a.dp(160),r-l-a.dp(80)),View.MeasureSpec.EXACTLY),View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED)); int wanted=Math.min(bodyH,content.getMeasuredHeight()); if (bodyScroll.getLayoutParams().height!=wanted) bodyScroll.setLayoutParams(new LinearLayout.LayoutParams(-1,wanted)); });
        root.addView(panel, lp); d.setContentView(root); d.getWindow().setWindowAnimations(0);
        d.setOnDismissListener(ignored -> { Runnable action = pending[0]; pending[0] = null;
            boolean current = overflowDialog == d && overflowPendingAction == pending;
            if (current) { overflowDialog = null; overflowPendingAction = null; }
            if (current && action != null && !a.motionPaused && !a.isFinishing()
                    && !a.isDestroyed()) action.run(); });
        PopupGlass.tree(panel, a); d.show(); d.getWindow().setLayout(-1, -1);
        Gloss.walk(panel); d.reveal(panel);
    }

    void cancelDialog(DlCore.Item item, Runnable after) {
        itemDialog(!item.streamPlan.isEmpty() ? "Retain stream work and cancel?"
                : item.status == 2 ? "Delete partial download?" : "Cancel download?",
            item.streamPlan.isEmpty() ? UiText.t("Removed from the list. The downloaded part is deleted.")
            : DownloadDiscard.discardText(a, item, false) + UiText.t(" This action runs only after this confirmation."),
            Arrays.asList("Keep", "Confirm"), Arrays.<Runnable>asList(() -> {}, () -> {
                // An unpublished item that has not completed is removed with its partial file. Any
                // other item goes through cancel().
                if (item.publication.isEmpty() && item.status != 3) {
                    e.remove(item.id, true);
                } else {
                    e.cancel(item.id);
                }
                after.run();
            }), true);
    }

    /**
     * Undo is offered only for a completed, idle item with no stream plan, publication or stream
     * action pending.
     */
    static boolean undoable437(DlCore.Item item) {
        return item != null && item.status == 3 && item.streamPlan.isEmpty()
                && item.publication.isEmpty() && !item.running && item.streamAction.isEmpty();
    }

    /**
     * `after` runs at once so the list hides the item. It runs again after the commit or the undo
     * to refresh the list.
     */
    void deleteWithUndo437(DlCore.Item item, boolean file, Runnable after) {
        if (!undoable437(item)) {
            e.remove(item.id, file); after.run(); return;
        }
        long itemId = item.id;
        a.dlUndo437().add(itemId, file, System.currentTimeMillis());
        after.run();
        Runnable commit = () -> {
            a.dlUndoCommit437(itemId);
            try { after.run(); } catch (Throwable ignored) {}
        };
        // The commit fires 250 ms after the 5000 ms toast closes, so an Undo tapped while the
        // toast is still showing always comes first.
        a.ui.postDelayed(commit, 5250L);
        RabexToast.show(a, a.tr(file ? "File deleted" : "Removed from list"), 5000, a.tr("Undo"), () -> {
            // Removing the callback stops the delayed commit before the undo is applied.
            a.ui.removeCallbacks(commit);
            if (a.dlUndo437().undo(itemId)) { try { after.run(); } catch (Throwable ignored) {} }
        });
    }

    void removeDialog(DlCore.Item item, Runnable after) {
        boolean complete = item.status == 3;
        String body = complete ? UiText.f("\"Remove from list only\" keeps the downloaded file. Deleting removes %s. Partly downloaded stream parts are kept.", DownloadDiscard.finalFile(a, item).text())
                : DownloadDiscard.discardText(a, item, true) + UiText.t(" This action runs only after this confirmation.");
        itemDialog(complete ? "Remove" : "Remove download?", body,
                complete ? Arrays.asList("Remove from list only", "Remove/delete normal file (stream bytes retained)") : Arrays.asList("Keep", "Confirm"),
                complete ? Arrays.<Runnable>asList(() -> deleteWithUndo437(item, false, after), () -> deleteWithUndo437(item, true, after))
                : Arrays.<Runnable>asList(() -> {}, () -> { e.remove(item.id, false); after.run(); }), !complete);
    }

    static Typeface Typeface_bold() {
        return Typeface.DEFAULT_BOLD;
    }

    static String icon(String category) {
        switch (category) {
            case "Video": return "play";
            case "Audio": return "music";
            case "Image": return "image";
            case "Document": return "doc";
            case "Archive": return "archive";
            case "App": return "apps";
            // Unknown categories, including new ones, fall back to the generic file icon.
            default: return "file";
        }
    }

    String status(DlCore.Item item) {
        if (item.streamAction.equals("clear")) return a.tr("Clear unfinished · tap Finish Clear");
        // The percentage is -1 when the total is unknown, and the percent prefix is then left out.
        // For example, 512 of 2048 bytes gives 25. The multiply happens in long arithmetic.
        int pct = item.total > 0 ? (int) (item.done.get() * 100 / item.total) : -1;
        String size = DlEngine.size(item.done.get()) + (item.total > 0 ? " / " + DlEngine.size(item.total) : "");
        switch (item.status) {
            case 1:
                // A stop value of 1 means a pause is under way, and any other non-zero value means
                // a cancel.
                if (item.stop != 0) return UiText.t(item.stop == 1 ? "Pausing..." : "Cancelling...");
                String speed = DlEngine.size((long) item.speed) + "/s";
                String line = (pct >= 0 ? pct + "%  " : "") + size + "  " + speed;
                String eta = DlEngine.eta(item);
                return eta.isEmpty() ? line : line + "  • " + UiText.t("ETA: ") + Dl450.eta(eta);
            case 0: return item.blocked.isEmpty()
                    ? UiText.t("Queued") + (item.total > 0 ? "  " + DlEngine.size(item.total) : "")
                    : UiText.t(item.blocked);
            // Items paused by a process kill read as interrupted. "can't resume" is added when
            // ranges is false.
            case 2: return a.tr(item.resumedAfterKill ? "Interrupted · can resume" : "Paused") + "  " + size
                    + (item.ranges ? "" : "  · " + a.tr("can't resume"))
                    + (item.note.isEmpty() ? "" : "  " + UiText.t(item.note));
            case 3: return DlEngine.size(DlEngine.savedBytes(item)) + "  " + UiText.t(item.category) + "  "
                    + new SimpleDateFormat("d MMM", Locale.getDefault()).format(new Date(item.completedAt));
            case 4: return UiText.t(item.error.isEmpty() ? "Failed" : item.error);
            // No-network errors are shown alone, and any other error is shown with the retry
            // count.
            case 5: return Fix453r7.noNet(item.error) ? UiText.t(item.error) : UiText.t("Retrying (") + item.retries + "): " + UiText.t(item.error);
            default: return "";
        }
    }

    /** Only finished, non-private videos and images with a saved URI qualify for thumbnails. */
    static boolean thumbable(DlCore.Item item) {
        return item != null && item.status == 3 && !item.priv && item.finalUri != null
                && !item.finalUri.isEmpty() && ("Video".equals(item.category) || "Image".equals(item.category));
    }
}
