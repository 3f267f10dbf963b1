/*
 * Decodes a binary token into named entities and exposes them through typed getters. parse reads
 * one version byte, accepts only values 1 to 3, then walks header-and-body entries, picks an
 * entity parser by tag, and stores the result in the entities map under the tag's name. It also
 * records which kind of device id it saw. Each getter looks up a fixed name through
 * getOptionalEntity, which returns a shared placeholder when the name is absent. A missing entry
 * or a failed cast turns into a default value instead of an exception. Getters only see data after
 * parse has run on the same instance.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.apache.log4j.Logger;
import zalvevik.external.org.json.simple.JSONObject;

import java.io.ByteArrayInputStream;
import java.util.HashMap;
import java.util.Map;

public class EversafeCertInfoDecoder implements EversafeCertInfo {

    final static String TAG = EversafeCertInfoDecoder.class.getSimpleName() + ": ";
    final static Logger logger = Logger.getLogger(EversafeCertInfoDecoder.class);

    public static final int VERSION = 0x01;
    public static final int VERSION_2 = 0x02;
    public static final int VERSION_3 = 0x03;

    /**
     * Stays 0 until parse accepts a version byte, and is still 0 after a rejected version.
     */
    public int tokenVersion = 0;
    /**
     * Null until a device-id entry is decoded; when both an Android and an iOS id appear, the
     * later entry in the token wins.
     */
    public String deviceType = null;

    // Entities without a string value are not stored
    HashMap<String, Entity> entities = new HashMap<String, Entity>() {
        @Override
        public Entity put(String key, Entity value) {
            if (value == null || value.getString() == null)
                return null;
            else
                return super.put(key, value);
        }
    };

    @Override
    public EversafeCertInfo parse(byte[] data) throws Exception {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        byte[] version = new byte[1];
        byte[] header = new byte[2];

        // On an empty array read returns -1, so the test fails. version[0] is a signed byte, so
        // only 1, 2 and 3 pass. A rejected version returns this with no entities stored.
        if ((bais.read(version) == version.length) && (1 <= version[0] && 3 >= version[0])) {

            tokenVersion = version[0];

            try {
                logger.debug("token length:" + data.length);
            } catch (Exception e) {
            }

            // Each entry: code byte (high bit = trimmable), length byte, body
            while ((bais.read(header)) == header.length) {
                // Example: header byte 0x85 gives code 5 with trimmable true; 0x05 gives the same
                // code with trimmable false.
                int code = header[0] & 0x7f;
                boolean trimmable = (header[0] & 0x80) != 0;
                // The length byte is unsigned, so bodies of 128 to 255 bytes are read whole.
                int length = header[1] & 0xff;

                // The mask keeps length in 0..255, so this only catches 0. The encoder writes 0
                // for an entity whose body is null or empty, so the entry is skipped and the next
                // header is read at once.
                if (length <= 0) {
                    continue;
                }

                byte[] body = new byte[length];

                // A short body means the stream ended mid-entry. The loop stops, and entries
                // already stored are kept.
                if ((bais.read(body)) == body.length) {

                    // Codes without a case fall to default; their body has already been consumed,
                    // so parsing continues cleanly with the next header.
                    Tag tag = Tag.get(code);
                    switch (tag) {
                        case e_sessionId:
                            entities.put(tag.name, (new UUIDStringEntity()).lowerCaseEnable(true).parse(body));
                            // If the map's put dropped the entity, this lookup returns the
                            // placeholder, whose getString is null, so the log shows "null" rather
                            // than throwing.
                            logger.debug("e_sessionId:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_sessionToken:
                            entities.put(tag.name, (new UUIDStringEntity()).lowerCaseEnable(true).parse(body));
                            logger.debug("e_sessionToken exist");
                            break;
                        case e_registrationCode:
                            // Version 1 tokens carry the registration code as a UUID; other
                            // accepted versions carry it as a byte string.
                            if (tokenVersion == VERSION) {
                                entities.put(tag.name, (new UUIDStringEntity()).lowerCaseEnable(true).parse(body));
                            } else if (tokenVersion >= VERSION_2 || tokenVersion <= VERSION_3) {
                                entities.put(tag.name, (new ByteStringEntity()).parse(body));
                            }
                            logger.debug("e_registrationCode:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_android_deviceId:
                            // The trimmable flag from the code byte's high bit goes to the hex
                            // parser; the encoder sets it when it padded an odd-length id with a
                            // leading zero.
                            entities.put(tag.name, (new HexStringEntity()).trimmable(trimmable).lowerCaseEnable(true).parse(body));
                            this.deviceType = "Android";
                            logger.debug("e_android_deviceId:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_ios_deviceId:
                            entities.put(tag.name, (new UUIDStringEntity()).lowerCaseEnable(false).parse(body));
                            this.deviceType = "iOS";
                            logger.debug("e_ios_deviceId:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_encrytpionInfo:
                            // The two bytes are stored under fixed names, not the tag name, for
                            // the key-version and key-index getters. A one-byte body makes body[1]
                            // throw out of parse.
                            entities.put("encKey_version", (new ByteIntEntity()).parse_byte(body[0]));
                            entities.put("encKey_index", (new ByteIntEntity()).parse_byte(body[1]));

                            break;
                        case e_tokenType:
                            entities.put(tag.name, (new TokenTypeEntity()).parse(body));
                            logger.debug("e_tokenType:" + getOptionalEntity(tag.name).getString());
                            break;

                        case e_dependentInfo:
                            entities.put(tag.name, (new ByteStringEntity()).parse(body));
                            logger.debug("e_dependentInfo:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_ios_bundle_executable_digest:
                            entities.put(tag.name, (new ByteStringEntity()).parse(body));
                            logger.debug("e_ios_bundle_executable_digest:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_android_package_digest:
                            entities.put(tag.name, (new ByteStringEntity()).parse(body));
                            try {
                                logger.debug("e_android_package_digest:" + getOptionalEntity(tag.name).getString());
                            } catch (Exception e) {
                                logger.debug("e_android_package_digest log debug e : " + e.getMessage());
                            }
                            break;

                        case e_android_signature_digest:
                            entities.put(tag.name, (new ByteStringEntity()).parse(body));
                            logger.debug("e_android_signature_digest exist");
                            break;
                        case e_ios_is_app_store_app:
                            entities.put(tag.name, (new ByteIntEntity()).parse(body));
                            logger.debug("e_ios_is_app_store_app:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_threats:
                            entities.put(tag.name, (new ThreatBitmapEntity()).parse(body));
                            break;
                        case e_status:
                            entities.put(tag.name, (new StatusEntity()).parse(body));
                            logger.debug("e_status:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_otp:
                            entities.put(tag.name, (new ByteStringEntity()).parse(body));
                            logger.debug("e_otp exist");
                            break;
                        case e_otpTime:
                            entities.put(tag.name, (new ByteStringEntity()).parse(body));
                            logger.debug("e_otpTime:" + getOptionalEntity(tag.name).getString());
                            break;
                        case e_encryptionKey:
                            entities.put(tag.name, (new ByteArrayEntity()).parse(body));
                            logger.debug("e_encryptionKey exist");
                            break;
                        case e_ios_encryption_info_hash:
                            entities.put(tag.name, (new iOSEncryptionInfoEntity()).parse(body));
                            logger.debug("e_ios_encryption_info_hash:" + getOptionalEntity(tag.name).getString());
                            break;
                        default:
                            break;
                    }
                } else {
                    break;
                }
            }

            return this;
        }

        return this;
    }

    @Override
    public int getVersionCode() {
        return tokenVersion;
    }

    @Override
    public String getDeviceType() {
        return this.deviceType;
    }

    @Override
    public String toString() {

        StringBuffer sb = new StringBuffer();

        // Entries come out in HashMap order, not token order. No value has a null string, because
        // the map's put rejects those.
        for (Map.Entry<String, Entity> entry : entities.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue().getString());
            sb.append("\r\n");
        }

        return sb.toString();
    }

    @Override
    public String getRegistrationCode() {
        try {
            // The name must equal the tag name parse stored it under; a missing entry yields the
            // placeholder, whose getString returns null.
            return getOptionalEntity("registrationCode").getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getDeviceId() {
        try {
            return getOptionalEntity("deviceId").getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Status getStatus() {
        try {
            // When absent, casting the placeholder throws ClassCastException, which is caught, so
            // the result is INVALID.
            StatusEntity statusEntity = (StatusEntity) getOptionalEntity("status");
            return statusEntity.status;
        } catch (Exception e) {
            return Status.INVALID;
        }
    }

    @Override
    public String getDependentInfo() {
        try {
            return getOptionalEntity("dependentInfo").getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getBundleExecutableDigest(){
        try{
            return getOptionalEntity("bundleExecutableDigest").getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean getIsAppStoreApp() {
        try {
            // The placeholder is a single shared instance, so an identity check detects absence.
            if (getOptionalEntity("isAppStoreApp") == nullEntity) {
                return false;
            }
            ByteIntEntity byteIntEntity = (ByteIntEntity) getOptionalEntity("isAppStoreApp");
            if (byteIntEntity == null) {
                return false;
            }

            int isAppStoreApp = byteIntEntity.getByteInt();
            // Only a stored value of exactly 1 counts as true; 0, 2 or any other value gives
            // false.
            if (isAppStoreApp != 1) {
                return false;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public String getPackageDigest(){
        try{
            return getOptionalEntity("packageDigest").getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getSignatureDigest(){
        try{
            return getOptionalEntity("signatureDigest").getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean hasThreats() {
        try {
            // An absent entry makes the cast throw, so the result is false.
            ThreatBitmapEntity threatBitmapEntity = (ThreatBitmapEntity) getOptionalEntity("threats");
            return threatBitmapEntity.hasThreats();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean hasThreat(ThreatType threatType) {
        try {
            ThreatBitmapEntity threatBitmapEntity = (ThreatBitmapEntity) getOptionalEntity("threats");
            return threatBitmapEntity.hasThreat(threatType);
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public ThreatBitmapEntity getThreats() {
        try {
            // The cast fails on the placeholder, so callers get null when no threats entry was
            // decoded.
            return (ThreatBitmapEntity) getOptionalEntity("threats");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * A shared sentinel returned for absent names. Its null string makes string getters return
     * null, and the map's put would never store it.
     */
    private static final Entity nullEntity = new Entity() {

        @Override
        public Entity parse(byte[] data) {
            return this;
        }

        @Override
        public String getString() {
            return null;
        }

    };

    @Override
    public Entity getOptionalEntity(
            String name) {

        // Stored values are never null, because put drops them, so a hit here always returns a
        // real entity.
        if (entities.containsKey(name)) {
            return entities.get(name);
        }

        return nullEntity;
    }

    @Override
    public boolean hasOptionalEntity(String name) {
        // True only for entities whose string value was non-null when parse stored them.
        return entities.containsKey(name);
    }

    @Override
    public int getEncryptionKeyVersion() {
        try {
            // Returns -1 when the encryption-info entry was absent, because the placeholder cast
            // fails.
            ByteIntEntity byteIntEntity = (ByteIntEntity) getOptionalEntity("encKey_version");
            return byteIntEntity.getByteInt();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public int getEncryptionKeyIndex() {
        try {
            ByteIntEntity byteIntEntity = (ByteIntEntity) getOptionalEntity("encKey_index");
            return byteIntEntity.getByteInt();
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public TokenType getTokenType() {
        try {
            TokenTypeEntity tokenTypeEntity = (TokenTypeEntity) getOptionalEntity("tokenType");
            return tokenTypeEntity.tokenType;
        } catch (Exception e) {
            return TokenType.UNKNOWN;
        }
    }

    @Override
    public String getOtp() {
        try {
            return getOptionalEntity("otp").getString();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Long getOtpTime() {
        try {
            // Example: a stored "42" returns 42L. A missing entry leaves 0. A non-numeric string
            // throws NumberFormatException, which the catch turns into 0.
            Long otpTime = 0L;
            String otpTimeStr = getOptionalEntity("otpTime").getString();
            if(otpTimeStr != null){
                otpTime = Long.parseLong(otpTimeStr);
            }
            return otpTime;
        } catch (Exception e) {
            return 0L;
        }
    }

    @Override
    public byte[] getEncryptionKey() {
        try {
            ByteArrayEntity byteArrayEntity = (ByteArrayEntity) getOptionalEntity("encryptionKey");
            return byteArrayEntity.getByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public JSONObject getIosEncryptionInfoHash() {
        try {
            // Checking the placeholder first returns null without relying on the cast failing.
            if (getOptionalEntity("iOSEncryptionInfoHash") == nullEntity) {
                return null;
            }
            iOSEncryptionInfoEntity encryptionInfoEntity = (iOSEncryptionInfoEntity)getOptionalEntity("iOSEncryptionInfoHash");
            return encryptionInfoEntity.getObject();
        } catch (Exception e) {
            return null;
        }
    }
}
