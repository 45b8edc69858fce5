/*
 * Stand-in for the two AWS services that FileTransferBackground talks to, for local runs and tests.
 * - S3: a small working replacement. It stores each object as the file <dir>/<bucket>/<key>:
 *   PUT object, and multipart initiate, upload part, complete (the parts joined in order) and
 *   abort. AWS chunked request bodies are decoded.
 * - Cognito Identity: a plain stand-in for the sign-in service. GetId and
 *   GetCredentialsForIdentity answer a fresh identity and temporary credentials; nothing is checked.
 * It serves HTTPS on 127.0.0.1 with the keystore that the build makes (target/stubs.p12).
 * Alone: java stubs/AwsStandIn.java [port] [dir] [keystore] [password]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class AwsStandIn {
    private static final Pattern PART_NUMBER = Pattern.compile("<PartNumber>(\\d+)</PartNumber>");

    private final File dir;

    private AwsStandIn(File dir) {
        this.dir = dir;
    }

    public static HttpsServer start(int port, File dir, File keystore, char[] password) throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        AwsStandIn standIn = new AwsStandIn(dir);
        server.createContext("/", standIn::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "18443");
        File dir = new File(args.length > 1 ? args[1] : "target/s3");
        File keystore = new File(args.length > 2 ? args[2] : "target/stubs.p12");
        start(port, dir, keystore, (args.length > 3 ? args[3] : "changeit").toCharArray());
        System.out.println("S3 and Cognito stand-in on https://127.0.0.1:" + port + ", objects in " + dir.getAbsolutePath());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String target = exchange.getRequestHeaders().getFirst("X-Amz-Target");
            if (target != null) {
                cognito(exchange, target);
            } else {
                s3(exchange);
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void cognito(HttpExchange exchange, String target) throws IOException {
        exchange.getRequestBody().readAllBytes();
        // GetCredentialsForIdentity answers a new random identity and random keys, ignoring the
        // body. Real Cognito returns the identity that was asked for and checks the identity pool.
        String identity = "us-east-1:" + UUID.randomUUID();
        if (target.endsWith(".GetId")) {
            reply(exchange, 200, "application/x-amz-json-1.1", "{\"IdentityId\":\"" + identity + "\"}");
        } else if (target.endsWith(".GetCredentialsForIdentity")) {
            long expiration = System.currentTimeMillis() / 1000 + 3600;
            reply(exchange, 200, "application/x-amz-json-1.1", "{\"IdentityId\":\"" + identity
                    + "\",\"Credentials\":{\"AccessKeyId\":\"" + UUID.randomUUID()
                    + "\",\"SecretKey\":\"" + UUID.randomUUID()
                    + "\",\"SessionToken\":\"" + UUID.randomUUID()
                    + "\",\"Expiration\":" + expiration + "}}");
        } else {
            reply(exchange, 400, "application/x-amz-json-1.1", "{\"__type\":\"UnknownOperationException\"}");
        }
    }

    private void s3(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        String bucket = path.substring(1, slash);
        String key = path.substring(slash + 1);
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String uploadId = query.get("uploadId");
        File object = new File(new File(dir, bucket), key);
        String method = exchange.getRequestMethod();

        // Any bucket name is accepted, and only these requests are served; GET or a plain DELETE
        // answer 405. S3 returns NoSuchBucket for an unknown bucket, returns the object on GET and
        // deletes it on DELETE.
        if (method.equals("PUT") && uploadId == null) {
            byte[] body = body(exchange);
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            reply(exchange, 200, "text/plain", "");
        } else if (method.equals("POST") && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            new File(dir, ".uploads/" + uploadId).mkdirs();
            reply(exchange, 200, "application/xml", "<InitiateMultipartUploadResult><Bucket>" + bucket
                    + "</Bucket><Key>" + key + "</Key><UploadId>" + uploadId
                    + "</UploadId></InitiateMultipartUploadResult>");
        } else if (method.equals("PUT")) {
            byte[] body = body(exchange);
            Files.write(new File(dir, ".uploads/" + uploadId + "/" + query.get("partNumber")).toPath(), body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            reply(exchange, 200, "text/plain", "");
        } else if (method.equals("POST")) {
            String parts = new String(body(exchange), StandardCharsets.UTF_8);
            object.getParentFile().mkdirs();
            Files.write(object.toPath(), new byte[0]);
            Matcher part = PART_NUMBER.matcher(parts);
            // Only the PartNumber values are read, and the parts are joined in the order they are
            // listed. S3 also checks each part's ETag and the ascending order, and answers
            // InvalidPart where this stub fails with a 500.
            while (part.find()) {
                Files.write(object.toPath(), Files.readAllBytes(new File(dir, ".uploads/" + uploadId + "/" + part.group(1)).toPath()),
                        StandardOpenOption.APPEND);
            }
            delete(new File(dir, ".uploads/" + uploadId));
            // The ETag here is the MD5 of the whole object. For a multipart object, S3's ETag is
            // not a plain MD5 and ends with "-" and the part count.
            reply(exchange, 200, "application/xml", "<CompleteMultipartUploadResult><Bucket>" + bucket
                    + "</Bucket><Key>" + key + "</Key><ETag>" + etag(Files.readAllBytes(object.toPath()))
                    + "</ETag></CompleteMultipartUploadResult>");
        } else if (method.equals("DELETE") && uploadId != null) {
            delete(new File(dir, ".uploads/" + uploadId));
            reply(exchange, 204, "text/plain", "");
        } else {
            reply(exchange, 405, "text/plain", method + " is not served here");
        }
    }

    /** The request body, with AWS chunked encoding ("hex;chunk-signature=...") taken off. */
    private static byte[] body(HttpExchange exchange) throws IOException {
        String sha = exchange.getRequestHeaders().getFirst("x-amz-content-sha256");
        InputStream in = exchange.getRequestBody();
        if (sha == null || !sha.startsWith("STREAMING-")) {
            return in.readAllBytes();
        }
        DataInputStream chunks = new DataInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            // Chunk signatures are skipped; S3 verifies each one.
            String header = line(chunks);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            byte[] chunk = new byte[size];
            chunks.readFully(chunk);
            line(chunks);
            if (size == 0) {
                return out.toByteArray();
            }
            out.write(chunk);
        }
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException("chunked body ends early");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] nameValue = pair.split("=", 2);
                query.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
            }
        }
        return query;
    }

    private static String etag(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) {
            hex.append(String.format("%02x", b));
        }
        return hex.append('"').toString();
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private static void reply(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
