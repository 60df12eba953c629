// Stands in for androidx.work.Constraints (WorkManager), which no Maven registry here serves.
package androidx.work;

/** Conditions that must hold before WorkManager runs a request. */
public final class Constraints {
    final NetworkType network;
    final boolean charging, batteryNotLow;

    Constraints(NetworkType network, boolean charging, boolean batteryNotLow) {
        this.network = network;
        this.charging = charging;
        this.batteryNotLow = batteryNotLow;
    }

    static final Constraints NONE = new Constraints(NetworkType.NOT_REQUIRED, false, false);

    /**
     * Unlike WorkManager's builder, this one lacks device-idle, storage-not-low and content-URI
     * constraints.
     */
    public static final class Builder {
        NetworkType network = NetworkType.NOT_REQUIRED;
        boolean charging, batteryNotLow;

        public Builder setRequiredNetworkType(NetworkType type) { network = type; return this; }
        public Builder setRequiresCharging(boolean required) { charging = required; return this; }
        public Builder setRequiresBatteryNotLow(boolean required) { batteryNotLow = required; return this; }
        public Constraints build() { return new Constraints(network, charging, batteryNotLow); }
    }
}
