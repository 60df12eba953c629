/*
 * Decides whether an incoming player intent is returned unchanged, rebuilt from its data URI
 * alone, or refused with null. Intents marked with this process's token, intents Trust449.ok
 * accepts, and restored launches whose static restored flag is set are kept whole; all others must
 * pass verdict on scheme, authority and paths. Each keep decision is stored per player in a weak
 * map so that save can write it into the state bundle under SAVED.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.util.Locale;
import java.util.UUID;
import java.util.WeakHashMap;

final class PlayerGate447 {
    static final String KEY = "rabex447.internal";
    static final String SAVED = "rabex447in";
    static boolean restored;
    /**
     * A new random value is made each process, so a token from an earlier process never matches in
     * internal.
     */
    static final String TOKEN = UUID.randomUUID().toString();
    private static final WeakHashMap<Object, Boolean> inside = new WeakHashMap<>();

    private PlayerGate447() {
    }

    static Intent mark(Intent intent) {
        return intent.putExtra(KEY, TOKEN);
    }

    static boolean internal(Intent intent) {
        // An exception while reading extras counts as not internal.
        try {
            return intent != null && TOKEN.equals(intent.getStringExtra(KEY));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Example: scheme "file" with path "/data/data/x/files/a.mp4", dataDir "/data/data/x" and
     * packageName "x" returns false, because the path starts with dataDir + "/".
     */
    static boolean verdict(String scheme, String authority, String path,
                           String realPath, String dataDir, String packageName) {
        String normalizedScheme = scheme == null ? "" : scheme.toLowerCase(Locale.ROOT);
        if (normalizedScheme.equals("http") || normalizedScheme.equals("https")) {
            return true;
        }
        if (normalizedScheme.equals("content")) {
            // The app's own saved-files provider (its authority names the app id, com.rabex.browser).
            String trusted = VdSavedAudioProvider.uri(0).getAuthority();
            if (trusted.equals(authority)) {
                // Only "/f/" followed by 1 to 19 digits is allowed, so "/f/12" passes and
                // "/f/12/x" fails.
                return path != null && path.matches("/f/[0-9]{1,19}");
            }
            // Other apps' providers are allowed; this app's own providers are not.
            return authority != null && !authority.isEmpty() && !authority.equals(packageName)
                    && !authority.startsWith(packageName + ".");
        }
        if (!normalizedScheme.equals("file")) return false;
        // Both the raw path and its canonical form are checked; a null realPath refuses the URI.
        for (String value : new String[]{path, realPath}) {
            if (value == null || value.isEmpty()) return false;
            if (value.contains("/../") || value.endsWith("/..")) return false;
            if (dataDir != null && !dataDir.isEmpty() && (value.equals(dataDir)
                    || value.startsWith(dataDir + "/"))) return false;
            if (value.contains("/" + packageName + "/")
                    || value.endsWith("/" + packageName)) return false;
        }
        return true;
    }

    static Intent gate(Context context, Intent raw, boolean restored, Object player) {
        boolean keep = internal(raw) || Trust449.ok(context, raw)
                || (restored && PlayerGate447.restored);
        // The flag is cleared after every call, so it applies to one gate at most.
        PlayerGate447.restored = false;
        synchronized (PlayerGate447.inside) { PlayerGate447.inside.put(player, keep); }
        if (keep) return raw;

        Uri uri = raw == null ? null : raw.getData();
        if (uri == null) return null;
        String path = uri.getPath();
        String realPath = null;
        try {
            // Only file URIs are canonicalised; if that throws, realPath stays null and verdict
            // then refuses.
            realPath = "file".equalsIgnoreCase(uri.getScheme()) && path != null
                    ? new File(path).getCanonicalPath() : path;
        } catch (Throwable ignored) {}
        // If this lookup throws, dataDir stays empty and verdict skips the data-directory check.
        String dataDir = "";
        try {
            dataDir = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
        } catch (Throwable ignored) {}
        if (!verdict(uri.getScheme(), uri.getAuthority(), path, realPath,
                dataDir, context.getPackageName())) return null;
        // The rebuilt intent keeps only the URI, the type and the read and persistable grant
        // flags, so all extras are dropped.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, raw.getType());
        intent.addFlags(raw.getFlags()
                & (Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION));
        return intent;
    }

    static void save(Object player, Bundle state) {
        boolean keep;
        synchronized (PlayerGate447.inside) {
            Boolean value = PlayerGate447.inside.get(player);
            // A player that gate never saw is saved as false.
            keep = value != null && value;
        }
        if (state != null) state.putBoolean(SAVED, keep);
    }

    static String refused(boolean hindi) {
        return hindi
                ? "यह फ़ाइल दूसरे ऐप से Rabex प्लेयर में नहीं खोली जा सकती"
                : "This file can't be opened in Rabex Browser's player from another app";
    }
}
