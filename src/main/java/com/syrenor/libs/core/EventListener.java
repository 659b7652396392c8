package com.syrenor.libs.core;

/** Receives the events fired through {@link EventManager}. */
public interface EventListener {

    /** @return true when the listener handled the event. */
    boolean onEventReceived(Object event);
}
