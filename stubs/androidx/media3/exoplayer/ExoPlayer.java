// Stands in for androidx.media3.exoplayer.ExoPlayer (AndroidX Media3). The engine decodes and
// renders, which this build cannot, so this plain stand-in only keeps the state its callers set
// and read: items and current index, play/pause and playback state, a position clock that runs at
// the set speed while playing, repeat and shuffle modes, volume, track selection, listeners and an
// audio session. It renders nothing: no tracks, no audio format, an unknown duration.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioManager;
import android.os.SystemClock;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackParameters;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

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

    private ExoPlayer(Context context) {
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

        public Builder(Context context) {
            this.context = context;
        }

        public ExoPlayer build() {
            return new ExoPlayer(context);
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

    public int getRepeatMode() {
        return repeatMode;
    }

    public boolean getShuffleModeEnabled() {
        return shuffle;
    }

    // ---- playback

    @Override
    public void prepare() {
        if (state != STATE_IDLE) return;
        // Nothing to load: a playlist is ready at once, an empty one has ended.
        state = items.isEmpty() ? STATE_ENDED : STATE_READY;
        clockStart = SystemClock.elapsedRealtime();
    }

    @Override
    public int getPlaybackState() {
        return state;
    }

    @Override
    public void play() {
        positionMs = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        playWhenReady = true;
    }

    public void pause() {
        positionMs = getCurrentPosition();
        clockStart = SystemClock.elapsedRealtime();
        playWhenReady = false;
    }

    public boolean isPlaying() {
        return playWhenReady && state == STATE_READY;
    }

    /** Goes back to idle; the items stay, and prepare() may start it again. */
    public void release() {
        positionMs = getCurrentPosition();
        state = STATE_IDLE;
        listeners.clear();
        analyticsListeners.clear();
    }

    @Override
    public void seekTo(long positionMs) {
        seekTo(index, positionMs);
    }

    public void seekTo(int mediaItemIndex, long positionMs) {
        if (mediaItemIndex < 0 || (!items.isEmpty() && mediaItemIndex >= items.size()))
            throw new IndexOutOfBoundsException("no item " + mediaItemIndex);
        index = mediaItemIndex;
        this.positionMs = Math.max(0, positionMs);
        clockStart = SystemClock.elapsedRealtime();
        if (state == STATE_ENDED && !items.isEmpty()) state = STATE_READY;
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
