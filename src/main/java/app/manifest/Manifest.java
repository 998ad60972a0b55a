package app.manifest;

import androidx.media3.common.util.Util;

import android.net.Uri;

import androidx.media3.common.StreamKey;

import androidx.media3.exoplayer.offline.FilterableManifest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public class Manifest implements FilterableManifest<Manifest> {
    public final long defaultPositionUs;
    public final long durationUs;
    public final boolean isDynamic;
    public final long minBufferTimeUs;
    public final ServiceDescription serviceDescription;
    public final long startTimeUs;
    public final long suggestedPresentationDelayUs;
    private final List<Period> periods;
    public final FormatInfo programInfo;
    public final long publishTimeUs;
    public final long timeShiftBufferDepthUs;
    public final Uri baseUri;
    public final UtcTiming utcTiming;

    public Manifest(long startTimeUs, long durationUs, long defaultPositionUs, boolean isDynamic, long minBufferTimeUs, long timeShiftBufferDepthUs, long suggestedPresentationDelayUs, long publishTimeUs, FormatInfo programInfo, UtcTiming utcTiming, ServiceDescription serviceDescription, Uri baseUri, List<Period> periods) {
        this.startTimeUs = startTimeUs;
        this.durationUs = durationUs;
        this.defaultPositionUs = defaultPositionUs;
        this.isDynamic = isDynamic;
        this.minBufferTimeUs = minBufferTimeUs;
        this.timeShiftBufferDepthUs = timeShiftBufferDepthUs;
        this.suggestedPresentationDelayUs = suggestedPresentationDelayUs;
        this.publishTimeUs = publishTimeUs;
        this.programInfo = programInfo;
        this.utcTiming = utcTiming;
        this.baseUri = baseUri;
        this.serviceDescription = serviceDescription;
        // A null periods list becomes an empty list, giving a period count of 0.
        this.periods = periods == null ? Collections.emptyList() : periods;
    }

    /**
     * Removes from the sorted queue every key sharing the first key's periodIndex. Each run of
     * equal groupIndex becomes one AdaptationSet holding only the representations at the keys'
     * streamIndex indices. The first key with a different periodIndex goes back on the queue. Relies on the sentinel key, or poll() would
     * return null.
     */
    private static ArrayList<AdaptationSet> groupAdaptationSets(List<AdaptationSet> list, LinkedList<StreamKey> linkedList) {
        StreamKey pollFirst = linkedList.poll();
        int i = pollFirst.periodIndex;
        ArrayList<AdaptationSet> arrayList = new ArrayList<>();
        while (true) {
            int i2 = pollFirst.groupIndex;
            AdaptationSet adaptationSet = list.get(i2);
            List<Representation> list2 = adaptationSet.representations;
            ArrayList arrayList2 = new ArrayList();
            while (true) {
                arrayList2.add(list2.get(pollFirst.streamIndex));
                pollFirst = linkedList.poll();
                if (pollFirst.periodIndex != i || pollFirst.groupIndex != i2) {
                    break;
                }
            }
            arrayList.add(new AdaptationSet(adaptationSet.id, adaptationSet.type, arrayList2, adaptationSet.accessibilityDescriptors, adaptationSet.essentialProperties, adaptationSet.supplementalProperties));
            if (pollFirst.periodIndex != i) {
                linkedList.addFirst(pollFirst);
                return arrayList;
            }
        }
    }

    @Override
    public final Manifest copy(List<StreamKey> list) {
        int i;
        LinkedList linkedList = new LinkedList(list);
        Collections.sort(linkedList);
        // Added after sorting, so the sentinel is last and every inner loop stops at a differing
        // periodIndex instead of reaching an empty queue.
        linkedList.add(new StreamKey(-1, -1, -1));
        ArrayList arrayList = new ArrayList();
        long j = 0;
        int i2 = 0;
        while (i2 < getPeriodCount()) {
            // Periods with no keys are dropped, and their durations are summed into j. Example:
            // periods start at 0, 10,000,000 and 25,000,000 us with durationUs 40,000,000, and
            // only period 1 has keys. j is 10,000,000 when period 1 is reached, so period 1 starts
            // at 0. Then j reaches 25,000,000, so the copy lasts 15,000,000 us.
            if (((StreamKey) linkedList.peek()).periodIndex != i2) {
                long periodDurationUs = getPeriodDurationUs(i2);
                // Long.MIN_VALUE + 1 marks a duration with no value; it is skipped rather than
                // added.
                if (periodDurationUs != -9223372036854775807L) {
                    j += periodDurationUs;
                }
                i = i2;
            } else {
                Period period = getPeriod(i2);
                i = i2;
                arrayList.add(new Period(period.id, period.startUs - j, groupAdaptationSets(period.adaptationSets, linkedList), period.eventStreams));
            }
            i2 = i + 1;
        }
        long j2 = this.durationUs;
        // The total duration shrinks by the dropped time unless it has no value.
        return new Manifest(this.startTimeUs, j2 != -9223372036854775807L ? j2 - j : -9223372036854775807L, this.defaultPositionUs, this.isDynamic, this.minBufferTimeUs, this.timeShiftBufferDepthUs, this.suggestedPresentationDelayUs, this.publishTimeUs, this.programInfo, this.utcTiming, this.serviceDescription, this.baseUri, arrayList);
    }

    public final Period getPeriod(int i) {
        return this.periods.get(i);
    }

    public final int getPeriodCount() {
        return this.periods.size();
    }

    public final long getPeriodDurationUs(int i) {
        // The last period runs to durationUs; any other period ends where the next one starts.
        if (i == this.periods.size() - 1) {
            long j = this.durationUs;
            if (j == -9223372036854775807L) {
                return -9223372036854775807L;
            }
            return j - this.periods.get(i).startUs;
        }
        return this.periods.get(i + 1).startUs - this.periods.get(i).startUs;
    }

    public final long getPeriodDurationMs(int i) {
        return Util.usToMs(getPeriodDurationUs(i));
    }
}
