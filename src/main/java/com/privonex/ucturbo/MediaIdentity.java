package com.privonex.ucturbo;

/** Whether playing media is audio: from its tracks when known, else from its address. */
final class MediaIdentity {
    private MediaIdentity() {}

    /** Tracks decide when they are known; otherwise the key's extension or Audius stream does. */
    static boolean isAudio(Boolean fromTracks, String key) {
        if (fromTracks != null) return fromTracks;
        if (key == null || key.isEmpty()) return false;
        Boolean kind = Pl450.kindFromKey(key, null);
        return kind != null ? kind : MediaLibrary.isAudioKey(key);
    }

    /**
     * Null while tracks are unknown or show neither kind; a video track makes it video, otherwise
     * a supported audio track makes it audio.
     */
    static Boolean audioFromTracks(boolean known, boolean video, boolean audio) {
        if (!known) return null;
        if (video) return Boolean.FALSE;
        return audio ? Boolean.TRUE : null;
    }
}
