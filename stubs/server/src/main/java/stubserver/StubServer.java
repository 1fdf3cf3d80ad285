// The stand-in server (stubs/server): stands in for the app's back ends in tests, in memory, on loopback.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Listens on loopback on the ports the code's URLs name (8080 plain http, the others https with
 * the certificate in tls.p12 for every host of the hosts file) and hands each request to the
 * service whose path prefix is the longest match. Add a service with route(prefix, service), or
 * route(prefix, service, names) for some calls under a prefix.
 */
public class StubServer {

    public static final File DIR = new File(System.getProperty("stubserver.dir", "stubs/server"));

    /** The TLS context over tls.p12, made for the first https port and shared by all. */
    private static SSLContext tls;

    public final TestCa ca;
    public final CossStore coss = new CossStore();
    public final SignetStore signet = new SignetStore();
    public final CollabStore collab;
    public final WanStore wan = new WanStore();
    public final FaceRecords faces = new FaceRecords();

    private final Map<String, Service> routes = new HashMap<>();
    private final List<HttpServer> listeners = new ArrayList<>();

    public StubServer() throws Exception {
        ca = new TestCa(DIR);
        route("/mobile/v1/", new CossService(coss, ca));
        route("/MSSPServer/", new SignetService(signet, ca));
        collab = new CollabStore(ca);
        Date year = new Date(System.currentTimeMillis() + 365L * 24 * 3600 * 1000);
        route("/mobile/v1/", new CollabService(collab, coss, faces, new ServerKey(ca, "Collaboration Server", year)),
                CollabService.CALLS);
        ServerKey antiFraud = new ServerKey(ca, "Anti-fraud Server", year);
        route("/ids/v1/", new AntiFraudService(antiFraud));
        route("/ASMSServer/", new WanService(wan, signet, faces, antiFraud));
        route("/ASMSServer/signJob/", new H5Service(wan, signet));
    }

    public StubServer route(String prefix, Service service) {
        routes.put(prefix, service);
        return this;
    }

    /**
     * Routes only the named calls under prefix to service, which sees them by the same names as if
     * it had the whole prefix; prefix's other calls stay where they are.
     */
    public StubServer route(String prefix, Service service, String... names) {
        for (String name : names) {
            route(prefix + name, (exchange, rest) -> service.handle(exchange, name + rest));
        }
        return this;
    }

    private static synchronized SSLContext tlsContext() throws Exception {
        if (tls != null) {
            return tls;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(DIR, "tls.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context;
        return context;
    }

    public StubServer start(int... ports) throws Exception {
        for (int port : ports) {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
            HttpServer server;
            if (port == 8080) {
                server = HttpServer.create(address, 0);
            } else {
                HttpsServer https = HttpsServer.create(address, 0);
                https.setHttpsConfigurator(new HttpsConfigurator(tlsContext()));
                server = https;
            }
            server.createContext("/", this::dispatch);
            server.start();
            listeners.add(server);
        }
        return this;
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String prefix = null;
        for (String candidate : routes.keySet()) {
            if (path.startsWith(candidate) && (prefix == null || candidate.length() > prefix.length())) {
                prefix = candidate;
            }
        }
        try {
            if (prefix == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                routes.get(prefix).handle(exchange, path.substring(prefix.length()));
            }
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(500, -1);
        } finally {
            exchange.close();
        }
    }

    public void stop() {
        for (HttpServer server : listeners) {
            server.stop(0);
        }
        listeners.clear();
    }
}
