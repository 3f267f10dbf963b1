/*
 * Turns a Base64 token string into an EversafeCertInfo after quick checks. Anything it rejects
 * yields null rather than an exception.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.apache.commons.codec.binary.Base64;
import zalvevik.external.org.apache.log4j.Logger;

/**
 * Base64 토큰 문자열을 EversafeCertInfo 로 읽는다.
 */
public class EversafeCertFactory {
    final static String TAG = EversafeCertFactory.class.getSimpleName() + ": ";
    final static Logger logger = Logger.getLogger(EversafeCertFactory.class);

    /**
     * @return null : 빈 입력, Base64 가 아닌 입력, version byte 가 1 ~ 3 이 아닌 토큰
     */
    public EversafeCertInfo getEversafeCertInfo(String certInfo) {
        try {
            // Null is treated like an empty string and rejected on the next line.
            String text = certInfo == null ? "" : certInfo.trim();
            if (text.length() == 0 || !Base64.isBase64(text)) {
                return null;
            }
            byte[] data = Base64.decodeBase64(text);
            // The first byte is compared as a signed byte, so 0x80 and above is negative and falls
            // below the range.
            if (data.length == 0 || data[0] < EversafeCertInfoDecoder.VERSION || data[0] > EversafeCertInfoDecoder.VERSION_3) {
                return null;
            }
            return new EversafeCertInfoDecoder().parse(data);
        } catch (Exception e) {
            logger.warn(TAG + "parse exception: " + e.getMessage());
            return null;
        }
    }
}
