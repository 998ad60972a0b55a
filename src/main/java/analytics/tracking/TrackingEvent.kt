/*
 * Describes one analytics event: its target URL, creation time in epoch milliseconds, optional
 * type and JSON payload.
 */
package analytics.tracking

data class TrackingEvent(

    val endpoint: String,
    val timeStamp: Long = System.currentTimeMillis(),
    val eventType: String? = null,
    val payload: Map<String, Any?>

) {
    override fun toString(): String {
        return "Event(endpoint=$endpoint, timeStamp=$timeStamp, eventType=$eventType, payload=$payload)"
    }
}
