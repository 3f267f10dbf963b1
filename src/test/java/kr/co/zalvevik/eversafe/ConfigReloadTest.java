/*
 * Tests one running client initialized with the extra argument A, which appears in the log file
 * name, and with file logging at WARN. It checks the daily log file, the pickup of edits to
 * policy.json and eversafe_client.properties without a restart, and a fresh start after shutdown.
 * Each edit is undone in a finally block, so other tests in the class see the original files.
 */
package kr.co.zalvevik.eversafe;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;

import static kr.co.zalvevik.eversafe.TestSupport.*;
import static org.junit.Assert.*;

/** logging, reload of the properties and the policy file while the client runs, shutdown */
public class ConfigReloadTest extends WithStandIn {
    static final String token = v1(APP, SESSION_TOKEN, Status.SUCCESS).toBase64String();

    @BeforeClass
    public static void start() throws Exception {
        prepare("eversafe.client.logger.file.level", "WARN");
        client.initialize(base.getPath(), "A");
        assertTrue(client.getInitialized());
    }

    @Test
    public void logFileGetsMessagesAtTheConfiguredLevel() throws Exception {
        client.verify("not a token");
        // The log file is named by the instance argument and today's date in yyyyMMdd form.
        File log = new File(base, "logs/eversafe.log-A." + new SimpleDateFormat("yyyyMMdd").format(new Date()));
        String text = new String(Files.readAllBytes(log.toPath()), "UTF-8");
        assertTrue(text.contains("TDR: <REJECT>"));
        // With the level at WARN, the rejection is written but the initialization message is not.
        assertFalse(text.contains("initialized"));
    }

    @Test
    public void policyFileChangeIsApplied() throws Exception {
        File policy = new File(base, "policy.json");
        byte[] original = Files.readAllBytes(policy.toPath());
        assertTrue(client.verify(token).getResult());
        try {
            // Swapping the app's registration code for another one makes the token's app unknown
            // to the policy.
            Files.write(policy.toPath(), new String(original, "UTF-8").replace(APP, "00000000-0000-4000-8000-000000000000").getBytes("UTF-8"));
            assertTrue(waitFor(token, false));
        } finally {
            Files.write(policy.toPath(), original);
        }
        assertTrue(waitFor(token, true));
    }

    @Test
    public void propertiesChangeIsApplied() throws Exception {
        try {
            setProperties(base, "eversafe.verify.condition", "4");  // the session's level is 3
            assertTrue(waitFor(token, false));
        } finally {
            setProperties(base, "eversafe.verify.condition", "2");
        }
        assertTrue(waitFor(token, true));
    }

    @Test
    public void initializeWorksAgainAfterShutdown() throws Exception {
        client.shutdown();
        // An empty folder has no configuration, so initialization is expected to fail before the
        // real folder succeeds.
        client.initialize(Files.createTempDirectory("empty").toFile().getPath());
        assertFalse(client.getInitialized());
        client.initialize(base.getPath(), "A");
        assertTrue(client.getInitialized());
        assertTrue(client.verify(token).getResult());
    }
}
