/*
 * Gates the YouTube part of the media library home behind a policy switch and a stored consent
 * flag, and routes user actions to the catalog and the embed activity. authorize and notice choose
 * between running an action and showing a notice dialog; load fetches a list on library.worker and
 * posts the result to library.ui, discarding it when youtubeEpoch has moved on; search and link
 * collect input and feed load or play; play starts YouTubeEmbedActivity with a validated ID.
 * youtubeEpoch is the shared counter that invalidates in-flight loads when a new load starts or
 * consent is declined.
 */
package com.privonex.ucturbo;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

final class YouTubeHomeSection {
    // Draft notice: while this is false, YouTube consent stays off.
    static final boolean POLICY_APPROVED = false;
    static final String POLICY = "YouTube privacy notice (draft)\n\n"
            + "This feature uses YouTube API Services. You agree to YouTube's "
            + "Terms of Service. Your selected search and video ID are sent to "
            + "the Rabex Browser catalog server and YouTube/Google. The server "
            + "fetches public video metadata. This app keeps a bounded in-memory metadata cache for up to 6 hours; it does not download video or audio. The visible official player may collect device/app identity (including package, signing certificate and device attestation), player interactions, IP/network data, cookies or similar device data, and serve third-party content/ads under Google's policies. No YouTube account sign-in or account data access is requested by this feature. No background play, separate audio or downloads.\n\n"
            + "YouTube Terms: https://www.youtube.com/t/terms\n"
            + "Google Privacy: http://www.google.com/policies/privacy\n\n"
            + "Catalog setup is not active yet. "
            + "Privacy contact: privacy@example.com. "
            + "Chosen logging target is 3-day retention, but actual server query/IP logging, counter storage and platform settings still need verification. Infrastructure/provider network logging may apply. No claim of no IP logging. Server privacy details must be verified and approved before this notice can enable live use/public launch. You can decline; Audius/local media continue unchanged.";

    /**
     * Both the compile-time switch and the stored flag must be true; the embed activity repeats
     * the same two checks.
     */
    static boolean consent(@NonNull MediaLibrary library) {
        return POLICY_APPROVED && library.a.sp.getBoolean("ytTestConsentV2", false);
    }

    static void render(@NonNull MediaLibrary library) {
        // No YouTube shelf is shown yet; only the catalog setup is checked.
        YouTubeCatalog.configured();
    }

    /**
     * Comparing epoch with library.youtubeEpoch makes any result from an older load count as
     * invalid.
     */
    static boolean valid(@NonNull MediaLibrary library, int epoch) {
        return library.alive && library.normal() && !library.a.motionPaused
                && !library.a.lockShowing && !library.a.isDestroyed()
                && library.homeMode && epoch == library.youtubeEpoch;
    }

    /**
     * Does nothing while the library is not alive, not in its normal state or while the lock is
     * showing; without consent it shows the notice instead of running the action.
     */
    static void authorize(@NonNull MediaLibrary library, @NonNull Runnable action) {
        if (!library.alive || !library.normal() || library.a.lockShowing) return;
        if (consent(library)) action.run(); else notice(library, action);
    }

    static void notice(@NonNull MediaLibrary library, @Nullable Runnable action) {
        if (!library.alive || !library.normal()) return;
        // Without policy approval only an information card is shown, and the action is never run.
        if (!POLICY_APPROVED) {
            PlainPopupCard card = new PlainPopupCard(library.a, "YouTube Coming Soon", library.newChildBuilder());
            card.row("info", "Coming Soon", "The visible official YouTube player is not active yet.")
                    .note("Secure catalog setup and the final privacy notice need verification and owner review. No searches or video IDs are sent by this section. Audius and local media remain available.");
            card.builder.setPositiveButton(UiText.t("Done"), null);
            card.show();
            return;
        }
        PlainPopupCard card = new PlainPopupCard(library.a, "YouTube permission", library.newChildBuilder());
        card.builder.setPositiveButton(UiText.t("Agree"), (dialog, which) -> RabexToast.show(library.a,
                "Privacy notice is a draft. Setup and owner review pending.", Toast.LENGTH_LONG))
                .setNeutralButton(UiText.t("Terms"), (dialog, which) -> OnlineMediaHome.open(library,
                "https://www.youtube.com/t/terms")).setNegativeButton(UiText.t("Decline"), (dialog, which) -> {
            // Declining clears the flag, bumps the epoch so in-flight loads drop their results,
            // and empties the shown list.
            library.a.sp.edit().putBoolean("ytTestConsentV2", false).apply();
            library.youtubeEpoch++; library.youtubeVideos.clear(); library.youtubeLoaded = false; library.render();
        });
        card.show();
    }

    static void load(@NonNull MediaLibrary library, @NonNull String query, boolean force) {
        // The youtubeLoading check allows only one load at a time; later calls return without
        // queuing.
        if (!library.alive || !library.normal() || !consent(library) || library.youtubeLoading
                || !library.homeMode || library.a.motionPaused) return;
        if (!YouTubeCatalog.configured()) {
            library.youtubeError = "Coming Soon: secure YouTube catalog server is not configured.";
            library.render(); return;
        }
        // Each load takes a new epoch, which the worker and the UI callback compare against.
        int epoch = ++library.youtubeEpoch;
        library.youtubeLoading = true;
        library.youtubeError = "";
        library.worker.execute(() -> {
            ArrayList<YouTubeCatalog.Video> items = new ArrayList<>();
            // This default message is kept whenever anything throws, so specific catalog messages
            // such as the rate-limit or one-minute wait text are not shown.
            String error = "YouTube catalog unavailable or quota reached. Retry later.";
            // Validity is re-checked on the worker before any network call; an invalid state
            // throws so it takes the error path.
            try { if (!valid(library, epoch)) throw new InterruptedException(); items = YouTubeCatalog.list(query, force); error = ""; }
            catch (Exception ignored) {}
            ArrayList<YouTubeCatalog.Video> loaded = items; String message = error;
            library.ui.post(() -> {
                // A stale callback leaves youtubeLoading untouched because the newer load owns
                // that flag.
                if (!library.alive || epoch != library.youtubeEpoch) return;
                library.youtubeLoading = false;
                // If the section stopped being valid, for example after leaving home mode, loading
                // is cleared but the results are dropped.
                if (!valid(library, epoch)) return;
                library.youtubeLoaded = true; library.youtubeVideos.clear();
                library.youtubeVideos.addAll(loaded); library.youtubeError = message; library.render();
            });
        });
    }

    static void search(@NonNull MediaLibrary library) {
        EditText q = library.a.searchBox("Search YouTube videos");
        q.setSingleLine(true);
        // 160 matches the query length limit enforced again in YouTubeCatalog.list.
        q.setFilters(new android.text.InputFilter[]{ new android.text.InputFilter.LengthFilter(160) });
        library.newChildBuilder().setTitle(UiText.t("Search YouTube")).setView(q)
                .setPositiveButton(UiText.t("Search"), (d, w) -> load(library, q.getText().toString().trim(), true))
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    static void link(@NonNull MediaLibrary library) {
        EditText q = library.a.searchBox("YouTube video link");
        q.setSingleLine(true);
        library.newChildBuilder().setTitle(UiText.t("Open YouTube video"))
                .setMessage(UiText.t("Only after the server verifies public, embeddable and not made-for-kids status. No extraction or download.")).setView(q)
                .setPositiveButton(UiText.t("Open"), (d, w) -> {
                    String id = id(q.getText().toString());
                    if (id == null) RabexToast.show(library.a, "Enter a YouTube video link", Toast.LENGTH_SHORT);
                    else play(library, id);
                })
                .setNegativeButton(UiText.t("Cancel"), null).show();
    }

    static String id(String url) {
        try {
            Uri u = Uri.parse(url.trim()); String host = u.getHost();
            if (!"https".equals(u.getScheme()) || host == null) return null;
            String id;
            // For youtu.be the last path segment is used, even when there are several segments.
            if (host.equals("youtu.be")) id = u.getLastPathSegment();
            else if ((host.equals("www.youtube.com") || host.equals("youtube.com") || host.equals("m.youtube.com"))
                    && "/watch".equals(u.getPath())) id = u.getQueryParameter("v");
            else return null;
            return id != null && id.matches("[A-Za-z0-9_-]{11}") ? id : null;
        } catch (Exception e) { return null; }
    }

    /**
     * Re-checks consent and state here; the activity checks consent again and verifies the video
     * with the server before showing it.
     */
    static void play(@NonNull MediaLibrary library, @NonNull String id) {
        if (!library.alive || !library.normal() || !consent(library) || library.a.lockShowing)
            return;
        if (!YouTubeCatalog.configured()) {
            RabexToast.show(library.a, "Coming Soon: video status cannot be verified until catalog setup is ready.", Toast.LENGTH_LONG);
            return;
        }
        library.a.startActivity(new Intent(library.a, YouTubeEmbedActivity.class).putExtra("videoId", id));
    }
}
