/*
 * Tests two manifest operations. Manifest.copy keeps only the periods and representations named by
 * stream keys and moves the kept period to start at zero. RangedUri.attemptMerge joins two byte
 * ranges of the same file only when one ends where the other starts. The period helper gives every
 * period an empty event list, so each test sets only the id, the start and the adaptation sets.
 */
package app.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import androidx.media3.common.StreamKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    private static Period period(String id, long startUs, AdaptationSet... sets) {
        return new Period(id, startUs, Arrays.asList(sets), Collections.emptyList());
    }

    @Test
    public void copyKeepsSelectedRepresentationsAndShiftsPeriods() {
        Representation low = new Representation(), mid = new Representation(), high = new Representation();
        AdaptationSet audio = new AdaptationSet(7, 1, Arrays.asList(low, mid, high), null, null, null);
        Manifest manifest = new Manifest(0, 40_000_000, 0, false, 0, 0, 0, 0, null, null, null, null,
                Arrays.asList(period("p0", 0, audio), period("p1", 10_000_000, audio), period("p2", 25_000_000, audio)));

        // Both keys name period 1, adaptation set 0. The representation indexes come out of order
        // (2, then 0), yet the copy lists them as low, high.
        Manifest copy = manifest.copy(Arrays.asList(new StreamKey(1, 0, 2), new StreamKey(1, 0, 0)));

        assertEquals(1, copy.getPeriodCount());
        assertEquals("p1", copy.getPeriod(0).id);
        // Period p1 started at 10 s in the source. As the only period kept, it starts at 0.
        assertEquals(0, copy.getPeriod(0).startUs);
        assertEquals(List.of(low, high), copy.getPeriod(0).adaptationSets.get(0).representations);
        assertEquals(7, copy.getPeriod(0).adaptationSets.get(0).id);
        // This equals the gap from p1's start at 10,000,000 us to p2's start at 25,000,000 us,
        // which is 15,000,000 us or 15,000 ms, even though p2 is not in the copy.
        assertEquals(15_000, copy.getPeriodDurationMs(0));
    }

    @Test
    public void rangedUrisMergeOnlyWhenAdjacent() {
        RangedUri head = new RangedUri("seg.mp4", 0, 100);
        // The range from 0 with length 100 ends at 100, where the second range starts. The merged
        // range is start 0, length 150, with the name resolved against the base.
        assertEquals(new RangedUri("http://host/a/seg.mp4", 0, 150), head.attemptMerge(new RangedUri("seg.mp4", 100, 50), "http://host/a/"));
        // Swapping the two ranges gives the same merged result.
        assertEquals(new RangedUri("http://host/a/seg.mp4", 0, 150), new RangedUri("seg.mp4", 100, 50).attemptMerge(head, "http://host/a/"));
        // A gap of one byte, or a different file name, returns null.
        assertNull(head.attemptMerge(new RangedUri("seg.mp4", 101, 50), "http://host/a/"));
        assertNull(head.attemptMerge(new RangedUri("other.mp4", 100, 50), "http://host/a/"));
    }
}
