/*
 * Answers each request on a loopback HTTP server through one handler bound to "/", routing on the
 * path with its leading and trailing slashes removed. The emergency file is checked before any
 * route on every request, and sessions.txt is reread on every lookup, so both can be changed while
 * the server runs. Session ids match case-insensitively, and lines whose first field starts with
 * "#" or that lack exactly four fields are skipped. Unparsable bodies or levels, or a missing
 * sessions.txt, end in a 400 carrying the exception message. The synchronized append flattens
 * newlines so that each body stays one line.
 */
package kr.co.zalvevik.eversafe.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the security (verification and sync) server, which cannot be had here.
 * A small HTTP server that answers the SDK's calls from its data folder:
 * sessions.txt (one session a line: id token level key), policy/{organization}.json,
 * and while a file named "emergency" exists, 503 to every call. Logs and acks are appended
 * to extension_log.log, encryption_log.log and sync_ack.log in the data folder.
 * Usage: java kr.co.zalvevik.eversafe.stubs.SecurityServerStub PORT DATA_FOLDER
 */
public class SecurityServerStub implements HttpHandler {
    final File data;

    public SecurityServerStub(File data) {
        this.data = data;
    }

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SecurityServerStub(data));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("security server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String route = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            String[] path = route.split("/");
            String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
            boolean post = "POST".equals(exchange.getRequestMethod());
            if (new File(data, "emergency").exists()) {
                reply(exchange, 503, "emergency");
            } else if (path[0].equals("health_check")) {
                reply(exchange, 200, "ok");
            } else if (post && path[0].equals("verify") && path.length >= 2) {
                String[] session = findSession(path[1]);
                String token = (String) ((JSONObject) new JSONParser().parse(body)).get("session_token");
                boolean v2 = path.length > 2 && path[2].equals("v2");
                if (session == null) {
                    reply(exchange, 404, "unknown session");
                } else if (session[1].equals(token) || (v2 && "basic".equals(token))) {
                    reply(exchange, 200, "{\"lv\": " + Long.parseLong(session[2]) + "}");
                } else {
                    reply(exchange, 401, "wrong session token");
                }
            } else if (post && path.length >= 4 && route.startsWith("manager/encryption/key/")) {
                String[] session = findSession(path[3]);
                if (session == null) reply(exchange, 404, "unknown session");
                else reply(exchange, 200, "{\"key\": \"" + session[3] + "\"}");
            } else if (post && path[0].equals("extension_log")) {
                append("extension_log.log", body, exchange);
            } else if (post && route.startsWith("manager/encryption/log")) {
                append("encryption_log.log", body, exchange);
            } else if (post && route.equals("sync/policy/ack")) {
                append("sync_ack.log", body, exchange);
            } else if (path.length == 3 && route.startsWith("resource/policy/")) {
                File policy = new File(new File(data, "policy"), new File(path[2]).getName() + ".json");
                if (policy.isFile()) reply(exchange, 200, new String(Files.readAllBytes(policy.toPath()), StandardCharsets.UTF_8));
                else reply(exchange, 404, "no policy");
            } else {
                reply(exchange, 404, "not found");
            }
        } catch (Exception e) {
            reply(exchange, 400, String.valueOf(e.getMessage()));
        }
    }

    /** @return {id, token, level, key} or null */
    String[] findSession(String sessionId) throws IOException {
        for (String line : Files.readAllLines(new File(data, "sessions.txt").toPath(), StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length == 4 && !fields[0].startsWith("#") && fields[0].equalsIgnoreCase(sessionId))
                return fields;
        }
        return null;
    }

    synchronized void append(String file, String body, HttpExchange exchange) throws IOException {
        OutputStream out = new FileOutputStream(new File(data, file), true);
        try {
            out.write((body.replace('\n', ' ') + "\n").getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        reply(exchange, 200, "ok");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
