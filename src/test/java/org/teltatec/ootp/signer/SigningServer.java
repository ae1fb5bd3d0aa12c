/*
 * Lets tests check a client-side signer end to end. A JDK HttpServer on a loopback port answers
 * every path with 200 and no body, and stores the method, decoded path, raw query, first value of
 * each header and the body in public fields. expectedAuthorization feeds those captured parts back
 * into a Signer, so a test can compare its result with the Authorization header that arrived. The
 * fields hold only the latest request and are written on the server's thread.
 */
package org.teltatec.ootp.signer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.UnaryOperator;

import com.sun.net.httpserver.HttpServer;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Test helper: an HTTP server on loopback that keeps the last request it received and recomputes
 * its Authorization from what arrived.
 */
public class SigningServer implements AutoCloseable {
    private final HttpServer server;
    public String method;
    public String path;
    public String query;
    public Map<String, String> headers;
    public byte[] body;

    public SigningServer() throws IOException {
        // Port 0 lets the system choose a free port, and url() reads it back.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            query = exchange.getRequestURI().getRawQuery();
            headers = new LinkedHashMap<>();
            // Only the first value of a repeated header is kept. Names may not arrive in the case
            // the client sent, which is why header() ignores case.
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name, values.get(0)));
            body = readAll(exchange.getRequestBody());
            // A length of -1 sends the 200 with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
    }

    public String url(String pathAndQuery) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + pathAndQuery;
    }

    public String header(String name) {
        return headers.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
            .map(Map.Entry::getValue).findFirst().orElse(null);
    }

    /**
     * The Authorization the signer gives for the received request, the path passed through the
     * processor.
     */
    public String expectedAuthorization(Signer signer, UnaryOperator<String> pathProcessor) {
        Map<String, String> params = new LinkedHashMap<>();
        // Query parameters are decoded first. For a form-encoded body the form fields are added
        // afterwards, and a field with the same name replaces the query value.
        for (NameValuePair pair : URLEncodedUtils.parse(query, StandardCharsets.UTF_8)) {
            params.put(pair.getName(), pair.getValue());
        }
        String contentType = header("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            for (NameValuePair pair : URLEncodedUtils.parse(new String(body, StandardCharsets.UTF_8), StandardCharsets.UTF_8)) {
                params.put(pair.getName(), pair.getValue());
            }
        }
        // A content hash header sent by the client is used as given; otherwise the received bytes
        // are hashed.
        String presetHash = header(Signer.HEADER_NAME_CONTENT_HASH);
        String contentHash = presetHash != null ? presetHash : signer.hash(body);
        return signer.buildAuthorization(method, pathProcessor.apply(path), headers, params, contentHash);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies 4096-byte chunks until read returns -1 (or 0), collecting the whole body.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
