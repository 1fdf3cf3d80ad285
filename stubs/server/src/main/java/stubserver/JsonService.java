// Part of the stand-in server (stubs/server): the base of the back ends it stands in for that take JSON POST
// bodies (COSS, collaboration, anti-fraud, WAN, H5), with the JSON helpers the Signet service shares.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A service taking JSON POST bodies and answering {"status": .., "message": .., "data": ..}.
 */
public abstract class JsonService implements Service {

    @Override
    public void handle(HttpExchange exchange, String name) throws Exception {
        JsonObject body = JsonParser.parseReader(
                new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
        send(exchange, call(name, body));
    }

    /**
     * Answers reply as JSON, or 404 when it is null.
     */
    static void send(HttpExchange exchange, JsonObject reply) throws IOException {
        if (reply == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /**
     * @return the reply, or null for a call the service does not have (answered 404)
     */
    protected abstract JsonObject call(String name, JsonObject body) throws Exception;

    protected static JsonObject reply(int status, String message, JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    protected static JsonObject ok(JsonElement data) {
        return reply(200, "成功", data);
    }

    protected static JsonObject fail(int status, String message) {
        return reply(status, message, null);
    }

    /**
     * @return the string member, or "" when absent
     */
    protected static String str(JsonObject object, String key) {
        JsonElement element = object.get(key);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }

    protected static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    protected static byte[] unb64(String text) {
        return Base64.getDecoder().decode(text);
    }
}
