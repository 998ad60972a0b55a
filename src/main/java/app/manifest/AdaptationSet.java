/*
 * Holds one adaptation set of a manifest, all set once by the constructor: a numeric id, an int
 * type code, and lists of representations and of accessibility, essential and supplemental scheme
 * values.
 */
package app.manifest;

import java.util.List;

/**
 * A set of interchangeable representations of one content type.
 */
public class AdaptationSet {
    public final long id;
    public final int type;
    public final List<Representation> representations;
    public final List<SchemeValue> accessibilityDescriptors;
    public final List<SchemeValue> essentialProperties;
    public final List<SchemeValue> supplementalProperties;

    /**
     * Stores the given list references as they are, without copying them or checking for null.
     */
    public AdaptationSet(long id, int type, List<Representation> representations, List<SchemeValue> accessibilityDescriptors,
            List<SchemeValue> essentialProperties, List<SchemeValue> supplementalProperties) {
        this.id = id;
        this.type = type;
        this.representations = representations;
        this.accessibilityDescriptors = accessibilityDescriptors;
        this.essentialProperties = essentialProperties;
        this.supplementalProperties = supplementalProperties;
    }
}
