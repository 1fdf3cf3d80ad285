// Part of the stand-in server (stubs/server): one back end it stands in for, reached by a path prefix.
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
