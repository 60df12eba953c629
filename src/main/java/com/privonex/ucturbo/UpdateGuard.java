package com.privonex.ucturbo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.util.HashSet;
import java.util.Set;

/**
 * The last check before an update reaches Android's installer: the file must be this app's
 * package, signed with the same key as the installed app, so it installs over it and never asks
 * for an uninstall.
 */
final class UpdateGuard {
    private UpdateGuard() {}

    /** Null when the APK at path may be installed over this app, else the reason it may not. */
    static String problem(Context c, String path) {
        try {
            PackageManager pm = c.getPackageManager();
            int flags = Build.VERSION.SDK_INT >= 28 ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
            PackageInfo archive = pm.getPackageArchiveInfo(path, flags);
            if (archive == null) return "The update file is not a readable app. Installation blocked.";
            if (!c.getPackageName().equals(archive.packageName)) return "This is not a Rabex Browser update file";
            Set<String> ours = signers(pm.getPackageInfo(c.getPackageName(), flags)), theirs = signers(archive);
            if (theirs.isEmpty() || !theirs.equals(ours))
                return "The update is not signed with Rabex Browser's key. Installation blocked.";
            return null;
        } catch (Exception e) {
            return "Update verification failed. Your installed app and data were not changed.";
        }
    }

    /** The package's current signing certificates, as text; empty when unsigned or unknown. */
    static Set<String> signers(PackageInfo p) {
        Signature[] s = null;
        if (p != null && Build.VERSION.SDK_INT >= 28 && p.signingInfo != null) s = p.signingInfo.getApkContentsSigners();
        else if (p != null) s = p.signatures;
        HashSet<String> out = new HashSet<>();
        if (s != null) for (Signature one : s) if (one != null) out.add(one.toCharsString());
        return out;
    }
}
