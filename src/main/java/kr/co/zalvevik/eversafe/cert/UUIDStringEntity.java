/*
 * Formats a 16-byte body as a UUID string. Any other length leaves the value null.
 */
package kr.co.zalvevik.eversafe.cert;

import java.nio.ByteBuffer;
import java.util.UUID;

/** 16 byte UUID (big-endian) */
public class UUIDStringEntity implements EversafeCertInfo.Entity {
    String value = null;
    boolean lowerCase = true;

    public UUIDStringEntity lowerCaseEnable(boolean lowerCase) {
        this.lowerCase = lowerCase;
        return this;
    }

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        if (data.length == 16) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            // The two getLong calls read bytes 0 to 7 and then 8 to 15, big-endian. toString is
            // lower case, so the result is upper-cased only when lowerCase is false.
            String uuid = new UUID(buffer.getLong(), buffer.getLong()).toString();
            value = lowerCase ? uuid : uuid.toUpperCase();
        }
        return this;
    }

    @Override
    public String getString() {
        return value;
    }
}
