// Stands in for NewPipe Extractor's org.schabi.newpipe.extractor.stream.VideoStream: one video
// stream (video-only or muxed) with its height and codec string, e.g. "avc1.640028".
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class VideoStream extends Stream {
    private final boolean videoOnly;
    private final int height;
    private final String codec;

    public VideoStream(String id, String content, boolean isUrl, MediaFormat format,
            DeliveryMethod deliveryMethod, boolean videoOnly, int height, String codec) {
        super(id, content, isUrl, format, deliveryMethod);
        this.videoOnly = videoOnly; this.height = height; this.codec = codec;
    }

    public boolean isVideoOnly() { return videoOnly; }
    public int getHeight() { return height; }
    public String getCodec() { return codec; }
}
