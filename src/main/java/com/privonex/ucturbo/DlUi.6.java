/*
 * Builds the per-download action menu and the dialogs it opens, turning each choice into a call on
 * the download engine. The menu routine fills two parallel lists of labels and actions from the
 * item's status and flags, wraps each action so the caller's refresh runs after it, and shows them
 * in a glyph popup or, if that yields nothing, an action sheet. The network dialog lays out its
 * own panel and re-fits it whenever the window or panel relayouts, until it is dismissed. The
 * speed-limit and rename dialogs write straight to the item or engine and then call refresh.
 */
package com.privonex.ucturbo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the popup or sheet currently open for a download menu, alongside the activity used to
 * build views and dialogs and the engine that every menu action calls into.
 */
public class DlUi {
    /**
     * The index into this array is the priority value itself: the priority dialog passes the
     * chosen index to setPriority, and the menu label clamps the stored priority to 0..3 before
     * looking it up.
     */
    static final String[] PRIO = {"Low", "Normal", "High", "Highest"};
    /** Menu label, glyph name and short caption for actions shown with a glyph. */
    static final String[][] MENU_BIG437 = {
        {"Open", "file", "Open"},        {"Resume", "play", "Resume"},
        {"Retry", "reload", "Retry"},    {"Pause", "pause", "Pause"},
        {"Share", "share", "Share"},    {"Rename", "edit", "Rename"},
        {"Copy link", "link", "Copy"},   {"Details", "info", "Details"}
    };
    /** Labels of destructive menu actions. */
    static final Set<String> MENU_DANGER437 = new HashSet<>(Arrays.asList(
        "Cancel download", "Cancel stream (retain work)", "Remove from list (stream work retained)"));
    /**
     * Set only when the glyph popup opens; otherwise the fallback sheet is kept in sheet437.
     */
    PopupWindow menu437;
    Dialog sheet437;
    final MainActivity a;
    final DlEngine e;

    /**
     * L and A must stay the same length, with label i naming action i, so every add to one list is
     * paired with an add to the other; the order of the adds is the order shown.
     */
    void menu(final DlCore.Item it, final Runnable refresh) {
        List<String> L=new ArrayList<String>(); List<Runnable> A=new ArrayList<Runnable>();
        // Share and Rename in this branch are only for non-private status 3 items, while the
        // Rename added further down covers every other status, so Rename never appears twice.
        if(it.status==3){
            L.add("Open");A.add(()->open(it));
            L.add("Open location");A.add(()->{
                // The card shows the engine's saved location; for private items the positive
                // button only closes, for others it opens the downloads app.
                final PlainPopupCard card = new PlainPopupCard(a, "Saved in", a.ab());
                card.row("folder", "Saved location", e.savedLocation(it));
                card.builder.setPositiveButton(
                    it.priv ? "OK" : "Open Files app",
                    (d, w) -> { if(!it.priv) a.openDownloadsApp(); })
                    .setNegativeButton("Close", null);
                card.show();
            });
            if(!it.priv){L.add("Share");A.add(()->share(it));}
            if(!it.priv){L.add("Rename");A.add(()->rename(it,refresh));}
            L.add("Verify file hash");A.add(()->verify(it,refresh));
        }
        // Statuses 0, 1 and 5 get Pause; Resume for status 2 and Retry for status 4 both go
        // through resumeChoice.
        if(it.status==1||it.status==5||it.status==0){L.add("Pause");A.add(()->e.pause(it.id));}
        if(it.status==2){L.add("Resume");A.add(()->resumeChoice(it,refresh));}
        if(it.status==4){
            L.add("Retry");A.add(()->resumeChoice(it,refresh));
            // Offered only when the link is marked expired and a source page was recorded; it
            // opens a new tab with the item's cookie setting, loads that page, then closes the hub
            // dialog if one is open.
            if(it.expired&&!it.pageUrl.isEmpty()){
                L.add("Reopen source page (link expired)");A.add(()->{
                    a.newTab(it.noNormalCookies); a.openUrl(it.pageUrl);
                    if(a.hubDlg!=null)a.hubDlg.dismiss();
                });
            }
        }
        // Statuses 3, 6 and 7 get no network choice; every other status does.
        if (it.status != 3 && it.status != 6
                && it.status != 7) {
            L.add("Change network");
            A.add(() -> changeNetworkDlg(it, refresh));
        }
        // The check-code entry is hidden while a transfer is running as well as for status 3.
        if (it.status != 3 && !it.running) {
            L.add("File check code (optional)"); A.add(() -> expectedHash(it, refresh));
        }
        if(it.status!=3){
            L.add("Rename");A.add(()->rename(it,refresh));
            // The chosen list index is passed straight to setPriority, so positions in PRIO are
            // the stored priority values.
            L.add("Priority: "+PRIO[Math.max(0,Math.min(3,it.priority))]);A.add(()->a.ab().setTitle("Priority").setItems(PRIO,(d,w)->{e.setPriority(it.id,w);refresh.run();}).show());
            L.add("Speed limit: "+(it.limitKBs>0?it.limitKBs+" KB/s":"none"));A.add(()->limitDlg(it,refresh));
        }
        // Only status 0 items can be reordered, by an offset of -1 or +1.
        if(it.status==0){L.add("Move up");A.add(()->e.move(it.id,-1));L.add("Move down");A.add(()->e.move(it.id,1));}
        // Receives the same lists after the entries above, so anything it adds appears ahead of
        // Cancel, Re-download and the rest.
        Card452.menu(this, it, L, A, refresh);
        if(it.status!=3){L.add(it.streamPlan.isEmpty()?"Cancel download":"Cancel stream (retain work)");A.add(()->cancelDialog(it,refresh));}
        // Only for non-stream items in status 2 or 4; restartZero begins a separate transfer and
        // the confirm text promises the old partial bytes are kept.
        if(it.streamPlan.isEmpty()&&(it.status==2||it.status==4)){
            L.add("Start fresh (keep partial)");A.add(()->PlainPopupCard.present(
                a, a.ab(), "Start a separate fresh transfer?",
                "Old partial bytes and segment metadata stay in app-private storage. This begins from zero in a new working file, not exact resume. It uses extra storage; no automatic cleanup.")
                .setPositiveButton("Keep old and start fresh", (d, w) -> {
                    e.restartZero(it.id); refresh.run();
                }).setNegativeButton("Keep paused", null).show());
        }
        if(it.streamPlan.isEmpty()&&it.status!=6&&it.status!=7){
            L.add("Re-download");A.add(()->PlainPopupCard.present(
                a, a.ab(), "Re-download a fresh copy?",
                "Starts a new transfer from the saved link as a separate entry. The existing file and any partial bytes are never overwritten; the new copy gets a unique name automatically. If the saved link has expired, the new entry fails honestly and offers source-page recovery.")
                .setPositiveButton("Re-download", (d, w) -> {
                    // Queues a new entry from the item's saved link and settings, choosing an mp3
                    // output at the same bitrate when the item wanted mp3 and the original output
                    // otherwise.
                    try {
                        e.addOutput(it.url, "", it.pageUrl, it.pageUrl, it.name, it.mime,
                            it.priv, it.wifiOnly, it.chargingOnly, it.priority, 0L, true,
                            it.noNormalCookies, it.networkMode, "",
                            it.videoDownloaderPolicy,
                            "", it.desiredOutput.equals("mp3")
                                ? VdOutputIntent.mp3(it.mp3Kbps) : VdOutputIntent.original());
                        RabexToast.show(a, "Fresh copy queued", Toast.LENGTH_SHORT);
                    } catch (IllegalArgumentException ignored) {
                        Log.w("RABEX", "re-download not queued", ignored);
                        RabexToast.show(a, UiText.t("Couldn't add this download. Try again."), Toast.LENGTH_LONG);
                    }
                    refresh.run();
                }).setNegativeButton("Cancel", null).show());
        }
        L.add("Details");A.add(()->details(it));
        L.add("Copy link");A.add(()->{((ClipboardManager)a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("url",it.url));RabexToast.show(a,"Link copied",Toast.LENGTH_SHORT);});
        // Offered when a publication is recorded or the stream action asks for publication
        // recovery.
        if (!it.publication.isEmpty()
                || it.streamAction.equals("recover-publication")) {
            L.add("Keep outputs and recover working bytes");
            A.add(() -> PlainPopupCard.present(a, a.ab(),
                "Recover without accepting publication?",
                "Inspect Downloads first. Pending, partial, unrecorded and final outputs are all left untouched. Working bytes are retained, not deleted. A fresh Resume may create a duplicate output.")
                .setPositiveButton("Keep outputs and recover", (d, w) -> new Thread(() -> {
                    String message = e.recoverUncertainPublication(it.id);
                    a.ui.post(() -> {
                        a.infoSheet("download", 0xFF0878FF, "Publication recovery", message);
                        refresh.run();
                    });
                }, "publication-recovery").start())
                .setNegativeButton("Keep blocked", null).show());
        }
        if (!it.publication.isEmpty()) {
            L.add("Verify recorded publication (no deletion)");
            // Verification also runs off the main thread, with the result shown through the same
            // post-back pattern.
            A.add(() -> new Thread(() -> {
                String message = e.reconcilePublication(it.id);
                a.ui.post(() -> {
                    a.infoSheet("download", 0xFF0878FF, "Publication verification", message);
                    refresh.run();
                });
            }, "publication-check").start());
        }
        L.add("Remove from list (stream work retained)");A.add(()->removeDialog(it,refresh));
        // Each action is wrapped so refresh runs right after it returns, even when the action only
        // opened a dialog that will call refresh again later.
        final List<Runnable> actions = new ArrayList<Runnable>();
        for (final Runnable action : A) {
            actions.add(() -> { action.run(); refresh.run(); });
        }
        // The lists are still built, but nothing is shown while motion is paused.
        if (a.motionPaused) return;
        closeOverflow();
        // The glyph popup is tried first; a non-null popup is kept in menu437 and the sheet is
        // skipped.
        PopupWindow big = HeroMenu.open(a, HeroMenu.tapped(), 7,
                L.toArray(new String[0]), actions.toArray(new Runnable[0]),
                ActionSheet437.glyphs(L, MENU_BIG437), MENU_DANGER437, -1);
        if (big != null) { menu437 = big; return; }
        // The fallback sheet hides the name and category of private items and shows only their
        // status.
        sheet437 = ActionSheet437.show(a,
                FeatureTheme.readableAccent(a, 7),
                it.priv ? "Private file" : it.name,
                it.priv ? status(it) : it.category + " \u00b7 " + status(it), null,
                icon(it.category), L, actions, MENU_BIG437, MENU_DANGER437, it.priv);
    }

    void changeNetworkDlg(final DlCore.Item it, final Runnable refresh) {
        final String[] names = {
            it.videoDownloaderPolicy ? "Any (Wi-Fi or mobile data)" : anyNetworkLabel(),
            "Wi-Fi only", "Mobile data", "5G only"
        };
        final String[] summary = {
            it.videoDownloaderPolicy
                ? "Wi-Fi or mobile data; VD Any ignores legacy Wi-Fi defaults"
                : "Wi-Fi or mobile data; global settings still apply",
            "Waits for Wi-Fi", "Uses cellular only (4G / 5G)",
            "Confirmed NR only; Android 10+ and permission"
        };
        // Held in a one-element array so the click lambdas can change it; a pending mode wins over
        // the current one, and the result is clamped to 0..3, so a pending -1 with a mode of 5
        // selects 3.
        final int[] selected = {Math.max(0, Math.min(
            3,
            it.pendingNetworkMode >= 0 ? it.pendingNetworkMode : it.networkMode))};
        final LinearLayout body=new LinearLayout(a); body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(a.dp(16),a.dp(8),a.dp(16),a.dp(4));
        final TextView info=a.tv("Choose which network this download may use",13,a.cSub());
        info.setGravity(Gravity.CENTER);
        body.addView(info);
        // This label reflects the mode at opening and is not updated as the user picks another
        // row.
        final TextView state = a.tv(UiText.t("Current: ") + names[selected[0]]
                + (it.pendingNetworkMode >= 0 ? UiText.t(" (pending)") : ""), 13, 0xFF1684FF);
        state.setGravity(Gravity.CENTER);
        state.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        state.setBackground(a.round(a.cCard(), 18));
        body.addView(state);
        // Radios and rows are kept in arrays because each radio sits in its own row instead of a
        // RadioGroup, so choose clears the others by hand.
        final RadioButton[] radios=new RadioButton[names.length]; final LinearLayout[] rows=new LinearLayout[names.length];
        for(int i=0;i<names.length;i++){
            final int mode=i; final LinearLayout row=new LinearLayout(a); rows[i]=row;
            row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(a.dp(4),0,a.dp(4),0);
            View icon = new NetworkChoiceIcon(a, mode);
            icon.setContentDescription(UiText.t(new String[] {
                "Any network", "Wi-Fi", "Mobile data", "5G"
            }[mode]));
            row.addView(icon, new LinearLayout.LayoutParams(a.dp(44), a.dp(48)));
            LinearLayout labels=new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL);
            labels.addView(a.tv(names[i],14,a.cText()));
            TextView subtitle=a.tv(summary[i],10,a.cSub()); subtitle.setMaxLines(2); labels.addView(subtitle);
            row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
            final RadioButton radio=new RadioButton(a); radios[i]=radio;
            radio.setContentDescription(UiText.t(names[i]));
            radio.setButtonTintList(ColorStateList.valueOf(0xFF1684FF));
            row.addView(radio,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
            // Marks only the chosen radio as checked and gives only its row the card background,
            // so exactly one row looks selected.
            Runnable choose=()->{selected[0]=mode;for(int j=0;j<radios.length;j++){radios[j].setChecked(j==mode);rows[j].setBackground(j==mode?a.round(a.cCard(),12):null);}};
            row.setOnClickListener(v->choose.run()); radio.setOnClickListener(v->choose.run()); body.addView(row,new LinearLayout.LayoutParams(-1,a.dp(56)));
        }
        rows[selected[0]].setBackground(a.round(a.cCard(),12)); radios[selected[0]].setChecked(true);
        final TextView title=a.tv("Change network",18,a.cText()); title.setGravity(Gravity.CENTER);
        // Inserted at index 0 so the title sits above the info line in the first layout.
        body.addView(title,0);
        final TextView note=a.tv("Applies to this download only.",10,a.cSub()); note.setMaxLines(3);
        body.addView(note);
        LinearLayout actions=new LinearLayout(a); TextView apply=a.tv("Apply",14,0xFF1684FF); TextView close=a.tv("Cancel",14,a.cSub()); apply.setGravity(Gravity.CENTER); close.setGravity(Gravity.CENTER);
        actions.addView(apply,new LinearLayout.LayoutParams(0,-1,1)); actions.addView(close,new LinearLayout.LayoutParams(0,-1,1));
        body.addView(actions);
        final AlertDialog d=a.ab().setView(body).create();
        apply.setOnClickListener(v->{
            // changeNetwork reports whether the engine accepted the choice; the dialog closes
            // before the toast whatever the result.
            boolean accepted=e.changeNetwork(it.id,selected[0]); d.dismiss();
            RabexToast.show(a,accepted?
                "Network choice saved. Active transfer switches when stopped safely."
                    : "Download already finished or unavailable", Toast.LENGTH_LONG);
            refresh.run();
        });
        close.setOnClickListener(v->d.dismiss());
        // Relayouts before show and after dismiss are ignored.
        final int[] measured = {-1, -1};
        final boolean[] visible = {false};
        // A one-slot array lets the fit routine be referenced from the layout listener and run
        // again later.
        final Runnable[] fits = new Runnable[1];
        fits[0] = () -> {
            Rect vis = new Rect();
            a.getWindow().getDecorView().getWindowVisibleDisplayFrame(vis);
            int availableW = vis.width(), availableH = vis.height() - a.dp(16);
            // With no visible area the dialog is dismissed and the width stays -1, which the
            // caller below treats as "do not show".
            if (availableW <= 0 || availableH <= 0) { d.dismiss(); return; }
            // Wider than tall means two columns of network rows; otherwise one.
            boolean landscape = availableW > availableH;
            int cols = landscape ? 2 : 1;
            int shadowAllowance = a.dp(40);
            // Before showing, a 40dp guess covers the window frame; once shown, the real gap
            // between window and panel height is used, but never less than 16dp.
            if (visible[0] && d.getWindow() != null && body.getHeight() > 0) {
                int actualShadow = d.getWindow().getDecorView().getHeight() - body.getHeight();
                shadowAllowance = Math.max(a.dp(16), actualShadow);
            }
            int maxPanelH = availableH - shadowAllowance;
            // Skipping an unchanged size stops a loop, since rebuilding the panel triggers the
            // panel's own layout listener.
            if (measured[0] == availableW && measured[1] == maxPanelH) return;
            measured[0] = availableW; measured[1] = maxPanelH;
            // Each row may still sit in a line container from an earlier pass, and a view that
            // already has a parent cannot be added to another, so it is detached first.
            for (LinearLayout row : rows) {
                if (row.getParent() instanceof ViewGroup) {
                    ((ViewGroup) row.getParent()).removeView(row);
                }
            }
            // The compact rebuild drops the info line and adds back only title, state, rows, an
            // optional note and the actions.
            body.removeAllViews();
            body.setPadding(a.dp(12), a.dp(4), a.dp(12), a.dp(4));
            int oneLine = (int) Math.ceil(
                a.tv("", 14, a.cText()).getPaint().getFontSpacing());
            int titleH = Math.max(a.dp(32),
                (int) Math.ceil(title.getPaint().getFontSpacing()) + a.dp(4));
            int stateH = Math.max(a.dp(32),
                (int) Math.ceil(state.getPaint().getFontSpacing()) + a.dp(8));
            // Rows and the action bar get room for two lines of 14-size text plus 8dp, but never
            // less than 48dp.
            int actionH = Math.max(a.dp(48), oneLine * 2 + a.dp(8));
            int rowH = Math.max(a.dp(48), oneLine * 2 + a.dp(8));
            // Four rows make four lines in one column and two lines in two columns, so in
            // landscape the rows need half the height.
            int requiredH = titleH + stateH + rows.length / cols * rowH + actionH
                + a.dp(8);
            // If even the compact panel does not fit, the dialog is closed with a toast, and the
            // width is reset so a later fit would start fresh.
            if (requiredH > maxPanelH) {
                d.dismiss();
                RabexToast.show(a,
                    a.tr("Not enough room for network choices. Rotate the phone."),
                    Toast.LENGTH_SHORT);
                measured[0] = -1;
                return;
            }
            body.addView(title, new LinearLayout.LayoutParams(-1, titleH));
            state.setPadding(a.dp(4), a.dp(2), a.dp(4), a.dp(2));
            body.addView(state, new LinearLayout.LayoutParams(-1, stateH));
            for (int i = 0; i < rows.length; i += cols) {
                LinearLayout line = new LinearLayout(a);
                line.setWeightSum(cols);
                for (int j = i; j < Math.min(rows.length, i + cols); j++) {
                    // Shrinks each row's icon from 44dp to 36dp in the compact layout.
                    rows[j].getChildAt(0).getLayoutParams().width = a.dp(36);
                    line.addView(rows[j], new LinearLayout.LayoutParams(0, rowH, 1));
                }
                body.addView(line, new LinearLayout.LayoutParams(-1, rowH));
            }
            // Spare height goes to the note, from one to three lines: with 100px spare and 40px
            // lines it gets 2 lines and a height of min(100, 120) = 100; with none spare the note
            // is left out.
            int extra = maxPanelH - requiredH;
            if (extra > 0) {
                int noteLine = (int) Math.ceil(note.getPaint().getFontSpacing());
                note.setMaxLines(Math.min(3, Math.max(1, extra / noteLine)));
                body.addView(note, new LinearLayout.LayoutParams(-1,
                    Math.min(extra, noteLine * 3)));
            }
            body.addView(actions, new LinearLayout.LayoutParams(-1, actionH));
            // Measured at the exact available width and at most the panel height, so the measured
            // height can size the window.
            body.measure(
                View.MeasureSpec.makeMeasureSpec(availableW, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(maxPanelH, View.MeasureSpec.AT_MOST));
            // The window is only resized once shown, and never taller than the visible area.
            if (visible[0] && d.getWindow() != null) d.getWindow().setLayout(availableW,
                Math.min(availableH, body.getMeasuredHeight() + shadowAllowance));
        };
        View decor = a.getWindow().getDecorView();
        // The fit is posted instead of run inside the layout pass, and only while the dialog is
        // showing.
        final View.OnLayoutChangeListener relayout = (v, l, t, r, b, ol, ot, orr, ob) -> {
            if (visible[0] && d.isShowing()) body.post(fits[0]);
        };
        decor.addOnLayoutChangeListener(relayout);
        body.addOnLayoutChangeListener(relayout);
        // Dismissing by any path removes both listeners so the activity's decor view stops calling
        // back into this dialog.
        d.setOnDismissListener(dialog -> {
            decor.removeOnLayoutChangeListener(relayout);
            body.removeOnLayoutChangeListener(relayout);
        });
        // The first fit runs before show; if it dismissed the dialog, the width is still or again
        // -1, so the listeners are removed and nothing is shown.
        fits[0].run();
        if (measured[0] <= 0) {
            decor.removeOnLayoutChangeListener(relayout);
            body.removeOnLayoutChangeListener(relayout);
            return;
        }
        // Shown at the bottom of the screen with the glass surface as its window background.
        d.show(); visible[0] = true; Window w=d.getWindow(); if(w!=null){w.setGravity(Gravity.BOTTOM); w.setBackgroundDrawable(PopupGlass.surface(a));}
        // Refit now that the dialog window is shown.
        measured[0] = -1; fits[0].run();
    }
    void limitDlg(final DlCore.Item it, final Runnable refresh) {
        AlertDialog.Builder b=a.ab().setTitle(UiText.t("Speed limit for this download"));
        String[] opts=UiText.t(new String[]{"No limit","128 KB/s","256 KB/s","512 KB/s","1 MB/s","2 MB/s","5 MB/s"});
        // Values are KB/s in the same order as the labels, so "1 MB/s" stores 1024; 0 stores no
        // limit, matching the menu label that reads a limit of 0 or less as none.
        final int[] vals={0,128,256,512,1024,2048,5120};
        b.setItems(opts,(d,w)->{e.setLimit(it.id,vals[w]);refresh.run();}).show();
    }
    void rename(final DlCore.Item it,final Runnable refresh){
        final EditText et=new EditText(a);et.setText(it.name);et.setTextColor(a.cText());
        AlertDialog d=a.newAb().setTitle(UiText.t("Rename")).setView(et).setPositiveButton(UiText.t("Save"),(di,w)->{
            // The typed name is cleaned and then passed through keepExt together with the old
            // name.
            String nn=Dl450.keepExt(DlEngine.clean(et.getText().toString()),it.name);
            // For any status but 3 only the stored name and category change and the item is marked
            // dirty; no file is touched.
            if(it.status!=3){it.name=nn;it.category=DlEngine.category(nn,it.mime);e.dirty=true;refresh.run();return;}
            try{
                // A file: URI is renamed on disk in its own folder; an existing target shows a
                // toast and returns without calling refresh.
                if(it.finalUri.startsWith("file:")){File f=new File(Uri.parse(it.finalUri).getPath());File nf=new File(f.getParentFile(),nn);if(nf.exists()){RabexToast.show(a,"A file with that name exists",Toast.LENGTH_SHORT);return;}if(!f.renameTo(nf))throw new Exception("rename failed");it.finalUri=Uri.fromFile(nf).toString();it.name=nn;}
                else{ContentValues cv=new ContentValues();cv.put(MediaStore.MediaColumns.DISPLAY_NAME,nn);if(a.getContentResolver().update(Uri.parse(it.finalUri),cv,null,null)<1)throw new Exception("rename failed");it.name=nn;}
                // The item is marked dirty only after a rename succeeds; any failure lands in the
                // catch, and refresh still runs afterwards.
                e.dirty=true;
            }catch(Throwable t){Log.w("RABEX","rename failed",t);RabexToast.show(a,UiText.t("Couldn't rename the file."),Toast.LENGTH_LONG);}
            refresh.run();
        }).setNegativeButton(UiText.t("Cancel"),null).create();a.regAlert(d);d.show();
    }

}
