/*
 * Immutable description of a format with five nullable strings: language, label, MIME type, codecs
 * and role. Two instances are equal when all five fields match, and hashCode uses the same fields
 * in the same order, so equal instances hash alike.
 */
package app.manifest;

import java.util.Objects;

public final class FormatInfo {
    public final String codecs;
    public final String language;
    public final String label;
    public final String mimeType;
    public final String role;

    /**
     * The parameter order (language, label, mimeType, codecs, role) differs from the field
     * declaration order, so callers must follow this signature.
     */
    public FormatInfo(String language, String label, String mimeType, String codecs, String role) {
        this.language = language;
        this.label = label;
        this.mimeType = mimeType;
        this.codecs = codecs;
        this.role = role;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof FormatInfo)) {
            return false;
        }
        FormatInfo formatInfo = (FormatInfo) obj;
        // Objects.equals treats two nulls as equal, so instances with the same missing fields
        // still match.
        return Objects.equals(this.language, formatInfo.language) && Objects.equals(this.label, formatInfo.label) && Objects.equals(this.mimeType, formatInfo.mimeType) && Objects.equals(this.codecs, formatInfo.codecs) && Objects.equals(this.role, formatInfo.role);
    }

    @Override
    public int hashCode() {
        // Each null field adds 0. With all five null the result is 527*31, then *31 three more
        // times, giving 486695567. Larger values wrap around in int arithmetic.
        int hashThroughLanguage = ((this.language != null ? this.language.hashCode() : 0) + 527) * 31;
        int hashThroughLabel = (hashThroughLanguage + (this.label != null ? this.label.hashCode() : 0)) * 31;
        int hashThroughMimeType = (hashThroughLabel + (this.mimeType != null ? this.mimeType.hashCode() : 0)) * 31;
        int hashThroughCodecs = (hashThroughMimeType + (this.codecs != null ? this.codecs.hashCode() : 0)) * 31;
        return hashThroughCodecs + (this.role != null ? this.role.hashCode() : 0);
    }
}
