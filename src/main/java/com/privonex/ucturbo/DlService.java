/*
 * Foreground service that keeps the process up while downloads run: each start command promotes it
 * with the engine's notification and reports the outcome to the engine. Reaching the time limit
 * pauses all downloads, and destruction notifies the engine.
 */
package com.privonex.ucturbo;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/** Foreground service that keeps downloads alive. */
public class DlService extends Service {
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onCreate() { super.onCreate(); UiText.use(this); DlEngine.get(getApplicationContext()); }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            Notification n = DlEngine.get(getApplicationContext()).serviceNotification();
            // From API 29 the data-sync foreground type is declared alongside notification id
            // 7001.
            if (Build.VERSION.SDK_INT >= 29) startForeground(7001, n,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
            else startForeground(7001, n);
        } catch (Throwable t) {
            // If promotion fails, the fallback and engine are told and the service stops without
            // restart.
            Dl450.fgFallback(this);
            DlEngine.get(getApplicationContext()).servicePromotionFailed439(this);
            stopSelf(); return START_NOT_STICKY;
        }
        DlEngine.get(getApplicationContext()).servicePromoted(this, startId);
        return START_NOT_STICKY;
    }

    @Override public void onTimeout(int startId, int fgsType) {
        // Foreground-service time limit reached.
        try { DlEngine.get(getApplicationContext()).pauseAll(); }
        finally { stopForeground(true); stopSelf(); }
    }

    @Override public void onDestroy() {
        stopForeground(true);
        DlEngine.get(getApplicationContext()).serviceDestroyed(this);
        super.onDestroy();
    }
}
