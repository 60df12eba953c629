/*
 * Builds the Notification center settings page, which shows whether app notifications are allowed
 * and each app channel's current settings, with rows that open the matching Android settings
 * screen. It also makes notification builders show only a generic public version on the
 * lockscreen.
 */
package com.privonex.ucturbo;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;

final class NotificationCenter {
    /**
     * Each entry is {channel id, label}; the id is queried on Android 8+ and passed to channel
     * settings only when that channel already exists.
     */
    static final String[][] CHANNELS = {
        {"uct_dl", "Downloads in progress (foreground service)"},
        {"uct_dl_done", "Download finished"},
        {"uct_dl_fail", "Download failed"},
        {"uct_play", "Background player (foreground service)"},
        {"site_notifications", "Allowed live website notifications"},
        {"page_monitor", "Page monitor"},
        {"app_updates_high", "App updates"}
    };
    /**
     * Blocked while a private world, an incognito tab, the lock screen or paused motion is active;
     * the row actions check it again because that state can change while the page is open.
     */
    static boolean normal(MainActivity a){ return !a.privateWorldActive && !a.tab().incognito && !a.lockShowing && !a.motionPaused; }

    static void show(MainActivity a) {
        if (!normal(a)) return;
        LinearLayout b = a.mbody(); Dialog d = a.mpage("Notification center", b);
        NotificationManager nm = (NotificationManager)a.getSystemService(Context.NOTIFICATION_SERVICE);
        b.addView(a.tv("Android owns channel on/off, sound, vibration, importance and lockscreen settings. Available controls depend on Android and device policy. Foreground downloads/playback require their service notification; disabling a channel does not stop the work. Websites notify only while their page lives, not server push.", 12, a.cSub()));
        b.addView(a.mrow("App notification settings", nm.areNotificationsEnabled()?"App notifications allowed":"App notifications blocked", () -> settings(a,null)));
        for (String[] c : CHANNELS) {
            String detail; boolean exists=false;
            // Channel objects only exist from API 26, so older devices get a fixed detail line and
            // the app-level settings action.
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationChannel ch = nm.getNotificationChannel(c[0]); exists = ch!=null;
                detail = ch==null ? "Not created yet; app settings available" :
                    "Importance "+importance(ch.getImportance())+" | sound "+(ch.getSound()==null?"off":"set")+" | vibration "+ch.shouldVibrate()+" | lockscreen "+ch.getLockscreenVisibility();
            } else { detail = "Requires Android 8+ channel controls"; }
            // A null id makes settings open the app-level page instead of a channel screen for a
            // channel Android does not know yet.
            final String id = exists ? c[0] : null;
            b.addView(a.mrow(c[1], detail, () -> settings(a,id)));
        }
        b.addView(a.mrow("Local event list", "Existing recorded events, not proof of OS delivery", () -> {
            if(normal(a)) new EventLogSheet(a).show();
        }));
        b.addView(a.mrow("Website permission choices", "Per-site allow/block; separate from Android channel permission", () -> {
            if(normal(a)) a.siteNotify().showSettings();
        }));
        b.addView(a.tv("Missions, backup and storage: no dedicated OS notification emitter here. Generic security/error categories: unavailable; download failure has its own real channel above. No fake switches or delivery claims. Refresh by reopening this page after Android settings.",12,a.cSub()));
        d.show();
    }
    /**
     * Maps Android importance levels to labels, e.g. 3 gives Default, 4 or 5 gives High, and a
     * negative value such as unspecified gives Unspecified.
     */
    static String importance(int i){return i==0?"Blocked":i==1?"Min":i==2?"Low":i==3?"Default":i>=4?"High":"Unspecified";}
    static void settings(MainActivity a,String ch){
        if(!normal(a)) return;
        // Starting an intent that no activity handles throws, which becomes a toast instead of a
        // crash.
        try{
            Intent i;
            // On API 26+, a null channel opens app notification settings and a channel id opens
            // that channel's page; below 26 only the app details screen exists.
            if(Build.VERSION.SDK_INT>=26){i=new Intent(ch==null?"android.settings.APP_NOTIFICATION_SETTINGS":"android.settings.CHANNEL_NOTIFICATION_SETTINGS").putExtra("android.provider.extra.APP_PACKAGE",a.getPackageName());if(ch!=null)i.putExtra("android.provider.extra.CHANNEL_ID",ch);}else i=new Intent("android.settings.APPLICATION_DETAILS_SETTINGS",Uri.parse("package:"+a.getPackageName()));
            a.startActivity(i);
        }catch(Exception e){RabexToast.show(a,"Notification settings unavailable on this device",0);}
    }
    /**
     * The caller's builder is marked private and given a separate public notification with a
     * generic title and text, which Android shows on a secure lockscreen instead of the real
     * content.
     */
    static Notification.Builder redact(Context c,Notification.Builder b,String channel){
        Notification.Builder pub=Build.VERSION.SDK_INT>=26?new Notification.Builder(c,channel):new Notification.Builder(c);
        Notification hidden=pub.setSmallIcon(android.R.drawable.stat_notify_more).setContentTitle(UiText.t("Rabex Browser")).setContentText(UiText.t("Open app to view notification")).setVisibility(Notification.VISIBILITY_PUBLIC).build();
        return b.setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(hidden);
    }
}
