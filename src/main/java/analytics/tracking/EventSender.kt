package analytics.tracking

/**
 * A failed delivery shows only as the thrown exception, since send returns nothing.
 */
interface EventSender {
    /** Delivers the event; throws when it was not delivered. */
    fun send(event: TrackingEvent)
}
