package kr.co.zalvevik.eversafe;

import com.sun.net.httpserver.HttpServer;
import zalvevik.external.org.apache.commons.codec.binary.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Status;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfo.Tag;
import kr.co.zalvevik.eversafe.cert.EversafeCertInfoEncoder;
import kr.co.zalvevik.eversafe.stubs.SecurityServerStub;

/** The shipped conf/ and stubs/data/ copied to a temporary folder, and tokens for them. */
public class TestSupport {
    public static final String APP = "3f2a9c1e-7b4d-4e8a-9c2f-1a2b3c4d5e6f";
    public static final String LITE_APP = "LITE-APP-0001";
    public static final String SESSION = "6b1f0c52-8d3e-4a7b-9e21-5c4d3b2a1f00";
    public static final String SESSION_TOKEN = "0e9d8c7b-6a5f-4e3d-8c2b-1a0f9e8d7c6b";
    /** sha256("demo-app") in Base64, as the apps of conf/ register it in hex */
    public static final String PACKAGE_DIGEST = "UpJggrfDNP1SFohywYVIR7bjV23kg/vNfeMPBJwbyYs=";

    public static File root() {
        return new File(System.getProperty("basedir", "."), "..").getAbsoluteFile();
    }

    public static File copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File child : from.listFiles()) copy(child, new File(to, child.getName()));
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return to;
    }

    /** a copy of conf/ with the given properties set (pairs of key, value) */
    public static File conf(String... keyValues) throws Exception {
        File base = copy(new File(root(), "conf"), Files.createTempDirectory("eversafe-conf").toFile());
        setProperties(base, keyValues);
        return base;
    }

    public static void setProperties(File base, String... keyValues) throws Exception {
        File file = new File(base, "eversafe_client.properties");
        Properties properties = new Properties();
        InputStream in = new FileInputStream(file);
        properties.load(in);
        in.close();
        for (int i = 0; i < keyValues.length; i += 2) properties.setProperty(keyValues[i], keyValues[i + 1]);
        OutputStream out = new FileOutputStream(file);
        properties.store(out, null);
        out.close();
    }

    /** the security server stand-in on a free loopback port, over a copy of stubs/data */
    public static HttpServer stub(File data) throws Exception {
        return SecurityServerStub.start(0, copy(new File(root(), "stubs/data"), data));
    }

    /** a copy of conf/ that calls the given stand-in, with the given properties set */
    public static File conf(HttpServer server, String... keyValues) throws Exception {
        File base = conf("eversafe.url", url(server), "eversafe.sync.url", url(server));
        setProperties(base, keyValues);
        return base;
    }

    public static String url(HttpServer server) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public static EversafeCertInfoEncoder.Entity entry(final Tag tag, final byte[] body) {
        return new EversafeCertInfoEncoder.Entity() {
            @Override public Tag getTag() { return tag; }
            @Override public byte[] toByteArray() { return body; }
        };
    }

    public static EversafeCertInfoEncoder.Entity entry(Tag tag, String body) throws Exception {
        return entry(tag, body.getBytes("UTF-8"));
    }

    /** the encoder's token with its version byte set to the given version */
    public static String token(int version, EversafeCertInfoEncoder encoder) {
        byte[] bytes = encoder.toByteArray();
        bytes[0] = (byte) version;
        return Base64.encodeBase64String(bytes);
    }

    /** a version 1 token of the conf/ app and the stand-in's known session */
    public static EversafeCertInfoEncoder v1(String registrationCode, String sessionToken, Status status) {
        return new EversafeCertInfoEncoder()
                .put(EversafeCertInfoEncoder.EntityFactory.createRegistrationCodeEntity(registrationCode))
                .put(EversafeCertInfoEncoder.EntityFactory.createDeviceIdEntity("1a2b3c"))
                .put(EversafeCertInfoEncoder.EntityFactory.createSessionIdEntity(SESSION))
                .put(EversafeCertInfoEncoder.EntityFactory.createSessionTokenEntity(sessionToken))
                .put(status);
    }
}
