package com.syrenor.libs.billing.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends one receipt check to a receipt server and turns its answer into a Result.
 */
public interface ReceiptVerifierServer {

    /**
     * Sends the request JSON to the url. SUCCESS and FAILURE are final answers; KEEP_TRYING makes
     * the verifier try again later.
     */
    Result verify(String url, JSONObject request) throws JSONException;

    class Result {
        public enum Code {
            SUCCESS,
            KEEP_TRYING,
            FAILURE
        }

        public Code code;
        /**
         * Base64 SHA1withRSA signature of token + sku + store signature + timestamp (+ expiry).
         */
        public String signature;
        public String timestamp;
        public long subscriptionExpireTimestampSec;
    }
}
