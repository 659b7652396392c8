/*
 * Stands in for the receipt servers (receipts-stag.example and receipts-prod.example,
 * HTTPS POST /v4/google_receipt). The real ones sign their verdict with the maker's key, which
 * this stand-in does not have, so it answers every receipt check {"code":"FAILURE"}. A request
 * that is not a POST of a JSON object with a purchase "token" gets 400. Each receipt check it
 * answers is kept in requests(), for tests to read.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ReceiptServer {

    private static final List<JSONObject> requests = new CopyOnWriteArrayList<>();

    private ReceiptServer() {
    }

    public static void start() {
        StandInServers.route("/v4/google_receipt", exchange -> {
            if (!"POST".equals(exchange.getRequestMethod())) {
                StandInServers.respond(exchange, 405, "");
                return;
            }
            JSONObject receipt;
            try {
                receipt = new JSONObject(StandInServers.body(exchange));
            } catch (JSONException e) {
                StandInServers.respond(exchange, 400, "Not JSON");
                return;
            }
            if (receipt.optString("token").isEmpty()) {
                StandInServers.respond(exchange, 400, "No purchase token");
                return;
            }
            requests.add(receipt);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            StandInServers.respond(exchange, 200, "{\"code\":\"FAILURE\"}");
        });
    }

    /** The receipt checks answered so far, oldest first. */
    public static List<JSONObject> requests() {
        return requests;
    }
}
