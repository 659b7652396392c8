package com.syrenor.libs.analytics;

import java.util.Map;

/**
 * An event waiting in the pending queue for the next session, stored as JSON.
 */
class Event {
    final String name;
    final Map<String, String> attributes;
    final boolean onceOnly;

    Event(String name, Map<String, String> attributes, boolean onceOnly) {
        this.name = name;
        this.attributes = attributes;
        this.onceOnly = onceOnly;
    }
}
