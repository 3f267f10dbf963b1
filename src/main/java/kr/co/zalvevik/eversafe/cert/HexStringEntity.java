/*
 * Renders entry bytes as hex, lower case unless turned off. For trimmable entries it drops one
 * leading '0'.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.apache.commons.codec.binary.Hex;

/** bytes 를 hex 문자열로. trimmable 이면 encoder 가 홀수 길이 때문에 앞에 붙인 '0' 을 뗀다. */
public class HexStringEntity implements EversafeCertInfo.Entity {
    String value = null;
    boolean trimmable = false;
    boolean lowerCase = true;

    public HexStringEntity trimmable(boolean trimmable) {
        this.trimmable = trimmable;
        return this;
    }

    public HexStringEntity lowerCaseEnable(boolean lowerCase) {
        this.lowerCase = lowerCase;
        return this;
    }

    @Override
    public EversafeCertInfo.Entity parse(byte[] data) {
        String hex = Hex.encodeHexString(data, lowerCase);
        // Bytes 0A BC give "0abc", trimmed to "abc". Byte 1A gives "1a", unchanged. Only one
        // character is removed, so "00ff" becomes "0ff".
        if (trimmable && hex.startsWith("0")) {
            hex = hex.substring(1);
        }
        value = hex;
        return this;
    }

    @Override
    public String getString() {
        return value;
    }
}
