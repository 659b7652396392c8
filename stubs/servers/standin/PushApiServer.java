/*
 * Stand-in for the push API (push-api.orbit.example and push-api.staging.orbit.example, HTTPS,
 * pinned) that NotificationApi calls: POST /apps/{app}/notifiers/gcm/device stores the device
 * registration and answers 200; POST /apps/{app}/users/{id}/notifications stores the push message
 * for that user and answers 202. Requests without Basic credentials get 401, anything else 404.
 * Every stored request is kept in arrival order in DEVICES or NOTIFICATIONS for the tests to read.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PushApiServer {

    /** One stored request: the host it was sent to, the app and user of its path, its JSON body. */
    public static final class Stored {
        public final String host;
        public final String app;
        public final String userId;
        public final String body;

        Stored(String host, String app, String userId, String body) {
            this.host = host;
            this.app = app;
            this.userId = userId;
            this.body = body;
        }
    }

    public static final BlockingQueue<Stored> DEVICES = new LinkedBlockingQueue<>();
    public static final BlockingQueue<Stored> NOTIFICATIONS = new LinkedBlockingQueue<>();

    private static final Pattern DEVICE = Pattern.compile("/apps/([^/]+)/notifiers/gcm/device");
    private static final Pattern NOTIFICATION = Pattern.compile("/apps/([^/]+)/users/([^/]+)/notifications");

    private PushApiServer() {
    }

    public static void start() {
        StandInServers.route("/apps/", PushApiServer::handle);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Basic ")) {
            StandInServers.respond(exchange, 401, "");
            return;
        }
        String path = exchange.getRequestURI().getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        Matcher device = DEVICE.matcher(path);
        Matcher notification = NOTIFICATION.matcher(path);
        if ("POST".equals(exchange.getRequestMethod()) && device.matches()) {
            DEVICES.add(new Stored(host, device.group(1), null, StandInServers.body(exchange)));
            StandInServers.respond(exchange, 200, "");
        } else if ("POST".equals(exchange.getRequestMethod()) && notification.matches()) {
            NOTIFICATIONS.add(new Stored(host, notification.group(1), notification.group(2), StandInServers.body(exchange)));
            StandInServers.respond(exchange, 202, "");
        } else {
            StandInServers.respond(exchange, 404, "");
        }
    }
}
