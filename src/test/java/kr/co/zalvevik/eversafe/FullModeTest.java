/*
 * Tests verify, getEncryptionKey, encrypt and decrypt on a client initialized in full mode from
 * the copied configuration. Its policy.json is first edited to turn emergency_key_force_use on.
 * Tokens are built with the v1 and v2 helpers around the shared app, device and session. The
 * stub's data folder supplies the session key, the emergency flag file and the log files the tests
 * read.
 */
package kr.co.zalvevik.eversafe;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Tag;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder.EntityFactory;

import static kr.co.zalvevik.eversafe.TestSupport.*;
import static org.junit.Assert.*;

/** verify and getEncryptionKey in full mode: policy file, security server stand-in */
public class FullModeTest extends WithStandIn {

    @BeforeClass
    public static void start() throws Exception {
        prepare();
        File policy = new File(base, "policy.json");
        String json = new String(Files.readAllBytes(policy.toPath()), "UTF-8");
        // The plain string replace needs policy.json to contain this exact text with one space;
        // otherwise nothing changes and force use stays off.
        Files.write(policy.toPath(), json.replace("\"emergency_key_force_use\": false",
                "\"emergency_key_force_use\": true").getBytes("UTF-8"));
        client.initialize(base.getPath());
        assertTrue(client.getInitialized());
    }

    static String sessionKey() throws Exception {
        for (String line : Files.readAllLines(new File(data, "sessions.txt").toPath())) {
            // Lines of sessions.txt are split on single spaces, and the line starting with the
            // session id holds the key as its fourth field.
            if (line.startsWith(SESSION)) return line.split(" ")[3];
        }
        throw new AssertionError("no session");
    }

    static String log(String name) throws Exception {
        File file = new File(data, name);
        // A log that has not been written yet reads as empty, so contains checks fail instead of
        // throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    /**
     * Builds a version 2 token carrying a package digest, and carrying an encrypted key only when
     * one is given.
     */
    static String v2(Status status, String packageDigest, byte[] encryptionKey) throws Exception {
        EversafeCertInfoEncoder encoder = new EversafeCertInfoEncoder()
                .put(entry(Tag.e_registrationCode, APP))
                .put(EntityFactory.createDeviceIdEntity("1a2b3c"))
                .put(EntityFactory.createSessionIdEntity(SESSION))
                .put(status)
                .put(entry(Tag.e_android_package_digest, packageDigest));
        if (encryptionKey != null) encoder.put(entry(Tag.e_encryptionKey, encryptionKey));
        return token(2, encoder);
    }

    static String withEncryptionInfo(EversafeCertInfoEncoder encoder, int keyIndex) {
        // Adds encryption info of two bytes, a 1 followed by the key index; index 2 gives {1, 2}.
        return encoder.put(entry(Tag.e_encrytpionInfo, new byte[]{1, (byte) keyIndex})).toBase64String();
    }

    @Test
    public void verifyKnownSessionPasses() {
        EversafeResponse response = client.verify(v1(APP, SESSION_TOKEN, Status.SUCCESS).toBase64String());
        assertTrue(response.getResult());
        assertEquals(EversafeClient.verifySuccessContent, response.getContent());
    }

    @Test
    public void verifyWrongSessionTokenIsRejectedAndLogged() throws Exception {
        String wrong = "11111111-2222-4333-8444-555555555555";
        EversafeResponse response = client.verify(v1(APP, wrong, Status.SUCCESS).toBase64String());
        assertFalse(response.getResult());
        assertEquals("rejected", response.getContent());
        assertEquals("text/plain", response.getContentType());
        assertTrue(log("extension_log.log").contains("REJECT: verification failed."));
    }

    @Test
    public void verifyAbnormalTokensGetTheAbnormalMessage() {
        String unknownApp = "99999999-8888-4777-8666-555555555555";
        EversafeResponse unknown = client.verify(v1(unknownApp, SESSION_TOKEN, Status.SUCCESS).toBase64String());
        assertFalse(unknown.getResult());
        assertEquals("abnormal token", unknown.getContent());

        EversafeResponse noCode = client.verify(new EversafeCertInfoEncoder()
                .put(EntityFactory.createSessionIdEntity(SESSION)).put(Status.SUCCESS).toBase64String());
        assertFalse(noCode.getResult());
        assertEquals("abnormal token", noCode.getContent());
    }

    @Test
    public void verifyWhileServerInEmergencyFollowsPassWhenEmergency() throws Exception {
        File emergency = new File(data, "emergency");
        // createNewFile must succeed, so a leftover flag file fails the test instead of being
        // reused; it is removed in finally.
        assertTrue(emergency.createNewFile());
        try {
            EversafeResponse response = client.verify(v1(APP, SESSION_TOKEN, Status.SUCCESS).toBase64String());
            assertTrue(response.getResult());
            assertEquals(EversafeClient.verifySuccessContent, response.getContent());
        } finally {
            emergency.delete();
        }
    }

    @Test
    public void verifyV2BasicTokenChecksPackageDigest() throws Exception {
        assertTrue(client.verify(v2(Status.BASIC, PACKAGE_DIGEST, null)).getResult());

        // Changing the first four Base64 characters gives a digest that no longer matches the
        // registered one, so the same token is refused as forgery.
        EversafeResponse forged = client.verify(v2(Status.BASIC, "AAAA" + PACKAGE_DIGEST.substring(4), null));
        assertFalse(forged.getResult());
        assertEquals("app forgery detected", forged.getContent());
    }

    @Test
    public void keyOfSuccessTokenComesFromServer() throws Exception {
        EversafeResponse response = client.getEncryptionKey(withEncryptionInfo(v1(APP, SESSION_TOKEN, Status.SUCCESS), 1));
        assertTrue(response.getResult());
        // The key must equal the session's key read from sessions.txt, which shows it came through
        // the server.
        assertEquals(sessionKey(), response.getKey());
        assertEquals(EversafeClient.getEncKeySuccessContent, response.getContent());
    }

    @Test
    public void emergencyV2TokenUnderForceUseGetsItsOwnKey() throws Exception {
        String sessionKey = sessionKey();
        // The key travels inside the token encrypted with the client's own key, and under force
        // use the client returns it decrypted.
        byte[] carried = EversafeEncryption.encrypt(sessionKey.getBytes("UTF-8"), EversafeClient.eversafeEncKey);
        EversafeResponse response = client.getEncryptionKey(v2(Status.EMERGENCY, PACKAGE_DIGEST, carried));
        assertTrue(response.getResult());
        assertEquals(sessionKey, response.getKey());
    }

    @Test
    public void v1TokenAllowedByTaskGetsEmergencyKeyOfItsIndex() throws Exception {
        // Reads the emergency key file named by the loaded properties, one key per line.
        List<String> keys = Files.readAllLines(new File(EversafeApplicationConfig.instance().getProperties()
                .getProperty("eversafe.emergency.key.file")).toPath());
        EversafeResponse response = client.getEncryptionKey(withEncryptionInfo(v1(APP, SESSION_TOKEN, Status.TIMEOVER), 2));
        assertTrue(response.getResult());
        // Indexes count from 1: index 2 returns keys.get(1).
        assertEquals(keys.get(1), response.getKey());

        assertFalse(client.getEncryptionKey(withEncryptionInfo(v1(APP, SESSION_TOKEN, Status.TIMEOVER), 3)).getResult());
    }

    @Test
    public void keyRequestThatGetsNoAnswerIsNotTakenForTheEarlierEmergency() throws Exception {
        File emergency = new File(data, "emergency");
        assertTrue(emergency.createNewFile());
        try {
            EversafeResponse response = client.getEncryptionKey(withEncryptionInfo(v1(APP, SESSION_TOKEN, Status.SUCCESS), 1));
            assertEquals("key exchange rejected", response.getContent());
        } finally {
            emergency.delete();
        }
        // the dependent info does not parse, so the request is never sent
        String unsent = token(2, new EversafeCertInfoEncoder().put(entry(Tag.e_registrationCode, APP))
                .put(EntityFactory.createSessionIdEntity(SESSION)).put(Status.SUCCESS)
                .put(entry(Tag.e_dependentInfo, "{")));
        EversafeResponse response = client.getEncryptionKey(unsent);
        assertFalse(response.getResult());
        // The content carries the verification-failure reason, unlike the bare rejection above,
        // which tells the two paths apart.
        assertEquals("key exchange rejected: verification failed", response.getContent());
    }

    @Test
    public void descriptorWithoutEncryptionInfoIsRejectedAndLogged() throws Exception {
        EversafeResponse response = client.getEncryptionKey(v1(APP, SESSION_TOKEN, Status.SUCCESS).toBase64String());
        assertFalse(response.getResult());
        // No key is returned at all, not even an empty string.
        assertNull(response.getKey());
        assertTrue(log("encryption_log.log").contains("REJECT: not found encryption info"));
    }

    @Test
    public void returnedKeyEncryptsAndDecrypts() throws Exception {
        String key = client.getEncryptionKey(withEncryptionInfo(v1(APP, SESSION_TOKEN, Status.SUCCESS), 1)).getKey();
        byte[] plain = "account 1234".getBytes("UTF-8");
        byte[] cipher = client.encrypt(plain, key);
        // Reading the cipher bytes as ISO-8859-1 maps each byte to one char, so the check finds
        // the word only if it was left as plain text.
        assertFalse(new String(cipher, "ISO-8859-1").contains("account"));
        assertArrayEquals(plain, client.decrypt(cipher, key));

        // A key cut to 20 characters or a non-key string makes encrypt and decrypt return null
        // instead of throwing.
        assertNull(client.encrypt(plain, key.substring(0, 20)));
        assertNull(client.decrypt(cipher, "not a key"));
    }
}
