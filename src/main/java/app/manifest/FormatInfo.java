package app.manifest;

import java.util.Objects;

public final class FormatInfo {
    public final String codecs;
    public final String language;
    public final String label;
    public final String mimeType;
    public final String role;

    /**
     * Argument order is language, label, mimeType, codecs, role.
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
        return Objects.equals(this.language, formatInfo.language) && Objects.equals(this.label, formatInfo.label) && Objects.equals(this.mimeType, formatInfo.mimeType) && Objects.equals(this.codecs, formatInfo.codecs) && Objects.equals(this.role, formatInfo.role);
    }

    @Override
    public int hashCode() {
        String str = this.language;
        // Seeded with 527 (17 * 31) and multiplied by 31 for each field; a null field adds 0. Uses
        // the same five fields as equals.
        int hashCode = ((str != null ? str.hashCode() : 0) + 527) * 31;
        String str2 = this.label;
        int hashCode2 = (hashCode + (str2 != null ? str2.hashCode() : 0)) * 31;
        String str3 = this.mimeType;
        int hashCode3 = (hashCode2 + (str3 != null ? str3.hashCode() : 0)) * 31;
        String str4 = this.codecs;
        int hashCode4 = (hashCode3 + (str4 != null ? str4.hashCode() : 0)) * 31;
        String str5 = this.role;
        return hashCode4 + (str5 != null ? str5.hashCode() : 0);
    }
}
