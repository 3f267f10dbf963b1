/*
 * Builds a binary token from typed entities, using the layout the decoder reads. Callers add
 * entities through put or the EntityFactory helpers. They are held in a map keyed by tag, so each
 * tag appears at most once, in the order it was first added. toByteArray runs the optional
 * completion callback first. It then writes version byte 1 and, for each entity, its tag code, a
 * length byte and the body; toBase64String encodes that output.
 */
package kr.co.zalvevik.eversafe.cert;

import zalvevik.external.org.apache.commons.codec.binary.Base64;
import zalvevik.external.org.apache.commons.codec.binary.Hex;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Tag;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.ThreatType;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

public class EversafeCertInfoEncoder {

    public static interface Entity {
        Tag getTag();
        byte[] toByteArray();
    }

    abstract static class BaseEntity implements Entity {
        Tag tag;
        BaseEntity(Tag tag) {
            this.tag = tag;
        }
        @Override public Tag getTag() {
            return tag;
        }
    }

    /**
     * Uppercase letters are in no group's character class, so an uppercase UUID fails validation
     * and yields a null body.
     */
    final static Pattern uuidPattern = Pattern.compile("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f\u200c\u200b]{4}-[0-9a-f]{12}$");

    public static class UUIDEntity extends BaseEntity {
        String uuidString;

        UUIDEntity(Tag tag, String uuidString) {
            super(tag);
            this.uuidString = uuidString;
        }

        /**
         * A null string makes matcher throw; the catch turns that into false.
         */
        protected boolean isValidUUID(String uuidString) {
            try {
                return uuidPattern.matcher(uuidString).matches();
            } catch(Exception e) {}
            return false;
        }

        @Override
        public byte[] toByteArray() {
            try {
                // Example: "00000000-0000-0000-0000-000000000001" passes and becomes 15 zero bytes
                // followed by 0x01, most significant half first.
                if (!isValidUUID(uuidString)) return null;

                UUID uuid = UUID.fromString(uuidString);
                ByteBuffer byteBuffer = ByteBuffer.wrap(new byte[16]);
                byteBuffer.putLong(uuid.getMostSignificantBits());
                byteBuffer.putLong(uuid.getLeastSignificantBits());

                return byteBuffer.array();
            } catch(Exception e) {}
            return null;
        }
    }

    public static class HexStringEntity extends BaseEntity {
        String hexString;

        HexStringEntity(Tag tag, String hexString) {
            super(tag);
            this.hexString = hexString;
        }

        @Override
        public byte[] toByteArray() {
            try {
                // Odd-length or non-hex input throws inside decodeHex, giving null, which
                // toByteArray of the encoder writes as a zero length.
                return Hex.decodeHex(hexString.toCharArray());
            } catch(Exception e) {}
            return null;
        }

    }

    public static class AndroidDeviceIdEntity extends BaseEntity {
        String hexString;

        // Odd-length ids are padded with a leading '0' and marked trimmable
        AndroidDeviceIdEntity(String hexString) {
            // length() runs here, so the id must be non-null. Example: "abcd" keeps the plain tag,
            // while "abc" takes the trimmable tag.
            super( (hexString.length() % 2 == 0) ? Tag.e_android_deviceId : Tag.e_android_deviceId_trimmable );
            this.hexString = hexString;
        }

        @Override
        public byte[] toByteArray() {
            try {
                String value = hexString;
                if (getTag() == Tag.e_android_deviceId_trimmable) {
                    // Example: "abc" becomes "0abc" and decodes to bytes 0x0a 0xbc; without the
                    // pad, decodeHex would reject the odd length.
                    value = "0" + hexString;
                }
                return Hex.decodeHex(value.toCharArray());
            } catch(Exception e) {}
            return null;
        }


    }

    public static class StatusEntity extends BaseEntity {
        int status;
        StatusEntity(Status status) {
            super(Tag.e_status);
            // The cast in toByteArray keeps only the low 8 bits of this code.
            this.status = status.code;
        }

        @Override
        public byte[] toByteArray() {
            return new byte[] {
                    (byte) status,
            };
        }
    }

    public static class ThreatBitmapEntity extends BaseEntity {
        byte[] bitmap = {0x00, 0x00};
        ThreatBitmapEntity(String[] threats) {
            super(Tag.e_threats);

            for (String x : threats) {
                try {
                    // Example: code 0x0100 sets 0x01 in bitmap[0], while code 0x04 sets 0x04 in
                    // bitmap[1]; a name whose lookup throws is skipped.
                    int code = ThreatType.get(x).code;
                    if (code > 0xff) bitmap[0] |= (byte) ((code >> 8) & 0xff);
                    else bitmap[1] |= (byte) (code & 0xff);
                } catch(Exception e) {}
            }
        }

        @Override
        public byte[] toByteArray() {
            return bitmap;
        }
    }

    public static class EntityFactory {
        public static Entity createRegistrationCodeEntity(String uuidString) {
            return new UUIDEntity(Tag.e_registrationCode, uuidString);
        }

        public static Entity createDeviceIdEntity(String hexString) {
            return new AndroidDeviceIdEntity(hexString);
        }

        public static Entity createSessionIdEntity(String uuidString) {
            return new UUIDEntity(Tag.e_sessionId, uuidString);
        }

        public static Entity createSessionTokenEntity(String uuidString) {
            return new UUIDEntity(Tag.e_sessionToken, uuidString);
        }

        public static StatusEntity createStatusEntity(Status status) {
            return new StatusEntity(status);
        }
        public static ThreatBitmapEntity createThreatBitmapEntity(String[] threats) {
            return new ThreatBitmapEntity(threats);
        }
        public static Entity createSignatureEntity(String hexString) {
            return new HexStringEntity(Tag.e_signature, hexString);
        }
        public static Entity createRandomEntity(String hexString) {
            return new HexStringEntity(Tag.e_random, hexString);
        }

    }

    public static final int VERSION = 0x01;

    /**
     * Insertion order fixes the output order. Putting an existing tag again replaces its entity
     * but keeps its original position, and a null entity is ignored.
     */
    LinkedHashMap<Tag, Entity> entities = new LinkedHashMap<Tag, Entity>() {
        @Override
        public Entity put(Tag key, Entity entity) {
            if (entity == null)
                return null;
            else return super.put(key, entity);
        }
    };

    public static interface OnCompleteCallbackListener {
        public void onCompleted();
    }

    private OnCompleteCallbackListener completeCallbackListener;

    public void setOnCompleteCallbackListener(OnCompleteCallbackListener completeCallbackListener) {
        this.completeCallbackListener = completeCallbackListener;
    }

    /**
     * The key comes from the entity itself, so a second entity with the same tag replaces the
     * first.
     */
    public EversafeCertInfoEncoder put(Entity entity) {
        entities.put(entity.getTag(), entity);
        return this;
    }
    public EversafeCertInfoEncoder put(Status status) {
        put(EntityFactory.createStatusEntity(status));
        return this;
    }

    public EversafeCertInfoEncoder put(String[] threats) {
        put(EntityFactory.createThreatBitmapEntity(threats));
        return this;
    }

    public byte[] toByteArray() {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            // The callback runs before any byte is written, so entities it puts on this encoder
            // are included in the output.
            if(completeCallbackListener != null) {
                completeCallbackListener.onCompleted();
            }

            // Always version 1, which the decoder accepts and which makes it read registration
            // codes as UUIDs.
            baos.write(VERSION);

            byte[] data = null;

            for (Map.Entry<Tag, Entity> x: entities.entrySet()) {
                baos.write(x.getKey().code);

                data = x.getValue().toByteArray();
                // A null or empty body still emits its tag with length 0, and the decoder skips
                // such entries.
                if (data == null || data.length == 0) {
                    baos.write(0);
                } else {
                    baos.write(data.length);
                    baos.write(data);
                }
            }

            return baos.toByteArray();
        } catch (Exception e) {}

        return null;
    }

    public String toBase64String() {
        try {
            byte[] bytes = toByteArray();
            return Base64.encodeBase64String(bytes);
        } catch (Exception e) {}
        return null;
    }
}
