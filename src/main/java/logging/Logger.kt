package logging

import android.util.Log

/** The SDK's log, over android.util.Log. */
object Logger {
    private const val TAG = "SDK"

    fun debug(message: String) {
        Log.d(TAG, message)
    }

    fun info(message: String) {
        Log.i(TAG, message)
    }

    fun warn(message: String) {
        Log.w(TAG, message)
    }

    fun error(throwable: Throwable, message: String? = null) {
        // Without a message, the throwable's toString() becomes the log text, and the stack trace
        // follows.
        Log.e(TAG, message ?: throwable.toString(), throwable)
    }

    /** One line per tracked event: its type and payload. */
    fun logEvent(eventType: String, payload: Map<String, Any?>) {
        // The whole payload goes to the debug log as Map.toString().
        Log.d(TAG, "event $eventType: $payload")
    }
}
