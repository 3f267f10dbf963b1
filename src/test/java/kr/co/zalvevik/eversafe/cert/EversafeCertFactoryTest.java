/*
 * Round-trips tokens through EversafeCertInfoEncoder and getEversafeCertInfo. v1 tokens are built
 * from the entity factories, and other versions come from TestSupport.token with raw tagged
 * entries. Each field is then read back. Malformed input must come back as null rather than throw.
 */
package kr.co.zalvevik.eversafe.cert;

import org.junit.Test;

import kr.co.zalvevik.eversafe.TestSupport;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Tag;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.ThreatType;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder.EntityFactory;

import static org.junit.Assert.*;

public class EversafeCertFactoryTest {
    /**
     * JUnit 4 builds a fresh test instance for each test method, so each test gets its own
     * factory.
     */
    final EversafeCertFactory factory = new EversafeCertFactory();

    @Test
    public void encodedTokenReadsBack() {
        // The encoder is never given a version or device type here, yet the test expects 1 and
        // "Android" back from this encoding path.
        String token = new EversafeCertInfoEncoder()
                .put(EntityFactory.createRegistrationCodeEntity(TestSupport.APP))
                .put(EntityFactory.createDeviceIdEntity("abc"))
                .put(EntityFactory.createSessionIdEntity(TestSupport.SESSION))
                .put(EntityFactory.createSessionTokenEntity(TestSupport.SESSION_TOKEN))
                .put(Status.EMERGENCY)
                .put(new String[]{"rooting", "remote_control"})
                .toBase64String();

        EversafeCertInfo info = factory.getEversafeCertInfo(token);
        // Each getter below reads one tag from the token.
        assertEquals(1, info.getVersionCode());
        assertEquals(TestSupport.APP, info.getRegistrationCode());
        assertEquals("abc", info.getDeviceId());
        assertEquals("Android", info.getDeviceType());
        assertEquals(TestSupport.SESSION, info.getOptionalEntity("sessionId").getString());
        assertEquals(TestSupport.SESSION_TOKEN, info.getOptionalEntity("sessionToken").getString());
        assertEquals(Status.EMERGENCY, info.getStatus());
        // Threats go in as strings and come back as ThreatType values; an unlisted threat such as
        // DEBUGGING must read as absent.
        assertTrue(info.hasThreat(ThreatType.ROOTING));
        assertTrue(info.hasThreat(ThreatType.REMOTE_CONTROL));
        assertFalse(info.hasThreat(ThreatType.DEBUGGING));
    }

    @Test
    public void notATokenGivesNull() {
        // Non-Base64 text, null, empty, and a short Base64 string each have to give null.
        assertNull(factory.getEversafeCertInfo("this is not a token!"));
        assertNull(factory.getEversafeCertInfo(null));
        assertNull(factory.getEversafeCertInfo(""));
        assertNull(factory.getEversafeCertInfo("BAEB")); // version byte 4
    }

    @Test
    public void laterVersionsReadTheirOwnBodies() throws Exception {
        // Builds a JSON string of exactly 200 characters: the 10-character prefix, x padding up to
        // length 198, then the 2 closing characters.
        StringBuilder dependentInfo = new StringBuilder("{\"build\":\"");
        while (dependentInfo.length() < 198) dependentInfo.append('x');
        dependentInfo.append("\"}");
        // A version 3 token made of raw tag entries in a chosen order, including a tag the parser
        // has no field for.
        EversafeCertInfo info = factory.getEversafeCertInfo(TestSupport.token(3, new EversafeCertInfoEncoder()
                .put(TestSupport.entry(Tag.e_dependentInfo, dependentInfo.toString()))
                .put(TestSupport.entry(Tag.e_registrationCode, "LITE-APP-0001"))
                .put(TestSupport.entry(Tag.e_unknown, new byte[]{7, 7, 7}))
                .put(TestSupport.entry(Tag.e_ios_deviceId, new byte[16]))
                .put(TestSupport.entry(Tag.e_otp, "123456"))
                .put(TestSupport.entry(Tag.e_otpTime, "1700000000000"))
                .put(TestSupport.entry(Tag.e_encrytpionInfo, new byte[]{1, 2}))
                .put(TestSupport.entry(Tag.e_status, new byte[]{(byte) 0x7f}))));

        // A non-null result with all later entries read shows the three-byte unknown entry was
        // skipped, not fatal.
        assertEquals(3, info.getVersionCode());
        assertEquals(dependentInfo.toString(), info.getDependentInfo());
        assertEquals("LITE-APP-0001", info.getRegistrationCode());
        assertEquals("iOS", info.getDeviceType());
        // The 16 bytes of the iOS device id come back as 32 hex digits in 8-4-4-4-12 groups, and
        // their tag also sets the device type to "iOS".
        assertEquals("00000000-0000-0000-0000-000000000000", info.getDeviceId());
        assertEquals("123456", info.getOtp());
        // The OTP time goes in as decimal text and comes back as a Long.
        assertEquals(Long.valueOf(1700000000000L), info.getOtpTime());
        // The two encryption-info bytes {1, 2} read as key version 1 and key index 2. No key entry
        // is present, so getEncryptionKey is null.
        assertEquals(1, info.getEncryptionKeyVersion());
        assertEquals(2, info.getEncryptionKeyIndex());
        // The status byte 0x7f is expected to read as Status.INVALID.
        assertEquals(Status.INVALID, info.getStatus());
        assertNull(info.getEncryptionKey());
    }
}
