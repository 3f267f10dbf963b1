/*
 * Tests a client whose organization id is set to lite, where version 3 tokens carry an OTP and its
 * time instead of a session. Apps come from info files in the apps folder. verify and
 * getEncryptionKey are checked for each rejection message and for a key carried in the token. The
 * stub's data folder is checked to show that no call was made.
 */
package kr.co.zalvevik.eversafe;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Tag;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder.EntityFactory;
import kr.co.zalvevik.eversafe.commons.Otp;

import static kr.co.zalvevik.eversafe.TestSupport.*;
import static org.junit.Assert.*;

/** lite mode: version 3 tokens with an OTP, apps from the apps info folder */
public class LiteModeTest extends WithStandIn {

    @BeforeClass
    public static void start() throws Exception {
        prepare("eversafe.organization_id", "lite");
        client.initialize(base.getPath());
        assertTrue(client.getInitialized());
    }

    /**
     * Builds a token body without session entries; its version byte is set later by token or
     * withOtp.
     */
    static EversafeCertInfoEncoder v3(String code, Status status, String digest) throws Exception {
        return new EversafeCertInfoEncoder()
                .put(entry(Tag.e_registrationCode, code))
                .put(EntityFactory.createDeviceIdEntity("1a2b3c"))
                .put(status)
                .put(entry(Tag.e_android_package_digest, digest));
    }

    static String withOtp(EversafeCertInfoEncoder encoder, long time) throws Exception {
        // The OTP is computed by Otp.at for the given time and sent with that time as a decimal
        // string, so a stale time gives a stale OTP pair.
        return token(3, encoder.put(entry(Tag.e_otp, Otp.at(time))).put(entry(Tag.e_otpTime, String.valueOf(time))));
    }

    static String content(String token) {
        EversafeResponse response = client.verify(token);
        // Joining result and content into one string lets each case be checked with a single
        // assertEquals.
        return response.getResult() + " " + response.getContent();
    }

    @Test
    public void basicTokenWithCurrentOtpPasses() throws Exception {
        assertEquals("true verify OK", content(withOtp(v3(LITE_APP, Status.BASIC, PACKAGE_DIGEST), System.currentTimeMillis())));
    }

    @Test
    public void eachFaultIsRejectedWithItsOwnMessage() throws Exception {
        // old is ten minutes back: 10 * 60 * 1000 ms = 600000 ms, which is expected to fall
        // outside the OTP's accepted window.
        long now = System.currentTimeMillis(), old = now - 10 * 60 * 1000L;
        assertEquals("false invalid token (otp invalid)", content(withOtp(v3(LITE_APP, Status.BASIC, PACKAGE_DIGEST), old)));
        // An OTP with a non-digit character and a current time is also invalid.
        assertEquals("false invalid token (otp invalid)", content(token(3, v3(LITE_APP, Status.BASIC, PACKAGE_DIGEST)
                .put(entry(Tag.e_otp, "12345x")).put(entry(Tag.e_otpTime, String.valueOf(now))))));
        assertEquals("false invalid token (otp is empty)", content(token(3, v3(LITE_APP, Status.BASIC, PACKAGE_DIGEST))));
        assertEquals("false not found registered-application", content(withOtp(v3("NO-SUCH-APP", Status.BASIC, PACKAGE_DIGEST), now)));
        // EMERGENCY is expected to be refused in lite mode, while BASIC passes.
        assertEquals("false invalid token(status invalid)", content(withOtp(v3(LITE_APP, Status.EMERGENCY, PACKAGE_DIGEST), now)));
        // A version 1 token is refused here because lite mode expects another token version.
        assertEquals("false invalid token(not support token version)", content(v1(APP, SESSION_TOKEN, Status.SUCCESS).toBase64String()));
        assertEquals("false appForgery detected", content(withOtp(v3(LITE_APP, Status.BASIC, "AAAA" + PACKAGE_DIGEST.substring(4)), now)));
    }

    @Test
    public void keyCarriedInTokenIsReturned() throws Exception {
        String key = "AQEBAgECAyAD1g+QpDi8KOAjukLopBqIAzKpvCeW1QD7lblFpxo4fwQQkgd4PH9Oc1FFUVdqla7NAAUBAQ==";
        // The key goes into the token encrypted with the client's key, and getEncryptionKey is
        // expected to return it decrypted.
        byte[] carried = EversafeEncryption.encrypt(key.getBytes("UTF-8"), EversafeClient.eversafeEncKey);
        EversafeResponse response = client.getEncryptionKey(token(3, v3(LITE_APP, Status.BASIC, PACKAGE_DIGEST)
                .put(entry(Tag.e_encryptionKey, carried))));
        assertTrue(response.getResult());
        assertEquals(key, response.getKey());

        EversafeResponse noKey = client.getEncryptionKey(token(3, v3(LITE_APP, Status.BASIC, PACKAGE_DIGEST)));
        assertEquals("invalid token (encKey is empty)", noKey.getContent());
        EversafeResponse unknown = client.getEncryptionKey(token(3, v3("NO-SUCH-APP", Status.BASIC, PACKAGE_DIGEST)
                .put(entry(Tag.e_encryptionKey, carried))));
        assertEquals("not found registered-application", unknown.getContent());
        // Both failures must report false, checked together in one assertion.
        assertFalse(noKey.getResult() || unknown.getResult());
    }

    @Test
    public void noCallGoesToTheServer() throws Exception {
        client.verify("not a token");
        client.getEncryptionKey("not a token");
        assertEquals(2, data.list().length); // sessions.txt and policy/ only: no log was posted
    }

    @Test
    public void appsFolderIsWatched() throws Exception {
        File info = new File(base, "apps/new.info");
        String token = withOtp(v3("NEW-APP", Status.BASIC, PACKAGE_DIGEST), System.currentTimeMillis());
        assertFalse(client.verify(token).getResult());
        // A new info file in the watched apps folder registers NEW-APP with no restart, and
        // deleting the file removes the app again.
        Files.write(info.toPath(), "{\"apps\": [{\"registration_code\": \"NEW-APP\", \"app_id\": 3}]}".getBytes("UTF-8"));
        assertTrue(waitFor(token, true));
        assertTrue(info.delete());
        assertTrue(waitFor(token, false));
        // The app from the original info files must still pass after the new file is removed.
        assertTrue(client.verify(withOtp(v3(LITE_APP, Status.BASIC, PACKAGE_DIGEST), System.currentTimeMillis())).getResult());
    }
}
