/*
 * Declares an event queue that takes tracking events and sends queued ones, tracking each event's
 * state (pending, failed or in progress) in a wrapper.
 */
package com.obverel.mobile.android.internal.utils.eventqueue

import analytics.tracking.TrackingEvent

internal interface EventQueue {

    enum class EventState(private val label: String) {
        PENDING(label = "pending"),
        FAILED(label = "failed"),
        IN_PROGRESS(label = "in_progress"),
    }

    data class EventWrapper(
        val event: TrackingEvent,
        val state: EventState,
    )

    fun addEvent(event: TrackingEvent, sendNow: Boolean)
    fun sendPendingEvents(sendNow: Boolean = false)
}
