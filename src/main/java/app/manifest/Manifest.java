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
    private static ArrayList<AdaptationSet> groupAdaptationSets(List<AdaptationSet> adaptationSets, LinkedList<StreamKey> keyQueue) {
        StreamKey key = keyQueue.poll();
        int periodIndex = key.periodIndex;
        ArrayList<AdaptationSet> filteredAdaptationSets = new ArrayList<>();
        while (true) {
            int groupIndex = key.groupIndex;
            AdaptationSet adaptationSet = adaptationSets.get(groupIndex);
            List<Representation> representations = adaptationSet.representations;
            ArrayList filteredRepresentations = new ArrayList();
            while (true) {
                filteredRepresentations.add(representations.get(key.streamIndex));
                key = keyQueue.poll();
                if (key.periodIndex != periodIndex || key.groupIndex != groupIndex) {
                    break;
                }
            }
            filteredAdaptationSets.add(new AdaptationSet(adaptationSet.id, adaptationSet.type, filteredRepresentations, adaptationSet.accessibilityDescriptors, adaptationSet.essentialProperties, adaptationSet.supplementalProperties));
            if (key.periodIndex != periodIndex) {
                keyQueue.addFirst(key);
                return filteredAdaptationSets;
            }
        }
    }

    @Override
    public final Manifest copy(List<StreamKey> streamKeys) {
        int handledPeriodIndex;
        LinkedList keyQueue = new LinkedList(streamKeys);
        Collections.sort(keyQueue);
        // Added after sorting, so the sentinel is last and every inner loop stops at a differing
        // periodIndex instead of reaching an empty queue.
        keyQueue.add(new StreamKey(-1, -1, -1));
        ArrayList keptPeriods = new ArrayList();
        long droppedDurationUs = 0;
        int periodIndex = 0;
        while (periodIndex < getPeriodCount()) {
            // Periods with no keys are dropped, and their durations are summed into
            // droppedDurationUs. Example: periods start at 0, 10,000,000 and 25,000,000 us with
            // durationUs 40,000,000, and only period 1 has keys. droppedDurationUs is 10,000,000
            // when period 1 is reached, so period 1 starts at 0. Then droppedDurationUs reaches
            // 25,000,000, so the copy lasts 15,000,000 us.
            if (((StreamKey) keyQueue.peek()).periodIndex != periodIndex) {
                long periodDurationUs = getPeriodDurationUs(periodIndex);
                // Long.MIN_VALUE + 1 marks a duration with no value; it is skipped rather than
                // added.
                if (periodDurationUs != -9223372036854775807L) {
                    droppedDurationUs += periodDurationUs;
                }
                handledPeriodIndex = periodIndex;
            } else {
                Period period = getPeriod(periodIndex);
                handledPeriodIndex = periodIndex;
                keptPeriods.add(new Period(period.id, period.startUs - droppedDurationUs, groupAdaptationSets(period.adaptationSets, keyQueue), period.eventStreams));
            }
            periodIndex = handledPeriodIndex + 1;
        }
        // The total duration shrinks by the dropped time unless it has no value.
        return new Manifest(this.startTimeUs, this.durationUs != -9223372036854775807L ? this.durationUs - droppedDurationUs : -9223372036854775807L, this.defaultPositionUs, this.isDynamic, this.minBufferTimeUs, this.timeShiftBufferDepthUs, this.suggestedPresentationDelayUs, this.publishTimeUs, this.programInfo, this.utcTiming, this.serviceDescription, this.baseUri, keptPeriods);
    }

    public final Period getPeriod(int periodIndex) {
        return this.periods.get(periodIndex);
    }

    public final int getPeriodCount() {
        return this.periods.size();
    }

    public final long getPeriodDurationUs(int periodIndex) {
        // The last period runs to durationUs; any other period ends where the next one starts.
        if (periodIndex == this.periods.size() - 1) {
            if (this.durationUs == -9223372036854775807L) {
                return -9223372036854775807L;
            }
            return this.durationUs - this.periods.get(periodIndex).startUs;
        }
        return this.periods.get(periodIndex + 1).startUs - this.periods.get(periodIndex).startUs;
    }

    public final long getPeriodDurationMs(int periodIndex) {
        return Util.usToMs(getPeriodDurationUs(periodIndex));
    }
}
