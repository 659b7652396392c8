/*
 * verify POSTs the request JSON as UTF-8, reads the whole reply body and parses it into a Result.
 * Any IOException, including HttpURLConnection's throw on an error status when the body is read,
 * gives a Result with only the KEEP_TRYING code set. A reply that does not parse throws
 * JSONException to the caller.
 */
package com.syrenor.libs.billing.google;

import com.syrenor.libs.core.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The receipt servers' own protocol: the request JSON is POSTed over HTTPS and the reply is a JSON
 * object with "code" (a Result.Code name), "signature", "timestamp" and
 * "subscriptionExpireTimestampSec". A request that does not get an answer is tried again.
 */
public class ApolloReceiptVerifierServer implements ReceiptVerifierServer {

    @Override
    public Result verify(String url, JSONObject request) throws JSONException {
        Result result = new Result();
        String reply;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            // 15000 ms, that is 15 seconds for connecting and 15 for each read; a timeout is an
            // IOException and so ends as KEEP_TRYING.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            // Closing the output stream ends the request body before the reply is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(request.toString().getBytes(StandardCharsets.UTF_8));
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                // read gives up to 4096 bytes per pass and -1 at the end of the stream; only the n
                // bytes read are copied.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
            }
            reply = body.toString("UTF-8");
        } catch (IOException e) {
            Logger.warn(this, e);
            result.code = Result.Code.KEEP_TRYING;
            return result;
        }
        JSONObject json = new JSONObject(reply);
        // getString throws JSONException when "code" is absent, and valueOf throws
        // IllegalArgumentException for a name that is not a Result.Code constant.
        result.code = Result.Code.valueOf(json.getString("code"));
        // The opt getters give "" for a missing string and 0 for a missing number, so these three
        // fields never make verify throw.
        result.signature = json.optString("signature");
        result.timestamp = json.optString("timestamp");
        result.subscriptionExpireTimestampSec = json.optLong("subscriptionExpireTimestampSec");
        return result;
    }
}
