/*
 * Builds the online music home screen into the library's content column and runs the Audius track
 * fetch, artwork loading and playback behind it. render draws from the shared library state
 * (query, loading flag, error, track list), and load mutates that state on a worker before posting
 * back and re-rendering in home mode. Epoch counters tie each background task to the render or
 * fetch that started it, so results that arrive after a newer fetch or redraw are dropped. Track
 * tiles and rows lead to play, which rechecks a track before building a playlist, and to details,
 * which opens the credits popup.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.ArrayList;

final class OnlineMediaHome {
    static void render(MediaLibrary lib) {
        MainActivity a = lib.a;
        LinearLayout content = lib.content;
        // Private mode gets only a notice; none of the online sections or the background loads
        // below run.
        if (!lib.normal()) {
            lib.state.setText(UiText.t("PRIVATE PLAYER"));
            content.addView(a.tv("Online Home is unavailable in private mode. Use the existing private media tabs.",
                    13, MediaGlass.muted(a)));
            return;
        }
        // Status line priority: loading wins, then success with the track count, and only a
        // non-empty error shows the failure text.
        lib.state.setText(lib.onlineLoading ? UiText.t("Audius · Loading…")
                : lib.onlineError.isEmpty() ? UiText.t("Audius · ") + lib.onlineTracks.size() + UiText.t(" available tracks")
                : UiText.t("Audius · Could not load"));
        TextView featuredTitle = a.tv("Discover", 18, FeatureTheme.accent(a, lib.audio ? 2 : 1));
        featuredTitle.setPadding(a.dp(4), a.dp(8), a.dp(4), a.dp(8));
        content.addView(featuredTitle);
        content.addView(row(a, "Audius · Independent music", () -> info(lib)));
        content.addView(row(a, "Search Audius", () -> search(lib)));
        if (!lib.onlineError.isEmpty()) {
            content.addView(a.tv(lib.onlineError, 12, MediaGlass.muted(a)));
        }
        // Shown only after at least one fetch has finished, so the first render before any load
        // does not claim an empty result.
        if (lib.onlineLoaded && lib.onlineTracks.isEmpty() && !lib.onlineLoading) {
            content.addView(a.tv("No available ungated tracks matched. Try another search. Restricted tracks are not shown.",
                    12, MediaGlass.muted(a)));
        }

        LinearLayout hero = new LinearLayout(a);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        IconView avatar = new IconView(a, "music", MediaGlass.blue(a));
        avatar.setContentDescription(UiText.t("Audius discovery"));
        avatar.setPadding(a.dp(8), a.dp(8), a.dp(8), a.dp(8));
        hero.addView(avatar, new LinearLayout.LayoutParams(a.dp(40), a.dp(48)));
        LinearLayout heroText = new LinearLayout(a);
        heroText.setOrientation(LinearLayout.VERTICAL);
        heroText.addView(a.tv("AUDIUS", 10, MediaGlass.muted(a)));
        heroText.addView(a.tv(lib.onlineQuery.isEmpty() ? "Speed dial" : "Search results", 20, MediaGlass.text(a)));
        hero.addView(heroText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        hero.addView(row(a, "›", () -> search(lib)),
                new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
        content.addView(hero);

        // Three pages of 3x3 track tiles.
        SnapPager grid = new SnapPager(a);
        grid.setHorizontalScrollBarEnabled(false);
        grid.setFillViewport(false);
        LinearLayout pages = new LinearLayout(a);
        grid.addView(pages);
        TextView dots = a.tv("●  ○  ○", 12, MediaGlass.blue(a));
        dots.setGravity(Gravity.CENTER);
        int[] pageWidth = {0};
        // Captured once per render so artwork requests started here are ignored if a later render
        // bumps drawEpoch.
        int epoch = lib.drawEpoch;
        for (int page = 0; page < 3; page++) {
            LinearLayout oneGrid = new LinearLayout(a);
            oneGrid.setOrientation(LinearLayout.VERTICAL);
            for (int row = 0; row < 3; row++) {
                LinearLayout line = new LinearLayout(a);
                for (int col = 0; col < 3; col++) {
                    // Tracks fill the pages in reading order, nine per page; for example page 1,
                    // row 2, column 0 takes track 15, and tracks past the 27th never appear in the
                    // grid.
                    int index = page * 9 + row * 3 + col;
                    AudiusCatalog.Track item = index < lib.onlineTracks.size()
                            ? lib.onlineTracks.get(index) : null;
                    FrameLayout cell = new FrameLayout(a);
                    cell.setBackground(a.round(a.dark() ? 0xFF20374A : 0xFFDCEBF5, 8));
                    cell.setClipToOutline(true);
                    ImageView thumb = new ImageView(a);
                    thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    thumb.setImageResource(android.R.drawable.ic_media_play);
                    cell.addView(thumb, new FrameLayout.LayoutParams(-1, -1));
                    // Empty cells read "Loading…" while a fetch runs and "No track" otherwise, and
                    // are disabled below so they take no taps.
                    String label = item == null
                            ? UiText.t(lib.onlineLoading ? "Loading…" : "No track")
                            : item.title + "\n" + item.artist;
                    TextView title = a.tv(label, 10, 0xFFFFFFFF);
                    title.setMaxLines(3);
                    title.setEllipsize(TextUtils.TruncateAt.END);
                    title.setGravity(Gravity.START | Gravity.BOTTOM);
                    title.setPadding(a.dp(5), a.dp(4), a.dp(5), a.dp(4));
                    title.setBackgroundColor(0xB0182838);
                    cell.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
                    if (item != null) {
                        cell.setContentDescription(item.title + ", " + item.artist
                                + UiText.t(", Audius. Tap to listen; hold for source and credits."));
                        cell.setOnClickListener(v -> play(lib, item));
                        cell.setOnLongClickListener(v -> {
                            RabexHaptics.tick(v);
                            details(lib, item);
                            return true;
                        });
                        art(lib, thumb, item, epoch);
                    } else {
                        cell.setEnabled(false);
                    }
                    TapFeedback.apply(cell);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, a.dp(104), 1);
                    p.setMargins(a.dp(2), a.dp(2), a.dp(2), a.dp(2));
                    line.addView(cell, p);
                }
                oneGrid.addView(line);
            }
            // The 320dp width is only a starting size; the layout listener replaces it with the
            // real viewport width.
            pages.addView(oneGrid, new LinearLayout.LayoutParams(a.dp(320), -2));
        }
        // Makes each page exactly one viewport wide so the snapping math in SnapPager lines up
        // with page edges.
        grid.addOnLayoutChangeListener((view, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> {
            int width = right - left;
            // Skipping unchanged widths stops the requestLayout calls below from resizing the
            // pages again on every layout pass.
            if (width <= 0 || width == pageWidth[0]) return;
            pageWidth[0] = width;
            for (int p = 0; p < pages.getChildCount(); p++) {
                View element = pages.getChildAt(p);
                element.getLayoutParams().width = width;
                LinearLayout oneGrid = (LinearLayout) element;
                for (int r = 0; r < oneGrid.getChildCount(); r++) {
                    LinearLayout r0 = (LinearLayout) oneGrid.getChildAt(r);
                    for (int c = 0; c < r0.getChildCount(); c++) {
                        // Square tiles: the 12dp covers the 2dp margins on both sides of three
                        // cells, with a 72dp floor. At 1080px wide and 3x density, (1080 − 36) / 3
                        // = 348px per tile.
                        r0.getChildAt(c).getLayoutParams().height =
                                Math.max(a.dp(72), (width - a.dp(12)) / 3);
                    }
                }
                element.requestLayout();
            }
        });
        grid.setOnScrollChangeListener((v, x, y, oldX, oldY) -> {
            // Rounds to the nearest page and clamps to 0–2; with 1080px pages, a scroll of 500
            // gives page 0 and 600 gives page 1. Before the first layout it stays on page 0.
            int page = pageWidth[0] > 0 ? Math.max(0, Math.min(2, Math.round(x / (float) pageWidth[0]))) : 0;
            dots.setText(page == 0 ? "●  ○  ○" : page == 1 ? "○  ●  ○" : "○  ○  ●");
        });
        content.addView(grid);
        content.addView(dots);
        // The label is fixed at render time; the click still checks the live loading flag, so a
        // tap during a fetch does nothing.
        content.addView(row(a, lib.onlineLoading ? "Loading Audius…" : "Refresh Audius",
                () -> {
                    if (!lib.onlineLoading) load(lib, lib.onlineQuery);
                }));
        TextView quickTitle = a.tv("Quick picks", 18, FeatureTheme.accent(a, lib.audio ? 2 : 1));
        quickTitle.setPadding(a.dp(4), a.dp(16), a.dp(4), a.dp(8));
        content.addView(quickTitle);
        // Up to six of the first tracks again as plain rows, each with the same tap-to-play and
        // hold-for-credits actions as the tiles.
        for (int i = 0; i < Math.min(6, lib.onlineTracks.size()); i++) {
            AudiusCatalog.Track item = lib.onlineTracks.get(i);
            TextView tv = row(a, item.title + "\n" + item.artist + UiText.t(" · Audius"), () -> play(lib, item));
            tv.setMaxLines(3);
            tv.setEllipsize(TextUtils.TruncateAt.END);
            tv.setOnLongClickListener(v -> {
                RabexHaptics.tick(v);
                details(lib, item);
                return true;
            });
            content.addView(tv);
        }
        content.addView(a.tv("Music provided by Audius. Audio-only tracks use Listen in the existing Rabex Browser player. No downloads, paid or restricted access. Hindi/Bollywood coverage is not guaranteed. Local media remains in Videos and Music.",
                12, MediaGlass.muted(a)));
        content.addView(row(a, "Audius credits, terms and privacy", () -> info(lib)));
        YouTubeHomeSection.render(lib);
    }

    /**
     * Checked by every background callback: the library must be alive in normal mode, the activity
     * not destroyed, locked or motion-paused, and no newer fetch may have started since the epoch
     * was taken.
     */
    static boolean valid(MediaLibrary lib, int epoch) {
        return lib.alive && lib.normal() && !lib.a.isDestroyed() &&
                !lib.a.lockShowing && !lib.a.motionPaused &&
                epoch == lib.onlineEpoch;
    }

    /**
     * Refuses while a fetch is already running, so only one request is in flight. The query is
     * trimmed and cut to 160 characters, the same limit the search box applies.
     */
    static void load(MediaLibrary lib, String query) {
        if (!lib.alive || !lib.normal() || lib.onlineLoading ||
                lib.a.motionPaused || lib.a.lockShowing) return;
        String q = query.trim();
        if (q.length() > 160) q = q.substring(0, 160);
        // Incrementing the epoch before the task starts marks every earlier in-flight fetch and
        // pending play check as stale.
        int epoch = ++lib.onlineEpoch;
        lib.onlineQuery = q;
        lib.onlineLoading = true;
        lib.onlineError = "";
        lib.onlineTracks.clear();
        // Re-renders at once so the grid shows loading tiles and the cleared list before the
        // network call returns.
        if (lib.homeMode) lib.render();
        String fq = q;
        lib.worker.execute(() -> {
            ArrayList<AudiusCatalog.Track> result = new ArrayList<>();
            String error = "";
            try {
                // A fetch that is already stale skips the network and falls into the catch, ending
                // with the generic error text.
                if (!valid(lib, epoch)) throw new InterruptedException();
                result = AudiusCatalog.list(fq);
            } catch (Exception e) {
                // Only an IOException that carries a message shows that message; every other
                // failure, including the stale case, gets the fixed retry text.
                error = e instanceof IOException && e.getMessage() != null ? e.getMessage()
                        : "Audius could not be reached. Check your connection and retry.";
            }
            ArrayList resultFinal = result;
            String errorFinal = error;
            lib.ui.post(() -> {
                // A superseded fetch leaves the loading flag alone because the newer fetch owns
                // it.
                if (!lib.alive || epoch != lib.onlineEpoch) return;
                // Cleared before the validity check so a fetch that finishes while locked or
                // paused does not block later load calls, even though its results are discarded.
                lib.onlineLoading = false;
                if (!valid(lib, epoch)) return;
                lib.onlineLoaded = true;
                lib.onlineTracks.clear();
                lib.onlineTracks.addAll(resultFinal);
                lib.onlineError = errorFinal;
                if (lib.homeMode) lib.render();
            });
        });
    }

    /**
     * Fills one tile's thumbnail, synchronously from the shared cache on a hit, otherwise on the
     * thumbnail executor. Tracks with no artwork URL keep the play-icon placeholder.
     */
    static void art(MediaLibrary lib, ImageView view,
                    AudiusCatalog.Track item, int epoch) {
        if (item.art.isEmpty()) return;
        Bitmap cached = lib.cache.get(item.art);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        lib.thumbs.execute(() -> {
            try {
                // Checked before the download so tiles from an older render, or a screen that left
                // home mode, cost no network traffic.
                if (!lib.alive || !lib.normal() || epoch != lib.drawEpoch ||
                        !lib.homeMode || lib.a.lockShowing ||
                        lib.a.motionPaused) return;
                // Reads at most 1 << 20 bytes (1 MiB). A null bitmap from safeArtwork leaves the
                // placeholder in place.
                Bitmap bitmap = lib.safeArtwork(AudiusCatalog.read(item.art, 1 << 20));
                if (bitmap == null) return;
                lib.ui.post(() -> {
                    // Rechecked on the UI thread because a re-render or lock may have happened
                    // during the download; stale bitmaps are neither cached nor shown.
                    if (!lib.alive || !lib.normal() || epoch != lib.drawEpoch ||
                            !lib.homeMode || lib.a.lockShowing) return;
                    lib.cache.put(item.art, bitmap);
                    view.setImageBitmap(bitmap);
                });
            } catch (Exception ignored) {
                /* Artwork is decorative. */
            }
        });
    }

    /**
     * Refreshes the track by id on a worker before playing, and the UI thread then builds the
     * playlist. The status text changes at once so the tap has visible feedback during the check.
     */
    static void play(MediaLibrary lib, AudiusCatalog.Track item) {
        if (!lib.alive || !lib.normal() || lib.playerAway ||
                lib.a.lockShowing) return;
        // Uses the fetch epoch, not the draw epoch, so a new search or refresh started during the
        // check cancels the playback.
        int epoch = lib.onlineEpoch;
        lib.state.setText(UiText.t("Audius · Checking track access…"));
        lib.worker.execute(() -> {
            try {
                if (!valid(lib, epoch) || !lib.homeMode) throw new InterruptedException();
                AudiusCatalog.Track fresh = AudiusCatalog.refresh(item.id);
                lib.ui.post(() -> {
                    if (!valid(lib, epoch) || !lib.homeMode ||
                            lib.playerAway) return;
                    // With the stored "plSafe" preference on, Audius playback is refused and only
                    // a toast is shown.
                    if (lib.a.sp.getBoolean("plSafe", false)) {
                        RabexToast.show(lib.a,
                                "Turn off Basic player to use Audius music.",
                                Toast.LENGTH_LONG);
                        return;
                    }
                    // Plays within the current list: the refreshed track replaces its old entry by
                    // id. With tracks [A, B, C] and B refreshed, the playlist keeps all three and
                    // starts at index 1.
                    ArrayList<AudiusCatalog.Track> copy = new ArrayList<>(lib.onlineTracks);
                    int selected = -1;
                    for (int i = 0; i < copy.size(); i++) {
                        if (copy.get(i).id.equals(fresh.id)) {
                            copy.set(i, fresh);
                            selected = i;
                            break;
                        }
                    }
                    // If the track is no longer in the list, for example after a new search, it
                    // plays alone as a one-item playlist.
                    if (selected < 0) {
                        copy.clear();
                        copy.add(fresh);
                        selected = 0;
                    }
                    String[] uris = new String[copy.size()];
                    String[] names = new String[copy.size()];
                    for (int i = 0; i < copy.size(); i++) {
                        AudiusCatalog.Track track = copy.get(i);
                        uris[i] = track.stream();
                        names[i] = track.title;
                        // Every track in the playlist is registered, not only the selected one,
                        // before the player receives the stream URIs.
                        AudiusCatalog.register(track);
                    }
                    lib.a.ph().setLast(true, uris[selected], names[selected]);
                    lib.a.playMedia(uris, names, selected, "Rabex Audius", null);
                });
            } catch (Exception ignored) {
                // Any failure of the check, including the stale-epoch interruption, shows the
                // error only if the screen is still valid and in home mode.
                lib.ui.post(() -> {
                    if (valid(lib, epoch) && lib.homeMode) {
                        lib.state.setText(UiText.t("Audius · Playback unavailable"));
                        RabexToast.show(lib.a,
                                "Track is unavailable or access could not be checked. Retry later.",
                                Toast.LENGTH_LONG);
                    }
                });
            }
        });
    }

    /**
     * Offers the track's credit text and an "Open source" button that goes through open with the
     * track's page URL.
     */
    static void details(MediaLibrary lib, AudiusCatalog.Track item) {
        if (lib.alive && lib.normal()) PlainPopupCard.present(lib.a, lib.newChildBuilder(), item.title, item.credit())
                .setPositiveButton(UiText.t("Open source"),
                        (dialog, which) -> open(lib, item.page))
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    /**
     * Opens a link in an external app only while the library is active and unlocked, and only if
     * AudiusCatalog.safeHttps accepts the URL.
     */
    static void open(MediaLibrary lib, String url) {
        if (!lib.alive || !lib.normal() || lib.a.lockShowing ||
                !AudiusCatalog.safeHttps(url)) return;
        try {
            lib.a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            RabexToast.show(lib.a, "No browser available", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Both the dialog text and the buttons send the user to the terms and privacy documents, and
     * the button links go through open and its URL check.
     */
    static void info(MediaLibrary lib) {
        if (lib.alive && lib.normal()) PlainPopupCard.present(lib.a, lib.newChildBuilder(), "Audius",
                UiText.t("Independent music supplied by Audius. Artist/title and source links are shown for each track. Tap and hold a track for full credits and license notice. Only publicly available ungated tracks are supported. No offline downloads.\n\nAudius API Terms\n") +
                        "https://audius.co/documents/ApiTerms.pdf" + UiText.t("\n\nAudius Open Music License\n") +
                        "https://openaudiofoundation.org/open-music-license.pdf" + UiText.t("\n\nAudius Privacy Policy\n") +
                        "https://audius.co/documents/PrivacyPolicy.pdf")
                .setPositiveButton(UiText.t("API terms"),
                        (dialog, which) -> open(lib, "https://audius.co/documents/ApiTerms.pdf"))
                .setNeutralButton(UiText.t("Privacy"),
                        (dialog, which) -> open(lib, "https://audius.co/documents/PrivacyPolicy.pdf"))
                .setNegativeButton(UiText.t("Close"), null).show();
    }

    /**
     * Prefills the current query and caps input at 160 characters to match the truncation in load;
     * the popup receives the box and the library.
     */
    static void search(MediaLibrary lib) {
        if (!lib.alive || !lib.normal()) return;
        EditText input = lib.a.searchBox("Search Audius tracks");
        input.setSingleLine(true);
        input.setText(lib.onlineQuery);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(160)});
        AudiusSearchPopup.show(lib, input);
    }

    /**
     * Shared tappable row with a 48dp minimum height. It is returned so callers can add line
     * limits or long-press handlers.
     */
    static TextView row(MainActivity activity, String text, Runnable click) {
        TextView row = activity.tv(text, 13, MediaGlass.text(activity));
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(12), activity.dp(6), activity.dp(12), activity.dp(6));
        row.setMinHeight(activity.dp(48));
        row.setBackground(null);
        row.setOnClickListener(v -> click.run());
        PopupGlass.row(row);
        TapFeedback.apply(row);
        return row;
    }

    /** Horizontal scroller that snaps to whole pages. */
    static final class SnapPager extends HorizontalScrollView {
        SnapPager(Context context) { super(context); }

        /**
         * Replaces free flinging with a one-page step. On an unaligned position, positive velocity
         * rounds up and negative rounds down; with width 1000 and scroll 1300 that means page 2 or
         * page 1.
         */
        @Override
        public void fling(int velocity) {
            int width = getWidth();
            if (width <= 0) {
                super.fling(velocity);
                return;
            }
            int current = getScrollX();
            int target = velocity > 0 ? (current + width - 1) / width : current / width;
            // When already on a page edge, the rounding above would stay put, so this moves one
            // page further: from 1000 a forward fling goes to 2000. Zero velocity counts as
            // backward.
            if (getScrollX() % width == 0) target += velocity > 0 ? 1 : -1;
            // Clamped to the three pages that render builds.
            target = Math.max(0, Math.min(2, target));
            smoothScrollTo(target * width, 0);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            boolean handled = super.onTouchEvent(event);
            if ((event.getActionMasked() == MotionEvent.ACTION_UP
                    || event.getActionMasked() == MotionEvent.ACTION_CANCEL) && getWidth() > 0) {
                // The delay lets any fling start first; afterward the view settles on the nearest
                // page edge, so a drag released at 1400 with width 1000 ends at 1000.
                postDelayed(() -> {
                    int width = getWidth();
                    if (width > 0) smoothScrollTo(Math.round(getScrollX() / (float) width) * width, 0);
                }, 250);
            }
            return handled;
        }
    }
}
