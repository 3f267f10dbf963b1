/*
 * Reads one byte as an unsigned int from 0 to 255. -1 means not parsed yet, and getString reports
 * it as null.
 */
package kr.co.zalvevik.eversafe.cert;

/** 1 byte 정수 (0 ~ 255) */
public class ByteIntEntity implements EversafeCertInfo.Entity {
    int value = -1;

    public EversafeCertInfo.Entity parse_byte(byte data) {
        // The mask turns byte 0xFF into 255 instead of -1.
        value = data & 0xff;
        return this;
    }

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        // Empty data throws ArrayIndexOutOfBoundsException.
        return parse_byte(data[0]);
    }

    public int getByteInt() {
        return value;
    }

    @Override
    public String getString() {
        return value < 0 ? null : String.valueOf(value);
    }
}
