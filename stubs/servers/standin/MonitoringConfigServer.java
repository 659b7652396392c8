/*
 * Stands in for the monitoring remote config on s3.amazonaws.com (HTTPS GET
 * /tools-monit-config/{debug,release}/config): serves the JSON object {"<package name>": percent,
 * "global": percent} read from a data file, stubs/monitoring-config.json unless another is given.
 */
package standin;

import java.io.File;
import java.nio.file.Files;

public final class MonitoringConfigServer {

    private MonitoringConfigServer() {
    }

    public static void start() {
        start(new File(StandInServers.STUBS, "monitoring-config.json"));
    }

    /** Serves the given data file, read at each request, so edits apply to the next download. */
    public static void start(File configFile) {
        StandInServers.route("/tools-monit-config/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/tools-monit-config/debug/config") || path.equals("/tools-monit-config/release/config")) {
                StandInServers.respond(exchange, 200, new String(Files.readAllBytes(configFile.toPath()), "UTF-8"));
            } else {
                StandInServers.respond(exchange, 404, "");
            }
        });
    }
}
