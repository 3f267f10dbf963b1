package kr.co.zalvevik.eversafe.example;

import kr.co.zalvevik.eversafe.EversafeClient;
import kr.co.zalvevik.eversafe.EversafeResponse;

/**
 * Initializes the SDK from a configuration folder, verifies a security token, asks for an
 * encryption key with an encryption token, prints both responses and shuts down.
 * Usage: EversafeExample CONFIG_FOLDER SECURITY_TOKEN [ENCRYPTION_TOKEN]
 */
public class EversafeExample {

    public static void main(String[] args) {
        if (args.length < 2) {
            System.err.println("usage: EversafeExample CONFIG_FOLDER SECURITY_TOKEN [ENCRYPTION_TOKEN]");
            System.exit(2);
        }
        EversafeClient client = EversafeClient.getInstance();
        client.initialize(args[0]);
        if (!client.getInitialized()) {
            System.err.println("not initialized: see the configuration in " + args[0]);
        }
        print("verify", client.verify(args[1]));
        if (args.length > 2) {
            print("getEncryptionKey", client.getEncryptionKey(args[2]));
        }
        client.shutdown();
    }

    static void print(String call, EversafeResponse response) {
        System.out.println(call + ": result=" + response.getResult() + ", content=" + response.getContent()
                + ", contentType=" + response.getContentType() + ", key=" + response.getKey());
    }
}
