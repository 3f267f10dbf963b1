package kr.co.zalvevik.eversafe;

import com.sun.net.httpserver.HttpServer;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.Test;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;

import static kr.co.zalvevik.eversafe.TestSupport.*;
import static org.junit.Assert.*;

/** the policy from a real ZooKeeper server's apply node */
public class ZooKeeperPolicyTest {

    /**
     * A condition for waitFor to poll; ok may throw, so ZooKeeper calls can be made inside it.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 100 times with 100 ms sleeps, about 10 s in all, then asserts once more, so a
     * condition that never holds fails the test instead of returning quietly.
     */
    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.ok(); i++) Thread.sleep(100);
        assertTrue(check.ok());
    }

    @Test
    public void verifyFollowsThePolicyOfTheApplyNode() throws Exception {
        File dir = Files.createTempDirectory("zk").toFile();
        // One temp folder serves as both snapshot and log directory; 2000 is the tick time in
        // milliseconds.
        ZooKeeperServer zookeeperServer = new ZooKeeperServer(dir, dir, 2000);
        // Port 0 lets the system pick a free port, which getLocalPort reads back below; 10 caps
        // the connections per client address.
        final ServerCnxnFactory factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
        factory.startup(zookeeperServer);
        HttpServer server = stub(Files.createTempDirectory("stub").toFile());
        // A null watcher is enough here, since this handle only checks, writes and reads node
        // data.
        final ZooKeeper zk = new ZooKeeper("127.0.0.1:" + factory.getLocalPort(), 5000, null);
        final EversafeClient client = EversafeClient.getInstance();
        try {
            // Both the client and the test's own handle are pointed at the same embedded server,
            // so node writes below reach the client.
            File base = conf(server, "eversafe.zookeeper.url", "127.0.0.1:" + factory.getLocalPort());
            client.initialize(base.getPath());
            // A v1 token for the app the configured policy lists; it is expected to pass only
            // while the node's policy still contains that app for ORG1.
            final String known = v1(APP, SESSION_TOKEN, Status.SUCCESS).toBase64String();
            final String node = "/eversafe/policy/ORG1/apply";

            // The test never creates this node itself, so it waits for it to appear after
            // initialize before relying on it.
            waitFor(new Check() { public boolean ok() throws Exception { return zk.exists(node, false) != null; } });
            // no policy from the node yet: pass with a caution
            assertTrue(client.verify(v1("99999999-8888-4777-8666-555555555555", SESSION_TOKEN, Status.SUCCESS).toBase64String()).getResult());

            // The node gets the configuration's own policy.json with "tag": 1 changed to 7.
            // Waiting for getLoadZookeeperPolicy makes sure the verify below runs against the
            // node's policy.
            String policy = new String(Files.readAllBytes(new File(base, "policy.json").toPath()), "UTF-8");
            // Version -1 makes setData unconditional, whatever the node's current version.
            zk.setData(node, policy.replace("\"tag\": 1", "\"tag\": 7").getBytes("UTF-8"), -1);
            waitFor(new Check() { public boolean ok() { return ZkExecutor.instance().getLoadZookeeperPolicy(); } });
            EversafeResponse response = client.verify(known);
            assertTrue(response.getResult());
            assertEquals(EversafeClient.verifySuccessContent, response.getContent());

            // Replacing the app's registration code drops the app from the policy. The reload flag
            // is already true at this point, so the test polls verify itself until the token
            // fails, then expects the content "abnormal token".
            String withoutApp = policy.replace(APP, "00000000-0000-4000-8000-000000000000");
            zk.setData(node, withoutApp.getBytes("UTF-8"), -1);
            waitFor(new Check() { public boolean ok() { return !client.verify(known).getResult(); } });
            assertEquals("abnormal token", client.verify(known).getContent());

            // Renaming the organization leaves nothing that can be polled, so a fixed 1.5 s sleep
            // stands in before the token is expected to be refused.
            zk.setData(node, policy.replace("\"ORG1\"", "\"ORG2\"").getBytes("UTF-8"), -1);
            Thread.sleep(1500);
            assertFalse(client.verify(known).getResult());

            // After shutdown, exactly one live connection must remain: the test's own zk handle.
            client.shutdown();
            waitFor(new Check() { public boolean ok() { return factory.getNumAliveConnections() == 1; } });
        } finally {
            // These run even when an assertion fails; the client itself is shut down only on the
            // passing path above.
            zk.close();
            server.stop(0);
            factory.shutdown();
        }
    }
}
