// Stands in for NewPipe Extractor's org.schabi.newpipe.extractor.stream.Stream: the data one
// extracted stream carries (format id, content URL or manifest, container, delivery). Data only;
// there is no extraction here.
package org.schabi.newpipe.extractor.stream;

import org.schabi.newpipe.extractor.MediaFormat;

public abstract class Stream {
    private final String id, content;
    private final boolean isUrl;
    private final MediaFormat format;
    private final DeliveryMethod deliveryMethod;

    protected Stream(String id, String content, boolean isUrl, MediaFormat format,
            DeliveryMethod deliveryMethod) {
        this.id = id; this.content = content; this.isUrl = isUrl;
        this.format = format; this.deliveryMethod = deliveryMethod;
    }

    public String getId() { return id; }
    /** The URL when isUrl() is true, otherwise the manifest text. */
    public String getContent() { return content; }
    public boolean isUrl() { return isUrl; }
    public MediaFormat getFormat() { return format; }
    public DeliveryMethod getDeliveryMethod() { return deliveryMethod; }
}
