/*
 * Provides a slide-up panel over the player that lists local media as videos, songs, folders or
 * playlists. An 80 dp transport strip with title, position, play/pause and a seek bar stays fixed
 * at the bottom. fraction, from 0 (collapsed) to 1 (open), positions the panel through
 * setFraction; drags on the header and snap animations drive it, and the first nonzero value
 * triggers load. load queries on a single worker thread and posts results to the main thread,
 * where an epoch token discards stale ones; renderLoaded then turns loaded into the displayed
 * rows. Playback actions go through Owner, and close() stops the worker and pending callbacks.
 */
package com.privonex.ucturbo;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Lazy-loading bottom sheet for browsing the media library from the player. */
final class PlayerLibrarySheet extends FrameLayout {
    /**
     * Host callbacks. privateMedia() being true blocks browsing, playlists and item clicks.
     */
    interface Owner {
        void play(Uri u, String n);
        boolean privateMedia();
        void playlist();
        void toggle();
        void seek(long position);
    }

    /**
     * Either a playable entry (uri) or a collection: a folder group, or a playlist when playlist
     * is set. display is built on first bind and cached.
     */
    static final class Item {
        Uri uri; String name; String folder; boolean collection; JSONArray playlist;
        long duration; String display;
    }

    final Owner owner;
    final Activity activity;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    final LinearLayout panel = new LinearLayout(getContext());
    final ListView list = new ListView(getContext());
    TextView status, now, position, pause, arrow, pullHint;
    SeekBar progress;
    /**
     * rows is what the adapter shows; loaded holds the last query result, so folder drill-down can
     * re-filter without querying again.
     */
    final ArrayList<Item> rows = new ArrayList<>();
    /**
     * loaded450 becomes true on the first load, so later reopening does not re-query. audio
     * selects songs over videos and is kept when switching to Folders.
     */
    boolean audio = true, closed, loaded450, playlistOpen;
    String browse = "media";
    String folderFilter;
    ArrayList<Item> loaded = new ArrayList<>();
    float fraction;
    /**
     * Incremented by load, showPlaylists and close; a worker result is applied only if its
     * captured token still equals epoch.
     */
    int epoch;
    /**
     * Last duration read by update(), used to turn the seek bar position into milliseconds.
     */
    long duration;
    boolean draggingSeek;
    CancellationSignal queryCancel;
    ValueAnimator sheetAnimation;
    /**
     * Fraction and raw Y captured on touch down; moves are measured from them.
     */
    float start, downY;

    final BaseAdapter adapter = new BaseAdapter() {
        @Override public int getCount() { return rows.size(); }
        @Override public Object getItem(int i) { return rows.get(i); }
        @Override public long getItemId(int i) { return i; }
        // A recycled row has its children removed and rebuilt on every bind. Artwork appears only
        // for audio items that are not collections.
        @Override public View getView(int i, View v, ViewGroup p) {
            LinearLayout row = v instanceof LinearLayout ? (LinearLayout) v :
                    new LinearLayout(getContext());
            row.removeAllViews();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), 0, dp(10), 0);
            Item it = rows.get(i);
            if (it.display == null) it.display = PlayerActivity.displayName(it.name) +
                    "\n" + (it.collection ? "Open collection" :
                    PlayHist.time(it.duration));
            if (audio && !it.collection) {
                ImageView art = new ImageView(getContext());
                art.setImageDrawable(FeatureTheme.audioArtwork(getContext(), true));
                art.setScaleType(ImageView.ScaleType.FIT_XY);
                art.setContentDescription(UiText.t("Music track"));
                LinearLayout.LayoutParams al = new LinearLayout.LayoutParams(
                        dp(40), dp(36));
                al.rightMargin = dp(10);
                row.addView(art, al);
            }
            TextView txt = text(it.display, 14);
            txt.setMinHeight(dp(64));
            txt.setMaxLines(2);
            txt.setEllipsize(TextUtils.TruncateAt.END);
            txt.setBackground(null);
            row.addView(txt, new LinearLayout.LayoutParams(0, -2, 1));
            row.setMinimumHeight(dp(64));
            return row;
        }
    };

    /**
     * Builds the panel top-down: handle, header controls, tab strip, status line and list. It then
     * overlays the bottom transport strip on this FrameLayout.
     */
    PlayerLibrarySheet(Activity a, Owner o) {
        super(a);
        activity = a;
        owner = o;
        setClipChildren(true);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackground(MediaGlass.surfaceRounded(a));
        addView(panel, new LayoutParams(-1, -1));
        LinearLayout hand = new LinearLayout(a);
        hand.setOrientation(LinearLayout.VERTICAL);
        hand.setGravity(Gravity.CENTER);
        View handle = new View(a);
        GradientDrawable hg = new GradientDrawable();
        hg.setColor(PopupGlass.muted(a));
        hg.setCornerRadius(dp(3));
        handle.setBackground(hg);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(dp(44), dp(4));
        hp.topMargin = dp(6);
        hand.addView(handle, hp);
        pullHint = text("Pull up to open", 11);
        pullHint.setMinHeight(dp(20));
        pullHint.setGravity(Gravity.CENTER);
        pullHint.setPadding(0, 0, 0, 0);
        hand.addView(pullHint, new LinearLayout.LayoutParams(-1, dp(20)));
        panel.addView(hand, new LinearLayout.LayoutParams(-1, dp(32)));
        LinearLayout controls = new LinearLayout(a);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        TextView title = text("Library", 16);
        controls.addView(title, new LinearLayout.LayoutParams(0, dp(56), 1));
        IconView playlistAdd = new IconView(a, "playlist", 0xFF0878CF);
        playlistAdd.setPadding(dp(14), dp(14), dp(14), dp(14));
        playlistAdd.setContentDescription(UiText.t("Add current media to playlist"));
        playlistAdd.setOnClickListener(v -> owner.playlist());
        controls.addView(playlistAdd, new LinearLayout.LayoutParams(dp(48), dp(56)));
        arrow = text("\u2303", 24);
        arrow.setGravity(Gravity.CENTER);
        arrow.setContentDescription(UiText.t("Expand Library"));
        // Toggles to the far side of the current position.
        arrow.setOnClickListener(v -> snap(fraction > 0.5f ? 0f : 1f));
        controls.addView(arrow, new LinearLayout.LayoutParams(dp(56), dp(56)));
        panel.addView(controls);
        // A short tap toggles the sheet; a drag settles open past 35%.
        OnTouchListener drag = (v,e)->{switch(e.getActionMasked()){
            case MotionEvent.ACTION_DOWN:if(sheetAnimation!=null)sheetAnimation.cancel();
                downY=e.getRawY();start=fraction;return true;
            case MotionEvent.ACTION_MOVE:setFraction(start +
                    (downY-e.getRawY())/Math.max(1,getHeight()-dp(168)));return true;
            case MotionEvent.ACTION_UP:boolean finalOpening =
                    Math.abs(e.getRawY()-downY) < dp(6) ? !(fraction > 0.5f) :
                            fraction > 0.35f;
                    snap(finalOpening ? 1f : 0f); return true;
            case MotionEvent.ACTION_CANCEL:snap(fraction>0.5f?1f:0f);return true;
        }return false;};
        controls.setOnTouchListener(drag);title.setOnTouchListener(drag);
        hand.setOnTouchListener(drag);handle.setOnTouchListener(drag);pullHint.setOnTouchListener(drag);
        LinearLayout seg = new LinearLayout(a);
        String[] labels={"Videos","Songs","Folders","Playlists"};
        for(int i=0;i<4;i++){
            String tab=labels[i];TextView tv=text(tab,14);tv.setGravity(Gravity.CENTER);
            seg.addView(tv,new LinearLayout.LayoutParams(0,dp(48),1));
            // Each tab clears any folder or playlist drill-down. Folders keeps the previous audio
            // flag, so it groups the kind last shown; Playlists reads saved playlists without a
            // worker query.
            tv.setOnClickListener(v->{
                folderFilter=null;playlistOpen=false;
                if(tab.equals("Playlists")){browse="playlists";showPlaylists();}
                else{browse=tab.equals("Folders")?"folders":"media";
                    if(!tab.equals("Folders"))audio=tab.equals("Songs");load();}
            });
        }
        panel.addView(seg);
        status = text("", 12);
        status.setTextColor(PopupGlass.muted(getContext()));
        panel.addView(status, new LinearLayout.LayoutParams(-1, dp(48)));
        list.setScrollingCacheEnabled(false);
        list.setSmoothScrollbarEnabled(true);
        list.setDivider(null);
        TapFeedback.tree(list);
        list.setBackgroundColor(Color.TRANSPARENT);
        list.setAdapter(adapter);
        list.setOnItemClickListener((p,v,i,id)->{
            // Ignores taps while private media is active, after close, or at stale positions.
            if(owner.privateMedia()||closed||i<0||i>=rows.size())return;
            Item it=rows.get(i);if(it.collection){
                // Opening a playlist replaces rows directly and leaves loaded alone. Only content:
                // and file: URIs are kept, and playlistOpen lets backOut return to the playlist
                // list.
                if(it.playlist!=null){
                    playlistOpen=true;
                    rows.clear();
                    for(int j=0;j<it.playlist.length();j++){JSONObject entry=it.playlist.optJSONObject(j);
                        if(entry==null)continue;String u=entry.optString("uri");
                        if(u.startsWith("content:")||u.startsWith("file:")){Item n=new Item();
                            n.uri=Uri.parse(u);n.name=entry.optString("name","Media");rows.add(n);}}
                    adapter.notifyDataSetChanged();status.setText(it.name+UiText.t(" \u00b7 local media only"));
                }else{folderFilter=it.folder;renderLoaded();}return;}
            owner.play(it.uri,it.name);
        });
        panel.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        // Reapplies the translation whenever the sheet's size changes, since the travel depends on
        // its height.
        addOnLayoutChangeListener((v,l,t,r,b,ol,ot,orr,ob)->setFraction(fraction));
        LinearLayout bottom = new LinearLayout(a);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.setBackground(MediaGlass.surfaceRounded(a));
        // Progress is a fraction of duration in 0..100000. Example: releasing at 25000 with a
        // duration of 200000 ms seeks to 50000 ms.
        progress = new SeekBar(a); progress.setMax(100000);
        progress.setContentDescription(UiText.t("Current media playback position"));
        progress.setProgressTintList(ColorStateList.valueOf(0xFF0878CF));
        LinearLayout transport=new LinearLayout(a);now=text("",13);now.setSingleLine(true);now.setEllipsize(TextUtils.TruncateAt.END);
        transport.addView(now,new LinearLayout.LayoutParams(0,dp(48),1));
        position=text("",11);transport.addView(position);pause=text("Pause",13);
        pause.setOnClickListener(v->owner.toggle());transport.addView(pause);
        bottom.addView(transport);bottom.addView(progress,new LinearLayout.LayoutParams(-1,dp(32)));
        addView(bottom,new LayoutParams(-1,dp(80),Gravity.BOTTOM));
        // The bottom margin keeps the last rows from hiding behind the 80 dp transport strip.
        LinearLayout.LayoutParams listParams=(LinearLayout.LayoutParams)list.getLayoutParams();
        listParams.bottomMargin=dp(80);
        list.setLayoutParams(listParams);
        progress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            public void onProgressChanged(SeekBar s,int p,boolean f){}
            public void onStartTrackingTouch(SeekBar s){draggingSeek=true;}
            public void onStopTrackingTouch(SeekBar s){draggingSeek=false;
                // Seeks only on release, and only when a positive duration is known.
                if(!closed&&duration>0)owner.seek(progress.getProgress()*duration/100000);}
        });
        TapFeedback.watch(this);
    }

    /**
     * Converts dp to pixels, rounded to the nearest whole pixel.
     */
    int dp(float v) {
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    TextView text(String s, int sp) {
        TextView v = new TextView(getContext());
        v.setText(UiText.t(s));
        v.setTextSize(sp);
        v.setTextColor(PopupGlass.text(getContext()));
        v.setGravity(Gravity.CENTER_VERTICAL);
        v.setPadding(dp(12), dp(4), dp(12), dp(4));
        v.setMinHeight(dp(48));
        return v;
    }

    /**
     * A touch-down above the panel's current top that is also outside the bottom strip is
     * declined, so this view takes none of that gesture.
     */
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN &&
                e.getY() < panel.getTranslationY() && e.getY() < getHeight() - dp(80))
            return false;
        return super.dispatchTouchEvent(e);
    }

    /**
     * Texts are replaced only when they change. A non-positive duration shows "Live" and disables
     * seeking. Example: position 30000 of 120000 sets progress to 25000.
     */
    void update(ExoPlayer p) {
        if (p == null) return;
        String s=PlayerActivity.displayName(p.getMediaMetadata().title == null ? "Current media" :
                p.getMediaMetadata().title.toString());
        if(!s.contentEquals(now.getText()))now.setText(UiText.t(s));
        long cur=p.getCurrentPosition();duration=p.getDuration();
        s=PlayHist.time(cur)+" / "+(duration>0?PlayHist.time(duration):"Live");
        if(!s.contentEquals(position.getText()))position.setText(UiText.t(s));
        s=p.isPlaying()?"Pause":"Play";
        if(!s.contentEquals(pause.getText()))pause.setText(UiText.t(s));
        progress.setEnabled(p.isCurrentMediaItemSeekable()&&duration>0);
        // Skipped while the user drags so the thumb is not pulled back under the finger.
        if(!draggingSeek) progress.setProgress(duration>0?(int)(cur*100000/duration):0);
    }

    /**
     * Clamps to 0..1. At 0 the panel is pushed down by height minus 168 dp, leaving its top 168 dp
     * inside the sheet; at 1 it sits at the top. The hint and arrow flip at 0.5.
     */
    void setFraction(float f) {
        fraction = Math.max(0f, Math.min(1f, f));
        if (fraction > 0f && !loaded450 && !closed) load();
        panel.setTranslationY((1f - fraction) * Math.max(0, getHeight() - dp(168)));
        pullHint.setText(UiText.t(fraction > .5f ? "Pull down to close" : "Pull up to open"));
        arrow.setText(UiText.t(fraction > .5f ? "\u2304" : "\u2303"));
        arrow.setContentDescription(UiText.t(
                fraction > .5f ? "Collapse Library" : "Expand Library"));
    }
    /**
     * Cancels any earlier snap so two animators don't fight over fraction. It does nothing after
     * close.
     */
    void snap(float target) {
        if (closed) return;
        if (sheetAnimation != null) sheetAnimation.cancel();
        ValueAnimator a = ValueAnimator.ofFloat(fraction, target);
        sheetAnimation = a;
        a.setDuration(220);
        a.addUpdateListener(x -> setFraction((Float) x.getAnimatedValue()));
        a.start();
    }

    /**
     * At the top level of Folders, rows are one collection per distinct folder, in first-seen
     * order thanks to the LinkedHashSet. Otherwise rows are loaded items, filtered by folderFilter
     * when it is set.
     */
    void renderLoaded() {
        rows.clear();
        if(browse.equals("folders")&&folderFilter==null){
            LinkedHashSet<String> u=new LinkedHashSet<>();
            for(Item it:loaded)u.add(it.folder);
            for(String f:u){Item it=new Item();it.collection=true;it.folder=f;
                it.name=MediaLibraryPolicy.leaf(f);rows.add(it);}
        }else for(Item it:loaded)if(folderFilter==null||folderFilter.equals(it.folder))
            rows.add(it);
        adapter.notifyDataSetChanged();
        status.setText(UiText.t(Zero450Ui.libCount(rows.size(),
                browse.equals("folders")&&folderFilter==null, audio)));
    }
    /**
     * Bumping epoch and cancelling the query keeps an in-flight load from overwriting the playlist
     * rows. Playlists without items get an empty array.
     */
    void showPlaylists(){
        epoch++;if(queryCancel!=null)queryCancel.cancel();rows.clear();
        if(owner.privateMedia()){status.setText(UiText.t("Private media: Playlists disabled"));adapter.notifyDataSetChanged();return;}
        JSONArray a=new PlayHist(activity).playlists();
        for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o==null)continue;
            Item it=new Item();it.collection=true;it.name=o.optString("name","Playlist");
            it.playlist=o.optJSONArray("items");if(it.playlist==null)it.playlist=new JSONArray();
            rows.add(it);}
        adapter.notifyDataSetChanged();
        status.setText(UiText.t(Zero450Ui.count(rows.size(),"playlist","playlists")));
    }
    /**
     * Returns true when it used a back step, leaving a folder first and then an open playlist. It
     * returns false when collapsed or at the top level, leaving back handling to the caller.
     */
    boolean backOut(){if(fraction<=0)return false;
        if(folderFilter!=null){folderFilter=null;renderLoaded();return true;}
        if(playlistOpen){playlistOpen=false;showPlaylists();return true;}return false;}
    /**
     * Returns whether there was anything to collapse.
     */
    boolean collapse(){if(fraction>0){snap(0);return true;}return false;}
    /**
     * Rows clear at once so old results never show under the new status. The token, kind and
     * folders are captured so the worker uses the values in force at call time.
     */
    void load() {
        if(closed)return;
        loaded450=true;
        int token = ++epoch;
        if(queryCancel!=null)queryCancel.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
        if(owner.privateMedia()){
            status.setText(UiText.t("Private media: Library browsing disabled"));return;
        }boolean folders=browse.equals("folders");
        if(!Pl450Ui.libraryAllowed(activity,audio,folders)){status.setText(UiText.t(
                audio&&!folders?"Audio access needed. Allow in Library.":
                    "Video access needed. Allow in Library."));return;}
        status.setText(UiText.t("Loading " + (audio?"songs":"videos") + "..."));
        boolean kind = audio;
        // source belongs to this query alone; queryCancel may later point to a newer load's
        // signal.
        CancellationSignal source=queryCancel=new CancellationSignal();
        worker.execute(() -> {
            ArrayList<Item> got = new ArrayList<>();
            String error=Pl450Ui.loadLibrary(activity,kind,folders,source,got);
            ui.post(() -> {
                // Drops the result if the sheet closed, a newer load or playlist view started, or
                // private media turned on meanwhile. An error replaces the count text, but any
                // items returned are still shown.
                if (!closed && token == epoch && !owner.privateMedia()) {
                    loaded.clear();
                    loaded.addAll(got);
                    renderLoaded();
                    if(error!=null)status.setText(UiText.t(error));
                }
            });
        });
    }

    void close() {
        // Set first so snap and list clicks stop at once. The epoch bump makes any result still on
        // its way mismatch its token.
        closed = true;
        epoch++;
        if(queryCancel!=null)queryCancel.cancel();
        // Interrupts the running query; after shutdown this worker cannot take new tasks.
        worker.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        if(sheetAnimation!=null)sheetAnimation.cancel();
        rows.clear();
        adapter.notifyDataSetChanged();
    }
}
