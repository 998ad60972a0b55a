package app.manifest;

import java.util.List;

/**
 * One period of a manifest: its adaptation sets and event streams, starting at startUs.
 */
public class Period {
    public final String id;
    /**
     * Microseconds, going by the Us suffix.
     */
    public final long startUs;
    public final List<AdaptationSet> adaptationSets;
    /**
     * eventStreams is an untyped list, and nothing here reads its elements.
     */
    public final List<?> eventStreams;

    public Period(String id, long startUs, List<AdaptationSet> adaptationSets, List<?> eventStreams) {
        this.id = id;
        this.startUs = startUs;
        this.adaptationSets = adaptationSets;
        this.eventStreams = eventStreams;
    }
}
