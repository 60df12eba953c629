/*
 * Runs a full-screen media library dialog for the activity. A single worker thread reads local
 * audio or video from MediaStore, and the results are grouped by folder, filtered by search text
 * and a saved folder category, and drawn as rows or a two-column grid. Video thumbnails load on a
 * two-thread pool. A static current instance lets the activity hide, reshow, return to or close
 * the library around the full-screen player. A self-rescheduling main-thread poll keeps a mini
 * player in step with PlayerActivity.held, or shows the last saved item, and patches the live
 * history row. Generation counters and cancellation signals drop background results that arrive
 * after a reload, a re-render or dismissal.
 */
package com.privonex.ucturbo;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.Size;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Each instance owns one dialog and its executors for one open, and the dialog's dismiss listener
 * ends it by setting alive to false. Most methods touch views and run on the main thread; only the
 * MediaStore read and the thumbnail loads run off it.
 */
final class MediaLibrary {

    /**
     * Set only while the no-argument open() runs, so that open(boolean, boolean) skips the saved
     * audio choice and starts on videos.
     */
    boolean openVideos440;
    final MainActivity a;
    Dialog dialog;
    boolean audio, gridMode, allSongs;
    LinearLayout body, mediaRowsGroup, filters, nav;
    LinearLayout inner, homeSearchBar, compactMediaHeader;
    int insL = 0, insB = 0, insR = 0;
    View featureHero, heroSearchControl, heroGridControl, homeViewMode, homeLocalActions;
    TextView homeHint;
    LinearLayout gridLine;
    EditText query;
    boolean searchShown;
    LinearLayout content;
    ScrollView listScroll;
    LinearLayout mini;
    ImageView miniArt;
    TextView miniOpen, miniToggle;
    MiniSeekBar miniSeek;
    /**
     * Bumped by each render. A thumbnail task captures it and drops its bitmap if a later render
     * has started. It is volatile because the thumbs threads read it.
     */
    volatile int drawEpoch;
    int thumbCount;
    boolean miniSeeking, miniSwipeOn;
    TextView miniTime;
    String miniKey = "", miniMode = "";
    ExoPlayer miniArtPlayer;
    MediaMetadata miniMetadata;
    byte[] miniArtRef450;
    /**
     * -1 stands for no embedded artwork, so a track that gains or loses art always differs from
     * the stored length.
     */
    int miniArtworkLength = -1, miniArtworkHash;
    String miniSavedKey = "";
    ValueAnimator miniScrollAnim;
    boolean playerAway;
    int returnY;
    /**
     * Flat drawer list. Entries also named in DRAWER_GROUPS437 are drawn as section headers with
     * no action; the rest go to drawerPick437.
     */
    static final String[] DRAWER437 = {"Library","Songs","Folders","Playlists","Favorites","Recent / Resume","Videos","Media storage","Inspect duplicates","Private Space","Rabex Vault","Player","Equalizer","Sleep timer","Playback and gestures","Downloads","Download manager","App","Settings","Network","Send feedback"};
    static final List<String> DRAWER_GROUPS437 = Arrays.asList("Library","Player","Downloads","App");
    TextView screenTitle;
    /**
     * Load generation. load and loadHome bump it, and a worker result is applied only if its
     * captured value still matches, so a stale read of the other media type is dropped.
     */
    int epoch;
    String folderQuery = "";
    boolean homeMode;
    boolean homeLoaded;
    TextView state, liveRes;
    String category = "All";
    WatchBar liveRpb;
    final ArrayList<YouTubeCatalog.Video> youtubeVideos = new ArrayList<>();
    String youtubeError = "";
    boolean youtubeLoading, youtubeLoaded, lastNormal;
    int youtubeEpoch;
    final ArrayList<AudiusCatalog.Track> onlineTracks = new ArrayList<>();
    String onlineQuery = "";
    String onlineError = "";
    boolean onlineLoading, onlineLoaded;
    int onlineEpoch;
    String liveRowKey = "";
    /**
     * The single live library. The static helpers below reach the dialog through it and check its
     * activity and alive flag before acting.
     */
    static MediaLibrary current;
    /**
     * Result codes of returnToLibrary, telling the caller why the library was or was not shown.
     */
    static final int RETURN_SHOWN = 0, RETURN_SUPPRESSED = 1, RETURN_NO_INSTANCE = 2, RETURN_STALE = 3, RETURN_NOT_AWAY = 4;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread keeps MediaStore reads in order; load clears its queue before it submits, so only
     * the newest read is waiting.
     */
    final ThreadPoolExecutor worker =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    /**
     * Two threads for thumbnail loads. cancelThumbnails clears this queue and cancels every signal
     * in thumbnailSignals.
     */
    final ThreadPoolExecutor thumbs =
            new ThreadPoolExecutor(2, 2, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
    final java.util.List<CancellationSignal> thumbnailSignals =
            Collections.synchronizedList(new ArrayList<>());
    /**
     * Child dialogs are held by weak keys, so a dialog that was never removed can still be
     * collected; dismissChildren closes whatever is left.
     */
    final Set<Dialog> children = Collections.newSetFromMap(new WeakHashMap<>());
    CancellationSignal signal;
    volatile boolean alive = true;
    /**
     * Cap on item rows drawn. "Show more" adds 90, and a new search, folder or category resets it
     * to 90.
     */
    int visibleLimit = 90;
    String folder = null;
    /**
     * One MediaStore row. folderKey groups items and forms part of the stored category key; folder
     * is the label shown to the user.
     */
    static final class Item { Uri uri; String name, folder, folderKey, artist; long duration; }
    final ArrayList<Item> items = new ArrayList<>();
    final ArrayList<Item> homeItems = new ArrayList<>();
    boolean[] homeReadOk = {false,false};
    /**
     * The cache is sized in bytes through getAllocationByteCount. A 240 by 140 bitmap at four
     * bytes per pixel costs 134,400 bytes, so about 93 of them fit in 12 MiB before the least
     * recently used entries are evicted.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 * 1024 * 1024) {
        protected int sizeOf(String key, Bitmap value) {
            return value.getAllocationByteCount();
        }
    };
    /**
     * Main-thread tick that reschedules itself through ui until dismissal clears the handler. It
     * reacts to normal/private changes, refreshes the mini player and patches the live history
     * row, then asks PollPolicy for the next delay.
     */
    final Runnable poll = new Runnable() { public void run() {
        if (!alive) return;
        // While the player is away only the next tick is booked; returnToLibrary clears the flag.
        if (playerAway) { ui.postDelayed(this, PollPolicy.mediaLibraryMs(true, false, false)); return; }
        boolean n = normal();
        // The secure flag is applied again on every private tick, not only once.
        if (!n && dialog.getWindow() != null) MainActivity.secureWindow(dialog.getWindow());
        // Moving between normal and private closes child dialogs and resets the category, since
        // categories are only stored in normal mode.
        if (lastNormal != n) { dismissChildren(); lastNormal = n; category = "All"; buildFilters(); render(); }
        // The live mini shows only for normal, non-private playback. Outside home, the held item
        // must also belong to the current audio or video section.
        ExoPlayer held = PlayerActivity.held; boolean showLive = normal() && held != null && !PlayerActivity.heldPrivate && (homeMode || heldMatchesSection(held));
        if (showLive) {
            // Rebuilt when switching from saved or empty mode to live.
            if (miniOpen == null || !"live".equals(miniMode)) buildMini();
            CharSequence t = held.getMediaMetadata().title;
            String title = PlayerActivity.displayName(t == null ? "Now playing" : t.toString());
            // The text is compared first so the marquee is not restarted on every tick.
            if (!title.contentEquals(miniOpen.getText())) { miniOpen.setText(UiText.t(title)); miniMarquee(); }
            String time = PlayHist.time(held.getCurrentPosition()) + " / " + PlayHist.time(Math.max(0, held.getDuration()));
            // Skipped while dragging, so the swipe preview held in miniTime is not overwritten.
            if (!miniSeeking && miniTime != null && !time.contentEquals(miniTime.getText())) miniTime.setText(UiText.t(time));
            miniToggle.setText(UiText.t(held.isPlaying() ? "\u2161" : "\u25B6"));
            miniToggle.setContentDescription(UiText.t(held.isPlaying() ? "Pause" : "Play"));
            // songKey is the held item's URI, or empty when the item has no local configuration.
            String songKey = held.getCurrentMediaItem() != null && held.getCurrentMediaItem().localConfiguration != null?
                    held.getCurrentMediaItem().localConfiguration.uri.toString() : "";
            MediaMetadata meta = held.getMediaMetadata(); byte[] art = meta.artworkData;
            int artLength = art == null ? -1 : art.length;
            // Large embedded art uses its length instead of a full content hash.
            int artHash = art == null ? 0 : art.length > 4 * 1024 * 1024 ? art.length : Arrays.hashCode(art);
            // Art is decoded again only when the track, player, metadata object, art length or art
            // content changes. The array reference is compared first, so an unchanged array is not
            // hashed twice.
            if (!songKey.equals(miniKey) || held != miniArtPlayer ||
                    meta != miniMetadata || artLength != miniArtworkLength ||
                    (art != null && art != miniArtRef450 && artHash != miniArtworkHash)) {
                miniArtRef450 = art; miniKey = songKey; miniArtPlayer = held;
                miniMetadata = meta; miniArtworkLength = artLength;
                miniArtworkHash = artHash;
                // A null bitmap falls back to a video thumbnail looked up by URI, then to a
                // generic plate or audio artwork.
                Bitmap bitmap = safeArtwork(art);
                if (bitmap != null) miniArt.setImageBitmap(bitmap);
                else if (!audio && songKey.length() > 0) miniVideoArt(songKey);
                else miniArt.setImageDrawable(audio ? FeatureTheme.audioArtwork(a, true) : new VideoPlate(a));
            }
            if (!miniSeeking) {
                // Progress is in permille: at 30,000 ms of 120,000 ms the bar is set to 250. A
                // duration of zero or less counts as unknown and gives 0.
                int value = held.getDuration() <= 0 ? 0 : (int)(held.getCurrentPosition() * 1000 / held.getDuration());
                if (miniSeek.getProgress() != value) miniSeek.setProgress(value);
                // Clears a seek preview that is left over after the drag has ended.
                if (miniSwipeOn) hideMiniSwipe(held);
            }
            miniSeek.setEnabled(held.isCurrentMediaItemSeekable());
            // The wave follows MediaIdentity's audio verdict for the tracks and URI; seeking is
            // enabled only for seekable items.
            miniSeek.setWave314(MediaIdentity.isAudio(miniTrackAudio(held), songKey));
            miniSeek.setWavePlaying314(held.isPlaying());
        } else {
            // With no live playback, normal list views show the last saved item of the current
            // type; home and private mode show none.
            String saved = normal() && !homeMode ? a.ph().lastKey(audio) : null;
            if (saved != null) {
                if (miniOpen == null || !"saved".equals(miniMode) || !saved.equals(miniSavedKey)) buildSavedMini(saved);
            } else if (miniOpen != null) {
                // Neither live nor saved: the mini is torn down and every mini key is reset, so
                // the next build starts clean.
                stopMiniMarquee();
                miniMode = ""; miniSavedKey = ""; mini.removeAllViews(); miniOpen = null; miniToggle = null;
                miniSeek = null; miniTime = null; miniKey = ""; miniSeeking = miniSwipeOn = false;
                miniArtPlayer = null; miniMetadata = null;
                miniArtworkLength = -1; miniArtworkHash = 0;
            }
        }
        // Update only the live history row; rebuild the list once that row no longer matches.
        if (liveRes != null) {
            ExoPlayer current = PlayerActivity.held;
            // The row is patched in place only while the same held item, matched by URI, still
            // plays in this section with a known duration. Otherwise the references are dropped
            // and render rebuilds the list, which may register a new live row.
            if (normal() && current != null && !PlayerActivity.heldPrivate &&
                    heldMatchesSection(current) && liveRowKey.equals(heldKey(current)) && current.getDuration() > 0) {
                long p = current.getCurrentPosition(); long d = current.getDuration();
                // For p = 45,000 and d = 180,000 the row reads 25 percent watched; p is clamped to
                // d for the times and the bar.
                String row = PlayHist.time(Math.min(p, d)) + " / " + PlayHist.time(d) +
                        " - " + 100 * p / d + UiText.t("% watched");
                if (!row.contentEquals(liveRes.getText())) liveRes.setText(UiText.t(row));
                // Same permille scale as the mini seek bar: 45,000 of 180,000 gives 250.
                int bar = (int)(Math.min(p, d) * 1000 / d);
                if (liveRpb.getProgress() != bar) liveRpb.setProgress(bar);
            } else { liveRowKey = ""; liveRes = null; liveRpb = null; render(); }
        }
        // Both rows and the mini depend on playback state, so the delay is chosen from whether a
        // live mini shows and whether it plays.
        ui.postDelayed(this, PollPolicy.mediaLibraryMs(false, showLive, held != null && held.isPlaying()));
    }};

    MediaLibrary(MainActivity a) { this.a = a; }

    /**
     * Builds player metadata for a URI. An Audius track supplies its own metadata. Otherwise the
     * fallback title is used, plus artist and duration (extras key durationMs) from the first
     * matching item of the live library; the artist "<unknown>" is left out.
     */
    static MediaMetadata metadataFor(String uri, String fallbackTitle) {
        AudiusCatalog.Track online = AudiusCatalog.lookup(uri);
        if (online != null) return AudiusCatalog.metadata(online);
        MediaMetadata.Builder builder =
                new MediaMetadata.Builder().setTitle(UiText.t(fallbackTitle));
        MediaLibrary library = current;
        // With no live library, only the title is set.
        if (library == null || !library.alive) return builder.build();
        for (Item item : library.items)
            if (uri.equals(item.uri.toString())) {
                if (item.artist != null && !item.artist.equals("<unknown>"))
                    builder.setArtist(item.artist);
                Bundle values = new Bundle();
                values.putLong("durationMs", item.duration);
                builder.setExtras(values);
                break;
            }
        return builder.build();
    }

    // Remembers the list position before the full-screen player takes over.
    static void leavingForPlayer(MainActivity activity) {
        // Only a live library that belongs to this activity is marked; returnToLibrary later reads
        // playerAway and returnY.
        if (current != null && current.a == activity && current.alive) {
            current.playerAway = true;
            current.returnY = current.listScroll == null ? 0 : current.listScroll.getScrollY();
        }
    }

    /**
     * Shows the current library again if it belongs to this activity and the lock screen is not
     * up. It returns true whenever such a library exists, whether or not it had to be reshown.
     */
    static boolean reshowIfHidden(MainActivity activity) {
        if (activity.lockShowing) return false;
        if (current == null || current.a != activity || !current.alive) return false;
        MediaLibrary library = current;
        if (library.dialog.isShowing()) return true;
        // setLayout after show keeps the dialog full screen, and render refreshes rows that may
        // have changed while the dialog was hidden.
        library.dialog.show(); library.dialog.getWindow().setLayout(-1, -1); library.render();
        return true;
    }

    /**
     * Brings the library back after the player. A library left from another activity, or one no
     * longer alive, is cleared and dismissed instead of shown.
     */
    static int returnToLibrary(MainActivity activity) {
        if (activity.lockShowing) return RETURN_SUPPRESSED;
        if (current == null) return RETURN_NO_INSTANCE;
        if (current.a != activity || !current.alive) {
            MediaLibrary library = current; current = null; library.dialog.dismiss(); return RETURN_STALE;
        }
        if (!current.playerAway) return RETURN_NOT_AWAY;
        MediaLibrary library = current;
        library.playerAway = false;
        library.dialog.show(); library.dialog.getWindow().setLayout(-1, -1); library.render();
        // Posted so the scroll runs after the re-rendered rows have been laid out.
        if (library.listScroll != null) library.listScroll.post(() ->
                library.listScroll.scrollTo(0, library.returnY));
        return RETURN_SHOWN;
    }

    /**
     * Reloads after a permission result, so a newly granted permission shows media at once.
     */
    static void permissionsChanged(MainActivity activity) {
        if (current != null && current.alive && current.a == activity) current.load();
    }

    /**
     * current is detached before the dismiss, so the dismiss listener finds nothing of its own to
     * clear.
     */
    static void closeFor(MainActivity activity) {
        if (current != null && current.a == activity) {
            MediaLibrary library = current; current = null;
            if (library.dialog != null) library.dialog.dismiss();
        }
    }

    /**
     * Normal means no private world, at least one tab, a non-incognito current tab and no lock
     * screen. This can change while the library is open, so many call sites check it again.
     */
    boolean normal() { return !a.privateWorldActive && !a.tabs.isEmpty() && !a.tab().incognito && !a.lockShowing; }

    /**
     * Opens on videos regardless of the saved audio choice; the finally resets the flag even if
     * open throws.
     */
    void open() {
        openVideos440 = true;
        try { open(false, false); } finally { openVideos440 = false; }
    }

    /**
     * Opens the library, or retargets a live one for the same activity. Unless called from open(),
     * a call that asks for neither audio nor home lets Fix440f choose audio from normal mode and
     * the mediaLibraryAudio value.
     */
    void open(boolean startAudio, boolean startHome) {
        if (!openVideos440 && !startHome && !startAudio)
            startAudio = Fix440f.libraryStartAudio(normal(),
                    a.sp.getBoolean("mediaLibraryAudio", false));
        if (current != null && current.alive && current.a == a &&
                !a.isDestroyed()) {
            MediaLibrary library = current;
            // The existing dialog is retargeted in place: mode, title, data, navigation, hero and
            // search bar are refreshed before it is shown.
            library.homeMode = startHome; library.audio = startAudio;
            library.allSongs = startAudio;
            library.folder = null;
            library.screenTitle.setText(startHome ? UiText.t("Media Player") :
                    startAudio ? UiText.t("Songs") : UiText.t("Folders"));
            library.load(); library.buildNavigation(); library.updateFeatureTheme();
            library.updateHomeBar();
            library.dialog.show(); library.dialog.getWindow().setLayout(-1, -1);
            // These executors belong to this new, unused instance, which is never shown; shutting
            // them down releases its threads.
            worker.shutdownNow(); thumbs.shutdownNow();
            return;
        }
        // A leftover instance is detached first and then dismissed, so its dismiss listener does
        // not clear the new current.
        if (current != null) { MediaLibrary old = current; current = null; old.dialog.dismiss(); }
        // lastNormal seeds the poll's check for a normal/private switch.
        current = this; audio = startAudio; allSongs = startAudio; homeMode = startHome; lastNormal = normal();
        body = a.mbody();
        body.setBackground(MediaGlass.surface(a));
        body.setPadding(a.dp(10), a.dp(4), a.dp(10), a.dp(8));
        // Built from top to bottom: hero or compact header, search bar, source row, search box,
        // filter strip, status text, scrolling list, mini player and bottom navigation. Normal
        // mode puts most of it inside inner, under the hero.
        dialog = new Dialog(a, android.R.style.Theme_Material_NoActionBar);
        RabexMotion.page(dialog.getWindow());
        dialog.setContentView(body); a.regPage(dialog);
        dialog.getWindow().setNavigationBarColor(FeatureTheme.dark(a) ? 0xFF121D27 : Color.WHITE);
        dialog.getWindow().getDecorView().setSystemUiVisibility((FeatureTheme.dark(a) ? 0 :
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) | (!FeatureTheme.dark(a) && Build.VERSION.SDK_INT >= 26 ? View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR : 0));
        FeatureTheme.optionB(a, dialog.getWindow());
        LinearLayout chrome = body;
        LinearLayout topMenu = new LinearLayout(a); compactMediaHeader = topMenu; topMenu.setGravity(Gravity.CENTER_VERTICAL);
        IconView back = new IconView(a, "menu", MediaGlass.text(a));
        back.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(14));
        back.setBackground(MediaGlass.iconGlass(a)); back.setContentDescription(UiText.t("Open media drawer"));
        back.setOnClickListener(v -> { HeroMenu.tap(v); showDrawer(); });
        topMenu.addView(back, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        // The title reads Media Player at home, Songs or Folders otherwise, and PRIVATE PLAYER in
        // private mode.
        TextView title = a.tv(normal() ? homeMode ? "Media Player" : (audio ? "Songs" : "Folders") : "PRIVATE PLAYER", 18, MediaGlass.text(a));
        title.setIncludeFontPadding(false); title.setGravity(Gravity.CENTER);
        topMenu.addView(title, new LinearLayout.LayoutParams(0, a.dp(48), 1)); IconView search = new IconView(a, "dots", MediaGlass.text(a)); heroSearchControl = search; search.setBackground(MediaGlass.iconGlass(a)); search.setContentDescription(UiText.t("Media options"));
        search.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(14));
        // At home the search control opens the online search; elsewhere it toggles the local
        // search box.
        search.setOnClickListener(v -> {
            if (homeMode) OnlineMediaHome.search(this);
            else { searchShown = !searchShown; query.setVisibility(searchShown ? View.VISIBLE : View.GONE); if (searchShown) query.requestFocus(); }
        });
        search.set("search", MediaGlass.text(a)); search.setContentDescription(UiText.t("Search media"));
        topMenu.addView(search, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        // The grid control only flips gridMode and re-renders; addMediaRow reads the flag for each
        // row.
        heroGridControl = rowIcon("tabs", UiText.t("Switch list and grid"), () -> { gridMode = !gridMode; render(); });
        homeViewMode = heroGridControl;
        topMenu.addView(heroGridControl, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        // Normal mode replaces the compact header with the feature hero and moves search into a
        // rounded bar; topMenu is added to the layout only in private mode.
        if (normal()) {
            FeatureTheme.pages.put(dialog, audio ? 2 : 1); body.setBackground(FeatureTheme.surface(a, audio ? 2 : 1, false));
            // Hero back closes the library at home or on the folder list, and otherwise steps out
            // of search or the open folder.
            featureHero = FeatureTheme.hero(a, audio ? 2 : 1, () -> { if (homeMode || folder == null) dialog.dismiss(); else stepBack(); }, () -> showDrawer());
            body.addView(featureHero);
            if (featureHero.getLayoutParams() instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) featureHero.getLayoutParams()).setMargins(0,0,0,0);
            back.setVisibility(View.GONE);
            inner = new LinearLayout(a); inner.setOrientation(LinearLayout.VERTICAL);
            inner.setPadding(a.dp(10), 0, a.dp(10), 0);
            chrome = inner; body.addView(inner, new LinearLayout.LayoutParams(-1, 0, 1));
            homeSearchBar = new LinearLayout(a); homeSearchBar.setGravity(Gravity.CENTER_VERTICAL);
            GradientDrawable bar = new GradientDrawable(); bar.setColor(a.dark() ? 0xFF2B2F36 : Color.WHITE);
            bar.setCornerRadius(a.dp(16)); bar.setStroke(a.dp(1), a.dark() ? 0xFF486173 : 0xFFB8CEDD);
            homeSearchBar.setBackground(bar); search.setBackground(null); heroGridControl.setBackground(null); topMenu.removeView(search);
        // The search control, already removed from topMenu, becomes the first child of the rounded
        // bar.
        homeSearchBar.addView(search, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        homeHint = a.tv(homeMode ? "Search Audius" : "Search media", 13, MediaGlass.muted(a));
            homeHint.setGravity(Gravity.CENTER_VERTICAL);
            homeSearchBar.addView(homeHint, new LinearLayout.LayoutParams(0, a.dp(44), 1));
            homeSearchBar.setOnClickListener(v -> { if (homeMode) OnlineMediaHome.search(this); else { searchShown = !searchShown; query.setVisibility(searchShown ? View.VISIBLE : View.GONE); if (searchShown) query.requestFocus(); } });
            updateHomeBar();
            LinearLayout.LayoutParams searchLp = new LinearLayout.LayoutParams(-1, a.dp(44)); searchLp.topMargin = a.dp(8);
            chrome.addView(homeSearchBar, searchLp);
            LinearLayout.LayoutParams headerLp = new LinearLayout.LayoutParams(-1, a.dp(52)); headerLp.topMargin = a.dp(8);
            topMenu.setLayoutParams(headerLp);
        }
        if (!normal()) body.addView(topMenu);
        // In normal mode the hero and body run edge to edge and only inner takes the side insets.
        // Otherwise body is padded by all stable insets, with the top inset skipped at home and in
        // private mode.
        body.setOnApplyWindowInsetsListener((v, insets) -> {
            if (normal() && inner != null) {
                body.setPadding(0, 0, 0, 0);
                insL = insets.getStableInsetLeft();
                insR = insets.getStableInsetRight();
                insB = insets.getStableInsetBottom();
                inner.setPadding(a.dp(10) + insL, 0, a.dp(10) + insR, 0);
            } else {
                int top = homeMode || !normal() ? 0 : insets.getStableInsetTop();
                body.setPadding(a.dp(10) + insets.getStableInsetLeft(), a.dp(4) + top,
                        a.dp(10) + insets.getStableInsetRight(), a.dp(8) + insets.getStableInsetBottom());
            }
            if (featureHero != null && featureHero.getParent() == v && featureHero.getLayoutParams() instanceof LinearLayout.LayoutParams)
                ((LinearLayout.LayoutParams) featureHero.getLayoutParams()).setMargins(0, 0, 0, 0);
            return insets;
        });
        screenTitle = title;
        LinearLayout sourceRow = new LinearLayout(a);
        // Video folder lists show Recent and Playlists; other views add Share, which has no branch
        // of its own and reaches shareHeld through the final else.
        String[] sources = normal() && !homeMode && !audio ?
                new String[]{"Recent","Playlists"} :
                new String[]{"Recent","Share","Playlists"};
        for (String source : sources) {
            // With two sources, Recent is aligned left and Playlists right.
            TextView item = chip(source); if (normal() && !homeMode && !audio) item.setGravity(source.equals("Recent") ? Gravity.CENTER_VERTICAL|Gravity.LEFT : Gravity.CENTER_VERTICAL|Gravity.RIGHT); item.setTextSize(11); item.setMinHeight(a.dp(44));
            item.setIncludeFontPadding(false); item.setPadding(a.dp(4),0,a.dp(4),0);
            item.setBackground(null);
            sourceRow.addView(item, new LinearLayout.LayoutParams(0, a.dp(44), 1));
            item.setOnClickListener(v -> {
                if (source.equals("Recent")) { if (normal()) a.showContinue(); else RabexToast.show(a,"History is unavailable for private media",Toast.LENGTH_SHORT); }
                else if (source.equals("Private")) { dialog.dismiss(); a.enterPrivate(); }
                else if (source.equals("Favorites")) MediaCenterTools.favorites(this);
                else if (source.equals("Recent / Resume")) { if (normal()) a.showContinue(); }
                else if (source.equals("Media storage") || source.equals("Inspect duplicates")) new MediaCenterTools(this).open(source.equals("Inspect duplicates"));
                else if (source.equals("Private Space")) { dialog.dismiss(); a.enterPrivate(); }
                else if (source.equals("Rabex Vault")) { dialog.dismiss(); a.t19().openVault(); }
                else if (source.equals("Playlists")) { if (normal()) a.showPlaylists(); else RabexToast.show(a,"Normal playlists are unavailable in private mode",Toast.LENGTH_SHORT); }
                else shareHeld();
            });
        }
        homeLocalActions = sourceRow;
        chrome.addView(sourceRow);
        query = a.searchBox("Search folders and media"); query.setTextColor(MediaGlass.text(a));
        query.setHintTextColor(MediaGlass.muted(a)); query.setBackground(MediaGlass.card(a, false));
        query.setMinHeight(a.dp(40)); query.setTextSize(12); query.setPadding(a.dp(12),0,a.dp(12),0);
        chrome.addView(query, new LinearLayout.LayoutParams(-1, a.dp(44)));
        // The search box starts hidden; the search control or stepBack shows and hides it.
        query.setVisibility(View.GONE);
        filters = new LinearLayout(a);
        android.widget.HorizontalScrollView filterScroll = new android.widget.HorizontalScrollView(a);
        filterScroll.setHorizontalScrollBarEnabled(false); filterScroll.setBackground(MediaGlass.card(a, false));
        // The category strip is built and kept up to date, but its scroll container starts hidden.
        filterScroll.addView(filters); chrome.addView(filterScroll); filterScroll.setVisibility(View.GONE); buildFilters();
        // Any edit to the search box restarts the row cap and re-renders.
        query.addTextChangedListener(new android.text.TextWatcher() {
            public void beforeTextChanged(CharSequence s,int start,int count,int after) {}
            public void onTextChanged(CharSequence s,int start,int before,int count) {}
            public void afterTextChanged(android.text.Editable s) { visibleLimit = 90; render(); }
        });
        state = a.tv("", 11, MediaGlass.muted(a));
        state.setIncludeFontPadding(false);
        state.setPadding(a.dp(4),0,a.dp(4),0);
        chrome.addView(state);
        listScroll = new ScrollView(a); content = new LinearLayout(a); content.setOrientation(LinearLayout.VERTICAL);
        listScroll.addView(content); chrome.addView(listScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        mini = new LinearLayout(a); mini.setOrientation(LinearLayout.VERTICAL); mini.setBackground(new HeroMiniFinish(a));
        // In normal mode the mini sits in body below inner, outside the scrolled area;
        // buildNavigation then appends the bottom bar after it.
        LinearLayout.LayoutParams miniLp = new LinearLayout.LayoutParams(-1, -2);
        (normal() && inner != null ? body : chrome).addView(mini, miniLp);
        buildNavigation();
        // Back closes the search box or open folder before the dialog itself.
        Fix439e.keys(dialog, (di, keyCode, event) -> {
            // Back is only claimed while search or a folder is open. ACTION_DOWN is consumed so
            // that the matching ACTION_UP arrives here, and a canceled release is ignored.
            if (keyCode != KeyEvent.KEYCODE_BACK || !alive || playerAway ||
                    (!searchShown && folder == null)) return false;
            if (event.getAction() == KeyEvent.ACTION_DOWN) return true;
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) return stepBack();
            return false;
        });
        // Dismissal ends the instance: alive becomes false, epoch moves so pending reads are
        // dropped, the executors stop, the cache is emptied, and removeCallbacksAndMessages stops
        // the poll.
        dialog.setOnDismissListener(d -> {
            dismissChildren(); if (current == this) current = null; alive = false; epoch++; if (signal != null) signal.cancel();
            worker.shutdownNow(); thumbs.shutdownNow(); cancelThumbnails(); cache.evictAll(); ui.removeCallbacksAndMessages(null);
            a.pageStack.remove(dialog);
        });
        if (!normal() && dialog.getWindow() != null) MainActivity.secureWindow(dialog.getWindow());
        // load starts the first read, and the first poll is posted so it runs after the dialog is
        // shown.
        dialog.show(); dialog.getWindow().setLayout(-1, -1); load(); ui.post(poll);
    }

    TextView chip(String text) {
        TextView chip = a.tv(text, 13, MediaGlass.text(a));
        chip.setGravity(Gravity.CENTER); chip.setMinHeight(a.dp(48));
        chip.setPadding(a.dp(8), a.dp(4), a.dp(8), a.dp(4));
        chip.setBackground(MediaGlass.card(a, false)); chip.setFocusable(true);
        RabexMotion.press(chip); return chip;
    }

    /**
     * Reads local media for the current type; home mode hands off to loadHome. Otherwise it bumps
     * epoch, drops queued reads, cancels the running read and draws an empty list before it checks
     * permission or starts a new read.
     */
    void load() {
        if (homeMode) { loadHome(); return; }
        epoch++; worker.getQueue().clear(); if (signal != null) signal.cancel(); items.clear(); render();
        // Android 13 and later split media access by type; older versions use the single storage
        // permission.
        String permission = Build.VERSION.SDK_INT >= 33 ? (audio ? Manifest.permission.READ_MEDIA_AUDIO : Manifest.permission.READ_MEDIA_VIDEO) : Manifest.permission.READ_EXTERNAL_STORAGE;
        if (a.checkSelfPermission(permission) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            state.setText(UiText.t(audio ? "Audio access is needed to show your music" : "Video access is needed to show your videos"));
            // Without permission the list shows only an allow chip; request codes 21 and 22 tell a
            // video request from an audio one.
            TextView allow = chip(Media447.allow(audio)); content.addView(allow);
            allow.setOnClickListener(v -> Gallery443Ui.requestMedia(a,
                    new String[]{permission}, audio ? 22 : 21));
            return;
        }
        // generation and wantAudio are captured, so the result is checked against the state at the
        // start of the read, not at its end.
        state.setText(Media447.loading(audio)); int generation = epoch; boolean wantAudio = audio;
        CancellationSignal read = signal = new CancellationSignal();
        worker.execute(() -> {
            Uri base = wantAudio ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            ArrayList<Item> fresh = new ArrayList<>(); String failure = null;
            // Column order matters. Both arrays hold id, name and duration at indexes 0 to 2;
            // audio adds artist and a path column, and video adds bucket name and bucket id.
            String[] columns = wantAudio ? new String[]{MediaStore.Audio.Media._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DURATION, MediaStore.Audio.Media.ARTIST, Build.VERSION.SDK_INT >= 29 ? MediaStore.MediaColumns.RELATIVE_PATH : MediaStore.MediaColumns.DATA} :
                    new String[]{MediaStore.Video.Media._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DURATION, MediaStore.Video.Media.BUCKET_DISPLAY_NAME, MediaStore.Video.Media.BUCKET_ID};
            // Rows come newest first by DATE_ADDED. The signal lets a later load cancel this
            // query.
            try (Cursor cursor = a.getContentResolver().query(base, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC", read)) {
                if (cursor == null) throw new IllegalStateException("Media provider unavailable");
                // Audio folders come from the path column (RELATIVE_PATH on Android 10 and later,
                // DATA before) through MediaLibraryPolicy. Videos use the bucket, keyed by bucket
                // id so two buckets with the same name stay apart; a missing bucket name shows as
                // Other.
                while (cursor != null && cursor.moveToNext() && !read.isCanceled()) { Item item = new Item(); item.uri = ContentUris.withAppendedId(base, cursor.getLong(0)); item.name = cursor.getString(1); if (item.name == null) item.name = "Media"; item.duration = cursor.getLong(2); item.artist = wantAudio ? cursor.getString(3) : ""; String folderName = cursor.getString(wantAudio ? 4 : 3); if (wantAudio) { item.folderKey = MediaLibraryPolicy.parent(folderName, Build.VERSION.SDK_INT < 29); item.folder = MediaLibraryPolicy.leaf(item.folderKey); } else { item.folder = folderName == null || folderName.isEmpty() ? "Other" : folderName; item.folderKey = "video:" + cursor.getString(4); } fresh.add(item); }
            } catch (Exception ex) { fresh.clear(); if (!read.isCanceled()) failure = "Could not read media. Check permission and try again."; }
            String error = failure;
            // Applied on the main thread only if the library is alive, the activity still exists
            // and no newer load has started. The status counts distinct folder keys.
            ui.post(() -> { if (!alive || generation != epoch || a.isDestroyed()) return; items.addAll(fresh); Set<String> folders = new LinkedHashSet<>(); for (Item item : items) folders.add(item.folderKey); state.setText(Media447.status(normal(), error, folders.size(), items.size(), wantAudio) + Media446.empty(items.size(), error != null, wantAudio)); render(); });
        });
    }

    /**
     * Rebuilds the whole list from items. It draws a folder header when a folder is open, then
     * either the home page, the folder list, or item rows for all songs or for the open folder.
     */
    void render() {
        // The list is rebuilt below; drop the live row pointers so the poll cannot touch stale views.
        liveRowKey = ""; liveRes = null; liveRpb = null;
        // There is nothing to draw before open has built content, or after dismissal.
        if (content == null || !alive) return;
        if (homeLocalActions != null) homeLocalActions.setVisibility(homeMode ? View.GONE : View.VISIBLE);
        if (homeViewMode != null) homeViewMode.setVisibility(homeMode && !normal() ? View.GONE : View.VISIBLE);
        // Home has no local search, so the box is hidden and its flag cleared.
        if (homeMode && query != null) { query.setVisibility(View.GONE); searchShown = false; }
        // Pending thumbnails are dropped and drawEpoch advances, so loads started for the old rows
        // are thrown away.
        cancelThumbnails(); drawEpoch++; thumbCount = 0; content.removeAllViews(); mediaRowsGroup = null; gridLine = null;
        // The mini keys are cleared so the next poll loads the mini art again.
        miniKey = ""; miniSavedKey = "";
        String needle = query == null ? "" : query.getText().toString().trim().toLowerCase(Locale.ROOT);
        // The header label comes from the first item in the folder, or Folder if none matches.
        // Tapping it goes up and restores the search text saved by openFolder.
        if (folder != null) {
            String folderLabel = "Folder";
            for (Item item : items) if (folder.equals(item.folderKey)) { folderLabel = item.folder; break; }
            LinearLayout back = denseRow();
            TextView label = a.tv(UiText.t(audio ? "Songs" : "Videos") + " \u00b7 " + folderLabel, 14.5f, MediaGlass.text(a));
            label.setSingleLine(true); label.setEllipsize(TextUtils.TruncateAt.END);
            label.setPadding(a.dp(6),0,0,0); back.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            back.setMinimumHeight(a.dp(48));
            back.setContentDescription(UiText.t("Up to all folders from") + " " + folderLabel);
            content.addView(back); back.setOnClickListener(v -> { folder = null; query.setText(folderQuery); render(); });
        }
        // Per-folder counts of items that pass the category filter, in first-seen order, which is
        // newest first from the query.
        LinkedHashMap<String, Integer> counts = new LinkedHashMap<>(); for (Item item : items) if (matchesCategory(item)) counts.put(item.folderKey, counts.containsKey(item.folderKey) ? counts.get(item.folderKey) + 1 : 1);
        if (homeMode) { renderHome(); return; }
        // Folder list: one row per folder with its count, kept when the search text is found in
        // the folder label.
        if (folder == null && !allSongs) {
            Map<String, String> names = new LinkedHashMap<>(); for (Item item : items) names.put(item.folderKey, item.folder);
            for (Map.Entry<String, Integer> entry : counts.entrySet()) {
                String label = names.get(entry.getKey()); if (label == null) label = "Other";
                if (!needle.isEmpty() && !label.toLowerCase(Locale.ROOT).contains(needle)) continue;
                String key = entry.getKey(), displayName = label; LinearLayout row = denseRow();
                IconView folderIcon = new IconView(a, audio ? "music" : "folderVideo", MediaGlass.blue(a)); folderIcon.setPadding(a.dp(8),a.dp(8),a.dp(8),a.dp(8)); row.addView(folderIcon, new LinearLayout.LayoutParams(a.dp(40),a.dp(40)));
                LinearLayout texts = new LinearLayout(a); texts.setOrientation(LinearLayout.VERTICAL); TextView name = a.tv(label, 13.5f, MediaGlass.text(a)); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); texts.addView(name);
                texts.addView(a.tv(entry.getValue() + " " + (audio ? (entry.getValue()==1 ? "track" : "tracks") : (entry.getValue()==1 ? "video" : "videos")), 12, MediaGlass.muted(a)));
                row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                row.addView(rowIcon("dots", UiText.t("Folder options for ") + displayName, () -> folderOptions(key, displayName)), new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
                row.setOnClickListener(v -> openFolder(key));
                addMediaRow(row);
            }
        } else {
            // Item rows pass the category filter, the open folder, then a case-insensitive
            // substring match on the name; an empty search keeps every item.
            ArrayList<Item> visible = new ArrayList<>(); for (Item item : items) { if (!matchesCategory(item)) continue; if (folder != null && !folder.equals(item.folderKey)) continue; if (needle.isEmpty() || item.name.toLowerCase(Locale.ROOT).contains(needle)) visible.add(item); }
            for (int i = 0; i < Math.min(visible.size(), visibleLimit); i++) {
                Item item = visible.get(i); LinearLayout row = denseRow();
                // Video rows get a thumbnail and audio rows a disc image.
                if (!audio) row.addView(thumbnail(item.uri), new LinearLayout.LayoutParams(a.dp(44), a.dp(40)));
                else { new IconView(a, "music", MediaGlass.blue(a));
                    ImageView disc = new ImageView(a); disc.setImageDrawable(FeatureTheme.audioArtwork(a, true)); disc.setContentDescription(UiText.t("Audio track"));
                    row.addView(disc, new LinearLayout.LayoutParams(a.dp(40),a.dp(36))); }
                LinearLayout texts = new LinearLayout(a); texts.setOrientation(LinearLayout.VERTICAL); texts.setPadding(a.dp(6),0,0,0);
                TextView name = a.tv(PlayerActivity.displayName(item.name), 13.5f, MediaGlass.text(a)); name.setSingleLine(true); name.setEllipsize(TextUtils.TruncateAt.END); texts.addView(name);
                TextView meta = a.tv(PlayHist.time(item.duration) + (audio && item.artist != null && !item.artist.equals("<unknown>") ? " \u00b7 " + item.artist : ""), 12, MediaGlass.muted(a)); meta.setSingleLine(true); meta.setEllipsize(TextUtils.TruncateAt.END); texts.addView(meta);
                if (item.uri != null) {
                    String key = item.uri.toString(); ExoPlayer live = PlayerActivity.held;
                    // heldHere means this row is the item playing now. Its progress is read from
                    // the player, and the row is registered for in-place updates by the poll.
                    boolean heldHere = normal() && live != null && !PlayerActivity.heldPrivate &&
                            heldMatchesSection(live) && key.equals(heldKey(live)) && live.getDuration() > 0;
                    // Otherwise saved history progress is shown, but only when
                    // PlayerPositionState.save accepts the pair.
                    org.json.JSONObject saved = heldHere ? null : a.ph().find(key);
                    long position = heldHere ? live.getCurrentPosition() : saved == null ? 0 : saved.optLong("pos");
                    long duration = heldHere ? live.getDuration() : saved == null ? 0 : saved.optLong("dur");
                    if (heldHere || PlayerPositionState.save(position, duration)) {
                        int accent = FeatureTheme.accent(a, audio ? 2 : 1);
                        // A duration of 0 gives 0 percent rather than a division by zero.
                        TextView history = a.tv(PlayHist.time(Math.min(position, duration)) + " / " + PlayHist.time(duration) + " - " + (duration > 0 ? 100 * position / duration : 0) + UiText.t("% watched"), 12, accent); history.setSingleLine(true); history.setEllipsize(TextUtils.TruncateAt.END); texts.addView(history);
                        WatchBar watchBar = new WatchBar(a, accent);
                        watchBar.setProgress(duration > 0 ? (int) (Math.min(position, duration) * 1000L / duration) : 0);
                        LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(-1, a.dp(4));
                        barLp.topMargin = a.dp(2);
                        texts.addView(watchBar, barLp);
                        if (heldHere) { liveRowKey = key; liveRes = history; liveRpb = watchBar; }
                    }
                }
                row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                final int index = i;
                // Queues a window of the visible list around the tapped row. MediaLibraryPolicy
                // picks [start, end), and the tapped item plays at index - start. In normal mode
                // it is first recorded as the last item.
                Runnable play = () -> { int start = MediaLibraryPolicy.queueStart(index, visible.size()); int end = MediaLibraryPolicy.queueEnd(start, visible.size()); String[] uris = new String[end - start]; String[] names = new String[end - start]; for (int k = start; k < end; k++) { uris[k-start] = visible.get(k).uri.toString(); names[k-start] = visible.get(k).name; } if (normal()) a.ph().setLast(audio, uris[index-start], names[index-start]);
                    a.playMedia(uris, names, index-start, null, null); };
                row.addView(rowIcon("dots", UiText.t("Options for ") + item.name, () -> {
                // A hero dropdown is tried first; the dialog sheet below is used only when it does
                // not open.
                if (itemDrop437(item, play)) return;
                if (normal()) {
                    // The choice order is fixed: 0 plays, 2 toggles the favorite and anything else
                    // shows information. The favorite label reads the mediaFavorite value for this
                    // URI.
                    String[] choices = new String[]{"Play","Information",a.sp.getBoolean("mediaFavorite:" + item.uri,false)?"Remove favorite":"Favorite"}; AlertDialog[] created = new AlertDialog[1];
                    LinearLayout sheet = FeatureTheme.stripSheet(a, audio ? 2 : 1, screenTitle == null ? "Media Player" : screenTitle.getText().toString(), PlayerActivity.displayName(item.name),
                            choices, (d, w) -> {
                        if (w == 0) play.run();
                        else if (w == 2) {
                            if (normal()) Pl450Ui.toggleFavorite(a.sp,item.uri.toString());
                        } else {
                            PlainPopupCard popup = new PlainPopupCard(a, "Media information", childBuilder());
                            popup.row("file", item.name, null).row("clock", UiText.t("Duration"), PlayHist.time(item.duration));
                            popup.builder.setPositiveButton(UiText.t("Close"), null); popup.show();
                        }
                    }, created); AlertDialog sheetDialog = childBuilder().setView(sheet).create(); created[0] = sheetDialog; sheetDialog.show();
                    // Posted so the transparent background is set after the dialog window has
                    // applied its own.
                    if (sheetDialog.getWindow() != null) sheetDialog.getWindow().getDecorView().post(() -> { if (sheetDialog.isShowing() && sheetDialog.getWindow() != null) sheetDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT)); });
                } else childBuilder().setTitle(PlayerActivity.displayName(item.name))
                        .setItems(UiText.t(new String[]{"Play","Information"}), (d,w) -> {
                            if(w==0)play.run();
                            else {
                            PlainPopupCard popup = new PlainPopupCard(a, "Media information", childBuilder());
                            popup.row("file", item.name, null).row("clock", UiText.t("Duration"), PlayHist.time(item.duration));
                            popup.builder.setPositiveButton(UiText.t("Close"), null); popup.show();
                        }}).show();
            }), new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
                row.setOnClickListener(v -> play.run()); addMediaRow(row);
            }
            // The chip shows min(visibleLimit, size): with 200 matches and the default cap it
            // reads 90 / 200.
            if (visible.size() > visibleLimit) {
                TextView moreChip = chip(UiText.t("Show more") + " (" + Math.min(visibleLimit, visible.size()) + " / " + visible.size() + ")");
                content.addView(moreChip); moreChip.setOnClickListener(v -> { visibleLimit += 90; render(); });
            }
            if (visible.isEmpty()) content.addView(a.tv("No matching media", 14, MediaGlass.muted(a)));
        }
        // Only fills an empty status, so a message set by load stays.
        if (items.isEmpty() && state.getText().length() == 0) state.setText(UiText.t("No media found"));
    }

    /**
     * In list mode, normal rows go into one rounded group card with a divider before each row
     * after the first; private rows go straight into content. render resets mediaRowsGroup, so
     * each render starts a new card.
     */
    void addMediaRow(LinearLayout row) {
        if (!gridMode) {
            LinearLayout destination;
            if (normal()) {
                if (mediaRowsGroup == null) {
                    mediaRowsGroup = new LinearLayout(a);
                    mediaRowsGroup.setOrientation(LinearLayout.VERTICAL);
                    mediaRowsGroup.setPadding(a.dp(12),a.dp(4),a.dp(12),a.dp(4));
                    SettingsFinish background = new SettingsFinish(a.dark(), a.dp(16), 0);
                    background.grouped = true;
                    mediaRowsGroup.setBackground(background);
                    LinearLayout.LayoutParams groupLp = new LinearLayout.LayoutParams(-1, -2);
                    groupLp.topMargin = a.dp(12); content.addView(mediaRowsGroup, groupLp);
                }
                if (mediaRowsGroup.getChildCount() > 0) {
                    View divider = new View(a); divider.setBackgroundColor(a.dark() ? 0xFF344A5A : 0xFFDCE8F0);
                    mediaRowsGroup.addView(divider, new LinearLayout.LayoutParams(-1, a.dp(1)));
                }
                row.setBackground(null); row.setMinimumHeight(a.dp(48)); row.setPadding(0,a.dp(4),0,a.dp(4));
                destination = mediaRowsGroup;
            } else destination = content;
            destination.addView(row); return;
        }
        // Grid mode: two tiles per line.
        if (gridLine == null || gridLine.getChildCount() == 2) {
            // A new line starts when none exists or the last holds two tiles; a weight sum of 2
            // with weight 1 per tile gives each tile half the width.
            gridLine = new LinearLayout(a); gridLine.setWeightSum(2f); content.addView(gridLine);
        }
        row.setOrientation(LinearLayout.VERTICAL); row.setGravity(Gravity.CENTER);
        // Weighted children, such as the text column, become full-width blocks stacked in the
        // vertical tile.
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i); LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) child.getLayoutParams();
            if (p.weight > 0) {
                p.width = -1; p.height = -2; p.weight = 0; child.setLayoutParams(p);
            }
        }
        // Every grid tile has a fixed height of a.dp(132), whatever its content.
        gridLine.addView(row, new LinearLayout.LayoutParams(0, a.dp(132), 1));
    }

    /**
     * Decodes artwork bytes to roughly 256 pixels per side at most. It returns null for empty
     * input, input over 4 MiB, input that cannot be decoded, or a decode that throws or runs out
     * of memory. The first pass reads only the bounds.
     */
    Bitmap safeArtwork(byte[] data) {
        if (data == null || data.length == 0 || data.length > 4 * 1024 * 1024) return null;
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return null;
            // The sample size doubles until both sides fit: a 1000 by 600 image goes 1, 2, 4 and
            // decodes at 250 by 150.
            bounds.inSampleSize = 1;
            while (bounds.outWidth / bounds.inSampleSize > 256 || bounds.outHeight / bounds.inSampleSize > 256) bounds.inSampleSize *= 2;
            bounds.inJustDecodeBounds = false;
            return BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        } catch (RuntimeException | OutOfMemoryError ignored) { return null; }
    }

    /**
     * Gives an empty string when there is no player, item or local configuration, so comparisons
     * with the result never throw.
     */
    String heldKey(ExoPlayer player) { return player == null || player.getCurrentMediaItem() == null || player.getCurrentMediaItem().localConfiguration == null ? "" : player.getCurrentMediaItem().localConfiguration.uri.toString(); }

    // Back closes the search box first, then the open folder.
    boolean stepBack() {
        // Returns false when nothing was closed, so the caller can close the dialog instead.
        // Closing search clears its text, which re-renders through the text watcher.
        if (!alive || playerAway) return false;
        if (searchShown) {
            searchShown = false; query.setText(""); query.setVisibility(View.GONE);
            return true;
        }
        if (folder != null) {
            folder = null; query.setText(folderQuery); updateFeatureTheme(); render();
            return true;
        }
        return false;
    }

    /**
     * The current search is saved so that stepping back restores it, then cleared so the folder
     * starts unfiltered.
     */
    void openFolder(String key) { folderQuery = query.getText().toString(); folder = key; visibleLimit = 90; query.setText(""); updateFeatureTheme(); render(); }

    /**
     * Closes child dialogs when the activity goes to the background; the library itself stays.
     */
    static void backgrounded(MainActivity activity) { if (current != null && current.a == activity) current.dismissChildren(); }

    /**
     * Iterates over a copy because each dismiss runs a listener that removes the child from the
     * set. A failing dismiss is ignored so the rest still close.
     */
    void dismissChildren() { for (Dialog child : new ArrayList<>(children)) try { child.dismiss(); } catch (RuntimeException ignored) {} children.clear(); }

    AlertDialog.Builder childBuilder() { return childBuilder(false); }

    AlertDialog.Builder newChildBuilder() { return childBuilder(true); }

    /**
     * Returns a builder whose dialogs are tracked in children and themed when shown. The
     * appearance route is captured now, at build time, and applied on show.
     */
    AlertDialog.Builder childBuilder(boolean refreshRootFooter) {
        // Capture the appearance route for this builder's dialog.
        String paletteRoot = RabexAppearance332.captureRoute();
        return new UiText.Builder(a, a.dark() ? R.style.UcDlgD : R.style.UcDlgL) {
            @Override
            public AlertDialog create() {
                AlertDialog child = super.create(); CardMotion.window(child.getWindow());
                // Registered at creation, so dismissChildren can reach the dialog even before it
                // is shown.
                children.add(child);
                if (!normal() && child.getWindow() != null) MainActivity.secureWindow(child.getWindow());
                child.setOnShowListener(d -> {
                    if (refreshRootFooter) RabexFooter.apply(child);
                    MediaGlass.themeDialog(child); RabexAppearance332.applyDialog(child, paletteRoot);
                    // A dialog that shows after the library closed, while the player is away,
                    // while motion is paused or under the lock screen is dismissed at once.
                    if (!alive || playerAway || MediaLibrary.this.a.motionPaused || MediaLibrary.this.a.lockShowing) child.dismiss();
                    else if (!normal() && child.getWindow() != null) MainActivity.secureWindow(child.getWindow());
                });
                // Removes the child from the set however it was closed.
                child.setOnDismissListener(d -> children.remove(child));
                return child;
            }
            // show goes through create, so every shown dialog gets the same tracking and checks.
            @Override public AlertDialog show() { AlertDialog child = create(); child.show(); return child; }
        };
    }

    /**
     * Categories are stored per folder key and default to Other. In private mode every folder
     * counts as Other, so only All and Other match any item.
     */
    boolean matchesCategory(Item item) { return category.equals("All") || category.equals(normal() ? a.sp.getString("mediaCat:" + item.folderKey, "Other") : "Other"); }

    /**
     * Rebuilt on each pick so the chosen chip gets the selected card; a pick also closes any open
     * folder and resets the row cap.
     */
    void buildFilters() {
        filters.removeAllViews();
        String[] names = {"All","Movies","Series","Personal","Other"};
        for (String name : names) {
            TextView item = chip(name); item.setMinHeight(a.dp(44)); item.setBackground(name.equals(category) ? MediaGlass.card(a, true) : null);
            item.setTextSize(13.5f); item.setPadding(a.dp(8),0,a.dp(8),0);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, a.dp(44)); filters.addView(item, lp);
            item.setOnClickListener(v -> { category = name; folder = null; visibleLimit = 90; buildFilters(); render(); });
        }
    }

    /**
     * Prefers the hero dropdown; the list dialog is used only when HeroMenu.open returns null.
     * Both lead to folderPick437, with 0 to open and 1 to set the category.
     */
    void folderOptions(String key, String name) {
        String[] labels = {"Open folder","Set category"};
        if (HeroMenu.open(a, HeroMenu.tapped(), menuFamily437(), labels,
                new Runnable[]{() -> { if (alive && !playerAway) folderPick437(key, 0); },
                        () -> { if (alive && !playerAway) folderPick437(key, 1); }}) != null) return;
        childBuilder().setTitle(UiText.t(name)).setItems(UiText.t(labels), (d, w) -> {
            folderPick437(key, w);
        }).show();
    }

    /**
     * Returns true when the hero dropdown opened from a tapped anchor; false sends the caller to
     * its dialog sheet. Private mode offers no favorite entry.
     */
    boolean itemDrop437(Item item, Runnable play) {
        View anchor = HeroMenu.tapped(); if (anchor == null) return false;
        boolean saved = normal() && a.sp.getBoolean("mediaFavorite:" + item.uri,false);
        String[] labels = normal() ? new String[]{"Play","Information",saved?"Remove favorite":"Favorite"} :
                new String[]{"Play","Information"};
        Runnable information = () -> { if (alive && !playerAway) { PlainPopupCard popup = new PlainPopupCard(a, "Media information", childBuilder());
            popup.row("file", item.name, null).row("clock", UiText.t("Duration"), PlayHist.time(item.duration));
            popup.builder.setPositiveButton(UiText.t("Close"), null); popup.show(); } };
        Runnable[] callbacks = normal() ? new Runnable[]{() -> { if (alive && !playerAway) play.run(); }, information,
                () -> { if (normal()) Pl450Ui.toggleFavorite(a.sp,item.uri.toString()); }} :
                new Runnable[]{() -> { if (alive && !playerAway) play.run(); }, information};
        return HeroMenu.open(a, anchor, menuFamily437(), labels, callbacks) != null;
    }

    /**
     * The chosen category name is stored under mediaCat plus the folder key, and the list
     * re-renders. The guard is checked again because the mode can change while the dialog is open.
     */
    void folderPick437(String key, int which) {
        if (which == 0) openFolder(key);
        else if (!normal()) RabexToast.show(a,"Folder categories are saved only in normal mode", Toast.LENGTH_SHORT);
        else childBuilder().setTitle("Folder category").setItems(new String[]{"Movies", "Series", "Personal", "Other"}, (d, w) -> {
                    if (normal() && alive && !playerAway) { a.sp.edit().putString("mediaCat:" + key, new String[]{"Movies", "Series", "Personal", "Other"}[w]).apply(); render(); }
                }).show();
    }

    /**
     * Keeps the bar visible and switches its hint between online and local search.
     */
    void updateHomeBar() {
        if (homeSearchBar == null) return;
        homeSearchBar.setVisibility(View.VISIBLE);
        if (homeHint != null) homeHint.setText(UiText.t(homeMode ? "Search Audius" : "Search media"));
    }

    /**
     * In normal mode only, rebuilds the hero for the current mode, using accent 2 for audio lists
     * and 1 for home and video. The old hero and compact header are removed, and the new hero is
     * placed first in body.
     */
    void updateFeatureTheme() {
        if (body == null || dialog == null || !normal()) return;
        int accent = audio && !homeMode ? 2 : 1;
        FeatureTheme.pages.put(dialog, accent);
        body.setBackground(FeatureTheme.surface(a, accent, false));
        if (featureHero != null) { body.removeView(featureHero); featureHero = null; }
        if (compactMediaHeader != null) body.removeView(compactMediaHeader);
        featureHero = FeatureTheme.hero(a, accent, () -> { if (homeMode || folder == null) dialog.dismiss(); else stepBack(); }, () -> showDrawer());
        if (heroSearchControl != null && heroGridControl != null) {
            // The search control is detached from any old parent before it joins the front of the
            // search bar, since a view can have only one parent.
            if (homeMode && homeSearchBar != null) {
                homeSearchBar.setVisibility(View.VISIBLE);
                if (heroSearchControl.getParent() instanceof ViewGroup) ((ViewGroup)heroSearchControl.getParent()).removeView(heroSearchControl);
                if (heroGridControl.getParent() instanceof ViewGroup) ((ViewGroup)heroGridControl.getParent()).removeView(heroGridControl);
                heroSearchControl.setBackground(null); heroGridControl.setBackground(null);
                homeSearchBar.addView(heroSearchControl, 0, new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
            } else if (homeSearchBar != null) {
                homeSearchBar.setVisibility(View.VISIBLE);
                if (heroSearchControl.getParent() instanceof ViewGroup) ((ViewGroup)heroSearchControl.getParent()).removeView(heroSearchControl);
                if (heroGridControl.getParent() instanceof ViewGroup) ((ViewGroup)heroGridControl.getParent()).removeView(heroGridControl);
                heroSearchControl.setBackground(null); heroGridControl.setBackground(null);
                homeSearchBar.addView(heroSearchControl, 0, new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
            }
        }
        body.addView(featureHero, 0);
        if (featureHero.getLayoutParams() instanceof LinearLayout.LayoutParams) ((LinearLayout.LayoutParams) featureHero.getLayoutParams()).setMargins(0,0,0,0);
        updateHomeBar();
    }

    /**
     * Repositions the source row and rebuilds the bottom Videos/Music bar; it runs after every
     * mode change. The old bar is detached before a new one is appended to the end of body.
     */
    void buildNavigation() {
        updateFeatureTheme();
        // For audio, home and open folders, the source row moves to second place in its host, or
        // first place when the host is empty.
        if (homeLocalActions != null && (audio || homeMode || folder != null)) {
            if (homeLocalActions.getParent() instanceof ViewGroup) ((ViewGroup)homeLocalActions.getParent()).removeView(homeLocalActions);
            LinearLayout host = normal() && inner != null ? inner : body;
            host.addView(homeLocalActions, Math.min(1, host.getChildCount()));
        }
        if (nav != null && nav.getParent() != null) ((ViewGroup)nav.getParent()).removeView(nav);
        nav = new LinearLayout(a); String[] labels = {"Videos","Music"}; String[] icons = {"pip","music"};
        for (int i = 0; i < 2; i++) {
            LinearLayout item = new LinearLayout(a); item.setOrientation(LinearLayout.VERTICAL); item.setGravity(Gravity.CENTER);
            // The icon for the current type is tinted blue and the other is muted.
            IconView icon = new IconView(a, icons[i], i == (audio ? 1 : 0) ? MediaGlass.blue(a) : MediaGlass.muted(a)); icon.setBackground(MediaGlass.iconGlass(a));
            item.addView(icon, new LinearLayout.LayoutParams(a.dp(17),a.dp(17)));
            TextView text = a.tv(labels[i], 8, MediaGlass.text(a)); text.setGravity(Gravity.CENTER); item.addView(text);
            nav.addView(item, new LinearLayout.LayoutParams(0, a.dp(39), 1)); item.setContentDescription(labels[i]);
            int index = i;
            // Switching type leaves home, resets folder, category and search, saves the choice in
            // normal mode and reloads.
            item.setOnClickListener(v -> { homeMode = false; allSongs = index == 1; audio = index == 1; if (normal()) a.sp.edit().putBoolean("mediaLibraryAudio", audio).apply(); folder = null; category = "All"; screenTitle.setText(UiText.t(audio ? "Songs" : "Folders")); query.setText(""); buildFilters(); load(); buildNavigation(); });
        }
        nav.setBackground(FeatureTheme.surfaceFlat(a, audio ? 2 : 1));
        body.addView(nav, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * Shows the transport and metered status of the active network from ConnectivityManager.
     */
    void networkInfo() {
        ConnectivityManager cm = (ConnectivityManager)a.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        // No capabilities means Offline; Wi-Fi is checked before cellular, and any other transport
        // reads Connected.
        String type = caps == null ? "Offline" : caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "Wi-Fi" :
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "Mobile data" : "Connected";
        PlainPopupCard popup = new PlainPopupCard(a, "Network", childBuilder());
        popup.row("wifi", "Connection", type);
        // The metered row is added only when capabilities exist.
        if (caps != null) popup.row("info", "Data usage policy", cm.isActiveNetworkMetered() ? "Metered connection" : "Unmetered connection");
        popup.note("Android connection status only. This is not an internet speed or reachability test.");
        popup.builder.setPositiveButton(UiText.t("Done"), null); popup.show();
    }

    /**
     * Clears queued tasks, then cancels running loads; the lock keeps thumbnail tasks from
     * changing the list while it is walked.
     */
    void cancelThumbnails() { thumbs.getQueue().clear(); synchronized (thumbnailSignals) { for (CancellationSignal cancellation : thumbnailSignals) cancellation.cancel(); thumbnailSignals.clear(); } }

    /**
     * Returns the view at once with a play icon and fills it later: from the cache, not at all
     * before Android 10, or from the thumbs pool.
     */
    ImageView thumbnail(Uri uri) {
        ImageView view = new ImageView(a);
        // Acts only while the view has MATCH_PARENT width inside a LinearLayout. The height
        // becomes 9/16 of the width, held between a.dp(36) and a.dp(56); a 320-pixel width gives
        // 180, which the upper bound caps.
        view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, orr, ob) -> {
            if (!(view.getParent() instanceof LinearLayout) || view.getLayoutParams().width != -1) return;
            int height = Math.max(a.dp(36), Math.min(a.dp(56), (r-l)*9/16));
            if (view.getLayoutParams().height != height) { view.getLayoutParams().height = height; view.setLayoutParams(view.getLayoutParams()); }
        });
        view.setScaleType(ImageView.ScaleType.CENTER_CROP); view.setBackground(a.round(0xFFE1F1FF, 12));
        view.setClipToOutline(true); view.setImageResource(android.R.drawable.ic_media_play);
        // Cached bitmaps are shown at once and no task is queued.
        String key = uri.toString(); Bitmap cached = cache.get(key);
        if (cached != null) { view.setImageBitmap(cached); return view; }
        if (Build.VERSION.SDK_INT < 29) { view.setImageResource(android.R.drawable.ic_media_play); return view; }
        // drawEpoch is captured so that a result arriving after a newer render is recycled instead
        // of shown.
        int generation = drawEpoch; CancellationSignal cancellation = new CancellationSignal(); thumbnailSignals.add(cancellation);
        // A shut-down pool rejects the task; its signal is then removed so the list does not keep
        // it.
        try { thumbs.execute(() -> {
            // A task that was still queued when a re-render happened exits without loading.
            if (!alive || generation != drawEpoch) { thumbnailSignals.remove(cancellation); return; }
            try { Bitmap bitmap = a.getContentResolver().loadThumbnail(uri, new Size(240,140), cancellation);
                // Cached and shown only if the library is alive, the activity exists and no newer
                // render has happened; otherwise the bitmap is recycled.
                if (bitmap != null) ui.post(() -> { if (alive && generation == drawEpoch && !a.isDestroyed()) { cache.put(key, bitmap); view.setImageBitmap(bitmap); } else bitmap.recycle(); });
            } catch (Exception ignored) {} finally { thumbnailSignals.remove(cancellation); }
        }); } catch (RejectedExecutionException ignored) { thumbnailSignals.remove(cancellation); }
        return view;
    }

    /**
     * Cancels the running marquee and forgets it, so a new one can start.
     */
    void stopMiniMarquee() { if (miniScrollAnim != null) { miniScrollAnim.cancel(); miniScrollAnim = null; } }

    // Scrolls a title that is wider than its view: pause, scroll to the end, hold,
    // scroll out, then slide back in from the right, and repeat.
    void miniMarquee() {
        // Runs after layout so the title width is known. A zero width, an empty title or a title
        // that fits leaves the text unscrolled.
        if (miniOpen == null) return;
        miniOpen.post(() -> {
            if (miniOpen == null) return;
            int width = miniOpen.getWidth();
            if (width <= 0) return;
            float textWidth = miniOpen.getPaint().measureText(miniOpen.getText().toString());
            stopMiniMarquee();
            miniOpen.scrollTo(0, 0);
            float visibleWidth = width;
            if (textWidth <= visibleWidth || miniOpen.getText().length() == 0) return;
            // Phases in milliseconds: hold 1200, scroll to the end, hold 900, scroll out, slide
            // back in. With width 200, text 400, gap 20 and speed 42 per second, the scroll of 220
            // ends at 6438, the hold ends at 7338, the exit of 200 more ends at 12099, and the
            // slide-in ends at 16860, then the cycle repeats.
            float gap = a.dp(20);
            float scrollDistance = textWidth - visibleWidth + gap;
            float exitDistance = textWidth + gap;
            float speed = a.dp(42);
            long scrollEnd = (long) (scrollDistance / speed * 1000f) + 1200L;
            long holdEnd = scrollEnd + 900L;
            long exitEnd = holdEnd + (long) ((exitDistance - scrollDistance) / speed * 1000f);
            long total = exitEnd + (long) (visibleWidth / speed * 1000f);
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(total);
            animator.setRepeatCount(-1);
            animator.setInterpolator(new LinearInterpolator());
            animator.addUpdateListener(anim -> {
                // The animator stops itself once the title is gone or detached.
                if (miniOpen == null || !miniOpen.isAttachedToWindow()) { stopMiniMarquee(); return; }
                long elapsed = (long) ((Float) anim.getAnimatedValue() * total);
                // The last phase moves the scroll from -width back to 0, so the text enters from
                // the right edge.
                float offset = elapsed < 1200L ? 0f
                        : elapsed < scrollEnd ? (float) (elapsed - 1200L) / (scrollEnd - 1200L) * scrollDistance
                        : elapsed < holdEnd ? scrollDistance
                        : elapsed < exitEnd ? (float) (elapsed - holdEnd) / (exitEnd - holdEnd) * (exitDistance - scrollDistance) + scrollDistance
                        : (1f - (float) (elapsed - exitEnd) / (total - exitEnd)) * -width;
                miniOpen.scrollTo((int) offset, 0);
            });
            miniScrollAnim = animator;
            animator.start();
        });
    }

    /**
     * Returns to the full player with the held queue. Pl450Ui.reopenHeld is tried first; otherwise
     * the whole queue is rebuilt and played again from the current index. A missing title falls
     * back to the URI.
     */
    void reopenHeld() {
        ExoPlayer player = PlayerActivity.held;
        if (!normal() || player == null || PlayerActivity.heldPrivate) return;
        if (player.getCurrentMediaItem() == null || player.getCurrentMediaItem().localConfiguration == null) return;
        int count = player.getMediaItemCount();
        String[] uris = new String[count]; String[] titles = new String[count];
        for (int i = 0; i < count; i++) {
            androidx.media3.common.MediaItem current = player.getMediaItemAt(i);
            uris[i] = current.localConfiguration.uri.toString();
            CharSequence title = current.mediaMetadata.title;
            titles[i] = title == null ? uris[i] : title.toString();
        }
        if (Pl450Ui.reopenHeld(a, null)) return;
        a.playMedia(uris, titles, player.getCurrentMediaItemIndex(), null, null);
    }

    /**
     * Loads a video frame for the mini art, first from the cache, else as a thumbnail on the
     * thumbs pool.
     */
    void miniVideoArt(String songKey) {
        if (audio) return; Bitmap cached = cache.get(songKey);
        if (cached != null) { if (miniArt != null) miniArt.setImageBitmap(cached); return; }
        if (Build.VERSION.SDK_INT < 29) return; CancellationSignal cancellation = new CancellationSignal(); thumbnailSignals.add(cancellation);
        try { thumbs.execute(() -> {
            if (!alive) { thumbnailSignals.remove(cancellation); return; }
            try { Bitmap bitmap = a.getContentResolver().loadThumbnail(Uri.parse(songKey), new Size(240,140), cancellation);
                // The result is cached, but shown only if miniKey still names this item, so a late
                // result does not replace newer art.
                if (bitmap != null) ui.post(() -> { if (alive && !a.isDestroyed()) { cache.put(songKey, bitmap); if (miniArt != null && songKey.equals(miniKey)) miniArt.setImageBitmap(bitmap); } else bitmap.recycle(); });
            } catch (Exception ignored) {} finally { thumbnailSignals.remove(cancellation); }
        }); } catch (RejectedExecutionException ignored) { thumbnailSignals.remove(cancellation); }
    }

    /**
     * Builds the live mini row: art, title, seek bar and time, then previous, play/pause, next and
     * expand. The art bookkeeping is reset so the next poll draws the art again.
     */
    void buildMini() {
        stopMiniMarquee();
        miniMode = "live"; miniSavedKey = ""; mini.removeAllViews();
        miniMetadata = null; miniArtRef450 = null; miniArtworkLength = -1; miniArtworkHash = 0;
        LinearLayout row = denseRow(); row.setBackground(null); row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(a.dp(10),a.dp(8),a.dp(4),a.dp(8));
        miniArt = new ImageView(a); miniArt.setScaleType(ImageView.ScaleType.CENTER_CROP);
        miniArt.setImageDrawable(audio ? FeatureTheme.audioArtwork(a,true) : new VideoPlate(a)); miniArt.setContentDescription(UiText.t("Now playing preview"));
        miniArt.setClipToOutline(true); miniArt.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),a.dp(8)); }
        }); miniArt.setBackground(new ColorDrawable(a.dark() ? 0xFF0A121E : 0xFFD2DEF0));
        row.addView(miniArt, new LinearLayout.LayoutParams(a.dp(52),a.dp(52)));
        // For video, art is requested right away by URI. miniKey and miniArtPlayer are set so the
        // poll does not request it again for the same item.
        if (!audio) { ExoPlayer held = PlayerActivity.held; String key = held != null && held.getCurrentMediaItem() != null && held.getCurrentMediaItem().localConfiguration != null ? held.getCurrentMediaItem().localConfiguration.uri.toString() : ""; if (key.length() > 0) { miniKey = key; miniArtPlayer = held; miniVideoArt(key); } }
        LinearLayout labelBox = new LinearLayout(a); labelBox.setOrientation(LinearLayout.VERTICAL); labelBox.setPadding(a.dp(6),0,a.dp(2),0);
        miniOpen = a.tv("Now playing", 12, MediaGlass.text(a)); miniOpen.setTypeface(Typeface.DEFAULT_BOLD); miniOpen.setSingleLine(true);
        miniOpen.setHorizontallyScrolling(true); miniOpen.setHorizontalFadingEdgeEnabled(true); miniOpen.setFadingEdgeLength(a.dp(16));
        miniOpen.setContentDescription(UiText.t("Return to full player")); labelBox.addView(miniOpen, new LinearLayout.LayoutParams(-1, -2));
        miniSeek = new MiniSeekBar(a); miniSeek.setContentDescription(UiText.t("Now playing position"));
        LinearLayout.LayoutParams sk=new LinearLayout.LayoutParams(-1,a.dp(18)); sk.topMargin=a.dp(1); labelBox.addView(miniSeek,sk);
        miniTime = a.tv("", 10, MediaGlass.muted(a)); miniTime.setSingleLine(true);
        labelBox.addView(miniTime, new LinearLayout.LayoutParams(-1, -2));
        row.addView(labelBox, new LinearLayout.LayoutParams(0, -2, 1));
        // One-element arrays let the two listeners share and update state.
        final boolean[] seekCancelled = {false}; final ExoPlayer[] seekPlayer = {null}; final String[] seekKey = {""};
        miniSeek.listener = new MiniSeekBar.OnSeek() {
            // Records which player and item the drag started on.
            @Override public void onStart() { seekCancelled[0] = false; miniSeeking = true; seekPlayer[0] = PlayerActivity.held; seekKey[0] = heldKey(seekPlayer[0]); showMiniSwipe(PlayerActivity.held, miniSeek.getProgress()/1000f); }
            // Seeks only if the drag was not canceled and the same player still plays the same
            // item, so a track change during the drag is not seeked. value is a fraction: 0.5 of
            // 200,000 ms seeks to 100,000.
            @Override public void onStop(float value, boolean cancel) { ExoPlayer player = PlayerActivity.held; if (!cancel && player == seekPlayer[0] && seekKey[0].equals(heldKey(player)) && normal() && player != null && !PlayerActivity.heldPrivate && player.isCurrentMediaItemSeekable() && player.getDuration() > 0) player.seekTo((long)(player.getDuration() * value)); miniSeeking = false; hideMiniSwipe(player); }
        };
        miniSeek.moveListener = new MiniSeekBar.OnSeekMove() { @Override public void onMove(float value) { showMiniSwipe(PlayerActivity.held, value); } };
        miniOpen.setOnClickListener(v -> reopenHeld());
        // An upward swipe of more than a.dp(24) on the title reopens the player; other touches
        // fall through to the click listener.
        final float[] start={0}; miniOpen.setOnTouchListener((v,e)->{ if(e.getActionMasked()==MotionEvent.ACTION_DOWN)start[0]=e.getY(); else if(e.getActionMasked()==MotionEvent.ACTION_UP&&start[0]-e.getY()>a.dp(24)){reopenHeld();return true;} return false; });
        row.addView(rowIcon("prev", UiText.t("Previous track"), () -> { ExoPlayer player = PlayerActivity.held; if (normal() && player != null && !PlayerActivity.heldPrivate && player.hasPreviousMediaItem()) player.seekToPreviousMediaItem(); }), new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        miniToggle = a.tv("\u25B6", 16, MediaGlass.text(a)); miniToggle.setGravity(Gravity.CENTER);
        // Pauses a playing player; otherwise it calls Pl451.play. It acts only on normal,
        // non-private playback.
        miniToggle.setOnClickListener(v ->{ ExoPlayer player = PlayerActivity.held; if (normal() && player != null && !PlayerActivity.heldPrivate) { if (player.isPlaying()) player.pause(); else Pl451.play(player); } }); row.addView(miniToggle,new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        row.addView(rowIcon("next", UiText.t("Next track"), () -> { ExoPlayer player = PlayerActivity.held; if (normal() && player != null && !PlayerActivity.heldPrivate && player.hasNextMediaItem()) player.seekToNextMediaItem(); }), new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        row.addView(rowIcon("up", UiText.t("Expand full player"), this::reopenHeld), new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        row.setOnClickListener(v -> reopenHeld());
        mini.addView(row);
    }

    /**
     * Builds the mini for the last saved item when nothing plays: progress from history, a
     * disabled seek bar, and play, previous and next acting on items.
     */
    void buildSavedMini(String saved) {
        stopMiniMarquee();
        miniMode = "saved"; miniSavedKey = saved; mini.removeAllViews();
        // A missing history entry gives 0 for both values, which leaves the bar empty and the time
        // blank.
        org.json.JSONObject item = a.ph().find(saved); long pos = item == null ? 0 : item.optLong("pos"), dur = item == null ? 0 : item.optLong("dur");
        LinearLayout row = denseRow(); row.setBackground(null); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(a.dp(10),a.dp(8),a.dp(4),a.dp(8));
        // An empty saved name falls back to the key itself.
        String saved_name = a.ph().lastName(audio); if (saved_name.isEmpty()) saved_name = saved;
        if (audio) { ImageView art = new ImageView(a); art.setImageDrawable(FeatureTheme.audioArtwork(a, true)); art.setContentDescription(UiText.t("Audio track")); miniArt = art; }
        else { miniArt = thumbnail(Uri.parse(saved)); miniArt.setScaleType(ImageView.ScaleType.CENTER_CROP); }
        miniArt.setClipToOutline(true); miniArt.setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) { outline.setRoundRect(0,0,view.getWidth(),view.getHeight(),a.dp(8)); }
        }); miniArt.setBackground(new ColorDrawable(a.dark() ? 0xFF0A121E : 0xFFD2DEF0));
        row.addView(miniArt, new LinearLayout.LayoutParams(a.dp(52),a.dp(52)));
        LinearLayout labels = new LinearLayout(a); labels.setOrientation(LinearLayout.VERTICAL); labels.setPadding(a.dp(6),0,a.dp(2),0);
        miniOpen = a.tv(PlayerActivity.displayName(saved_name), 12, MediaGlass.text(a)); miniOpen.setTypeface(Typeface.DEFAULT_BOLD); miniOpen.setSingleLine(true);
        miniOpen.setHorizontallyScrolling(true); miniOpen.setHorizontalFadingEdgeEnabled(true); miniOpen.setFadingEdgeLength(a.dp(16)); miniOpen.setContentDescription("Play last " + (audio ? "audio" : "video"));
        labels.addView(miniOpen, new LinearLayout.LayoutParams(-1,-2));
        miniSeek = new MiniSeekBar(a); miniSeek.setContentDescription(UiText.t("Last played position")); miniSeek.setEnabled(false);
        miniSeek.setProgress(dur>0 ? (int)(Math.min(pos,dur)*1000/dur) : 0); LinearLayout.LayoutParams sk=new LinearLayout.LayoutParams(-1,a.dp(18)); sk.topMargin=a.dp(1); labels.addView(miniSeek,sk);
        miniTime = a.tv(dur>0 ? PlayHist.time(Math.min(pos,dur))+" / "+PlayHist.time(dur) : "", 10, MediaGlass.muted(a)); miniTime.setSingleLine(true);
        labels.addView(miniTime,new LinearLayout.LayoutParams(-1,-2)); row.addView(labels,new LinearLayout.LayoutParams(0,-2,1));
        String name = saved_name;
        // When the key is found in items, it is played from there, which also queues its
        // neighbours; otherwise the single item plays alone.
        Runnable play=()->{ int idx=indexOfKey(saved); if(idx>=0) launchFromList(idx); else { if(normal()) a.ph().setLast(audio,saved,name); a.playMedia(new String[]{saved},new String[]{name},0,null,null); } };
        miniOpen.setOnClickListener(v->play.run()); miniMarquee();
        row.addView(rowIcon("prev", UiText.t("Previous ") + (audio ? "track" : "video"), () -> stepSaved(-1)), new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        miniToggle = a.tv("\u25B6", 16, MediaGlass.text(a)); miniToggle.setGravity(Gravity.CENTER); miniToggle.setContentDescription(UiText.t("Play")); miniToggle.setOnClickListener(v -> play.run());
        row.addView(miniToggle, new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        row.addView(rowIcon("next", UiText.t("Next ") + (audio ? "track" : "video"), () -> stepSaved(1)), new LinearLayout.LayoutParams(a.dp(48),a.dp(48)));
        mini.addView(row);
    }

    /**
     * Shows the target time while dragging, only when MediaIdentity judges the item to be audio.
     * The value is clamped to 0..1 first.
     */
    void showMiniSwipe(ExoPlayer player, float value) { if (player != null && player.getDuration() > 0 && miniTime != null) { String key = heldKey(player); if (!MediaIdentity.isAudio(miniTrackAudio(player), key)) return; miniSwipeOn=true; miniTime.setTextColor(FeatureTheme.dark(a) ? 0xFF83B7FF : 0xFF0878CF); miniTime.setText(PlayHist.time((long)(Math.max(0, Math.min(1, value)) * player.getDuration())) + " / " + PlayHist.time(player.getDuration())); } }
    /**
     * Restores the muted colour and, when the duration is known, the live time.
     */
    void hideMiniSwipe(ExoPlayer player) { miniSwipeOn=false; if(miniTime==null)return; miniTime.setTextColor(MediaGlass.muted(a)); if(player!=null&&player.getDuration()>0)miniTime.setText(PlayHist.time(player.getCurrentPosition())+" / "+PlayHist.time(player.getDuration())); }

    /**
     * Linear search by URI; returns -1 when absent.
     */
    int indexOfKey(String saved) { for (int i=0;i<items.size();i++) { Item item=items.get(i); if(item.uri!=null&&saved.equals(item.uri.toString())) return i; } return -1; }

    /**
     * Queues a window of items around pick, like the row play action but over the full unfiltered
     * list. Out-of-range picks do nothing.
     */
    void launchFromList(int pick) {
        if(pick<0||pick>=items.size())return; int start=MediaLibraryPolicy.queueStart(pick,items.size()), end=MediaLibraryPolicy.queueEnd(start,items.size());
        String[] uris=new String[end-start], names=new String[end-start];
        for(int i=start;i<end;i++){uris[i-start]=items.get(i).uri.toString(); names[i-start]=items.get(i).name;}
        if(normal())a.ph().setLast(audio,uris[pick-start],names[pick-start]); a.playMedia(uris,names,pick-start,null,null);
    }

    /**
     * Moves one step within items, without wrapping, and does nothing if the saved key is no
     * longer listed.
     */
    void stepSaved(int direction) { if (miniSavedKey.isEmpty()) return; int idx=indexOfKey(miniSavedKey); if(idx<0) return; int next=idx+direction; if(next<0||next>=items.size()) return; launchFromList(next); }

    // Whether the held playback belongs to the section (audio or video) shown now.
    boolean heldMatchesSection(ExoPlayer player) {
        // Items with no local configuration count as matching. The last-played keys decide first,
        // then the file extension.
        if (player.getCurrentMediaItem() == null || player.getCurrentMediaItem().localConfiguration == null) return true;
        String key = player.getCurrentMediaItem().localConfiguration.uri.toString();
        if (key.equals(a.ph().lastKey(audio))) return true;
        if (key.equals(a.ph().lastKey(!audio))) return false;
        return audio == isAudioKey(key);
    }

    /**
     * Returns null when there is no player or no track groups yet. Otherwise it reports whether
     * any video group or any supported audio track exists, and MediaIdentity makes the decision.
     */
    static Boolean miniTrackAudio(ExoPlayer player) {
        if (player == null) return null;
        androidx.media3.common.Tracks tracks = player.getCurrentTracks();
        if (tracks == null || tracks.getGroups().isEmpty()) return null;
        boolean video = false, audio = false;
        for (androidx.media3.common.Tracks.Group group : tracks.getGroups()) {
            int type = group.getType();
            if (type == androidx.media3.common.C.TRACK_TYPE_VIDEO) video = true;
            else if (type == androidx.media3.common.C.TRACK_TYPE_AUDIO)
                for (int i = 0; i < group.length; i++) if (group.isTrackSupported(i)) { audio = true; break; }
        }
        // The first argument is always true here.
        return MediaIdentity.audioFromTracks(true,video,audio);
    }

    /**
     * Case-insensitive extension check on the whole key; a content URI with no extension counts as
     * not audio.
     */
    static boolean isAudioKey(String key) {
        key = key.toLowerCase(Locale.ROOT); return key.endsWith(".mp3") || key.endsWith(".m4a") || key.endsWith(".flac") || key.endsWith(".aac") || key.endsWith(".ogg") || key.endsWith(".wav") || key.endsWith(".opus") || key.endsWith(".wma");
    }

    /**
     * Base row for folders, items and the mini; callers override background and padding as needed.
     */
    LinearLayout denseRow() { LinearLayout row=new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setMinimumHeight(a.dp(48)); row.setPadding(a.dp(6),0,a.dp(2),0); row.setBackground(MediaGlass.card(a, false)); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(-1,-2); lp.setMargins(0,a.dp(2),0,0); row.setLayoutParams(lp); return row; }

    /**
     * HeroMenu.tap runs before the action, so a menu opened by the action can find its anchor
     * through HeroMenu.tapped.
     */
    IconView rowIcon(String name, String description, Runnable action) { IconView icon=new IconView(a,name,MediaGlass.text(a)); icon.setPadding(a.dp(14),a.dp(14),a.dp(14),a.dp(14)); icon.setContentDescription(description); icon.setOnClickListener(v->{HeroMenu.tap(v);action.run();}); return icon; }

    /**
     * Shares the held item. It requires normal, non-private playback with a local configuration,
     * and otherwise only shows a toast.
     */
    void shareHeld() {
        ExoPlayer player=PlayerActivity.held; if(!normal()||player==null||PlayerActivity.heldPrivate||player.getCurrentMediaItem()==null||player.getCurrentMediaItem().localConfiguration==null) { RabexToast.show(a,"Play normal media before sharing",Toast.LENGTH_SHORT); return; }
        // An Audius track is shared as its page text; anything else goes through
        // Pl450Ui.shareMedia.
        Uri uri=player.getCurrentMediaItem().localConfiguration.uri, uriForAudius=uri; AudiusCatalog.Track track=AudiusCatalog.lookup(uriForAudius.toString()); if(track!=null){ a.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,track.page),UiText.t("Share Audius track"))); return; }
        Pl450Ui.shareMedia(a, uri);
    }

    /**
     * Same permission mapping as load.
     */
    boolean hasMediaPermission(boolean wantAudio) { String permission=Build.VERSION.SDK_INT>=33?(wantAudio?Manifest.permission.READ_MEDIA_AUDIO:Manifest.permission.READ_MEDIA_VIDEO):Manifest.permission.READ_EXTERNAL_STORAGE; return a.checkSelfPermission(permission)==android.content.pm.PackageManager.PERMISSION_GRANTED; }

    /**
     * Home has no local read; bumping epoch and canceling the signal drop any running local read.
     * The online feed starts at most once per instance, and only in normal mode.
     */
    void loadHome() { epoch++; if (signal != null) signal.cancel(); homeItems.clear(); homeLoaded = true; render(); if (normal() && !onlineLoaded && !onlineLoading) OnlineMediaHome.load(this, ""); }

    void renderHome() { OnlineMediaHome.render(this); }

    /**
     * Prefers the hero dropdown; the fallback is a tall dialog anchored top-left with a scrolling
     * list.
     */
    void showDrawer() { if(drawerDrop437()) return;
        LinearLayout box=new LinearLayout(a); box.setOrientation(LinearLayout.VERTICAL); box.setBackground(PopupGlass.surface(a)); box.setPadding(a.dp(16),a.dp(16),a.dp(16),a.dp(12));
        box.addView(a.tv(UiText.t("Rabex Player \u00b7 ")+a.verName(),16,MediaGlass.text(a)));
        ScrollView scroll = new ScrollView(a); LinearLayout entries = new LinearLayout(a); entries.setOrientation(LinearLayout.VERTICAL); scroll.addView(entries);
        // The list height is the screen height minus a.dp(180), but never less than a.dp(96).
        box.addView(scroll,new LinearLayout.LayoutParams(-1,Math.max(a.dp(96),a.getResources().getDisplayMetrics().heightPixels-a.dp(180))));
        AlertDialog dialog=childBuilder().setView(box).create();
        // Group names become muted headers; every other entry dismisses the dialog and then calls
        // drawerPick437.
        for(String item:DRAWER437){ if(DRAWER_GROUPS437.contains(item)){ TextView header=a.tv(item,12,MediaGlass.muted(a)); header.setPadding(0,a.dp(10),0,a.dp(4)); entries.addView(header); } else { TextView entry=chip(item); entry.setBackground(null); PopupGlass.row(entry); entry.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT); entries.addView(entry); entry.setOnClickListener(v->{dialog.dismiss(); drawerPick437(item);}); } }
        TextView close=chip("Close"); close.setOnClickListener(v->dialog.dismiss()); box.addView(close);
        // The width is a.dp(304) or the screen width minus a.dp(48), whichever is smaller.
        dialog.show(); Window window=dialog.getWindow(); if(window!=null){ window.setLayout(Math.min(a.dp(304),a.getResources().getDisplayMetrics().widthPixels-a.dp(48)),a.getResources().getDisplayMetrics().heightPixels-a.dp(48)); window.setGravity(Gravity.TOP|Gravity.LEFT); }
    }

    /**
     * Songs, Folders and Videos switch the list in place: Songs and Folders both load audio, Songs
     * as one list and Folders grouped, while Videos loads video folders. Names with no branch,
     * such as Equalizer or Sleep timer, go to openPlayerTool.
     */
    void drawerPick437(String item) {
        if (item.equals("Songs") || item.equals("Folders") || item.equals("Videos")) { homeMode = false; audio = !item.equals("Videos"); allSongs = item.equals("Songs"); folder = null; category = "All"; screenTitle.setText(UiText.t(audio ? "Songs" : "Folders")); query.setText(""); load(); buildNavigation(); }
        else if (item.equals("Favorites")) MediaCenterTools.favorites(this);
        else if (item.equals("Recent / Resume")) { if (normal()) a.showContinue(); }
        else if (item.equals("Private Space")) { dialog.dismiss(); a.enterPrivate(); }
        else if (item.equals("Rabex Vault")) { dialog.dismiss(); a.t19().openVault(); }
        else if (item.equals("Media storage") || item.equals("Inspect duplicates")) new MediaCenterTools(this).open(item.equals("Inspect duplicates"));
        else if (item.equals("Playlists")) { if (normal()) a.showPlaylists(); else RabexToast.show(a,"Normal playlists unavailable in private mode", Toast.LENGTH_SHORT); }
        else if (item.equals("Download manager")) { dialog.dismiss(); a.showHub(0); }
        else if (item.equals("Network")) networkInfo();
        else if (item.equals("Settings")) a.showSettings();
        else if (item.equals("Send feedback")) a.sendFeedback("Media library");
        else openPlayerTool(item);
    }

    /**
     * Menu family: 2 for audio lists, 1 for home and video, -1 in private mode.
     */
    int menuFamily437() { return normal() ? (audio && !homeMode ? 2 : 1) : -1; }

    /**
     * Anchors on the tapped view or on the hero's menu button, and returns false with no anchor so
     * showDrawer can fall back.
     */
    boolean drawerDrop437() {
        View anchor = HeroMenu.tapped(); if (anchor == null && featureHero != null) anchor = HeroMenu.menuButton(featureHero); if (anchor == null) return false;
        String[] labels = new String[DRAWER437.length+1]; Runnable[] actions = new Runnable[labels.length];
        // Group names get a null action. The others check alive and playerAway again when picked,
        // since the menu can outlive the library.
        for (int i = 0; i < DRAWER437.length; i++) { String name = DRAWER437[i]; labels[i] = name; actions[i] = DRAWER_GROUPS437.contains(name) ? null : () -> { if (alive && !playerAway) drawerPick437(name); }; }
        // A trailing Close entry with an empty action is appended.
        labels[labels.length-1] = "Close"; actions[actions.length-1] = () -> {};
        return HeroMenu.open(a, anchor, menuFamily437(), labels, actions, null, null, -1) != null;
    }

    /**
     * Opens the player with a tool. Pl450Ui.reopenHeld with the tool is tried first; otherwise the
     * current item is restarted alone, with the tool passed along.
     */
    void openPlayerTool(String tool) {
        ExoPlayer player = PlayerActivity.held;
        if (!normal() || player == null || PlayerActivity.heldPrivate) { RabexToast.show(a,"Start normal playback first", Toast.LENGTH_SHORT); return; }
        if (player.getCurrentMediaItem() == null || player.getCurrentMediaItem().localConfiguration == null) return;
        CharSequence title = player.getMediaMetadata().title;
        // Reopening keeps the existing queue; the fallback below plays only the current item.
        if (Pl450Ui.reopenHeld(a,tool)) return;
        a.playMedia(new String[]{player.getCurrentMediaItem().localConfiguration.uri.toString()}, new String[]{title == null ? "Media" : title.toString()}, 0, null, null, tool);
    }

}
