package com.privonex.ucturbo;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The changes each release brought, read from the bundled {@code release-manifest.json}: where a
 * change shows (screen) and the entry it touches (target), for What's New and its guidance.
 */
final class ReleaseManifest {
    static final String ASSET = "release-manifest.json";

    /** One change. version is the version code that brought it. */
    static final class Change {
        final int version;
        final String id, title, description, screen, target, kindLabel;

        Change(int version, String id, String title, String description, String screen,
               String target, String kindLabel) {
            this.version = version;
            this.id = id;
            this.title = title;
            this.description = description;
            this.screen = screen;
            this.target = target;
            this.kindLabel = kindLabel;
        }
    }

    final List<Change> changes;

    ReleaseManifest(List<Change> changes) {
        this.changes = Collections.unmodifiableList(changes);
    }

    /** Changes with after < version <= upTo, in manifest order. */
    List<Change> since(int after, int upTo) {
        ArrayList<Change> out = new ArrayList<>();
        for (Change c : changes) if (c.version > after && c.version <= upTo) out.add(c);
        return out;
    }

    /** The bundled manifest; a missing or unreadable file gives an empty one. */
    static ReleaseManifest load(Context c) {
        try (InputStream in = c.getAssets().open(ASSET)) {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            int n;
            while ((n = in.read(b)) > 0) o.write(b, 0, n);
            return parse(new String(o.toByteArray(), "UTF-8"));
        } catch (Exception e) {
            return new ReleaseManifest(new ArrayList<>());
        }
    }

    /**
     * {"changes": [{version, id, title, description, screen, target, kind}]}. An entry without a
     * positive version, an id or a title is left out; the others stay.
     */
    static ReleaseManifest parse(String json) throws Exception {
        JSONArray all = new JSONObject(json).getJSONArray("changes");
        ArrayList<Change> out = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject o = all.optJSONObject(i);
            if (o == null) continue;
            int version = o.optInt("version", 0);
            String id = o.optString("id", ""), title = o.optString("title", "");
            if (version <= 0 || id.isEmpty() || title.isEmpty()) continue;
            out.add(new Change(version, id, title, o.optString("description", ""),
                    o.optString("screen", ""), o.optString("target", ""), kindLabel(o.optString("kind", ""))));
        }
        return new ReleaseManifest(out);
    }

    static String kindLabel(String kind) {
        switch (kind) {
            case "new": return "New";
            case "fixed": return "Fixed";
            case "improved": return "Improved";
            default: return "Changed";
        }
    }
}
