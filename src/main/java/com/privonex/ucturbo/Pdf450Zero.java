package com.privonex.ucturbo;

import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/** Page-save gate for protected PDFs and persistence of share grants. */
final class Pdf450Zero {
    /** Grants are stored in this app's own no-backup directory. */
    static volatile Context shareCtx;
    /**
     * Both fields are volatile so shareGet() on other threads sees what shareInit() set.
     */
    static volatile File shareStore;

    /** Maximum number of persisted share grants. */
    static final int SHARE_MAX = 64;

    private Pdf450Zero() {
    }

    /** True when any page comes from a PDF classified as protected. */
    static boolean anyProtected(java.util.List<PdfWorkspaceModel.PageRef> pages) {
        if (pages == null) return false;
        for (PdfWorkspaceModel.PageRef ref : pages) {
            if (ref != null && Pdf450Ws.state(ref.file) == Pdf450Ws.PROTECTED) return true;
        }
        return false;
    }

    /** True when page changes must not be saved; shows a toast in that case.
     *  A failure while showing the toast is ignored. */
    static boolean blockPages(MainActivity activity, PdfWorkspaceModel model) {
        if (model != null && anyProtected(model.pages)) {
            try {
                RabexToast.show(activity, UiText.t("Protected or signed PDF: page changes can't be saved. "
                        + "Use Visual edit for a copy."), Toast.LENGTH_LONG);
            } catch (Throwable ignored) {
            }
            return true;
        }
        return false;
    }

    static void shareInit(Context context) {
        try {
            // Set up only once. Later calls keep the first context and store.
            if (context == null || shareStore != null) return;
            shareCtx = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            shareStore = new File(shareCtx.getNoBackupFilesDir(), "share-grants450.json");
        } catch (Throwable ignored) {
        }
    }

    static boolean token(String value) {
        // Only tokens shaped as 8-4-4-4-12 hex groups are accepted.
        return value != null && value.matches(
                "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
    }

    /** Files under the private image-share cache, the no-backup directory or
     *  files/private are never persisted. */
    static boolean persistable(Context context, File file) {
        if (context == null || file == null) return false;
        try {
            if (Pdf450Share.under(file, new File(context.getCacheDir(), "image-share-private"))) return false;
            if (Pdf450Share.under(file, context.getNoBackupFilesDir())) return false;
            if (Pdf450Share.under(file, new File(context.getFilesDir(), "private"))) return false;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Keeps only unexpired grants (e > now) with a valid token and a
     *  non-empty path, at most `cap` of them, newest expiry first.
     *  Malformed input yields an empty store. */
    static JSONObject prune(JSONObject store, long now, int cap) {
        JSONObject out = new JSONObject();
        try {
            java.util.List<String> live = new java.util.ArrayList<>();
            java.util.Iterator<String> keys = store.keys();
            while (keys.hasNext()) {
                String token = keys.next();
                JSONObject grant = store.optJSONObject(token);
                if (grant == null || !token(token)) continue;
                // A missing "e" reads as 0, so such grants are dropped. A grant expiring exactly
                // at now is dropped too.
                if (grant.optLong("e") <= now) continue;
                if (grant.optString("p").isEmpty()) continue;
                live.add(token);
            }
            // Sorted by descending expiry. Every key left here has an object, so the lookups
            // succeed.
            live.sort((a, b) -> Long.compare(store.optJSONObject(b).optLong("e"),
                    store.optJSONObject(a).optLong("e")));
            // sharePut passes SHARE_MAX - 1 (63), leaving room for the new grant so the total
            // stays at 64 or fewer.
            for (int i = 0; i < live.size() && i < cap; i++) {
                out.put(live.get(i), store.getJSONObject(live.get(i)));
            }
        } catch (Throwable ignored) {
        }
        return out;
    }

    private static JSONObject read(File file) {
        try {
            // A store over 1 << 18 (262144) bytes reads as empty and is replaced on the next
            // write.
            if (file == null || !file.isFile() || file.length() > (1 << 18)) {
                return new JSONObject();
            }
            return new JSONObject(new String(java.nio.file.Files.readAllBytes(file.toPath()), "UTF-8"));
        } catch (Throwable ignored) {
            return new JSONObject();
        }
    }

    private static void write(File file, JSONObject store) {
        try {
            // The JSON is written to a sibling file and renamed over the store. If the rename
            // fails, the sibling is deleted and the old store stays.
            File tmp = new File(file.getPath() + ".next");
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                out.write(store.toString().getBytes("UTF-8"));
            }
            if (!tmp.renameTo(file)) tmp.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Synchronized together with shareGet(), so one read-modify-write never interleaves with
     * another.
     */
    static synchronized void sharePut(Context context, String token, File file, long expires) {
        try {
            shareInit(context);
            File store = shareStore;
            if (store == null || !token(token) || !persistable(context, file)) return;
            long now = System.currentTimeMillis();
            JSONObject existing = read(store);
            java.util.Iterator<String> dying = existing.keys();
            while (dying.hasNext()) {
                String t = dying.next();
                JSONObject evicted = existing.optJSONObject(t);
                // Only expired grants get here. Entries that are not objects are skipped.
                if (evicted == null || evicted.optLong("e") > now) continue;
                File old = new File(evicted.optString("p"));
                /** Expired grants: delete the file only if it may be removed
                 *  and no in-memory grant still holds the token. */
                if (Pdf450Share.deletableOnExpiry(context, old) && !inMemory(t)) {
                    old.delete();
                }
            }
            // Pruning runs before the new token is added, so the new grant is never cut by the
            // cap. Its expiry is not checked here, but shareGet() rejects expired grants.
            JSONObject clean = prune(existing, now, SHARE_MAX - 1);
            clean.put(token, new JSONObject().put("p", file.getAbsolutePath()).put("e", expires));
            write(store, clean);
        } catch (Throwable ignored) {
        }
    }

    /** True when the in-memory share provider still holds this token. */
    static boolean inMemory(String token) {
        try {
            return ImageShareProvider.entries.containsKey(token);
        } catch (Throwable ignored) {
            return false;
        }
    }

    static synchronized ImageShareProvider.Entry shareGet(String token) {
        try {
            File store = shareStore;
            // This method does not call shareInit(), so it returns null until sharePut() or
            // shareInit() has run.
            if (store == null || !token(token)) return null;
            JSONObject grant = read(store).optJSONObject(token);
            if (grant == null) return null;
            long expires = grant.optLong("e");
            File file = new File(grant.optString("p"));
            // Grants pointing into the private directories are refused at read time as well, even
            // if they were stored.
            if (expires <= System.currentTimeMillis() || !file.isFile()
                    || !persistable(shareCtx, file)) return null;
            return new ImageShareProvider.Entry(file, expires);
        } catch (Throwable ignored) {
            return null;
        }
    }
}
