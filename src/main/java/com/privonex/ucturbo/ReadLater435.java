/*
 * Keeps a persistent Read later list of web pages and shows it in a dialog. One lazily created
 * store, shared process-wide, backs the list operations. Compound reads and writes lock on that
 * store, disk and bitmap work runs on the IO executor, and view changes are posted back to the UI
 * thread. Adding a page saves an optional 64-pixel favicon PNG in the same folder as the list
 * file. A row opens its offline copy when one exists. Removing a row by swipe offers a timed undo,
 * while removing it by long-press is immediate.
 */
package com.privonex.ucturbo;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class ReadLater435 {
    /**
     * Created once by store() and reused afterwards. The class lock in store() guards creating it,
     * and callers lock on the instance itself to guard the entries inside.
     */
    private static PageStore435 store;
    private ReadLater435() {}
    static File dir(Context context) { return new File(context.getFilesDir(), "read-later"); }
    /**
     * Synchronized so that two threads calling it first cannot create and load two separate
     * stores. Every caller locks on the returned object, so they must all get the same instance.
     */
    static synchronized PageStore435 store(Context context) {
        if (store == null) {
            store = new PageStore435(new File(dir(context), "list.tsv"), 500, true).load();
        }
        return store;
    }
    /**
     * The checks and their toasts run on the calling thread. The icon write and the list update
     * happen later on the IO executor, so this method returns before the page is stored.
     */
    static void add(MainActivity activity) {
        // Checked first so that nothing, not even the favicon, is read from a page that must not
        // be stored.
        if (!OfflinePages435.allowed(activity)) { RabexToast.show(activity, "Not added: private and incognito pages are never stored", Toast.LENGTH_LONG); return; }
        MainActivity.Tab tab = activity.tab();
        WebView web = tab.wv;
        if (web == null) { RabexToast.show(activity, "Open a web page first", Toast.LENGTH_SHORT); return; }
        // The WebView's current URL wins, and tab.url is only a fallback when the WebView reports
        // none; either way the result must still pass webUrl.
        String url = web.getUrl() == null ? tab.url : web.getUrl();
        if (!OfflinePages435.webUrl(url)) { RabexToast.show(activity, "Open a web page first", Toast.LENGTH_SHORT); return; }
        // The title falls back in order: a non-blank WebView title, then a non-empty tab title,
        // then the URL itself.
        String title = web.getTitle() == null || web.getTitle().trim().isEmpty() ? (tab.title == null || tab.title.isEmpty() ? url : tab.title) : web.getTitle();
        Bitmap favicon = null;
        // Any failure while reading the favicon leaves it null, so the entry is saved without an
        // icon.
        try { favicon = web.getFavicon(); } catch (Throwable ignored) {}
        // The id combines the current time with the URL's hash, and it also names the icon file as
        // the id followed by .png.
        String id = PageStore435.newId(System.currentTimeMillis(), url.hashCode());
        String finalTitle = title;
        Bitmap finalFavicon = favicon;
        OfflinePages435.IO.execute(() -> {
            File folder = dir(activity); folder.mkdirs(); String iconName = "";
            // Recycled or zero-width bitmaps are skipped, so iconName stays empty and the entry
            // records no icon.
            if (finalFavicon != null && !finalFavicon.isRecycled() && finalFavicon.getWidth() > 0) {
                try {
                    Bitmap small = Bitmap.createScaledBitmap(finalFavicon, 64, 64, true);
                    File png = new File(folder, id + ".png");
                    // iconName is set only when compress reports success; otherwise the entry
                    // keeps an empty icon name.
                    try (FileOutputStream out = new FileOutputStream(png)) { if (small.compress(Bitmap.CompressFormat.PNG, 100, out)) iconName = png.getName(); }
                    // createScaledBitmap may return the source bitmap itself, which belongs to the
                    // WebView and must not be recycled here.
                    if (small != finalFavicon) small.recycle();
                } catch (Throwable ignored) { }
            }
            PageStore435 db = store(activity); boolean existed; boolean saved; List<String> obsolete;
            // existed is read before the add so the toast can tell a new entry from one that was
            // moved. If addSave reports failure, the entry is taken back out of the in-memory list
            // so it does not outlive the failed save.
            synchronized (db) { existed = db.findUrl(url) >= 0; PageStore435.Entry entry = new PageStore435.Entry(); entry.id = id; entry.title = finalTitle; entry.url = url; entry.icon = iconName; entry.savedAt = System.currentTimeMillis(); obsolete = new ArrayList<>(); saved = Low451.addSave(db, entry, obsolete); if (!saved) db.remove(id); }
            if (!saved) {
                // Deletes the icon that was just written, so a failed add leaves no new file
                // behind.
                if (!iconName.isEmpty()) new File(folder, iconName).delete();
                OfflinePages435.UI.post(() -> RabexToast.show(activity, "Not added: storage is full or unavailable", Toast.LENGTH_LONG)); return;
            }
            // Files named in obsolete are deleted only after a successful save, and only when
            // safeName accepts the name.
            for (String name : obsolete) if (PageStore435.safeName(name)) new File(folder, name).delete();
            OfflinePages435.UI.post(() -> RabexToast.show(activity, existed ? "Already in Read later (moved to the top)" : "Added to Read later", Toast.LENGTH_SHORT));
        });
    }
    /**
     * Builds the dialog on the UI thread; the rows are added later by fill.
     */
    static void show(MainActivity activity) {
        if (!OfflineCenter.normal(activity)) { RabexToast.show(activity, "Read later is not shown in private browsing", Toast.LENGTH_SHORT); return; }
        LinearLayout content = activity.mbody();
        Dialog dialog = activity.mpage("Read later", content, 9);
        TextView hint = activity.tv("Pages you kept for later. Tap to open, swipe sideways or long-press to remove.", 12, activity.cSub());
        hint.setPadding(activity.dp(4), activity.dp(4), activity.dp(4), activity.dp(10)); content.addView(hint);
        // The Add button appears only when the current tab may be stored and shows a web URL;
        // add() checks the same conditions again on tap.
        if (OfflinePages435.allowed(activity) && activity.tab().wv != null && OfflinePages435.webUrl(activity.tab().wv.getUrl())) {
            // add() stores the page on the IO executor and returns at once, so the list is
            // refreshed after a 350 ms delay rather than immediately.
            TextView add = activity.pbtn("Add this page"); add.setContentDescription(UiText.t("Add the current page to Read later")); add.setOnClickListener(v -> { add(activity); OfflinePages435.UI.postDelayed(() -> refresh(activity, content, dialog), 350); });
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-1, -2); ap.bottomMargin = activity.dp(12); content.addView(add, ap);
        }
        // The tag is how refresh() finds this list again from the content view.
        LinearLayout list = new LinearLayout(activity); list.setOrientation(LinearLayout.VERTICAL); list.setTag("rbxReadLaterList"); content.addView(list);
        // The dialog must already be showing before fill runs, because fill's UI callback discards
        // its result when the dialog is not showing.
        dialog.show(); fill(activity, list, dialog);
    }
    /**
     * Does nothing once the dialog has closed, or if the tagged list is missing.
     */
    static void refresh(MainActivity activity, LinearLayout content, Dialog dialog) {
        View found = content.findViewWithTag("rbxReadLaterList"); if (found instanceof LinearLayout && dialog.isShowing()) fill(activity, (LinearLayout) found, dialog);
    }
    static void fill(MainActivity activity, LinearLayout list, Dialog dialog) {
        // Copies the entries under the store lock and checks each URL for an offline copy off the
        // UI thread. It then rebuilds every row in one pass on the UI thread. An empty store shows
        // the empty-state view instead, and a dialog closed in the meantime gets no update.
        OfflinePages435.IO.execute(() -> { PageStore435 db = store(activity); List<PageStore435.Entry> entries; synchronized (db) { entries = db.list(); } boolean[] offline = new boolean[entries.size()]; for (int i = 0; i < entries.size(); i++) offline[i] = OfflinePages435.forUrl(activity, entries.get(i).url) != null; OfflinePages435.UI.post(() -> { if (!dialog.isShowing()) return; list.removeAllViews(); if (entries.isEmpty()) { list.addView(empty(activity)); return; } for (int i = 0; i < entries.size(); i++) list.addView(row(activity, entries.get(i), offline[i], list, dialog)); }); });
    }
    /**
     * Empty-state placeholder; collapse also uses it when the last row goes.
     */
    static View empty(MainActivity activity) {
        LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL); box.setPadding(activity.dp(16), activity.dp(36), activity.dp(16), activity.dp(24));
        // The mask keeps the accent's RGB and replaces its alpha with 0x1F, giving a faint tint of
        // the same colour behind the icon.
        FrameLayout icon = new FrameLayout(activity); GradientDrawable circle = new GradientDrawable(); circle.setShape(GradientDrawable.OVAL); circle.setColor(FeatureTheme.accent(activity, 9) & 0x00ffffff | 0x1F000000); icon.setBackground(circle);
        icon.addView(new IconView(activity, "bookmark", FeatureTheme.accent(activity, 9)).stroke(1.7f), new FrameLayout.LayoutParams(activity.dp(32), activity.dp(32), Gravity.CENTER)); box.addView(icon, new LinearLayout.LayoutParams(activity.dp(72), activity.dp(72)));
        TextView title = activity.tv("Nothing saved to read later", 16, activity.cText()); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); title.setPadding(0, activity.dp(14), 0, activity.dp(4)); title.setGravity(Gravity.CENTER); box.addView(title);
        TextView sub = activity.tv("On any page, open the page menu and tap Read later.", 13, activity.cSub()); sub.setGravity(Gravity.CENTER); box.addView(sub); return box;
    }
    /**
     * Each row is a FrameLayout holder around the card. This lets the card slide out, or be
     * swapped for the undo bar, while the holder keeps its place in the list.
     */
    static View row(MainActivity activity, PageStore435.Entry entry, boolean hasOffline, LinearLayout list, Dialog dialog) {
        FrameLayout holder = new FrameLayout(activity);
        LinearLayout card = new LinearLayout(activity); card.setGravity(Gravity.CENTER_VERTICAL); card.setPadding(activity.dp(12), activity.dp(10), activity.dp(10), activity.dp(10)); card.setMinimumHeight(activity.dp(64));
        card.setBackground(FeatureTheme.surfacePlainLight(activity, 9));
        GradientDrawable rippleMask = new GradientDrawable(); rippleMask.setColor(0xFFFFFFFF); rippleMask.setCornerRadius(activity.dp(20)); card.setForeground(new RippleDrawable(ColorStateList.valueOf(activity.dark() ? 0x33FFFFFF : 0x1F000000), null, rippleMask));
        FrameLayout favWrap = new FrameLayout(activity); favWrap.setBackground(activity.round(activity.dark() ? 0xFF26303D : 0xFFFFFFFF, 10)); favWrap.setElevation(activity.dark() ? 0 : activity.dp(1));
        // Until a saved icon decodes, the badge shows the host's first letter in upper case, or ?
        // when the host is empty; for example, a host starting with w shows W.
        String host = OfflinePages435.host(entry.url); TextView glyph = activity.tv(host.isEmpty() ? "?" : host.substring(0, 1).toUpperCase(Locale.ROOT), 16, FeatureTheme.accent(activity, 9)); glyph.setTypeface(Typeface.DEFAULT_BOLD); glyph.setGravity(Gravity.CENTER); favWrap.addView(glyph, new FrameLayout.LayoutParams(-1, -1)); card.addView(favWrap, new LinearLayout.LayoutParams(activity.dp(38), activity.dp(38)));
        // safeName vets the stored icon name before it is turned into a file path.
        if (!entry.icon.isEmpty() && PageStore435.safeName(entry.icon)) {
            File png = new File(dir(activity), entry.icon);
            // The PNG is decoded on the IO executor, and the letter is replaced by the image only
            // if decoding succeeds; a missing or unreadable file keeps the letter.
            OfflinePages435.IO.execute(() -> { Bitmap bitmap = BitmapFactory.decodeFile(png.getAbsolutePath()); if (bitmap != null) OfflinePages435.UI.post(() -> { ImageView img = new ImageView(activity); img.setImageBitmap(bitmap); img.setScaleType(ImageView.ScaleType.FIT_CENTER); int pad = activity.dp(7); img.setPadding(pad, pad, pad, pad); favWrap.removeAllViews(); favWrap.addView(img, new FrameLayout.LayoutParams(-1, -1)); }); });
        }
        LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL); text.setPadding(activity.dp(12), 0, activity.dp(6), 0);
        TextView titleV = activity.tv(entry.title.isEmpty() ? entry.url : entry.title, 14, activity.cText()); titleV.setMaxLines(2); titleV.setEllipsize(TextUtils.TruncateAt.END); titleV.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL)); text.addView(titleV);
        // The subtitle is the host followed by the save time relative to now, at minute
        // resolution.
        TextView sub = activity.tv(host + " · " + DateUtils.getRelativeTimeSpanString(entry.savedAt, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS), 11.5f, activity.cSub()); sub.setSingleLine(true); sub.setEllipsize(TextUtils.TruncateAt.END); sub.setPadding(0, activity.dp(2), 0, 0); text.addView(sub); card.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        // The chip looks up the offline copy again when tapped, because the copy may have been
        // deleted after the list was built. If the copy is gone, a toast is shown instead.
        if (hasOffline) { TextView chip = activity.tv("Offline", 11, FeatureTheme.accent(activity, 7)); chip.setTypeface(Typeface.DEFAULT_BOLD); chip.setGravity(Gravity.CENTER); chip.setPadding(activity.dp(10), activity.dp(4), activity.dp(10), activity.dp(4)); chip.setBackground(activity.round(FeatureTheme.accent(activity, 7) & 0x00ffffff | 0x22000000, 10)); chip.setMinHeight(activity.dp(32)); chip.setContentDescription(UiText.t("Open the offline copy")); chip.setOnClickListener(v -> OfflinePages435.IO.execute(() -> { PageStore435.Entry offline = OfflinePages435.forUrl(activity, entry.url); OfflinePages435.UI.post(() -> { if (offline != null) OfflinePages435.open(activity, offline, dialog); else RabexToast.show(activity, "The offline copy was deleted", Toast.LENGTH_SHORT); }); })); card.addView(chip); }
        card.setContentDescription(entry.title + ", " + host + (hasOffline ? UiText.t(", opens the offline copy") : "") + UiText.t(". Swipe sideways to remove"));
        // A tap opens the offline copy only if one is found, opensCopy accepts it and browsing is
        // still in normal mode. Otherwise the dialog closes and the saved URL opens in a new tab.
        card.setOnClickListener(v -> OfflinePages435.IO.execute(() -> { PageStore435.Entry offline = OfflinePages435.forUrl(activity, entry.url); boolean ok = OfflineOpen437.opensCopy(offline, OfflinePages435.dir(activity)); OfflinePages435.UI.post(() -> { if (ok && OfflineCenter.normal(activity)) OfflinePages435.open(activity, offline, dialog); else { dialog.dismiss(); activity.openInNewTab(entry.url, false); } }); }));
        // Long-press asks for confirmation and then removes the entry without the undo bar,
        // because animate is false.
        card.setOnLongClickListener(v -> { PlainPopupCard.present(activity, activity.ab(), "Remove from Read later?", entry.title.isEmpty() ? entry.url : entry.title).setPositiveButton(UiText.t("Remove"), (d, w) -> removeNow(activity, holder, card, entry, list, dialog, false)).setNegativeButton(UiText.t("Cancel"), null).show(); return true; });
        // The swipe listener goes on the card, not on the holder, so only the card moves.
        swipe(activity, holder, card, entry, list, dialog); holder.addView(card, new FrameLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2); lp.bottomMargin = activity.dp(8); holder.setLayoutParams(lp); return holder;
    }
    /**
     * A drag must be clearly horizontal before it starts. The card then follows the finger and
     * fades, and the release decides between removing it and snapping it back.
     */
    static void swipe(MainActivity activity, FrameLayout holder, View card, PageStore435.Entry entry, LinearLayout list, Dialog dialog) {
        // Dragging starts only when the horizontal distance exceeds 1.5 times the touch slop and
        // 1.6 times the vertical distance; with a slop of 8 px and 10 px of vertical movement, dx
        // must pass 16 px. ACTION_DOWN returns false so taps and long-presses still reach the
        // card. Alpha drops by dx over the width, floored at 0.4. Only an ACTION_UP past 35% of
        // the width removes the row; on a 1000 px card that means beyond 350 px. A cancel always
        // snaps the card back.
        int slop = ViewConfiguration.get(activity).getScaledTouchSlop(); card.setOnTouchListener(new View.OnTouchListener() { boolean drag; float x0, y0; public boolean onTouch(View v, MotionEvent e) { switch (e.getActionMasked()) { case MotionEvent.ACTION_DOWN: x0 = e.getRawX(); y0 = e.getRawY(); drag = false; v.animate().cancel(); return false; case MotionEvent.ACTION_MOVE: float dx = e.getRawX() - x0, dy = e.getRawY() - y0; if (!drag && Math.abs(dx) > slop * 1.5f && Math.abs(dx) > Math.abs(dy) * 1.6f) { drag = true; ViewGroup p = (ViewGroup) v.getParent(); if (p != null) p.requestDisallowInterceptTouchEvent(true); v.cancelLongPress(); v.setPressed(false); } if (drag) { v.setTranslationX(dx); v.setAlpha(1f - Math.min(0.6f, Math.abs(dx) / Math.max(1f, v.getWidth()))); return true; } return false; case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL: if (drag) { drag = false; boolean gone = e.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(v.getTranslationX()) > v.getWidth() * 0.35f; long dur = RabexMotion.enabled(activity) ? 200 : 0; if (gone) { float side = Math.signum(v.getTranslationX()) * v.getWidth(); v.animate().translationX(side).alpha(0f).setDuration(dur).withEndAction(() -> removeNow(activity, holder, v, entry, list, dialog, true)).start(); } else v.animate().translationX(0).alpha(1f).setDuration(dur).start(); return true; } return false; } return false; } });
    }
    /**
     * Removes the entry from the store first, and updates the views only after that change has
     * been saved. With animate true, the holder becomes an undo bar for 4 seconds; otherwise the
     * row collapses at once.
     */
    static void removeNow(MainActivity activity, FrameLayout holder, View card, PageStore435.Entry entry, LinearLayout list, Dialog dialog, boolean animate) {
        // oldIndex is an array so the undo lambda can reuse the position found here. A missing
        // entry counts as success. If the save fails, the removed entry is put back at its old
        // index and the card slides back into view. The icon file is deleted only once the removal
        // is final.
        int[] oldIndex = {-1}; OfflinePages435.IO.execute(() -> { PageStore435 db = store(activity); boolean saved; synchronized (db) { oldIndex[0] = db.find(entry.id); PageStore435.Entry removed = db.remove(entry.id); saved = removed == null || db.save(); if (!saved && removed != null) db.restore(removed, oldIndex[0]); } OfflinePages435.UI.post(() -> { if (!saved) { RabexToast.show(activity, "Could not remove (storage unavailable)", Toast.LENGTH_SHORT); card.setTranslationX(0); card.setAlpha(1); return; } if (!animate) { collapse(activity, holder, list, dialog); deleteIcon(activity, entry); return; } holder.removeAllViews(); LinearLayout bar = new LinearLayout(activity); bar.setGravity(Gravity.CENTER_VERTICAL); bar.setPadding(activity.dp(14), 0, activity.dp(6), 0); bar.setBackground(activity.round(activity.cChip(), 14)); bar.setMinimumHeight(activity.dp(48));
        // Titles longer than 40 characters are cut to 40 and given an ellipsis; for example, a
        // 55-character title shows only its first 40 characters.
        TextView label = activity.tv(UiText.t("Removed “") + (entry.title.length() > 40 ? entry.title.substring(0, 40) + "…" : entry.title) + "”", 12.5f, activity.cSub()); label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END); bar.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
        TextView undo = activity.tv("Undo", 13, activity.headColor(0xFF0878FF)); undo.setTypeface(Typeface.DEFAULT_BOLD); undo.setGravity(Gravity.CENTER); undo.setMinHeight(activity.dp(48)); undo.setPadding(activity.dp(14), 0, activity.dp(14), 0); bar.addView(undo); holder.addView(bar, new FrameLayout.LayoutParams(-1, -2));
        // done makes undo fire only once and keeps undo and the timeout from both acting. Undo
        // restores the entry at its old index and saves. On success it deletes the files listed in
        // orphans; on failure it takes the entry out again and deletes its icon. The list is
        // rebuilt either way.
        boolean[] done = {false}; undo.setOnClickListener(v -> { if (done[0]) return; done[0] = true; OfflinePages435.IO.execute(() -> { PageStore435 restoreDb = store(activity); boolean restored; synchronized (restoreDb) { restoreDb.restore(entry, oldIndex[0]); restored = restoreDb.save(); if (restored) { for (String orphan : new ArrayList<>(restoreDb.orphans)) if (PageStore435.safeName(orphan)) new File(dir(activity), orphan).delete(); } else restoreDb.remove(entry.id); } OfflinePages435.UI.post(() -> { if (!restored) { RabexToast.show(activity, "Could not restore (storage unavailable)", Toast.LENGTH_SHORT); deleteIcon(activity, entry); } fill(activity, list, dialog); }); }); });
        // After 4000 ms without an undo, the removal becomes final: the row collapses and its icon
        // is deleted.
        OfflinePages435.UI.postDelayed(() -> { if (!done[0]) { done[0] = true; collapse(activity, holder, list, dialog); deleteIcon(activity, entry); } }, 4000); }); }); }
    /**
     * Removes a row's holder, animating its height down to zero when motion is enabled.
     */
    static void collapse(MainActivity activity, FrameLayout holder, LinearLayout list, Dialog dialog) {
        // A holder that is already detached is left alone. With motion off, or with a height not
        // yet measured, the holder is removed at once, and an emptied list gets the empty-state
        // view.
        if (holder.getParent() == null) return; int height = holder.getHeight(); long dur = RabexMotion.enabled(activity) ? 180 : 0; if (dur == 0 || height <= 0) { list.removeView(holder); if (list.getChildCount() == 0) list.addView(empty(activity)); return; }
        // The height runs from its measured value to 0 over 180 ms while alpha falls with the
        // animated fraction. The empty-state view is added at the end only if the dialog is still
        // showing.
        ValueAnimator animator = ValueAnimator.ofInt(height, 0); animator.setDuration(dur); animator.addUpdateListener(a -> { ViewGroup.LayoutParams lp = holder.getLayoutParams(); lp.height = (Integer) a.getAnimatedValue(); holder.setLayoutParams(lp); holder.setAlpha(a.getAnimatedFraction() > 0 ? 1f - a.getAnimatedFraction() : 1f); }); animator.addListener(new AnimatorListenerAdapter() { public void onAnimationEnd(Animator a) { list.removeView(holder); if (list.getChildCount() == 0 && dialog.isShowing()) list.addView(empty(activity)); } }); animator.start();
    }
    /**
     * Deletes an entry's icon file, unless another stored entry still uses that file name.
     */
    static void deleteIcon(MainActivity activity, PageStore435.Entry entry) {
        // The return inside the loop ends the background task as soon as any stored entry still
        // names this icon, so a file that is still in use, for example after an undo, is kept.
        if (entry.icon.isEmpty() || !PageStore435.safeName(entry.icon)) return; OfflinePages435.IO.execute(() -> { PageStore435 db = store(activity); synchronized (db) { for (PageStore435.Entry item : db.list()) if (item.icon.equals(entry.icon)) return; } new File(dir(activity), entry.icon).delete(); });
    }
}
