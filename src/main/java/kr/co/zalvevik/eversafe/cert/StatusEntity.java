/*
 * Reads the first body byte as a Status code. Unknown codes become INVALID, and getString gives
 * the enum name.
 */
package kr.co.zalvevik.eversafe.cert;

/** 1 byte Status 코드 */
public class StatusEntity implements EversafeCertInfo.Entity {
    EversafeCertInfo.Status status = null;

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        // Empty data throws ArrayIndexOutOfBoundsException.
        status = EversafeCertInfo.Status.get(data[0] & 0xff);
        return this;
    }

    @Override
    public String getString() {
        return status == null ? null : status.name();
    }
}
