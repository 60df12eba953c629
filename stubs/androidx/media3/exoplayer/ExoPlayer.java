// Stands in for androidx.media3.exoplayer.ExoPlayer (AndroidX Media3). The engine decodes and
// renders, which this build cannot, so this plain stand-in only keeps the state its callers set
// and read: items and current index, play/pause and playback state, a position clock that runs at
// the set speed while playing, repeat and shuffle modes, volume, track selection, listeners and an
// audio session. It renders nothing: no tracks, no audio format, no video size, an unknown
// duration. With a media source factory set, preparing an item really opens its bytes through the
// item's data source on a loader thread (the player is buffering meanwhile), as the real loader
// does, and reports a read failure as a player error; listeners hear of every change on the main
// thread.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.analytics.AnalyticsListener;
import androidx.media3.exoplayer.source.MediaSource;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExoPlayer implements Player {
    private final List<MediaItem> items = new ArrayList<>();
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final List<AnalyticsListener> analyticsListeners = new CopyOnWriteArrayList<>();
    private final int audioSessionId;
    private int index;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private int repeatMode = REPEAT_MODE_OFF;
    private boolean shuffle;
    private float volume = 1f;
    private PlaybackParameters parameters = PlaybackParameters.DEFAULT;
    private TrackSelectionParameters trackSelection = TrackSelectionParameters.DEFAULT;
    /** Position at clockStart; while playing the position runs on from there at the set speed. */
    private long positionMs;
    private long clockStart;
    @Nullable private final MediaSource.Factory mediaSourceFactory;
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Bumped by every new load and by release; a load result of an older generation is dropped. */
    private int loadGeneration;
    @Nullable private SurfaceView surfaceView;
    /** The source whose bytes the loader is reading, closed when the load is dropped. */
    @Nullable private MediaSource loading;

    private ExoPlayer(Context context, @Nullable MediaSource.Factory mediaSourceFactory) {
        this.mediaSourceFactory = mediaSourceFactory;
        int session = C.AUDIO_SESSION_ID_UNSET;
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio != null) {
            session = audio.generateAudioSessionId();
            if (session == AudioManager.ERROR) session = C.AUDIO_SESSION_ID_UNSET;
        }
        audioSessionId = session;
    }

    public static final class Builder {
        private final Context context;
        @Nullable private MediaSource.Factory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMediaSourceFactory(MediaSource.Factory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context, mediaSourceFactory);
        }
    }

    // ---- listeners

    public void addListener(Player.Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Player.Listener listener) {
        listeners.remove(listener);
    }

    public void addAnalyticsListener(AnalyticsListener listener) {
        analyticsListeners.add(listener);
    }

    // ---- playlist

    @Override
    public int getMediaItemCount() {
        return items.size();
    }

    public MediaItem getMediaItemAt(int index) {
        return items.get(index);
    }

    @Nullable
    public MediaItem getCurrentMediaItem() {
        return index < items.size() ? items.get(index) : null;
    }

    public int getCurrentMediaItemIndex() {
        return index;
    }

    public MediaMetadata getMediaMetadata() {
        MediaItem item = getCurrentMediaItem();
        return item == null ? MediaMetadata.EMPTY : item.mediaMetadata;
    }

    /** Repeat-all wraps around; repeat-one moves like repeat-off. */
    public boolean hasNextMediaItem() {
        return index + 1 < items.size() || (repeatMode == REPEAT_MODE_ALL && !items.isEmpty());
    }

    public boolean hasPreviousMediaItem() {
        return index > 0 || (repeatMode == REPEAT_MODE_ALL && !items.isEmpty());
    }

    public void seekToNextMediaItem() {
        if (hasNextMediaItem()) seekTo((index + 1) % items.size(), 0);
    }

    public void seekToPreviousMediaItem() {
        if (hasPreviousMediaItem()) seekTo((index - 1 + items.size()) % items.size(), 0);
    }

    /** Replaces the playlist; a prepared player loads the new current item. */
    public void setMediaItems(List<MediaItem> mediaItems, int startIndex, long startPositionMs) {
        boolean wasPlaying = isPlaying();
        items.clear();
        items.addAll(mediaItems);
        index = items.isEmpty() ? 0 : Math.max(0, Math.min(startIndex, items.size() - 1));
        positionMs = Math.max(0, startPositionMs);
        clockStart = SystemClock.elapsedRealtime();
        for (Player.Listener l : listeners)
            l.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED);
        if (state != STATE_IDLE) load(items.isEmpty() ? STATE_ENDED : STATE_BUFFERING);
        playingChanged(wasPlaying);
    }

    public int getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public boolean getShuffleModeEnabled() {
        return shuffle;
    }

    public void setShuffleModeEnabled(boolean shuffleModeEnabled) {
        shuffle = shuffleModeEnabled;
    }

    // ---- playback

    @Override
    public void prepare() {
        if (state != STATE_IDLE) return;
        boolean wasPlaying = isPlaying();
        clockStart = SystemClock.elapsedRealtime();
        load(items.isEmpty() ? STATE_ENDED : STATE_BUFFERING);
        playingChanged(wasPlaying);
    }

    /**
     * Moves to the given state; a buffering item is then loaded: without a media source factory it
     * is ready at once, with one its bytes are opened on a loader thread and the result comes back
     * on the main thread (ready, or idle with a player error).
     */
    private void load(int next) {
        int generation = ++loadGeneration;
        cancelLoad();
        setState(next);
        if (next != STATE_BUFFERING) return;
        MediaItem item = getCurrentMediaItem();
        if (mediaSourceFactory == null || item == null || item.localConfiguration == null) {
            setState(STATE_READY);
            return;
        }
        MediaSource source;
        try {
            source = mediaSourceFactory.createMediaSource(item);
        } catch (RuntimeException e) {
            setState(STATE_IDLE);
            PlaybackException failure = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_UNSPECIFIED);
            for (Player.Listener l : listeners) l.onPlayerError(failure);
            return;
        }
        loading = source;
        Thread loader = new Thread(() -> {
            PlaybackException error = null;
            try {
                source.probe();
            } catch (FileNotFoundException e) {
                error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND);
            } catch (SecurityException e) {
                error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_NO_PERMISSION);
            } catch (IOException e) {
                error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_IO_UNSPECIFIED);
            } catch (RuntimeException e) {
                error = new PlaybackException(e.getMessage(), e, PlaybackException.ERROR_CODE_UNSPECIFIED);
            }
            PlaybackException failure = error;
            main.post(() -> {
                if (generation != loadGeneration || state != STATE_BUFFERING) return;
                loading = null;
                boolean wasPlaying = isPlaying();
                if (failure == null) {
                    clockStart = SystemClock.elapsedRealtime();
                    setState(STATE_READY);
                    playingChanged(wasPlaying);
                    return;
                }
                setState(STATE_IDLE);
                for (Player.Listener l : listeners) l.onPlayerError(failure);
            });
        }, "ExoPlayer:Loader");
        loader.setDaemon(true);
        loader.start();
    }

    private void cancelLoad() {
        MediaSource source = loading;
        loading = null;
        if (source != null) source.cancelProbe();
    }

    private void setState(int next) {
        if (state == next) return;
        positionMs = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        state = next;
        for (Player.Listener l : listeners) l.onPlaybackStateChanged(next);
    }

    private void playingChanged(boolean wasPlaying) {
        boolean now = isPlaying();
        if (now != wasPlaying) for (Player.Listener l : listeners) l.onIsPlayingChanged(now);
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void play() {
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        playWhenReady = true;
        playingChanged(wasPlaying);
    }

    public void pause() {
        boolean wasPlaying = isPlaying();
        positionMs = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        playWhenReady = false;
        playingChanged(wasPlaying);
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    /** Goes back to idle; the items stay, and prepare() may start it again. */
    public void release() {
        positionMs = getCurrentPosition();
        loadGeneration++;
        cancelLoad();
        state = STATE_IDLE;
        surfaceView = null;
        listeners.clear();
        analyticsListeners.clear();
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(index, positionMs);
    }

    /** A seek to another item moves there and, once prepared, loads it. */
    public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || (!items.isEmpty() && mediaItemIndex >= items.size()))
            throw new IndexOutOfBoundsException("no item " + mediaItemIndex);
        boolean wasPlaying = isPlaying();
        boolean moved = mediaItemIndex != index;
        index = mediaItemIndex;
        this.positionMs = Math.max(0, positionMs);
        clockStart = SystemClock.elapsedRealtime();
        if (moved) for (Player.Listener l : listeners)
            l.onMediaItemTransition(getCurrentMediaItem(), MEDIA_ITEM_TRANSITION_REASON_SEEK);
        if (state != STATE_IDLE && !items.isEmpty() && (moved || state == STATE_ENDED)) load(STATE_BUFFERING);
        playingChanged(wasPlaying);
    }

    public long getCurrentPosition() {
        if (!isPlaying()) return positionMs;
        return positionMs + (long) ((SystemClock.elapsedRealtime() - clockStart) * parameters.speed);
    }

    /** Unknown: the stand-in reads no media. */
    public long getDuration() {
        return C.TIME_UNSET;
    }

    /** Seekable once prepared with a current item. */
    public boolean isCurrentMediaItemSeekable() {
        return getCurrentMediaItem() != null && state != STATE_IDLE;
    }

    public PlaybackParameters getPlaybackParameters() {
        return parameters;
    }

    public void setPlaybackSpeed(float speed) {
        positionMs = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        parameters = new PlaybackParameters(speed);
    }

    // ---- audio and tracks

    public int getAudioSessionId() {
        return audioSessionId;
    }

    public void setVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
    }

    public void clearVideoSurfaceView(@Nullable SurfaceView surfaceView) {
        if (surfaceView == this.surfaceView) this.surfaceView = null;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    /** Null: no audio renderer runs. */
    @Nullable
    public Format getAudioFormat() {
        return null;
    }

    /** Empty: no media is parsed. */
    public Tracks getCurrentTracks() {
        return Tracks.EMPTY;
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelection;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelection = parameters;
    }
}
