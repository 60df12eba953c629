// Stands in for NewPipe Extractor's org.schabi.newpipe.extractor.stream.AudioStream: one audio
// stream with its codec string, e.g. "mp4a.40.2" or "opus".
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public final class AudioStream extends Stream {
    private final String codec;

    public AudioStream(String id, String content, boolean isUrl, MediaFormat format,
            DeliveryMethod deliveryMethod, String codec) {
        super(id, content, isUrl, format, deliveryMethod);
        this.codec = codec;
    }

    public String getCodec() { return codec; }
}
