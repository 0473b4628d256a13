/*
 * Stand-in for the app's backend server (entry point), on the JDK's own HTTP server. It answers
 * every endpoint the app calls, under every host name the app's code names, on 127.0.0.1 port 80
 * (http) and 443 (https, for the https URLs), with real state kept from earlier calls (Backend).
 * It also stands in for the feedback service of the feedback dialog (doorbell.io, https).
 * Each request, each phone code and each feedback is logged to stdout.
 *
 * Start it (it blocks; the server itself needs no flags):
 *     mvn -q compile && java -cp target/classes server.AmuletServer
 * or, inside a JVM that already runs (the tests): server.AmuletServer.start(), called before
 * anything in that JVM makes its first TLS connection (the JVM reads its trust store once).
 * A test reads a phone code the way a person reads the log: server.AmuletServer.phoneCode(phone),
 * the push registration the server holds for a user: server.AmuletServer.registration(userId),
 * the properties sent with a feedback: server.AmuletServer.feedback(message), and the app's requests
 * that sent a session token or a push registration id over plain http:
 * server.AmuletServer.plainTokenRequests().
 *
 * At start it makes, when missing, a self-signed certificate for the https host names with the
 * JDK's keytool: target/server-keystore.p12 (the server's key) and target/server-truststore.p12
 * (that certificate alone, for the app's side). The app's JVM runs with exactly these flags:
 *     -Djdk.net.hosts.file=stubs/hosts
 *     -Djavax.net.ssl.trustStore=target/server-truststore.p12
 *     -Djavax.net.ssl.trustStorePassword=amulet-local
 * (stubs/hosts maps every host name of the app to 127.0.0.1; paths are relative to the project
 * folder, the working directory of mvn and of surefire's forked JVM).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class AmuletServer {

    public static final String KEYSTORE = "target/server-keystore.p12";
    public static final String TRUSTSTORE = "target/server-truststore.p12";
    public static final String STORE_PASSWORD = "amulet-local";
    /** The host names the app reaches over https (the certificate's SAN list). */
    private static final String[] TLS_HOSTS = {"web.service.example", "api.chat-sync.example", "web.helpline.example",
            "web.service-host.example", "web.request-service.example", "service.example", "web.amulet.example",
            "web.helpboard.example", "web.helpnet.example", "doorbell.io"};
    private static final String ALIAS = "amulet-server";
    /**
     * Set in the system properties once a server runs in this JVM: the way to its phone codes. The
     * system properties are shared by every class loader (Robolectric loads the tests' copy of this
     * class in its own), so a second start() anywhere in the JVM finds the running server.
     */
    private static final String RUNNING = "server.AmuletServer.phoneCodes";
    /** Set beside RUNNING: the way to the push registrations the server holds. */
    private static final String REGISTRATIONS = "server.AmuletServer.registrations";
    /** Set beside RUNNING: the way to the feedback the server holds. */
    private static final String FEEDBACK = "server.AmuletServer.feedback";
    /** Set beside RUNNING: the way to the app's requests that sent a token over plain http. */
    private static final String PLAIN_TOKENS = "server.AmuletServer.plainTokens";
    /** The app's requests (method, host and path) that sent a token over plain http, not yet taken. */
    private static final List<String> plainTokens = new ArrayList<>();

    private AmuletServer() {
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        Thread.currentThread().join();
    }

    /** Starts the server once in this JVM; later calls do nothing. */
    public static void start() {
        synchronized (System.getProperties()) {
            if (System.getProperties().get(RUNNING) != null) {
                return;
            }
            try {
                makeKeyStores();
                Backend backend = new Backend();
                InetAddress loopback = InetAddress.getLoopbackAddress();
                HttpServer http = HttpServer.create(new InetSocketAddress(loopback, 80), 0);
                http.createContext("/", exchange -> serve(backend, exchange));
                HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.createContext("/", exchange -> serve(backend, exchange));
                http.start();
                https.start();
                Function<Long, String> registrations = backend::registration;
                System.getProperties().put(REGISTRATIONS, registrations);
                Function<String, String> feedback = backend::feedbackProperties;
                System.getProperties().put(FEEDBACK, feedback);
                Function<String, String> plain = ignored -> takePlainTokens();
                System.getProperties().put(PLAIN_TOKENS, plain);
                Function<String, String> phoneCodes = backend::lastPhoneCode;
                System.getProperties().put(RUNNING, phoneCodes);
                log("listening on " + loopback.getHostAddress() + " ports 80 (http) and 443 (https)");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            } catch (GeneralSecurityException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * The last phone code the running server made for this phone number (as logged), or null.
     */
    public static String phoneCode(String phoneNumber) {
        return ask(RUNNING, phoneNumber);
    }

    /** The push registration id the running server holds for this user, or null. */
    public static String registration(long userId) {
        return ask(REGISTRATIONS, userId);
    }

    /** The properties (JSON text) sent with the last feedback of this message that the running server holds, or null. */
    public static String feedback(String message) {
        return ask(FEEDBACK, message);
    }

    /**
     * The app's requests that sent a session token or a push registration id over plain http since the
     * last call, one per line ("" when none); the tests' own calls (the JDK's client) are not counted.
     */
    public static String plainTokenRequests() {
        return ask(PLAIN_TOKENS, "");
    }

    private static synchronized String takePlainTokens() {
        String taken = String.join("\n", plainTokens);
        plainTokens.clear();
        return taken;
    }

    /** What the running server's lookup set under this system property answers for the key, or null when none runs. */
    @SuppressWarnings("unchecked")
    private static <K> String ask(String property, K key) {
        Function<K, String> lookup = (Function<K, String>) System.getProperties().get(property);
        return lookup == null ? null : lookup.apply(key);
    }

    static void log(String line) {
        System.out.println("[server] " + line);
    }

    private static void serve(Backend backend, HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        URI uri = exchange.getRequestURI();
        String path = uri.getPath();
        String host = exchange.getRequestHeaders().getFirst("Host");
        try (InputStream in = exchange.getRequestBody(); OutputStream out = exchange.getResponseBody()) {
            Backend.Reply reply;
            try {
                Map<String, String> params = Params.read(uri.getRawQuery(),
                        exchange.getRequestHeaders().getFirst("Content-Type"), in.readAllBytes());
                String agent = String.valueOf(exchange.getRequestHeaders().getFirst("User-Agent"));
                if (!(exchange instanceof HttpsExchange) && !agent.startsWith("Java/")
                        && (params.containsKey("sessionToken") || params.containsKey("regId"))) {
                    synchronized (AmuletServer.class) {
                        plainTokens.add(method + " " + host + path);
                    }
                }
                reply = backend.handle(method, path, params);
            } catch (RuntimeException e) {
                log("failed: " + e);
                reply = Backend.Reply.json(500, Json.obj("error", true, "code", 500, "message", String.valueOf(e)));
            }
            log(method + " " + host + path + " -> " + reply.status);
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            out.write(reply.body);
        } finally {
            exchange.close();
        }
    }

    private static SSLContext sslContext() throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(KEYSTORE))) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        // The JVM's first TLS provider: under Robolectric that is Conscrypt, whose EC parameters
        // the JDK's own TLS classes cannot initialise with.
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    /** The key store and the trust store, made with keytool when the key store is missing. */
    private static void makeKeyStores() throws IOException, InterruptedException {
        Path keyStore = Paths.get(KEYSTORE);
        Path trustStore = Paths.get(TRUSTSTORE);
        if (Files.exists(keyStore) && Files.exists(trustStore)) {
            return;
        }
        Files.createDirectories(keyStore.toAbsolutePath().getParent());
        Path cert = Paths.get("target/server-cert.pem");
        Files.deleteIfExists(keyStore);
        Files.deleteIfExists(trustStore);
        Files.deleteIfExists(cert);
        StringBuilder san = new StringBuilder();
        for (String host : TLS_HOSTS) {
            san.append(san.length() == 0 ? "SAN=" : ",").append("dns:").append(host);
        }
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=" + TLS_HOSTS[0], "-ext", san.toString(), "-storetype", "PKCS12",
                "-keystore", KEYSTORE, "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", KEYSTORE, "-storepass", STORE_PASSWORD,
                "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", cert.toString(), "-storetype", "PKCS12",
                "-keystore", TRUSTSTORE, "-storepass", STORE_PASSWORD);
        log("made " + KEYSTORE + " and " + TRUSTSTORE + " for " + String.join(", ", TLS_HOSTS));
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new IOException("keytool " + args[0] + " failed: " + output);
        }
    }
}
