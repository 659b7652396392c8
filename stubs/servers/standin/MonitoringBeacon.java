/*
 * Stands in for the monitoring beacon (beacon.orbit.example, UDP port 30666): receives the upload
 * packets, prints their lines and keeps them in LINES.
 */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public final class MonitoringBeacon {

    public static final BlockingQueue<String> LINES = new LinkedBlockingQueue<>();

    private MonitoringBeacon() {
    }

    public static void start() {
        StandInServers.udp(30666, packet -> {
            String data = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
            for (String line : data.split("\n")) {
                if (!line.isEmpty()) {
                    System.out.println("[beacon] " + line);
                    LINES.add(line);
                }
            }
        });
    }
}
