/*
 * Stand-in server harness (test source root): one in-process starter for the servers the code
 * reaches by fixed host names (stubs/hosts points those names at 127.0.0.1). Plain HTTP on port 80,
 * HTTPS on port 443 (TLS 1.2, the RSA certificate in stubs/stand-in.jks naming every host), and
 * UDP listeners. Each module's stand-in registers its routes here. Safe to call from several test
 * classes in one JVM: the servers start once and stay up until the JVM ends.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServers {

    /** stubs/ of this project: the data files and the keystore lie there. */
    public static final File STUBS = new File(System.getProperty("user.dir"), "stubs");

    private static final char[] PASSWORD = "changeit".toCharArray();
    private static HttpServer http;
    private static HttpsServer https;
    private static KeyStore keyStore;
    private static final Map<Integer, DatagramSocket> udp = new HashMap<>();

    private StandInServers() {
    }

    public static synchronized void start() {
        if (http != null) return;
        try {
            keyStore = KeyStore.getInstance("JKS");
            try (InputStream in = new FileInputStream(new File(STUBS, "stand-in.jks"))) {
                keyStore.load(in, PASSWORD);
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, PASSWORD);
            SSLContext tls = SSLContext.getInstance("TLSv1.2");
            tls.init(kmf.getKeyManagers(), null, null);

            InetAddress loopback = InetAddress.getByName("127.0.0.1");
            http = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
            https = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(tls) {
                @Override
                public void configure(HttpsParameters params) {
                    params.setProtocols(new String[]{"TLSv1.2"});
                }
            });
            http.setExecutor(Executors.newCachedThreadPool());
            https.setExecutor(Executors.newCachedThreadPool());
            http.start();
            https.start();
        } catch (Exception e) {
            throw new IllegalStateException("Could not start the stand-in servers", e);
        }
    }

    /** Serves every path under {@code pathPrefix} with {@code handler}, on HTTP and HTTPS alike. */
    public static synchronized void route(String pathPrefix, HttpHandler handler) {
        start();
        for (HttpServer server : new HttpServer[]{http, https}) {
            try {
                server.removeContext(pathPrefix);
            } catch (IllegalArgumentException notThere) {
                // first registration
            }
            server.createContext(pathPrefix, handler);
        }
    }

    /** Hands every packet that reaches 127.0.0.1:{@code port} to {@code receiver}; once per port. */
    public static synchronized void udp(int port, Consumer<DatagramPacket> receiver) {
        if (udp.containsKey(port)) return;
        try {
            DatagramSocket socket = new DatagramSocket(port, InetAddress.getByName("127.0.0.1"));
            udp.put(port, socket);
            Thread thread = new Thread(() -> {
                byte[] buffer = new byte[65536];
                while (!socket.isClosed()) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    try {
                        socket.receive(packet);
                        receiver.accept(packet);
                    } catch (IOException e) {
                        return;
                    }
                }
            }, "stand-in-udp-" + port);
            thread.setDaemon(true);
            thread.start();
        } catch (IOException e) {
            throw new IllegalStateException("Could not listen on UDP " + port, e);
        }
    }

    /** The stand-in certificate's public key, as a pinned connection is given it. */
    public static String publicKeyBase64() {
        start();
        try {
            return Base64.getEncoder().encodeToString(
                    keyStore.getCertificate("stand-in").getPublicKey().getEncoded());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static String body(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(out);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    public static void respond(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
