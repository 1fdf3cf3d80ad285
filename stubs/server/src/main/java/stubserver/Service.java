// Part of the stand-in server (stubs/server) that stands in for the app's back ends in tests.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

/**
 * One back-end service, reached by a path prefix (StubServer.route).
 */
public interface Service {
    /**
     * @param name the request path after the service's prefix, e.g. "regwithauthcode"
     */
    void handle(HttpExchange exchange, String name) throws Exception;
}
