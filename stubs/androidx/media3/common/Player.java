// Stands in for androidx.media3.common.Player (AndroidX Media3): the player interface, its states,
// repeat modes and listener type.
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    int REPEAT_MODE_OFF = 0;
    int REPEAT_MODE_ONE = 1;
    int REPEAT_MODE_ALL = 2;

    /** Receives the player's events. */
    interface Listener {}

    int getPlaybackState();

    int getMediaItemCount();

    void prepare();

    void play();

    void seekTo(long positionMs);
}
