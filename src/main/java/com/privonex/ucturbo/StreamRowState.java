package com.privonex.ucturbo;

/**
 * A copy of the recovery fields of one download row, taken before a recovery step changes them,
 * so a step whose new state cannot be saved puts the row back exactly as it was.
 */
final class StreamRowState {
    final String conversionAttempt, publication, finalUri, note, error, streamAction;
    final long conversionBytes;
    final boolean conversionSourceReady, restartRequired;
    final int status, stop;

    StreamRowState(DlCore.Item item) {
        conversionAttempt = item.conversionAttempt;
        publication = item.publication;
        finalUri = item.finalUri;
        note = item.note;
        error = item.error;
        streamAction = item.streamAction;
        conversionBytes = item.conversionBytes;
        conversionSourceReady = item.conversionSourceReady;
        restartRequired = item.restartRequired;
        status = item.status;
        stop = item.stop;
    }

    void restore(DlCore.Item item) {
        item.conversionAttempt = conversionAttempt;
        item.publication = publication;
        item.finalUri = finalUri;
        item.note = note;
        item.error = error;
        item.streamAction = streamAction;
        item.conversionBytes = conversionBytes;
        item.conversionSourceReady = conversionSourceReady;
        item.restartRequired = restartRequired;
        item.status = status;
        item.stop = stop;
    }
}
