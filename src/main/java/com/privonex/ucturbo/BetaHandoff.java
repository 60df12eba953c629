/*
 * Stages a downloaded beta APK in the app's no-backup storage under its SHA-256 name, next to a
 * JSON copy of its release record, and hands out a content URI that names the APK by that hash.
 * prepare() verifies the download, copies it through a temp file and rename, writes the metadata
 * the same way, then runs validated() on its own URI. validated() is the resolving path: token()
 * parses the URI, the metadata is reloaded, and hash, size, guard check and manifest version are
 * all compared again. Both methods are synchronized on the class, so a staging and a resolve never
 * overlap on the same files.
 */
package com.privonex.ucturbo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

final class BetaHandoff {
    static final String AUTHORITY = "com.lumora.browser.beta.update";

    static File root(Context context) throws IOException {
        // The canonical form is the base for every child file; an IOException is thrown if the
        // directory neither exists nor can be created.
        File root = new File(context.getNoBackupFilesDir(), "beta-install").getCanonicalFile();
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Installer storage unavailable");
        }
        return root;
    }

    static String token(Uri uri) {
        // Only a content URI on AUTHORITY with no query and no fragment is considered; anything
        // else yields null.
        if (uri != null && "content".equals(uri.getScheme()) && AUTHORITY.equals(uri.getAuthority())
                && uri.getQuery() == null && uri.getFragment() == null) {
            String path = uri.getPath();
            // The path must be exactly "/apk/" plus 64 lowercase hex digits, and substring(5)
            // drops that prefix, so the token holds only hex and file names built from it cannot
            // leave root().
            if (path != null && path.matches("/apk/[0-9a-f]{64}")) {
                return path.substring(5);
            }
        }
        return null;
    }

    static synchronized Uri prepare(Context context, BetaRelease expected, File downloaded) throws Exception {
        if (!UpdateChannelPolicy.publicBeta()) throw new IOException("Updates are off in this build");
        // The download is checked before anything is staged; a size or hash mismatch throws here.
        expected.verify(downloaded);
        // Reject a problem APK before creating installer storage.
        String unavailable = UpdateGuard.problem(context, downloaded.getAbsolutePath());
        if (unavailable != null) throw new IOException(unavailable);
        File root = root(context);
        File apk = new File(root, expected.sha + ".apk");
        File meta = new File(root, expected.sha + ".json");
        // A snapshot already stored under this hash is re-verified instead of being copied again.
        if (!apk.exists()) {
            // Copy into a temp file and verify it before renaming, so a partial
            // copy is never adopted under the final filename.
            long permitted = expected.size + (16L << 20);
            if (root.getUsableSpace() < permitted) {
                throw new IOException("Not enough storage for installer snapshot");
            }
            File pending = File.createTempFile("snapshot-", ".tmp", root);
            try {
                try (FileInputStream in = new FileInputStream(downloaded);
                     FileOutputStream out = new FileOutputStream(pending)) {
                    byte[] buffer = new byte[64 * 1024]; long total = 0;
                    for (int read; (read = in.read(buffer)) != -1;) {
                        total += read;
                        // Copying stops once more bytes than the recorded size arrive, so a file
                        // that grew after verification cannot fill storage.
                        if (total > expected.size) throw new IOException("Update snapshot too large");
                        out.write(buffer, 0, read);
                    }
                    // Syncs before the rename so the file under the final name has its bytes on
                    // disk.
                    out.getFD().sync();
                }
                expected.verify(pending);
                // After a successful rename the temp name no longer exists, so the finally delete
                // only clears a leftover after a failure.
                if (!pending.renameTo(apk)) throw new IOException("Could not finalize installer snapshot");
            } finally { pending.delete(); }
        } else {
            expected.verify(apk);
        }
        // Metadata is rewritten on every call, even when the APK was reused, through the same
        // temp-then-rename steps.
        File pendingMeta = File.createTempFile("metadata-", ".tmp", root);
        try {
            try (FileOutputStream out = new FileOutputStream(pendingMeta)) {
                out.write(expected.json().toString().getBytes("UTF-8"));
                out.getFD().sync();
            }
            if (!pendingMeta.renameTo(meta))
                throw new IOException("Could not save installer metadata");
        } finally { pendingMeta.delete(); }
        Uri uri = Uri.parse("content://" + AUTHORITY + "/apk/" + expected.sha);
        // Resolving its own URI through the full check means a URI is only returned if validated()
        // accepts it.
        validated(context, uri);
        return uri;
    }

    // Resolves a SHA-addressed content URI to the private snapshot, re-checking
    // its stored metadata, hash and package version first.
    static synchronized File validated(Context context, Uri uri) throws Exception {
        if (!UpdateChannelPolicy.publicBeta()) throw new IOException("Updates are off in this build");
        String sha = token(uri);
        if (sha == null) throw new IOException("Couldn't open the update. Try again.");
        File root = root(context), apk = new File(root, sha + ".apk"),
                meta = new File(root, sha + ".json");
        // Both the APK and its metadata file must exist.
        if (!apk.isFile() || !meta.isFile()) throw new IOException("Installer snapshot unavailable");
        BetaRelease release;
        try (FileInputStream in = new FileInputStream(meta)) {
            // The metadata is read with a 256 KiB limit, and the constructor re-applies every
            // field check to it.
            release = new BetaRelease(new JSONObject(new String(
                    BetaTransfer.readBounded(in, 256 * 1024), "UTF-8")));
        }
        // Metadata stored for another hash cannot vouch for this file name.
        if (!sha.equals(release.sha)) throw new IOException("Installer metadata mismatch");
        release.verify(apk);
        String unavailable = UpdateGuard.problem(context, apk.getAbsolutePath());
        if (unavailable != null) throw new IOException(unavailable);
        PackageInfo staged = context.getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), 0);
        if (staged == null) throw new IOException("APK manifest unavailable");
        // getLongVersionCode is used from API 28, the int versionCode below it; code and name must
        // both equal the metadata.
        long staleCode = Build.VERSION.SDK_INT >= 28 ? staged.getLongVersionCode() : staged.versionCode;
        if (staleCode != release.code || !release.name.equals(staged.versionName))
            throw new IOException("APK version differs from release metadata");
        return apk;
    }
}
