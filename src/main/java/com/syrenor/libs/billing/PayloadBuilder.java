package com.syrenor.libs.billing;

import java.util.Map;

/**
 * Gives the developer payload sent with each receipt check as "payload".
 */
public interface PayloadBuilder {
    /**
     * Answers null, so no payload is sent.
     */
    PayloadBuilder EMPTY = new PayloadBuilder() {
        @Override
        public Map<String, String> onPayloadRequested() {
            return null;
        }
    };

    Map<String, String> onPayloadRequested();
}
