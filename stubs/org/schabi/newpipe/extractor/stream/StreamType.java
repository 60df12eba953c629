// Stands in for NewPipe Extractor's org.schabi.newpipe.extractor.stream.StreamType: whether an
// extracted item is a finite video or a live stream.
package org.schabi.newpipe.extractor.stream;

public enum StreamType {
    VIDEO_STREAM, LIVE_STREAM
}
