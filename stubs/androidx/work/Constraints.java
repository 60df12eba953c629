// Stands in for androidx.work.Constraints (WorkManager), which no Maven registry here serves: only
// the members the app calls.
package androidx.work;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;

/** Conditions a request waits for before its worker runs. */
public final class Constraints {
    final NetworkType network;
    final boolean batteryNotLow;

    Constraints(NetworkType network, boolean batteryNotLow) {
        this.network = network;
        this.batteryNotLow = batteryNotLow;
    }

    /** Whether the device meets these conditions now. */
    boolean met(Context c) {
        if (network != NetworkType.NOT_REQUIRED) {
            ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
            if (caps == null || !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) return false;
            if (network == NetworkType.UNMETERED
                    && !caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)) return false;
        }
        if (batteryNotLow) {
            Intent b = c.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (b != null) {
                int level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = b.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                boolean charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
                // WorkManager counts 15% or less, while not charging, as low.
                if (level >= 0 && scale > 0 && !charging && level * 100 <= scale * 15) return false;
            }
        }
        return true;
    }

    public static final class Builder {
        private NetworkType network = NetworkType.NOT_REQUIRED;
        private boolean batteryNotLow;

        public Builder setRequiredNetworkType(NetworkType type) { network = type; return this; }

        public Builder setRequiresBatteryNotLow(boolean on) { batteryNotLow = on; return this; }

        public Constraints build() { return new Constraints(network, batteryNotLow); }
    }
}
