package com.privonex.ucturbo;

import android.content.Context;
import android.net.Uri;

import java.util.List;

/** rabex-dl URIs that name a download item for playback. */
final class DlLivePlay {
    static final String SCHEME = "rabex-dl";
    /** Application context used to reach the download engine. */
    static volatile Context app;
    private DlLivePlay() {}

    static String uri(DlCore.Item item) {
        if (item == null) return null;
        String name = item.name != null && !item.name.isEmpty() ? item.name : "download";
        return SCHEME + "://item/" + item.id + "/" + Uri.encode(name);
    }

    static long itemIdFromParts(String scheme, String host, List<String> segments) {
        if (!SCHEME.equals(scheme) || !"item".equals(host)
                || segments == null || segments.isEmpty()) return -1;
        // At most 18 digits cannot overflow a long and allow no sign, so the catch is only a
        // backstop.
        if (!segments.get(0).matches("[0-9]{1,18}")) return -1;
        try { return Long.parseLong(segments.get(0)); } catch (NumberFormatException e) { return -1; }
    }

    /** The item behind a rabex-dl route, or -1 when the URI is malformed. */
    static long itemId(Uri uri) {
        return uri == null ? -1 : itemIdFromParts(uri.getScheme(), uri.getHost(),
                uri.getPathSegments());
    }

    /** The item, or null when there is no context or no such item. */
    static DlCore.Item find(long id) {
        Context c = app;
        if (c == null) return null;
        DlCore.Item item = DlEngine.get(c).get(id);
        return item;
    }

}
