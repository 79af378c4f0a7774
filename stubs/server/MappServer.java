// Stand-in for the app's REST server (https://<phone_rest_domain>/mapp/...) and for the provider's
// FAQ and terms API (https://api.provider.example/api/...), which cannot be had here. One HTTPS
// server plays both hosts; a hosts file points their names at this machine.
//
// It keeps users, codes and tokens in memory. "Sending" the validation SMS prints its text on a
// line "SMS <number> <text>"; a number has at most three codes waiting to be used, and a fourth
// request is refused (429). What it stores is printed on a line "STORED <path> <json>".
// Arguments: the PKCS#12 key store of its certificate (default target/stub-server/server.p12, which
// stubs/server/certs.sh makes), and the port (default 443). System
// properties: app.key (the key the app sends, default the app's phone_rest_api_key), sip.domain
// (the domain of the SIP accounts it provisions), keystore.password (default changeit), data (the
// folder of the FAQ and terms files, default stubs/server/data).
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Requests are routed on the first path segments and the method: api/faq and api/tos read files
 * under the data folder, with a 404 for paths that leave it. mapp/validate and mapp/token need the
 * app key in X-Api-Key, and token consumes a waiting code, creates the user with a random SIP
 * password on first use and returns a new token. Every other mapp call must carry that token in
 * X-Api-Key instead. A payment adds its amount to the balance at once, and any RuntimeException
 * while handling becomes a 400.
 */
public class MappServer {

    static final String APP_KEY = System.getProperty("app.key", "lorrarex-android-app");
    static final String SIP_DOMAIN = System.getProperty("sip.domain", "sip.lorrarex.example");
    static final Path DATA = Path.of(System.getProperty("data", "stubs/server/data")).toAbsolutePath().normalize();
    static final int CODES_PER_NUMBER = 3;
    static final SecureRandom RANDOM = new SecureRandom();
    static final Gson GSON = new Gson();

    /** A registered user: the number is the SIP user name. */
    static class User {
        String number;
        String password;
        double balance;
        final List<Object> registrations = new ArrayList<>();
        final List<Object> feedback = new ArrayList<>();
        final List<Object> statistics = new ArrayList<>();
        final List<Map<String, Object>> payments = new ArrayList<>();
    }

    static final Map<String, String> codes = new ConcurrentHashMap<>();   // code -> number
    static final Map<String, User> users = new ConcurrentHashMap<>();     // number -> user
    static final Map<String, User> tokens = new ConcurrentHashMap<>();    // token -> user

    public static void main(String[] args) throws Exception {
        String password = System.getProperty("keystore.password", "changeit");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "target/stub-server/server.p12")) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", MappServer::handle);
        server.start();
        System.out.println("Listening on https://127.0.0.1:" + port);
    }

    static void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String[] path = exchange.getRequestURI().getPath().substring(1).split("/");
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String key = exchange.getRequestHeaders().getFirst("X-Api-Key");
            if (path.length == 3 && path[0].equals("api") && method.equals("GET")
                    && (path[1].equals("faq") || path[1].equals("tos"))) {
                Path file = DATA.resolve(path[1]).resolve(path[2] + (path[1].equals("faq") ? ".json" : ".html"));
                if (!file.normalize().startsWith(DATA.resolve(path[1])) || !Files.isRegularFile(file)) {
                    reply(exchange, 404, null);
                } else {
                    reply(exchange, 200, Files.readString(file));
                }
                return;
            }
            if (path.length < 2 || !path[0].equals("mapp")) {
                reply(exchange, 404, null);
                return;
            }
            String resource = path[1] + (method.equals("GET") ? ":GET" : ":POST");
            switch (resource) {
                case "validate:POST": {
                    if (!APP_KEY.equals(key)) {
                        reply(exchange, 403, null);
                    } else if (path.length != 3 || !path[2].matches("[0-9]{6,15}")) {
                        reply(exchange, 400, null);
                    } else if (codes.values().stream().filter(path[2]::equals).count() >= CODES_PER_NUMBER) {
                        reply(exchange, 429, null);
                    } else {
                        String code = String.format(Locale.ROOT, "%06d", RANDOM.nextInt(1000000));
                        codes.put(code, path[2]);
                        System.out.println("SMS " + path[2] + " Lorrarex code: " + code);
                        reply(exchange, 200, null);
                    }
                    return;
                }
                case "token:POST": {
                    String number = APP_KEY.equals(key) ? codes.remove(String.valueOf(exchange.getRequestHeaders().getFirst("X-Validation-Code"))) : null;
                    if (!APP_KEY.equals(key)) {
                        reply(exchange, 403, null);
                    } else if (number == null) {
                        reply(exchange, 404, null);
                    } else {
                        User user = users.computeIfAbsent(number, n -> {
                            User u = new User();
                            u.number = n;
                            u.password = UUID.randomUUID().toString().replace("-", "");
                            return u;
                        });
                        String token = UUID.randomUUID().toString();
                        tokens.put(token, user);
                        JsonObject json = new JsonObject();
                        json.addProperty("token", token);
                        reply(exchange, 200, json.toString());
                    }
                    return;
                }
                default:
                    break;
            }
            User user = key != null ? tokens.get(key) : null;
            if (user == null) {
                reply(exchange, 403, null);
                return;
            }
            switch (resource) {
                case "provisioning:GET": {
                    JsonObject json = new JsonObject();
                    json.addProperty("username", user.number);
                    json.addProperty("password", user.password);
                    json.addProperty("domain", SIP_DOMAIN);
                    reply(exchange, 200, json.toString());
                    return;
                }
                case "registration:POST":
                    store(exchange, user.registrations, body);
                    return;
                case "feedback:POST":
                    store(exchange, user.feedback, body);
                    return;
                case "rtpstatistics:POST":
                    if (path.length != 4 || !(path[2].equals("IN") || path[2].equals("OUT"))) {
                        reply(exchange, 404, null);
                    } else {
                        JsonObject json = GSON.fromJson(body, JsonObject.class);
                        json.addProperty("leg", path[2]);
                        json.addProperty("callId", path[3]);
                        store(exchange, user.statistics, json.toString());
                    }
                    return;
                case "checkfriends:POST": {
                    List<String> friends = new ArrayList<>();
                    for (String number : GSON.fromJson(body, String[].class)) {
                        if (users.containsKey(number) && !friends.contains(number)) {
                            friends.add(number);
                        }
                    }
                    reply(exchange, 200, GSON.toJson(friends));
                    return;
                }
                case "balance:GET": {
                    JsonObject json = new JsonObject();
                    json.addProperty("balance", String.format(Locale.ROOT, "%.2f", user.balance));
                    reply(exchange, 200, json.toString());
                    return;
                }
                case "payment:POST": {
                    JsonObject request = GSON.fromJson(body, JsonObject.class);
                    double amount = request.has("amount") ? request.get("amount").getAsDouble() : -1;
                    String type = request.has("type") ? request.get("type").getAsString() : "PREPAID";
                    if (amount < 0 || !(type.equals("PREPAID") || type.equals("RECURRENT"))) {
                        reply(exchange, 400, null);
                        return;
                    }
                    String id = UUID.randomUUID().toString();
                    String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/mapp/payment/" + id;
                    JsonObject payment = new JsonObject();
                    payment.addProperty("id", id);
                    payment.addProperty("notificationUrl", base + "/notification");
                    payment.addProperty("customerTransactionOkUrl", base + "/ok");
                    payment.addProperty("customerTransactionKoUrl", base + "/ko");
                    payment.addProperty("type", type);
                    payment.addProperty("amount", amount);
                    synchronized (user) {
                        user.payments.add(GSON.fromJson(payment, Map.class));
                        user.balance += amount;
                    }
                    reply(exchange, 200, payment.toString());
                    return;
                }
                default:
                    reply(exchange, 404, null);
            }
        } catch (RuntimeException e) {
            reply(exchange, 400, null);
        } finally {
            exchange.close();
        }
    }

    static void store(HttpExchange exchange, List<Object> list, String body) throws IOException {
        Object value = GSON.fromJson(body, Object.class);
        if (value == null) {
            reply(exchange, 400, null);
            return;
        }
        synchronized (list) {
            list.add(value);
        }
        System.out.println("STORED " + exchange.getRequestURI().getPath() + " " + body);
        reply(exchange, 200, null);
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        if (body != null) {
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/html; charset=UTF-8" : "application/json");
        }
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
