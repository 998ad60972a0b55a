/*
 * Singleton that holds the app's KonsolePushListeners and passes each notification event to all of
 * them, with the event given by its enum name.
 */
package com.pelrivo.breakingpush.smartnotification;

import com.pelrivo.breakingpush.NotificationType;
import com.pelrivo.breakingpush.smartnotification.listeners.KonsolePushListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes notification events to the app's registered push listeners.
 */
public class InteractionManager {
    private static InteractionManager instance;
    /**
     * Copy-on-write, so listeners can be added or removed while an event is being delivered.
     */
    private final List<KonsolePushListener> listeners = new CopyOnWriteArrayList<>();

    public static InteractionManager getInstance() {
        if (instance == null) {
            instance = new InteractionManager();
        }
        return instance;
    }

    public void registerListener(KonsolePushListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(KonsolePushListener listener) {
        listeners.remove(listener);
    }

    /**
     * Tells every listener; true when at least one of them handled the event.
     */
    public boolean notifyListeners(NotificationType type, NotificationEventInternal event, String reference, String actionData, String payload) {
        boolean handled = false;
        for (KonsolePushListener listener : listeners) {
            // The |= operator does not short-circuit, so every listener is called even after one
            // has handled the event; e.g. results false, true, false give true.
            handled |= listener.onNotificationEvent(type, event.name(), reference, actionData, payload);
        }
        return handled;
    }
}
