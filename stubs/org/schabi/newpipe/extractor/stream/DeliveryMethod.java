// Stands in for NewPipe Extractor's org.schabi.newpipe.extractor.stream.DeliveryMethod: how a
// stream's content is delivered (one progressive file, or a DASH/HLS manifest).
package org.schabi.newpipe.extractor.stream;

public enum DeliveryMethod {
    PROGRESSIVE_HTTP, DASH, HLS
}
