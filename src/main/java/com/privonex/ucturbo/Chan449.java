package com.privonex.ucturbo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.Nullable;

/** Renames the app's notification channels to the current UI language (UiText.t). Runs again only when the
 *  language code changes. */
final class Chan449 {
  private Chan449() {
  }

  /** Channel ids and the English labels that follow the UI language. */
  static final String[][] CHANNELS = {
      {"uct_dl", "Downloads in progress"},
      {"uct_dl_done", "Download finished"},
      {"uct_dl_fail", "Download failed"},
      {"rabex_vpn", "VPN status"}};
  // Language code the channels were last synced for.
  @androidx.annotation.Nullable
  private static volatile String done;

  static void sync(@Nullable Context ctx) {
    String code = UiText.code();
    if (code.equals(done)) {
      return;
    }
    // Notification channels exist only from API 26.
    if (ctx == null || Build.VERSION.SDK_INT < 26) {
      return;
    }
    // Set before the work runs, so a failure is not retried until the language code changes.
    done = code;
    try {
      NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
      if (nm == null) {
        return;
      }
      for (String[] c : CHANNELS) {
        NotificationChannel ch = nm.getNotificationChannel(c[0]);
        // Channels that have not been created yet are skipped. Only existing names are changed
        // here.
        if (ch == null) {
          continue;
        }
        String label = UiText.t(c[1]);
        // getName() returns a CharSequence, hence contentEquals. An unchanged label causes no
        // update.
        if (label.contentEquals(ch.getName())) {
          continue;
        }
        // Creating a channel with an existing id updates its name; importance and badge are carried over.
        NotificationChannel ch2 = new NotificationChannel(c[0], label, ch.getImportance());
        ch2.setShowBadge(ch.canShowBadge());
        nm.createNotificationChannel(ch2);
      }
    } catch (Throwable ignore) {
    }
  }
}
