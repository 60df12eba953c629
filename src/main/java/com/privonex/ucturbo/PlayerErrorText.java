/*
 * Turns a Media3 playback failure code into one translated sentence for the user: the two
 * unsupported-format codes share one message, and any other code, 0 included, falls to the generic
 * default.
 */
package com.privonex.ucturbo;

import androidx.media3.common.PlaybackException;

/** The user-facing text for a playback failure code (0 when no code is known). */
final class PlayerErrorText {
    private PlayerErrorText() {}

    static String message(int code) {
        switch (code) {
            case PlaybackException.ERROR_CODE_IO_FILE_NOT_FOUND:
                return UiText.t("This file is no longer on the device.");
            case PlaybackException.ERROR_CODE_IO_NO_PERMISSION:
                return UiText.t("Rabex Browser has no access to this file.");
            case PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED:
                return UiText.t("The media server could not be reached. Check your connection.");
            case PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS:
                return UiText.t("The media server refused this file.");
            // Container and decoder failures both mean the format cannot be handled, so they fall
            // through to one text.
            case PlaybackException.ERROR_CODE_PARSING_CONTAINER_UNSUPPORTED:
            case PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED:
                return UiText.t("This media format is not supported.");
            default:
                return UiText.t("This media could not be played.");
        }
    }
}
