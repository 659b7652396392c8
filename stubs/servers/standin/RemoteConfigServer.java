/*
 * Stands in for the remote config server: HTTPS GET /config?bundle_id=...&platform=... on
 * rc.example and rc-staging.example. It answers the JSON object kept in the data file
 * stubs/remote-config.json, which a user edits (keys as RemoteConfig.getData names them, e.g.
 * "ApolloNotifications"). Any Basic credential is accepted (core.Cipher does not decrypt); a
 * request without one gets 401, and 500 when the data file cannot be read.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class RemoteConfigServer {

    /** The data file served; tests may point it at a file of their own. */
    public static volatile File data = new File(StandInServers.STUBS, "remote-config.json");

    private RemoteConfigServer() {
    }

    public static void start() {
        StandInServers.route("/config", exchange -> {
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (!"GET".equals(exchange.getRequestMethod())) {
                StandInServers.respond(exchange, 405, "");
            } else if (auth == null || !auth.startsWith("Basic ")) {
                StandInServers.respond(exchange, 401, "");
            } else {
                String payload;
                try {
                    payload = new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8);
                } catch (IOException e) {
                    StandInServers.respond(exchange, 500, "Cannot read " + data);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                StandInServers.respond(exchange, 200, payload);
            }
        });
    }
}
