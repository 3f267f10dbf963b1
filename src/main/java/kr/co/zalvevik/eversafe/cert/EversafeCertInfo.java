/*
 * Declares the read-only view of a parsed token and the code tables used to decode it. Status,
 * TokenType, ThreatType and Tag map wire codes to enum values. Entity is the contract that each
 * body decoder implements. The code lookups fall back to INVALID, UNKNOWN or e_unknown for unknown
 * codes, so decoding never gets null. ThreatType.get, which looks up by name, does return null.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.json.simple.JSONObject;

/**
 * 보안 토큰 / 암호화 토큰에서 읽은 정보.
 * 토큰 : version byte (1 ~ 3) 다음에 code byte (bit 7 = trimmable), length byte, body 항목들.
 */
public interface EversafeCertInfo {

    enum Status {
        SUCCESS(0), BASIC(1), EMERGENCY(2), TIMEOVER(3), INVALID(4);

        public final int code;

        Status(int code) {
            this.code = code;
        }

        /** 모르는 코드는 INVALID */
        public static Status get(int code) {
            // A linear scan: get(3) gives TIMEOVER, and get(9) gives INVALID.
            for (Status x : values()) {
                if (x.code == code) return x;
            }
            return INVALID;
        }
    }

    enum TokenType {
        UNKNOWN(0), VERIFY(1), ENCRYPTION(2);

        public final int code;

        TokenType(int code) {
            this.code = code;
        }

        public static TokenType get(int code) {
            for (TokenType x : values()) {
                if (x.code == code) return x;
            }
            return UNKNOWN;
        }
    }

    /** threat bitmap 의 bit. 0xff 보다 큰 코드는 bitmap 의 첫 byte 에 들어간다. */
    enum ThreatType {
        ROOTING(0x01), DEBUGGING(0x02), EMULATOR(0x04), HOOKING(0x08), REPACKAGING(0x10),
        /**
         * Codes above 0xff sit in the first bitmap byte: REMOTE_CONTROL 0x0100 is bit 0x01 of byte
         * 0.
         */
        REMOTE_CONTROL(0x0100), SCREEN_CAPTURE(0x0200);

        public final int code;

        ThreatType(int code) {
            this.code = code;
        }

        /** 이름 (대소문자 무시) 으로 찾는다. 없으면 null */
        public static ThreatType get(String name) {
            for (ThreatType x : values()) {
                // "hooking" finds HOOKING. A null name matches nothing, so the result is null.
                if (x.name().equalsIgnoreCase(name)) return x;
            }
            return null;
        }
    }

    enum Tag {
        e_unknown(0x00, "unknown"),
        e_registrationCode(0x01, "registrationCode"),
        e_android_deviceId(0x02, "deviceId"),
        /**
         * 0x82 is 0x02 with bit 7 set, the trimmable flag; both map to the same name "deviceId".
         */
        e_android_deviceId_trimmable(0x82, "deviceId"),
        e_ios_deviceId(0x03, "deviceId"),
        e_sessionId(0x04, "sessionId"),
        e_sessionToken(0x05, "sessionToken"),
        e_status(0x06, "status"),
        e_threats(0x07, "threats"),
        e_signature(0x08, "signature"),
        e_random(0x09, "random"),
        e_encrytpionInfo(0x0A, "encryptionInfo"),
        e_tokenType(0x0B, "tokenType"),
        e_dependentInfo(0x0C, "dependentInfo"),
        e_ios_bundle_executable_digest(0x0D, "bundleExecutableDigest"),
        e_android_package_digest(0x0E, "packageDigest"),
        e_android_signature_digest(0x0F, "signatureDigest"),
        e_ios_is_app_store_app(0x10, "isAppStoreApp"),
        e_otp(0x11, "otp"),
        e_otpTime(0x12, "otpTime"),
        e_encryptionKey(0x13, "encryptionKey"),
        e_ios_encryption_info_hash(0x14, "iOSEncryptionInfoHash");

        public final int code;
        public final String name;

        Tag(int code, String name) {
            this.code = code;
            this.name = name;
        }

        /** 모르는 코드는 e_unknown (null 을 주지 않는다) */
        public static Tag get(int code) {
            // Codes are unique, so the first match is the only one and the order of values() does
            // not matter.
            for (Tag x : values()) {
                if (x.code == code) return x;
            }
            return e_unknown;
        }
    }

    /** 토큰 항목 하나의 body */
    interface Entity {
        /**
         * Implementations return this so callers can chain. Some leave their value null when the
         * body has the wrong length.
         */
        Entity parse(byte[] data) throws Exception;

        String getString();
    }

    EversafeCertInfo parse(byte[] data) throws Exception;

    int getVersionCode();

    String getDeviceType();

    String getRegistrationCode();

    String getDeviceId();

    Status getStatus();

    String getDependentInfo();

    String getBundleExecutableDigest();

    boolean getIsAppStoreApp();

    String getPackageDigest();

    String getSignatureDigest();

    boolean hasThreats();

    boolean hasThreat(ThreatType threatType);

    ThreatBitmapEntity getThreats();

    Entity getOptionalEntity(String name);

    boolean hasOptionalEntity(String name);

    int getEncryptionKeyVersion();

    int getEncryptionKeyIndex();

    TokenType getTokenType();

    String getOtp();

    Long getOtpTime();

    byte[] getEncryptionKey();

    JSONObject getIosEncryptionInfoHash();
}
