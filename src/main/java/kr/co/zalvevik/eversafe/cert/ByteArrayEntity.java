/*
 * Keeps an entry body as raw bytes; getString renders them as Base64.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.apache.commons.codec.binary.Base64;

/** body 그대로의 bytes */
public class ByteArrayEntity implements EversafeCertInfo.Entity {
    byte[] value = null;

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        // Copied so later changes to the caller's buffer do not alter the stored value.
        value = data.clone();
        return this;
    }

    public byte[] getByteArray() {
        return value;
    }

    @Override
    public String getString() {
        return value == null ? null : Base64.encodeBase64String(value);
    }
}
