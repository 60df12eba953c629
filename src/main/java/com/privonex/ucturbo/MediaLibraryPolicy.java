package com.privonex.ucturbo;

/** Queue windows and folder keys of the media library. */
final class MediaLibraryPolicy {
    /** The longest queue handed to the player. */
    static final int QUEUE_MAX = 200;

    private MediaLibraryPolicy() {}

    /**
     * First index of the queue window around pick: the pick sits in the middle where the list
     * allows. For example pick 350 of 1000 gives 250; pick 10 gives 0.
     */
    static int queueStart(int pick, int size) {
        if (size <= QUEUE_MAX) return 0;
        return Math.max(0, Math.min(pick - QUEUE_MAX / 2, size - QUEUE_MAX));
    }

    /** End (exclusive) of the queue window that starts at start. */
    static int queueEnd(int start, int size) {
        return Math.min(size, start + QUEUE_MAX);
    }

    /**
     * The folder key of a media row. A legacy path is a whole file path, whose parent folder is
     * the key; a relative path ("Music/Album/") is already the folder, without its last slash.
     * Missing paths give "".
     */
    static String parent(String path, boolean legacy) {
        if (path == null) return "";
        String p = path.trim();
        if (legacy) {
            int cut = p.lastIndexOf('/');
            p = cut > 0 ? p.substring(0, cut) : "";
        }
        while (p.endsWith("/")) p = p.substring(0, p.length() - 1);
        return p;
    }

    /** The folder's own name: the last part of its key, "Internal storage" for the root. */
    static String leaf(String key) {
        if (key == null || key.isEmpty()) return UiText.t("Internal storage");
        int cut = key.lastIndexOf('/');
        return cut >= 0 && cut < key.length() - 1 ? key.substring(cut + 1) : key;
    }
}
