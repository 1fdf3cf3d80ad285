// Part of the stand-in server (stubs/server): stands in for the anti-fraud service .../ids/v1 (its
// server certificate, for which the WAN real-name check's face data is enveloped).
package stubserver;

import com.google.gson.JsonObject;

/**
 * anti/getAppCert: {"status": 200, "message": .., "data": {"cert": the key's certificate}}.
 */
public class AntiFraudService extends JsonService {

    private final ServerKey key;

    public AntiFraudService(ServerKey key) {
        this.key = key;
    }

    @Override
    protected JsonObject call(String name, JsonObject body) {
        if (!name.equals("anti/getAppCert")) {
            return null;
        }
        JsonObject data = new JsonObject();
        data.addProperty("cert", key.cert);
        return ok(data);
    }
}
