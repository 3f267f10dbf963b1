/*
 * Holds a two-byte threat bitmap and tests ThreatType bits against it. A body of any other length
 * leaves bitmap null, and then no threat is reported.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.apache.commons.codec.binary.Hex;

/** 2 byte threat bitmap : 0xff 보다 큰 코드는 첫 byte 에 상위 byte 로, 나머지는 둘째 byte 에 */
public class ThreatBitmapEntity implements EversafeCertInfo.Entity {
    byte[] bitmap = null;

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        if (data.length == 2) {
            bitmap = data.clone();
        }
        return this;
    }

    public boolean hasThreats() {
        return bitmap != null && (bitmap[0] != 0 || bitmap[1] != 0);
    }

    public boolean hasThreat(EversafeCertInfo.ThreatType threatType) {
        if (bitmap == null) return false;
        int code = threatType.code;
        // REMOTE_CONTROL 0x0100 shifts to 0x01 and is tested in bitmap[0]. ROOTING 0x01 is tested
        // directly in bitmap[1].
        if (code > 0xff) return (bitmap[0] & (code >> 8) & 0xff) != 0;
        return (bitmap[1] & code) != 0;
    }

    @Override
    public String getString() {
        return bitmap == null ? null : Hex.encodeHexString(bitmap);
    }
}
