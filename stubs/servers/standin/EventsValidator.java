/*
 * Stand-in for the events validator service (host events-validator.example, plain HTTP): it
 * stores the analytics uploads it receives per token and answers whether a stored event or header
 * matches a pattern. Start it with EventsValidator.start().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public final class EventsValidator {
    private static final Gson GSON = new Gson();
    /** Per token: the headers and the events ("name" and "attrs" as JSON) uploaded under it. */
    private static final Map<String, List<String>> headers = new HashMap<>();
    private static final Map<String, List<String[]>> events = new HashMap<>();

    private EventsValidator() {
    }

    public static void start() {
        // POST /uploads?token=T with {"header": {...}, "events": [{"name", "attributes"}]}
        StandInServers.route("/uploads", exchange -> {
            String query = exchange.getRequestURI().getQuery();
            String token = query == null || !query.startsWith("token=") ? "" : query.substring(6);
            JsonObject upload = GSON.fromJson(StandInServers.body(exchange), JsonObject.class);
            synchronized (EventsValidator.class) {
                headers.computeIfAbsent(token, t -> new ArrayList<>()).add(upload.get("header").toString());
                for (JsonElement event : upload.getAsJsonArray("events")) {
                    JsonObject e = event.getAsJsonObject();
                    events.computeIfAbsent(token, t -> new ArrayList<>()).add(new String[]{
                            e.get("name").getAsString(), e.get("attributes").toString()});
                }
                EventsValidator.class.notifyAll();
            }
            StandInServers.respond(exchange, 200, "");
        });
        // POST /query/event {token, nameRegex, attrsRegex}: 200 "OK" when a stored event matches
        StandInServers.route("/query/event", exchange -> {
            JsonObject q = GSON.fromJson(StandInServers.body(exchange), JsonObject.class);
            boolean found = false;
            synchronized (EventsValidator.class) {
                for (String[] e : events.getOrDefault(q.get("token").getAsString(), new ArrayList<>())) {
                    found |= Pattern.matches(q.get("nameRegex").getAsString(), e[0])
                            && Pattern.matches(q.get("attrsRegex").getAsString(), e[1]);
                }
            }
            StandInServers.respond(exchange, found ? 200 : 404, found ? "OK" : "Not found");
        });
        // POST /query/header {token, regex}: 200 "OK" when a stored header matches
        StandInServers.route("/query/header", exchange -> {
            JsonObject q = GSON.fromJson(StandInServers.body(exchange), JsonObject.class);
            boolean found = false;
            synchronized (EventsValidator.class) {
                for (String header : headers.getOrDefault(q.get("token").getAsString(), new ArrayList<>())) {
                    found |= Pattern.matches(q.get("regex").getAsString(), header);
                }
            }
            StandInServers.respond(exchange, found ? 200 : 404, found ? "OK" : "Not found");
        });
    }

    /** Waits up to {@code millis} until {@code count} uploads have reached {@code token}. */
    public static synchronized boolean awaitUploads(String token, int count, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (headers.getOrDefault(token, new ArrayList<>()).size() < count) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return false;
            }
            EventsValidator.class.wait(left);
        }
        return true;
    }
}
