package kr.co.zalvevik.eversafe;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;

import java.io.File;
import java.nio.file.Files;

/** A client test against the security server stand-in: prepare() in @BeforeClass, both stopped after the class. */
public abstract class WithStandIn {
    static HttpServer server;
    static File data, base;
    static final EversafeClient client = EversafeClient.getInstance();

    /** the stand-in over a copy of stubs/data, and a copy of conf/ that calls it, with the given properties set */
    static void prepare(String... keyValues) throws Exception {
        data = Files.createTempDirectory("stub").toFile();
        server = TestSupport.stub(data);
        base = TestSupport.conf(server, keyValues);
    }

    /** verify the token every half second until it gives the result, for up to 25 s */
    static boolean waitFor(String token, boolean result) throws Exception {
        for (int i = 0; i < 50; i++) {
            if (client.verify(token).getResult() == result) return true;
            Thread.sleep(500);
        }
        return false;
    }

    @AfterClass
    public static void stop() {
        client.shutdown();
        server.stop(0);
    }
}
