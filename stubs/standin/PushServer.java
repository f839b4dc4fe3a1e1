// Stand-in for the push server, which can't be had here: not the real server, a small working
// replacement for the library's tests and example.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import io.moquette.broker.security.IAuthenticator;
import io.moquette.broker.security.IAuthorizatorPolicy;
import io.moquette.broker.subscriptions.Topic;
import io.netty.handler.ssl.SslContextBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;

/**
 * The push server's HTTP registration API (on the JDK's HttpServer) and its MQTT broker (Moquette),
 * on loopback. It knows the app keys it was started with, registers devices of those apps, lets in
 * only a live registration (user name = regid, password = token), lets a client subscribe only
 * under "/<its regid>/" and lets any client it let in publish.
 * Start: PushServer appKey=package [appKey=package ...]
 */
public class PushServer {

    /** The ports NCenter connects to: Constants.TCP_PORT and TCP_SECURE_PORT. */
    public static final int TCP_PORT = 4240;
    public static final int TCP_SECURE_PORT = 4241;

    /** A device the stand-in registered. */
    public static class Registration {
        public final String appKey;
        public final String alias;
        public final String token = UUID.randomUUID().toString();

        Registration(String appKey, String alias) {
            this.appKey = appKey;
            this.alias = alias;
        }
    }

    public final Map<String, String> apps;
    public final Map<String, Registration> registrations = new ConcurrentHashMap<>();
    private HttpServer http;
    public final Server broker = new Server();

    /** @param apps each app key with its app's package */
    public PushServer(Map<String, String> apps) {
        this.apps = apps;
    }

    /**
     * Starts the API on loopback at httpPort (0: any free one) and the broker on its two ports;
     * returns the service URI for the setting ir.alletix.service_uri.
     */
    public String start(int httpPort) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/device/register", exchange -> answer(exchange, register(query(exchange))));
        http.createContext("/device/unregister", exchange -> answer(exchange, unregister(query(exchange))));
        http.start();

        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(TCP_PORT));
        config.setProperty("ssl_port", String.valueOf(TCP_SECURE_PORT));
        config.setProperty("allow_anonymous", "false");
        config.setProperty("persistence_enabled", "false");
        IAuthenticator authenticator = (clientId, user, password) -> {
            Registration registration = user == null ? null : registrations.get(user);
            return registration != null && password != null
                    && registration.token.equals(new String(password, StandardCharsets.UTF_8));
        };
        IAuthorizatorPolicy policy = new IAuthorizatorPolicy() {
            @Override
            public boolean canWrite(Topic topic, String user, String client) {
                return true;
            }

            @Override
            public boolean canRead(Topic topic, String user, String client) {
                return topic.toString().startsWith("/" + user + "/");
            }
        };
        broker.startServer(new MemoryConfig(config), null, () -> {
            try (InputStream in = PushServer.class.getClassLoader().getResourceAsStream("alletix.ir.pfx")) {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(in, "KEYSTORE_PASSWORD".toCharArray());
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, "KEYSTORE_PASSWORD".toCharArray());
                return SslContextBuilder.forServer(kmf).build();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }, authenticator, policy);
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/device";
    }

    public void stop() {
        broker.stopServer();
        http.stop(0);
    }

    /** Ends a device's connection, as a server that drops it. */
    public boolean drop(String regid) {
        return broker.disconnectClient(regid);
    }

    /**
     * Registers a device of a known app (appname its package) with a fresh 32-character regid and
     * token.
     */
    public String register(Map<String, String> form) {
        String app = form.get("app");
        if (apps.get(app) == null || !apps.get(app).equals(form.get("appname"))) {
            return "{\"statusCode\":403,\"regid\":\"\",\"token\":\"\"}";
        }
        String regid = UUID.randomUUID().toString().replace("-", "");
        Registration registration = new Registration(app, form.get("alias"));
        registrations.put(regid, registration);
        return "{\"statusCode\":200,\"regid\":\"" + regid + "\",\"token\":\"" + registration.token + "\"}";
    }

    private String unregister(Map<String, String> form) {
        Registration registration = registrations.get(String.valueOf(form.get("device")));
        if (registration == null || !registration.token.equals(form.get("token"))
                || !registration.appKey.equals(form.get("app"))) {
            return "{\"statusCode\":404}";
        }
        registrations.remove(form.get("device"));
        return "{\"statusCode\":200}";
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> form = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=", 2);
            form.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                    parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> apps = new HashMap<>();
        for (String arg : args) {
            String[] parts = arg.split("=", 2);
            apps.put(parts[0], parts[1]);
        }
        String uri = new PushServer(apps).start(4280);
        System.out.println("Push server stand-in for " + Arrays.toString(args) + ": -Dir.alletix.host=127.0.0.1 -Dir.alletix.service_uri=" + uri);
    }
}
