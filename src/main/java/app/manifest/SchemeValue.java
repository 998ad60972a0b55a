/*
 * Descriptor identified by a scheme URI with an optional value and id. Equality and hashing cover
 * all three fields.
 */
package app.manifest;

import java.util.Objects;

public final class SchemeValue {
    public final String id;
    public final String schemeIdUri;
    public final String value;

    public SchemeValue(String schemeIdUri, String value, String id) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || SchemeValue.class != obj.getClass()) {
            return false;
        }
        SchemeValue schemeValue = (SchemeValue) obj;
        // Null-safe on each field, so two missing values or ids count as equal.
        return Objects.equals(this.schemeIdUri, schemeValue.schemeIdUri) && Objects.equals(this.value, schemeValue.value) && Objects.equals(this.id, schemeValue.id);
    }

    @Override
    public int hashCode() {
        // value and id may be null and add 0. schemeIdUri is hashed directly, so hashing needs it
        // non-null.
        int hashThroughSchemeIdUri = this.schemeIdUri.hashCode() * 31;
        int hashThroughValue = (hashThroughSchemeIdUri + (this.value != null ? this.value.hashCode() : 0)) * 31;
        return hashThroughValue + (this.id != null ? this.id.hashCode() : 0);
    }
}
