// Stands in for androidx.media3.common.TrackSelectionParameters (AndroidX Media3): disabled track
// types and per-type overrides.
package androidx.media3.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class TrackSelectionParameters {
    public static final TrackSelectionParameters DEFAULT = new Builder().build();

    public final Set<Integer> disabledTrackTypes;
    /** At most one override per track type. */
    public final Map<Integer, TrackSelectionOverride> overrides;

    private TrackSelectionParameters(Builder b) {
        disabledTrackTypes = Collections.unmodifiableSet(new HashSet<>(b.disabled));
        // Keys are track types here, unlike Media3, whose overrides map is keyed by the TrackGroup
        // itself.
        overrides = Collections.unmodifiableMap(new HashMap<>(b.overrides));
    }

    public Builder buildUpon() {
        Builder b = new Builder();
        b.disabled.addAll(disabledTrackTypes);
        b.overrides.putAll(overrides);
        return b;
    }

    public static final class Builder {
        private final Set<Integer> disabled = new HashSet<>();
        private final Map<Integer, TrackSelectionOverride> overrides = new HashMap<>();

        /**
         * Private here, so a builder comes only from buildUpon, unlike Media3, whose Builder has
         * public constructors.
         */
        private Builder() {}

        public Builder setTrackTypeDisabled(int trackType, boolean disabled) {
            if (disabled) this.disabled.add(trackType); else this.disabled.remove(trackType);
            return this;
        }

        /** Replaces any override for the same track type. */
        public Builder setOverrideForType(TrackSelectionOverride override) {
            overrides.put(override.mediaTrackGroup.type, override);
            return this;
        }

        public TrackSelectionParameters build() {
            return new TrackSelectionParameters(this);
        }
    }
}
