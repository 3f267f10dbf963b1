/*
 * Reads the first body byte as a TokenType, mapping unknown codes to UNKNOWN. getString gives the
 * enum name, or null before parse.
 */
package kr.co.zalvevik.eversafe.cert;

/** 1 byte TokenType 코드 */
public class TokenTypeEntity implements EversafeCertInfo.Entity {
    EversafeCertInfo.TokenType tokenType = null;

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        tokenType = EversafeCertInfo.TokenType.get(data[0] & 0xff);
        return this;
    }

    @Override
    public String getString() {
        return tokenType == null ? null : tokenType.name();
    }
}
