package com.privonex.ucturbo;

import org.json.JSONObject;

/** Remember and recognise one quality by stable identity, not its changing index. */
final class DlQuickChoice {
    private static String mimeOf(DetectedMedia.Option o) {
        // reportedMime wins when non-empty. remember and match both use this, so stored and
        // compared values agree.
        return o.reportedMime.isEmpty() ? (o.mime == null ? "" : o.mime) : o.reportedMime;
    }

    /** Private-mode selection is not persisted. */
    static void remember(MainActivity a, String host, DetectedMedia.Option o, boolean priv) {
        if (priv || a == null || host == null || host.isEmpty() || o == null) return;
        // recall treats an empty group as no remembered choice.
        a.siteSet(host, "qdGroup", MediaOptionGroups.group(o.kind, mimeOf(o)));
        a.siteSet(host, "qdLabel", o.label == null ? "" : o.label);
        a.siteSet(host, "qdKind", o.kind == null ? "" : o.kind);
        a.siteSet(host, "qdMime", mimeOf(o));
    }

    /** An empty group field means there is no remembered choice for this host. */
    static String[] recall(MainActivity a, String host, boolean priv) {
        if (priv) return null;
        try {
            JSONObject s = a.sites.optJSONObject(host);
            if (s == null) return null;
            String g = s.optString("qdGroup", "");
            if (g.isEmpty()) return null;
            // Order is group, label, kind, mime; match indexes w by this order.
            return new String[]{g, s.optString("qdLabel", ""),
                    s.optString("qdKind", ""), s.optString("qdMime", "")};
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Returns the option only when exactly one matches the full identity. */
    static DetectedMedia.Option match(DetectedMedia.Item it, String[] w) {
        if (it == null || w == null) return null;
        DetectedMedia.Option one = null;
        for (DetectedMedia.Option o : it.options) {
            if (!MediaOptionGroups.group(o.kind, mimeOf(o)).equals(w[0])) continue;
            if (!(o.label == null ? "" : o.label).equals(w[1])) continue;
            if (!(o.kind == null ? "" : o.kind).equals(w[2])) continue;
            if (!mimeOf(o).equals(w[3])) continue;
            // A second full match is ambiguous, so nothing is chosen.
            if (one != null) return null;
            one = o;
        }
        return one;
    }
}
