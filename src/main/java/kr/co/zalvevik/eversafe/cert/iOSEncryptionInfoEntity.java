/*
 * Parses the body as UTF-8 JSON text. A parse failure leaves object null rather than throwing, and
 * so does valid JSON that is not an object.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

import java.nio.charset.StandardCharsets;

/** UTF-8 JSON object : {"cpu type": ["hash", ...]} */
public class iOSEncryptionInfoEntity implements EversafeCertInfo.Entity {
    JSONObject object = null;

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        try {
            // A JSON array fails the cast, and the catch handles that ClassCastException too.
            object = (JSONObject) new JSONParser().parse(new String(data, StandardCharsets.UTF_8));
        } catch (Exception e) {
            object = null;
        }
        return this;
    }

    public JSONObject getObject() {
        return object;
    }

    @Override
    public String getString() {
        // The text is serialized again from the map, so key order and spacing may differ from the
        // original body.
        return object == null ? null : object.toJSONString();
    }
}
