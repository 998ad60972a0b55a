/*
 * Keeps tracking events in a concurrent map keyed by random UUID strings, persists the whole map
 * as JSON in a file under filesDir, and sends events through EventSender as tasks on asyncManager.
 * addEvent stores an event as PENDING or IN_PROGRESS and saves the map; with sendNow it also sends
 * that event and retries FAILED ones. After each send attempt the event is removed on success or
 * on an HTTP 4xx status, marked FAILED otherwise, and the map is saved again. At construction,
 * saved events are loaded in the background and merged in, and a remote-config listener attaches
 * one process lifecycle observer while the SDK is enabled, or cancels asyncManager when it is not.
 */
package com.obverel.mobile.android.internal.utils.eventqueue

import analytics.tracking.EventSender
import analytics.tracking.TrackingEvent
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.google.gson.reflect.TypeToken
import sdk.SdkState
import errors.HttpException
import com.google.gson.Gson
import logging.Logger
import async.AsyncManager
import remoteconfig.RemoteConfigProvider
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.io.InputStreamReader
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

internal class EventQueueImpl internal constructor(
    private val context: Context,
    private val eventSender: EventSender,
    private val asyncManager: AsyncManager,
    private val remoteConfigProvider: RemoteConfigProvider
) : EventQueue {

    /**
     * One Gson instance both writes the map and reads it back.
     */
    private val jsonConverter = Gson()
    /**
     * Set to a ConcurrentHashMap in init, so the forEach and filter calls can iterate while queued
     * tasks add or remove entries without a ConcurrentModificationException.
     */
    private lateinit var pendingEvents: MutableMap<String, EventQueue.EventWrapper>
    /**
     * Stays null if building the directory throws; File(null, name) then treats the event file
     * name as a path on its own.
     */
    private var cacheDir: File? = null
    /**
     * Guards addLifecycleObserver so the process lifecycle gets at most one observer from this
     * queue.
     */
    private var lifecycleObserverAdded = false

    init {
        pendingEvents = ConcurrentHashMap()
        // A failure creating the directory is only logged; construction goes on.
        runCatching {
            cacheDir = File(context.filesDir, CACHE_EVENT_STORAGE_FILENAME)
            if (cacheDir?.exists() == false) {
                cacheDir?.mkdirs()
            }
        }.onFailure {
            Logger.error(it)
        }
        loadSavedEventsAsync()
        remoteConfigProvider.listeners.add(
            object : RemoteConfigProvider.Listener {
                // Runs on every config change: enabling attaches the lifecycle observer (at most
                // once), and disabling cancels asyncManager work.
                override fun onConfigChanged() {
                    if (isSdkEnabled()) {
                        registerLifecycleObserver()
                    } else {
                        asyncManager.cancel()
                    }
                }
            }
        )
    }

    private fun loadSavedEventsAsync() {
        asyncManager.execute {
            loadSavedEvents()
        }
    }

    /**
     * Adds nothing when readEventsFromDisk returns null, for example when the file is empty,
     * because Gson parses empty text to null.
     */
    private fun loadSavedEvents() {
        runCatching {
            val loadedEvents: Map<String, EventQueue.EventWrapper>? = readEventsFromDisk()
            loadedEvents?.let {
                pendingEvents.putAll(it)
                rescheduleWork()
            }
        }.onFailure {
            Logger.error(it, ERROR_LOAD_EVENTS)
        }
    }

    /**
     * Returns null on any I/O or parse error instead of throwing. getEventFile creates the file if
     * it is missing, so a first run reads empty text.
     */
    private fun readEventsFromDisk(): MutableMap<String, EventQueue.EventWrapper>? {
        var loadedEvents: MutableMap<String, EventQueue.EventWrapper>? = null
        runCatching {
            val fis = FileInputStream(getEventFile())
            fis.use {
                val jsonStr = readStream(fis)
                // The TypeToken keeps the generic type, so Gson builds EventWrapper values with
                // EventState enums rather than plain maps.
                val type = object : TypeToken<Map<String, EventQueue.EventWrapper>>() {}.type
                loadedEvents = jsonConverter.fromJson(jsonStr, type)
            }
        }.onFailure {
            Logger.error(it)
        }
        return loadedEvents
    }

    private fun saveEventsAsync(sendImmediately: Boolean = false) {
        asyncManager.execute {
            saveEventsToDisk(sendImmediately)
        }
    }

    /**
     * Unless sendImmediately is true, it calls cancelScheduledWork (a config refresh) before
     * writing the whole map.
     */
    private fun saveEventsToDisk(sendImmediately: Boolean) {
        runCatching {
            if (!sendImmediately) {
                cancelScheduledWork()
            }
            writeEventsToDisk(pendingEvents)
        }.onFailure {
            Logger.error(it, ERROR_SAVE_EVENTS)
        }
    }

    private fun sendEvent(
        uniqueId: String,
        eventWrapper: EventQueue.EventWrapper,
        sendImmediately: Boolean = false
    ) {
        // Checked on the caller's thread before anything is queued; a skipped event stays in the
        // map and on disk.
        if (!isSdkEnabled()) {
            Logger.debug("sdk disabled. Skip sending event: $uniqueId")
            return
        }
        asyncManager.execute {
            Logger.debug("EventQueue send event $uniqueId")
            runCatching {
                eventSender.send(eventWrapper.event)
            }.onFailure { e ->
                when ((e as? HttpException)?.statusCode) {
                    // Rejected by the server: drop the event instead of retrying it
                    in 400..499 -> {
                        removeEvent(uniqueId)
                        saveEventsAsync(sendImmediately)
                        // Returns early because this branch has already queued its own save.
                        return@execute
                    }
                    else -> {
                        // Any other failure keeps the event and marks it FAILED. That covers
                        // non-HTTP exceptions (null status) and codes such as 500 or 503. The next
                        // addEvent with sendNow resends it.
                        putEvent(uniqueId, eventWrapper.copy(state = EventQueue.EventState.FAILED))
                        Logger.debug("EventQueue error send event $uniqueId")
                    }
                }
            }.onSuccess {
                Logger.debug("EventQueue success send event $uniqueId")
                removeEvent(uniqueId)
            }
            // Reached after success or the FAILED branch; it is queued after the removeEvent or
            // putEvent task it follows.
            saveEventsAsync(sendImmediately)
        }
    }

    /**
     * restartScheduledWork, cancelScheduledWork and rescheduleWork each only call
     * remoteConfigProvider.refresh().
     */
    private fun restartScheduledWork() {
        remoteConfigProvider.also {
            it.refresh()
        }
    }

    private fun registerLifecycleObserver() {
        asyncManager.post {
            addLifecycleObserver()
        }
    }

    private fun addLifecycleObserver() {
        if (lifecycleObserverAdded) return
        lifecycleObserverAdded = true
        val lifecycle = ProcessLifecycleOwner.get().lifecycle
        // The observer is added only once, so repeated config changes while enabled do not add
        // more observers.
        lifecycle.addObserver(object : LifecycleEventObserver {
            // When the observer is attached, the lifecycle may deliver catch-up events such as
            // ON_START right away if the process is already started.
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                asyncManager.execute {
                    handleLifecycleEvent(event)
                }
            }
        })
    }

    /**
     * Does nothing while the SDK is disabled. ON_START refreshes the config twice and ON_STOP
     * cancels asyncManager; other events are ignored.
     */
    private fun handleLifecycleEvent(event: Lifecycle.Event) {
        if (isSdkEnabled()) {
            if (event == Lifecycle.Event.ON_START) {
                rescheduleWork()
                restartScheduledWork()
            } else if (event == Lifecycle.Event.ON_STOP) {
                asyncManager.cancel()
            }
        }
    }

    /**
     * Each save replaces the whole file with the current map as JSON; errors are logged, not
     * thrown.
     */
    private fun writeEventsToDisk(pendingEvents: Map<String, EventQueue.EventWrapper>) {
        runCatching {
            val cacheFile = getEventFile()
            val jsonStr = jsonConverter.toJson(pendingEvents)
            FileOutputStream(cacheFile).use {
                it.write(jsonStr.toByteArray())
            }
        }.onFailure {
            Logger.error(it)
        }
    }

    private fun cancelScheduledWork() {
        remoteConfigProvider.also {
            it.refresh()
        }
    }

    private fun rescheduleWork() {
        remoteConfigProvider.also {
            it.refresh()
        }
    }

    /**
     * Adds a newline after each line read, so the text ends with one; Gson ignores that
     * whitespace.
     */
    private fun readStream(inputStream: InputStream): String {
        val sb = StringBuilder()
        BufferedReader(InputStreamReader(inputStream)).use { reader -> reader.forEachLine { sb.appendLine(it) } }
        return sb.toString()
    }

    /**
     * The removal runs as a queued task; callback gets the removed wrapper, or null if the id was
     * not present.
     */
    private fun removeEvent(
        uniqueId: String,
        callback: ((EventQueue.EventWrapper?) -> Unit)? = null
    ) {
        asyncManager.execute {
            val removedEvent = pendingEvents.remove(uniqueId)
            callback?.invoke(removedEvent)
        }
    }

    private fun putEvent(
        uniqueId: String,
        eventWrapper: EventQueue.EventWrapper
    ) {
        asyncManager.execute {
            pendingEvents[uniqueId] = eventWrapper
        }
    }

    /**
     * Creating the file when it is missing lets a first-run read succeed on empty content; a
     * createNewFile exception reaches the callers' runCatching.
     */
    private fun getEventFile(): File {
        val cacheFile = File(cacheDir, CACHE_EVENTS_FILE)
        if (!cacheFile.exists()) {
            cacheFile.createNewFile()
        }
        return cacheFile
    }

    override fun addEvent(event: TrackingEvent, sendNow: Boolean) {
        asyncManager.execute {
            val uniqueId = UUID.randomUUID().toString()
            Logger.debug("EventQueue add event $uniqueId")
            // PENDING events wait for sendPendingEvents, which sends every entry whatever its
            // state.
            val status = if (sendNow) EventQueue.EventState.IN_PROGRESS else EventQueue.EventState.PENDING
            val eventWrapper = EventQueue.EventWrapper(event, status)
            putEvent(eventWrapper = eventWrapper, uniqueId = uniqueId)
            saveEventsAsync()
            if (sendNow) {
                sendEvent(uniqueId, eventWrapper)
                // Reads the map as it is now. The new IN_PROGRESS event is never in this set. With
                // two FAILED entries, three sends are queued: the new event and those two.
                val failedEvents = pendingEvents.filter {
                    it.value.state == EventQueue.EventState.FAILED
                }
                if (failedEvents.isNotEmpty()) {
                    Logger.debug("EventQueue send failed events ${failedEvents.size}")
                    failedEvents.forEach {
                        sendEvent(it.key, it.value)
                    }
                }
            }
        }
    }

    /**
     * This uses SdkState.isSendEnabled, while each sendEvent also checks SdkState.isEnabled; both
     * must pass for an event to be queued. Entries already IN_PROGRESS are sent again too.
     */
    override fun sendPendingEvents(sendImmediately: Boolean) {
        if (!SdkState.isSendEnabled()) {
            Logger.debug("SDK disabled. Event won't send")
            return
        }
        Logger.debug("EventQueue will send ${pendingEvents.size} pending events")
        pendingEvents.forEach {
            sendEvent(it.key, it.value, sendImmediately)
        }
    }

    private fun isSdkEnabled() = SdkState.isEnabled()

    companion object {
        // The events file is CACHE_EVENTS_FILE inside this directory under filesDir.
        private const val CACHE_EVENT_STORAGE_FILENAME = "OnePlusX_event_cache"
        private const val CACHE_EVENTS_FILE = "event_queue"
        private const val ERROR_LOAD_EVENTS = "EventQueue error loading saved events"
        private const val ERROR_SAVE_EVENTS = "EventQueue save to disk error"
    }
}
