/*
 * Drives PolicySynchronizer directly with deploy and apply events. It checks the files written and
 * the acknowledgements the stub records in sync_ack.log, one JSON object per line. Deploy is
 * expected to copy the served policy for the organization into policy_latest.json. Apply is
 * expected to copy it into policy.json, where the running client picks it up.
 */
package kr.co.zalvevik.eversafe;

import org.junit.BeforeClass;
import org.junit.Test;
import zalvevik.external.org.json.simple.JSONObject;
import zalvevik.external.org.json.simple.parser.JSONParser;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.sync.SyncRequestMessage;

import static kr.co.zalvevik.eversafe.TestSupport.*;
import static org.junit.Assert.*;

/** deploy and apply through PolicySynchronizer.onEventReceived, against the stand-in */
public class PolicySyncTest extends WithStandIn {
    /**
     * A registration code present only in the served policy, so verify can show which policy the
     * client uses.
     */
    static final String SERVED_ONLY_APP = "9a8b7c6d-5e4f-4a3b-8c2d-1e0f9a8b7c6d";

    @BeforeClass
    public static void start() throws Exception {
        prepare();
        client.initialize(base.getPath());
    }

    static void event(String organization, String command) throws Exception {
        // The event JSON is built by string concatenation, so the organization and command must
        // not contain quotes.
        PolicySynchronizer.instance().onEventReceived(new SyncRequestMessage(
                "{\"organization_id\": \"" + organization + "\", \"command\": \"" + command + "\"}"));
    }

    static List<String> acks() throws Exception {
        File file = new File(data, "sync_ack.log");
        return file.exists() ? Files.readAllLines(file.toPath()) : java.util.Collections.<String>emptyList();
    }

    static JSONObject lastAck() throws Exception {
        List<String> acks = acks();
        // Parses the last line, so it needs at least one acknowledgement; an empty log throws.
        return (JSONObject) new JSONParser().parse(acks.get(acks.size() - 1));
    }

    static byte[] read(File file) throws Exception {
        return file.exists() ? Files.readAllBytes(file.toPath()) : new byte[0];
    }

    @Test
    public void deployThenApplyMakesVerifyFollowTheServedPolicy() throws Exception {
        File served = new File(data, "policy/ORG1.json");
        String token = v1(SERVED_ONLY_APP, SESSION_TOKEN, Status.SUCCESS).toBase64String();
        assertFalse(client.verify(token).getResult());

        event("ORG1", "deploy");
        assertArrayEquals(read(served), read(new File(base, "policy_latest.json")));
        JSONObject ack = lastAck();
        assertEquals("success", ack.get("result"));
        assertEquals(2L, ack.get("tag"));
        assertEquals("deploy", ack.get("command"));

        event("ORG1", "apply");
        assertArrayEquals(read(served), read(new File(base, "policy.json")));
        assertEquals("success", lastAck().get("result"));
        // After apply, the client must start passing the token without a new initialize.
        assertTrue(waitFor(token, true));
    }

    @Test
    public void failedDeploysAckFailAndKeepTheFiles() throws Exception {
        File served = new File(data, "policy/ORG1.json");
        byte[] policy = read(served);
        byte[] latest = read(new File(base, "policy_latest.json")), current = read(new File(base, "policy.json"));
        try {
            assertTrue(served.delete());
            event("ORG1", "deploy");
            assertEquals("fail", lastAck().get("result"));
            // Deleting the served file makes the server answer 404, and the failure message
            // carries that status.
            assertTrue(((String) lastAck().get("message")).contains("404"));

            Files.write(served.toPath(), "<html>not a policy</html>".getBytes("UTF-8"));
            event("ORG1", "deploy");
            assertEquals("fail", lastAck().get("result"));

            // Failed deploys must leave both policy files byte for byte as they were.
            assertArrayEquals(latest, read(new File(base, "policy_latest.json")));
            assertArrayEquals(current, read(new File(base, "policy.json")));

            int count = acks().size();
            event("ORG2", "deploy");
            event("ORG1", "restart");
            // Another organization and an unknown command must send no acknowledgement at all.
            assertEquals(count, acks().size());
        } finally {
            Files.write(served.toPath(), policy);
        }
    }
}
