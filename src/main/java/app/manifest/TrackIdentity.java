/*
 * Identifies a track by stream id, language, track index and representation index. Two instances
 * are equal only when all four match, and the hash covers the same four fields.
 */
package app.manifest;

import java.util.Objects;

public final class TrackIdentity {
    public final String language;
    public final int representationIndex;
    public final String streamId;
    public final int trackIndex;

    /**
     * The argument order is streamId, language, trackIndex, representationIndex, which is not the
     * field declaration order.
     */
    public TrackIdentity(String streamId, String language, int trackIndex, int representationIndex) {
        this.streamId = streamId;
        this.language = language;
        this.trackIndex = trackIndex;
        this.representationIndex = representationIndex;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TrackIdentity)) {
            return false;
        }
        TrackIdentity trackIdentity = (TrackIdentity) obj;
        // The int fields are compared first. The strings go through Objects.equals, so null ids or
        // languages are allowed.
        return this.trackIndex == trackIdentity.trackIndex && this.representationIndex == trackIdentity.representationIndex && Objects.equals(this.streamId, trackIdentity.streamId) && Objects.equals(this.language, trackIdentity.language);
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the ints and accepts nulls, which keeps it consistent with equals.
        return Objects.hash(this.streamId, this.language, this.trackIndex, this.representationIndex);
    }
}
