/*
 * Builds the user-facing text that says how many bytes removing a download item will discard, by
 * measuring either its partial working file or its published result. partial() and finalFile()
 * return a Size whose known flag separates a real measurement from a fallback. discardText() picks
 * which measurement to report from the item's output type, stream plan and status.
 */
package com.privonex.ucturbo;

import java.io.File;

final class DownloadDiscard {
    static Size partial(DlCore.Item item) {
        // A null or empty tmp path, or one that is not an existing regular file, gives an unknown
        // size rather than zero bytes.
        if (item == null || item.tmp == null || item.tmp.isEmpty())
            return new Size(0, false);
        File file = new File(item.tmp);
        return file.isFile() ? new Size(file.length(), true)
                             : new Size(0, false);
    }

    static Size finalFile(android.content.Context context, DlCore.Item item) {
        // file: URIs are measured on disk; other URIs ask the content resolver for the MediaStore
        // size column. Any exception, null cursor, empty result or null size falls through to
        // unknown.
        if (context == null || item == null || item.finalUri == null
                || item.finalUri.isEmpty())
            return new Size(0, false);
        try {
            android.net.Uri uri = android.net.Uri.parse(item.finalUri);
            if ("file".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                return file.isFile() ? new Size(file.length(), true)
                                     : new Size(0, false);
            }
            try (android.database.Cursor cursor = context.getContentResolver()
                    .query(uri,
                           new String[]{android.provider.MediaStore.MediaColumns.SIZE},
                           null, null, null)) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0))
                    return new Size(cursor.getLong(0), true);
            }
        } catch (Throwable ignored) {
        }
        return new Size(0, false);
    }

    static String discardText(android.content.Context context,
                              DlCore.Item item, boolean canRemovePublishedFile) {
        if (item == null) return UiText.t("Bytes to discard: unknown");
        // MP3 conversions with a ready source keep their source and work files. A published MP3
        // size is added only when removal is allowed, status is 3 and there is no stream plan.
        if ("mp3".equals(item.desiredOutput) && item.conversionSourceReady) {
            String message = UiText.t(
                "Original conversion source and work files are retained with an independent catalog; they are not discarded.");
            if (canRemovePublishedFile
                    && item.status == 3 && item.streamPlan.isEmpty()) {
                Size published = finalFile(context, item);
                message += UiText.t(" Published MP3 to discard: ")
                    + published.text() + ".";
            }
            return message;
        }
        // Checked before status, so an item with a stream plan never reports a byte count.
        if (!item.streamPlan.isEmpty())
            return UiText.t("Stream working bytes are retained; no stream bytes are discarded.");
        if (item.status == 3) {
            if (!canRemovePublishedFile)
                return UiText.t("No completed file bytes are discarded; the row is removed only.");
            Size published = finalFile(context, item);
            return UiText.t("Completed file to discard: ") + published.text() + ".";
        }
        // Every other status reports the temporary working file.
        Size partial = partial(item);
        return UiText.t("Partial/resume bytes to discard: ") + partial.text() + ".";
    }

    /**
     * A byte count paired with whether it was measured, so a missing file prints as unknown size
     * instead of 0 bytes.
     */
    static class Size {
        final long bytes;
        final boolean known;

        Size(long bytes, boolean known) {
            this.bytes = bytes;
            this.known = known;
        }

        String text() {
            return known ? DlEngine.size(bytes) : UiText.t("unknown size");
        }
    }
}
