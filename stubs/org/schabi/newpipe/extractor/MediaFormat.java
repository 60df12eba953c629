// Stands in for NewPipe Extractor's org.schabi.newpipe.extractor.MediaFormat (not served by any
// Maven registry here): the containers BrowserNpFormatAdapter checks a stream against.
package org.schabi.newpipe.extractor;

public enum MediaFormat {
    MPEG_4, WEBM, M4A, WEBMA_OPUS
}
