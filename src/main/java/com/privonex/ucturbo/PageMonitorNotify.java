package com.privonex.ucturbo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * The system notifications of background work: a watched page that changed, and a new app
 * release. Channel ids match the ones NotificationCenter lists and Dl452r3 renames.
 */
final class PageMonitorNotify {
    private PageMonitorNotify() {}

    static final String PAGES = "page_monitor", UPDATES = "app_updates_high";

    /** Makes both channels once; Android keeps a channel the user has changed as it is. */
    static void channels(Context c) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (nm.getNotificationChannel(PAGES) == null)
            nm.createNotificationChannel(new NotificationChannel(PAGES, UiText.t("Page monitor"), NotificationManager.IMPORTANCE_DEFAULT));
        if (nm.getNotificationChannel(UPDATES) == null)
            nm.createNotificationChannel(new NotificationChannel(UPDATES, UiText.t("App updates"), NotificationManager.IMPORTANCE_HIGH));
    }

    static Notification.Builder builder(Context c, String channel) {
        return Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(c, channel) : new Notification.Builder(c);
    }

    /** Android lets the app post now: notifications on and, from Android 13, the permission given. */
    static boolean allowed(Context c, NotificationManager nm) {
        return nm != null && nm.areNotificationsEnabled() && (Build.VERSION.SDK_INT < 33
                || c.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED);
    }

    /** Tells that a watched page changed; a tap opens the page. One notification per monitor. */
    static void pageChanged(Context c, PageMonitorStore.Entry e) {
        try {
            channels(c);
            NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
            if (!allowed(c, nm)) return;
            Intent open = new Intent(Intent.ACTION_VIEW, Uri.parse(e.url), c, MainActivity.class)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            PendingIntent tap = PendingIntent.getActivity(c, e.id.hashCode(), open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            nm.notify("pmon", e.id.hashCode(), builder(c, PAGES)
                    .setSmallIcon(android.R.drawable.stat_notify_more)
                    .setContentTitle(UiText.t("Page changed"))
                    .setContentText(e.url)
                    .setContentIntent(tap).setAutoCancel(true).build());
        } catch (RuntimeException ignored) {}
    }

    /** Tells that a newer release is out; sent runs once the notice was really posted. */
    static void updateAvailable(Context c, BetaRelease release, Runnable sent) {
        UpdateAuto444.notify(c, release, false, false, sent);
    }
}
