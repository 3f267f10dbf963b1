/*
 * Decodes an entry body as UTF-8 text; getString returns null until parse has run.
 */
package kr.co.zalvevik.eversafe.cert;

import java.nio.charset.StandardCharsets;

/** UTF-8 문자열 */
public class ByteStringEntity implements EversafeCertInfo.Entity {
    String value = null;

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        // Malformed UTF-8 sequences are replaced rather than rejected.
        value = new String(data, StandardCharsets.UTF_8);
        return this;
    }

    @Override
    public String getString() {
        return value;
    }
}
