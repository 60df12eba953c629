package com.privonex.ucturbo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.LruCache;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/**
 * Site icons by origin: pages hand in their icons as they load (never from private tabs), kept
 * in memory and as small PNG files under files/siteicons; views show a cached icon over their
 * lettermark, and nothing is fetched for them.
 */
final class SiteIcons {
    /** Icons are stored at most this many pixels wide or high. */
    static final int SIZE = 64;

    private final File dir;
    private final LruCache<String, Bitmap> mem = new LruCache<>(64);

    SiteIcons(Context c) {
        dir = new File(c.getApplicationContext().getFilesDir(), "siteicons");
    }

    /** "scheme://host[:port]" of an http(s) address or a bare host (taken as https), lower case; "" otherwise. */
    static String origin(String url) {
        try {
            if (url == null || url.trim().isEmpty()) return "";
            String u = url.trim();
            if (!u.contains("://")) u = "https://" + u;
            Uri p = Uri.parse(u);
            String scheme = p.getScheme() == null ? "" : p.getScheme().toLowerCase(Locale.ROOT);
            String host = p.getHost();
            if (host == null || host.isEmpty() || !(scheme.equals("http") || scheme.equals("https"))) return "";
            int port = p.getPort();
            boolean usual = port == -1 || (scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443);
            return scheme + "://" + host.toLowerCase(Locale.ROOT) + (usual ? "" : ":" + port);
        } catch (Throwable t) {
            return "";
        }
    }

    private File file(String origin) {
        try {
            StringBuilder s = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(origin.getBytes(StandardCharsets.UTF_8)))
                s.append(String.format(Locale.ROOT, "%02x", b & 255));
            return new File(dir, s + ".png");
        } catch (Exception e) {
            return null;
        }
    }

    /** Keeps a page's icon for its origin; the file is written off the main thread. */
    void put(String url, Bitmap icon) {
        String o = origin(url);
        if (o.isEmpty() || icon == null || icon.getWidth() <= 0 || icon.getHeight() <= 0) return;
        float k = Math.min(1f, SIZE / (float) Math.max(icon.getWidth(), icon.getHeight()));
        Bitmap small = Bitmap.createScaledBitmap(icon, Math.max(1, Math.round(icon.getWidth() * k)),
                Math.max(1, Math.round(icon.getHeight() * k)), true);
        mem.put(o, small);
        File f = file(o);
        if (f == null) return;
        Core450.IO.execute(() -> {
            try {
                if (!dir.isDirectory() && !dir.mkdirs()) return;
                File tmp = new File(f.getPath() + ".tmp");
                try (FileOutputStream out = new FileOutputStream(tmp)) { small.compress(Bitmap.CompressFormat.PNG, 100, out); }
                if (!tmp.renameTo(f)) tmp.delete();
            } catch (Throwable ignored) {}
        });
    }

    /** The icon kept for the address's origin, or null. */
    Bitmap cached(String url) {
        String o = origin(url);
        if (o.isEmpty()) return null;
        Bitmap b = mem.get(o);
        if (b != null) return b;
        File f = file(o);
        if (f == null || !f.isFile()) return null;
        b = BitmapFactory.decodeFile(f.getPath());
        if (b != null) mem.put(o, b);
        return b;
    }

    void bindCached(ViewGroup tile, String url) { bindCached(tile, url, 0f); }

    /**
     * Lays the cached icon over the tile's lettermark, inset by insetDp on each side, and hides
     * the lettermark; without a cached icon the tile is left as it is.
     */
    void bindCached(ViewGroup tile, String url, float insetDp) {
        Bitmap b = cached(url);
        if (tile == null || b == null) return;
        View old = tile.findViewWithTag("siteIcon");
        if (old != null) tile.removeView(old);
        for (int i = 0; i < tile.getChildCount(); i++) tile.getChildAt(i).setVisibility(View.INVISIBLE);
        ImageView icon = new ImageView(tile.getContext());
        icon.setTag("siteIcon");
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int pad = Math.round(insetDp * tile.getResources().getDisplayMetrics().density);
        icon.setPadding(pad, pad, pad, pad);
        icon.setImageBitmap(b);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        tile.addView(icon, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Forgets every icon, in memory and on disk. */
    void clear() {
        mem.evictAll();
        Core450.IO.execute(() -> {
            File[] files = dir.listFiles();
            if (files != null) for (File f : files) f.delete();
        });
    }
}
