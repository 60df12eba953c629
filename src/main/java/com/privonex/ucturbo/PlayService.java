/*
 * Mirrors the engine that PlayerActivity.notificationEngine returns into a platform MediaSession
 * and a media-style notification, and turns notification buttons and session callbacks back into
 * player commands. Each start intent goes through cmd, which may shut the service down, apply a
 * transport command, lazily create the session, then call update and arm a one-second tick. The
 * tick keeps calling update, and the play and pause timing kept in lastPl450 and pausedSince450
 * decides when it stops rescheduling and the service goes idle: it leaves the foreground but keeps
 * the notification. The static active field lets callers stop the service only when an instance
 * exists. promoted439 records whether startForeground has succeeded, so stop paths can meet the
 * foreground requirement first.
 */
package com.privonex.ucturbo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;

/** Background playback service with a media session and notification controls. */
public class PlayService extends Service {
    /**
     * Channel used by update's notification and by the fallback notification in
     * promoteBeforeStop439; each path creates it on demand.
     */
    static final String CHANNEL_ID = "uct_play";
    /**
     * Set by cmd whenever a command reaches the normal path, and cleared in onDestroy only while
     * it still points at this instance; stopIfStarted439 treats non-null as running.
     */
    static PlayService active;

    MediaSession mediaSession;
    /**
     * True once a startForeground call has succeeded; it turns promoteBeforeStop439 into a no-op
     * and decides in update whether a failed promotion is rethrown or downgraded to a plain
     * notify.
     */
    boolean promoted439;
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Playing state seen by the previous update; comparing against it detects play/pause edges for
     * history saves and for stamping the pause start.
     */
    boolean lastPl450;
    /**
     * True after goIdle450 has left the foreground; while set and paused, update posts with notify
     * instead of calling startForeground again.
     */
    boolean idle450;
    /**
     * elapsedRealtime when playback was last seen to stop, or 0 while playing.
     */
    long pausedSince450;
    /**
     * elapsedRealtime of the last history save, passed to Pl450.dueHistSave.
     */
    long histSaved450;
    final Runnable tick = new Runnable() { public void run() {
        // A re-posted tick can arrive after the engine was released; with no
        // live engine, stop cleanly instead of touching the session.
        try {
        if (commandPlayer() == null) { stopForeground(true); stopSelf(); return; }
        update();
        // While playing the paused time passed in is 0; paused since elapsed 100000 with now at
        // 160000 passes 60000 ms. A non-positive delay ends the tick chain and idles the service.
        long delay = Pl450.serviceTickDelay(
                lastPl450, lastPl450 ? 0L : SystemClock.elapsedRealtime() - pausedSince450);
        if (delay > 0) handler.postDelayed(this, delay);
        else goIdle450();
        } catch (RuntimeException crash) {
            // A crash inside the tick is recorded and ends the service instead of propagating on
            // the main thread.
            CrashFacts.java(PlayService.this, crash, Thread.currentThread());
            Crash.record(PlayService.this, "service", crash);
            stopForeground(true);
            stopSelf();
        }
    }};

    /**
     * Started, never bound: returning null refuses binding.
     */
    @Override public IBinder onBind(Intent i) { return null; }

    /**
     * Any Throwable from cmd is caught, not only runtime exceptions; the service is promoted first
     * so that a service launched as a foreground service still calls startForeground before it
     * stops.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            return cmd(intent);
        } catch (Throwable crash) {
            CrashFacts.java(this, crash, Thread.currentThread());
            Crash.record(this, "service", crash);
            promoteBeforeStop439();
            // stopForeground is guarded on its own so a failure there cannot skip stopSelf.
            try { stopForeground(true); } catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
    }

    /**
     * A null intent or an unknown action falls through every branch, so with a live engine it just
     * re-creates the session if needed and refreshes.
     */
    int cmd(Intent intent) {
        String cmd = intent == null ? null : intent.getAction();
        // Commands act only on the live notification engine.
        ExoPlayer player = commandPlayer();
        // A private held engine must stay out of system media controls: it is paused, the session
        // metadata is emptied and the session deactivated, then the service stops.
        if (player != null && player == PlayerActivity.held
                && PlayerActivity.heldPrivate) {
            player.pause();
            if (mediaSession != null) {
                mediaSession.setMetadata(new android.media.MediaMetadata.Builder().build());
                mediaSession.setActive(false);
            }
            promoteBeforeStop439();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("stop".equals(cmd)) {
            // The sleep timer is cleared even when no engine exists.
            PlayerSleepTimer.clear();
            // Release the engine and stop the service.
            PlayerActivity live = PlayerActivity.front;
            if (player != null) {
                // History is saved before any handle is cleared or the engine is released.
                Pl450Ui.saveHeldHist(this, player);
                // The visible screen is retired only when it plays this exact engine; its
                // callbacks and listener are removed so nothing on that screen touches the engine
                // after release.
                if (live != null && live.player == player) {
                    // Retire the visible player screen's handle before the
                    // service releases the engine.
                    live.saveHist();
                    live.player = null;
                    live.progressActive = false;
                    live.h.removeCallbacksAndMessages(null);
                    player.removeListener(live);
                    live.finish();
                }
                if (PlayerActivity.held == player) {
                    // Clear the held engine's queue and request headers.
                    PlayerActivity.held = null;
                    PlayerActivity.heldPrivate = false;
                    PlayerActivity.heldTitle = "";
                    PlayerActivity.heldFingerprint = "";
                    PlayerActivity.heldUris = null;
                    PlayerActivity.heldNames = null;
                    PlayerActivity.heldUa = "";
                    PlayerActivity.heldReferer = "";
                    PlayerActivity.heldSourceToken = "";
                }
                PlayerActivity.forgetEngine(player);
                // Release comes last, after every static reference cleared here.
                player.release();
            }
            promoteBeforeStop439();
            stopForeground(true);
            // Cancelled explicitly because the notification may still be detached or posted with
            // notify from idle, which stopForeground does not remove.
            try { ((NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE)).cancel(7002); }
            catch (Throwable ignored) {}
            stopSelf();
            return START_NOT_STICKY;
        }
        if (player == null) {
            // No live engine: stop cleanly instead of touching a released session.
            promoteBeforeStop439();
            stopForeground(true);
            stopSelf();
            return START_NOT_STICKY;
        }
        if ("toggle".equals(cmd)) {
            // Toggle pauses a playing engine; otherwise playback starts through Pl451.play.
            if (player.isPlaying()) player.pause();
            else Pl451.play(player);
        } else if ("next".equals(cmd)) {
            if (player.hasNextMediaItem()) player.seekToNextMediaItem();
        } else if ("prev".equals(cmd)) {
            // Previous with no earlier item restarts the current one from 0.
            if (player.hasPreviousMediaItem()) player.seekToPreviousMediaItem();
            else player.seekTo(0);
        }

        // Created once per service instance and reused; each callback looks the engine up again
        // instead of capturing it.
        if (mediaSession == null) {
            mediaSession = new MediaSession(this, "UCTurbo");
            // Session flags are only needed below API 26.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS
                    | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mediaSession.setActive(true);
            mediaSession.setCallback(new MediaSession.Callback() {
                @Override public void onPlay() {
                    ExoPlayer p = commandPlayer();
                    if (p != null) {
                        Pl451.play(p);
                        update();
                    }
                }
                @Override public void onPause() {
                    ExoPlayer p = commandPlayer();
                    if (p != null) {
                        p.pause();
                        update();
                    }
                }
                @Override public void onSkipToNext() {
                    ExoPlayer p = commandPlayer();
                    if (p != null && p.hasNextMediaItem()) p.seekToNextMediaItem();
                    update();
                }
                @Override public void onSkipToPrevious() {
                    ExoPlayer p = commandPlayer();
                    if (p != null) {
                        if (p.hasPreviousMediaItem()) p.seekToPreviousMediaItem();
                        else p.seekTo(0);
                    }
                    update();
                }
                // Session stop reuses the stop command, so it also releases the engine.
                @Override public void onStop() { cmd(new Intent().setAction("stop")); }
                // Seeks only seekable items, clamped to the item's duration.
                @Override public void onSeekTo(long positionMs) {
                    ExoPlayer p = commandPlayer();
                    if (p != null && p.isCurrentMediaItemSeekable())
                        p.seekTo(
                                PlayerPositionState.clampSeek(
                                        positionMs, p.getDuration()));
                    update();
                }
            });
        }
        // Reaching this point means an engine is live, so the instance is registered and any idle
        // state is cleared.
        active = this; idle450 = false;
        if (mediaSession != null) mediaSession.setActive(true);
        update();
        // Removing before posting keeps a single tick chain even when commands arrive in quick
        // succession.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, 1000);
        return START_NOT_STICKY;
    }

    ExoPlayer commandPlayer() {
        return PlayerActivity.notificationEngine();
    }

    // Stops the service only if it is running, so no new service is started.
    static void stopIfStarted439(Context context) {
        if (active == null) return;
        context.stopService(new Intent(context, PlayService.class));
    }

    /**
     * Refresh requested from outside the service: stops it when no engine remains, and skips
     * update until cmd has created the session.
     */
    void refresh() {
        try {
        if (commandPlayer() == null) {
            // No live engine: stop the service so nothing leaks.
            stopForeground(true);
            stopSelf();
            return;
        }
        if (mediaSession != null) update();
        } catch (RuntimeException crash) {
            CrashFacts.java(this, crash, Thread.currentThread());
            Crash.record(this, "service", crash);
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Reached when the tick stops rescheduling; a later update that sees playback clears idle450,
     * reactivates the session and restarts the tick.
     */
    void goIdle450() {
        idle450 = true;
        if (mediaSession != null) mediaSession.setActive(false);
        // Leave the foreground state but keep the notification, detached.
        try { stopForeground(Service.STOP_FOREGROUND_DETACH); }
        catch (Throwable ignored) {}
    }

    /**
     * Button intents target this service, so a tap arrives in onStartCommand and is routed by cmd.
     */
    PendingIntent pendingIntent(String cmd, int rc) {
        Intent i = new Intent(this, PlayService.class).setAction(cmd);
        return PendingIntent.getService(this, rc, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Pushes engine state into the session and notification and keeps the foreground state in
     * step; it also enforces the sleep timer and history saves, which the tick relies on.
     */
    void update() {
        ExoPlayer live = PlayerActivity.notificationEngine();
        if (live == null) return;
        // Repeats cmd's private check so the tick and session callbacks hide a private held engine
        // too.
        if (live == PlayerActivity.held && PlayerActivity.heldPrivate) {
            live.pause();
            if (mediaSession != null) {
                mediaSession.setMetadata(new android.media.MediaMetadata.Builder().build());
                mediaSession.setActive(false);
            }
            promoteBeforeStop439();
            stopForeground(true);
            stopSelf();
            return;
        }
        ExoPlayer player = live;
        // When the timer has expired the engine is paused before playing is read, so this same
        // update already reports paused.
        if (PlayerSleepTimer.expired(SystemClock.elapsedRealtime(),
                player.getPlaybackState() == Player.STATE_ENDED)) player.pause();
        boolean playing = player.isPlaying();
        long nowMs450 = SystemClock.elapsedRealtime();
        // pausedSince450 is stamped only on the playing-to-paused edge or when unset, so repeated
        // paused updates keep the first stamp.
        if (playing) { pausedSince450 = 0; if (idle450) {
            idle450 = false;
            if (mediaSession != null) mediaSession.setActive(true);
            handler.removeCallbacks(tick); handler.postDelayed(tick, 1000);
        } } else if (lastPl450 || pausedSince450 == 0) pausedSince450 = nowMs450;
        // Save history on play/pause edges, otherwise when a save is due.
        if (Pl450.dueHistSave(nowMs450, histSaved450,
                playing != lastPl450)) {
            histSaved450 = nowMs450;
            Pl450Ui.saveHeldHist(this, player);
        }
        lastPl450 = playing;
        // Seek and previous are always offered and next only when a following item exists; on a
        // queue's last item the session omits ACTION_SKIP_TO_NEXT.
        long actions = PlaybackState.ACTION_PLAY | PlaybackState.ACTION_PAUSE
                | PlaybackState.ACTION_PLAY_PAUSE | PlaybackState.ACTION_STOP
                | PlaybackState.ACTION_SEEK_TO | PlaybackState.ACTION_SKIP_TO_PREVIOUS;
        if (player.hasNextMediaItem()) actions |= PlaybackState.ACTION_SKIP_TO_NEXT;
        // Speed 0 while paused keeps controllers from advancing the reported position.
        mediaSession.setPlaybackState(new PlaybackState.Builder()
                .setActions(actions)
                .setState(playing ? PlaybackState.STATE_PLAYING : PlaybackState.STATE_PAUSED,
                        player.getCurrentPosition(),
                        playing ? player.getPlaybackParameters().speed : 0f)
                .build());
        CharSequence title = player.getCurrentMediaItem() != null
                && player.getCurrentMediaItem().mediaMetadata.title != null
                ? player.getCurrentMediaItem().mediaMetadata.title : "Rabex Browser";
        // Duration is floored at 0 because the player reports an unknown duration as a negative
        // constant.
        mediaSession.setMetadata(new android.media.MediaMetadata.Builder()
                .putString(android.media.MediaMetadata.METADATA_KEY_TITLE, title.toString())
                .putLong(android.media.MediaMetadata.METADATA_KEY_DURATION,
                        Math.max(0, player.getDuration()))
                .build());
        Pl450Ui.ensurePlayChannel(this, CHANNEL_ID);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        PlayerActivity front = PlayerActivity.front;
        // Use the visible screen's queue only when it owns this engine and is
        // not private; otherwise fall back to the held queue.
        boolean frontOwnsSource = front != null && front.player == player
                && !front.privateSource;
        // Queue falls back from the front screen's, to the held URIs, to a one-element array
        // holding the current item's URI or, lacking one, the held title.
        String[] uris = frontOwnsSource ? front.uris
                : (PlayerActivity.heldUris != null ? PlayerActivity.heldUris
                : new String[]{player.getCurrentMediaItem() != null
                && player.getCurrentMediaItem().localConfiguration != null
                ? player.getCurrentMediaItem().localConfiguration.uri.toString()
                : PlayerActivity.heldTitle});
        String[] names = frontOwnsSource ? front.names
                : (PlayerActivity.heldNames != null ? PlayerActivity.heldNames
                : new String[]{title.toString()});
        // Reopens the player on the same queue and item.
        Intent open = PlayerGate447.mark(new Intent(this, PlayerActivity.class))
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                .putExtra("uris", uris)
                .putExtra("names", names)
                .putExtra("index", Math.max(0,
                        Math.min(uris.length - 1, player.getCurrentMediaItemIndex())))
                .putExtra("ua", frontOwnsSource ? front.ua : PlayerActivity.heldUa)
                .putExtra("referer", frontOwnsSource ? front.referer : PlayerActivity.heldReferer)
                .putExtra("mediaSourceToken", frontOwnsSource ? front.mediaSourceToken
                        : PlayerActivity.heldSourceToken)
                .putExtra("privateSource", false)
                .putExtra("notificationReturn", true);
        // The reopen index is clamped into 0..length-1: with a one-element fallback queue and
        // current index 3, min(0, 3) gives 0. Ongoing is set only while playing, and the compact
        // view shows previous, play/pause and next but not stop.
        b.setSmallIcon(android.R.drawable.ic_media_play)
         .setContentTitle(title)
         .setContentText(UiText.t("Rabex Browser player"))
         .setOngoing(playing)
         .setContentIntent(PendingIntent.getActivity(this, 9, open,
                 PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
         .addAction(android.R.drawable.ic_media_previous, UiText.t("Previous"), pendingIntent("prev", 1))
         .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                 UiText.t(playing ? "Pause" : "Play"), pendingIntent("toggle", 2))
         .addAction(android.R.drawable.ic_media_next, UiText.t("Next"), pendingIntent("next", 3))
         .addAction(android.R.drawable.ic_menu_close_clear_cancel, UiText.t("Stop"), pendingIntent("stop", 4))
         .setStyle(new Notification.MediaStyle().setMediaSession(mediaSession.getSessionToken())
                 .setShowActionsInCompactView(0, 1, 2));
        Notification n = NotificationCenter.redact(this, b, CHANNEL_ID).build();
        if (idle450 && !playing) {
            // While idle and paused, post a plain notification instead of
            // promoting the service to the foreground again.
            try { ((NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE)).notify(7002, n); }
            catch (Throwable ignored) {}
            return;
        }
        try {
            // Each promotion reuses the same notification id, so the posted notification is
            // replaced in place.
            if (Build.VERSION.SDK_INT >= 29) startForeground(7002, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(7002, n);
            promoted439 = true;
        } catch (RuntimeException e) {
            // A failed first promotion is rethrown; after that, fall back to a
            // plain notification.
            if (!promoted439) throw e;
            try { ((NotificationManager) getSystemService(
                    Context.NOTIFICATION_SERVICE)).notify(7002, n); }
            catch (Throwable ignored) {}
        }
    }

    /**
     * Promotes with a minimal notification on the shared id, creating the channel if absent, when
     * no promotion has happened yet; failures are swallowed so the caller's stop still runs.
     */
    void promoteBeforeStop439() {
        if (promoted439) return;
        try {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager nm = (NotificationManager) getSystemService(
                        Context.NOTIFICATION_SERVICE);
                if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null)
                    nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                            UiText.t("Background playback"), NotificationManager.IMPORTANCE_LOW));
            }
            Notification.Builder b = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(this, CHANNEL_ID)
                    : new Notification.Builder(this);
            Notification n = b.setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle("Rabex Browser").setOnlyAlertOnce(true).build();
            if (Build.VERSION.SDK_INT >= 29) startForeground(7002, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            else startForeground(7002, n);
            promoted439 = true;
        } catch (Throwable ignored) {}
    }

    @Override public void onDestroy() {
        // Clears the static pointer only while it still names this instance, and drops pending
        // ticks before the session is released so no tick reaches a released session.
        if (active == this) active = null;
        stopForeground(true);
        handler.removeCallbacksAndMessages(null);
        if (mediaSession != null) { mediaSession.release(); mediaSession = null; }
        super.onDestroy();
    }
}
