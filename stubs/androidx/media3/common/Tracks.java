// Stands in for androidx.media3.common.Tracks (AndroidX Media3): the track groups of the current
// item, with their support and selection.
package androidx.media3.common;

import java.util.Collections;
import java.util.List;

public final class Tracks {
    public static final Tracks EMPTY = new Tracks(Collections.emptyList());

    private final List<Group> groups;

    /**
     * This constructor and Group's are package-private here, unlike Media3's public ones, so code
     * outside this package cannot build non-empty tracks.
     */
    Tracks(List<Group> groups) {
        this.groups = Collections.unmodifiableList(groups);
    }

    public List<Group> getGroups() {
        return groups;
    }

    public static final class Group {
        public final int length;
        private final TrackGroup mediaTrackGroup;
        private final Format[] formats;
        private final boolean[] supported, selected;

        Group(TrackGroup mediaTrackGroup, Format[] formats, boolean[] supported, boolean[] selected) {
            this.mediaTrackGroup = mediaTrackGroup;
            this.formats = formats;
            this.supported = supported;
            this.selected = selected;
            length = formats.length;
        }

        public int getType() { return mediaTrackGroup.type; }
        public TrackGroup getMediaTrackGroup() { return mediaTrackGroup; }
        public Format getTrackFormat(int trackIndex) { return formats[trackIndex]; }
        public boolean isTrackSupported(int trackIndex) { return supported[trackIndex]; }
        public boolean isTrackSelected(int trackIndex) { return selected[trackIndex]; }
    }
}
