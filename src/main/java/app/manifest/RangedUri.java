/*
 * Byte range within a resource, made of a reference URI that is resolved against a caller-supplied
 * base, a start offset and a length where -1 marks an unknown length. Two ranges can be joined by
 * attemptMerge only when they resolve to the same URI string and one ends exactly where the other
 * starts.
 */
package app.manifest;

import androidx.media3.common.util.UriUtil;

import android.net.Uri;

public final class RangedUri {
    private int cachedHashCode;
    public final long length;
    private final String referenceUri;
    public final long start;

    public RangedUri(String referenceUri, long start, long length) {
        // A null reference is stored as an empty string, so equals and hashCode can call methods
        // on it without null checks.
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    /**
     * The merged range stores the resolved URI string as its reference, not the original relative
     * one. The method returns null when other is null, the resolved URIs differ, or the ranges do
     * not touch.
     */
    public RangedUri attemptMerge(RangedUri other, String baseUri) {
        String uriString = getUriString(baseUri);
        if (other == null || !uriString.equals(other.getUriString(baseUri))) {
            return null;
        }
        long thisLength = this.length;
        long thisStart = this.start;
        long otherLength = other.length;
        long mergedLengthOtherFirst = -1;
        long mergedLengthThisFirst = -1;
        // This range comes first. Example: start 0, length 100 and other start 100, length 50
        // merge to start 0, length 150. If other's length is -1, the merged length stays -1. A
        // this-length of -1 cannot come first.
        if (thisLength != -1 && other.start == thisStart + thisLength) {
            if (otherLength != -1) {
                mergedLengthThisFirst = thisLength + otherLength;
            }
            return new RangedUri(uriString, thisStart, mergedLengthThisFirst);
        }
        // Mirror case where other comes first, so the merged range starts at other.start.
        if (otherLength != -1 && thisStart == other.start + otherLength) {
            if (thisLength != -1) {
                mergedLengthOtherFirst = otherLength + thisLength;
            }
            return new RangedUri(uriString, other.start, mergedLengthOtherFirst);
        }
        return null;
    }

    public Uri getUri(String baseUri) {
        return UriUtil.resolveToUri(baseUri, this.referenceUri);
    }

    public String getUriString(String baseUri) {
        return UriUtil.resolve(baseUri, this.referenceUri);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // An exact class match is required, so a subclass instance is never equal.
        if (obj == null || RangedUri.class != obj.getClass()) {
            return false;
        }
        RangedUri rangedUri = (RangedUri) obj;
        return this.start == rangedUri.start && this.length == rangedUri.length && this.referenceUri.equals(rangedUri.referenceUri);
    }

    @Override
    public int hashCode() {
        // 0 means not yet computed. A hash that really is 0 is recomputed on each call. The fields
        // are final, so the cached value stays valid.
        if (this.cachedHashCode == 0) {
            // The casts to int keep only the low 32 bits of start and length.
            this.cachedHashCode = this.referenceUri.hashCode() + ((((((int) this.start) + 527) * 31) + ((int) this.length)) * 31);
        }
        return this.cachedHashCode;
    }

    @Override
    public String toString() {
        return "RangedUri(referenceUri=" + this.referenceUri + ", start=" + this.start + ", length=" + this.length + ")";
    }
}
