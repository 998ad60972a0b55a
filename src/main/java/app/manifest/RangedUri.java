package app.manifest;

import androidx.media3.common.util.UriUtil;

import android.net.Uri;

public final class RangedUri {
    private int cachedHashCode;
    public final long length;
    private final String referenceUri;
    public final long start;

    public RangedUri(String referenceUri, long start, long length) {
        // A null reference is stored as an empty string, so equals and hashCode never meet null.
        this.referenceUri = referenceUri == null ? "" : referenceUri;
        this.start = start;
        this.length = length;
    }

    /**
     * Merges two ranges on the same resolved URI only when one ends exactly where the other
     * starts, in either order. Example: (start 0, length 100) and (start 100, length 50) give (0,
     * 150). A length of -1 cannot come first and makes the merged length -1. Returns null
     * otherwise. The result stores the resolved URI string.
     */
    public RangedUri attemptMerge(RangedUri rangedUri, String str) {
        String uriString = getUriString(str);
        if (rangedUri == null || !uriString.equals(rangedUri.getUriString(str))) {
            return null;
        }
        long j = this.length;
        long j2 = this.start;
        long j3 = rangedUri.length;
        long j4 = -1;
        long j5 = -1;
        if (j != -1 && rangedUri.start == j2 + j) {
            if (j3 != -1) {
                j5 = j + j3;
            }
            return new RangedUri(uriString, j2, j5);
        }
        if (j3 != -1 && j2 == rangedUri.start + j3) {
            if (j != -1) {
                j4 = j3 + j;
            }
            return new RangedUri(uriString, rangedUri.start, j4);
        }
        return null;
    }

    public Uri getUri(String str) {
        return UriUtil.resolveToUri(str, this.referenceUri);
    }

    public String getUriString(String str) {
        return UriUtil.resolve(str, this.referenceUri);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || RangedUri.class != obj.getClass()) {
            return false;
        }
        RangedUri rangedUri = (RangedUri) obj;
        return this.start == rangedUri.start && this.length == rangedUri.length && this.referenceUri.equals(rangedUri.referenceUri);
    }

    @Override
    public int hashCode() {
        // Computed lazily; a hash that is really 0 is recomputed on every call. start and length
        // are cast to int.
        if (this.cachedHashCode == 0) {
            this.cachedHashCode = this.referenceUri.hashCode() + ((((((int) this.start) + 527) * 31) + ((int) this.length)) * 31);
        }
        return this.cachedHashCode;
    }

    @Override
    public String toString() {
        return "RangedUri(referenceUri=" + this.referenceUri + ", start=" + this.start + ", length=" + this.length + ")";
    }
}
