package com.syrenor.libs.core;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The libraries' in-process event bus. Fired events reach the registered listeners on the main
 * looper, never inside {@link #fire(Object)}: callers fire while holding their own locks.
 */
public final class EventManager {

    private static final EventManager INSTANCE = new EventManager();

    private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventManager() {
    }

    public static EventManager get() {
        return INSTANCE;
    }

    public void register(EventListener listener) {
        listeners.add(listener);
    }

    /** Removes every registered listener of the given class. */
    public void unregister(Class<?> listenerClass) {
        for (EventListener listener : listeners) {
            if (listener.getClass() == listenerClass) {
                listeners.remove(listener);
            }
        }
    }

    public void fire(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onEventReceived(event);
                }
            }
        });
    }
}
