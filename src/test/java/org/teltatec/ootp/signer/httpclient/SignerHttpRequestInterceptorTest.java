/*
 * Sends real Apache HttpClient requests through SignerHttpRequestInterceptor to a SigningServer.
 * Each test checks that the Authorization that arrives equals the one recomputed from the received
 * request. The cases cover query and form parameters with a prefixed header, a one-shot stream
 * body, a preset content hash, and a context attribute that turns signing off. Each test instance
 * has its own server and client, and both are closed after each test.
 */
package org.teltatec.ootp.signer.httpclient;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.teltatec.ootp.signer.JCESigner;
import org.teltatec.ootp.signer.SigningServer;
import org.teltatec.ootp.signer.Signer;

class SignerHttpRequestInterceptorTest {
    private final Signer signer = new JCESigner("ak", "sk");
    private final SigningServer server = new SigningServer();
    /**
     * Registered at the end of the client's request interceptor chain.
     */
    private final CloseableHttpClient client = HttpClients.custom()
        .addInterceptorLast(new SignerHttpRequestInterceptor(signer)).build();

    /**
     * Declares the IOException that creating the SigningServer in a field initializer can throw.
     */
    SignerHttpRequestInterceptorTest() throws IOException {
    }

    @AfterEach
    void close() throws IOException {
        client.close();
        server.close();
    }

    private void execute(HttpUriRequest request, HttpClientContext context) throws IOException {
        // The response is closed at once to release its connection; by then the server has
        // recorded the request.
        client.execute(request, context).close();
    }

    private void assertSigned() {
        // The identity processor makes the server sign the path exactly as it was received.
        assertEquals(server.expectedAuthorization(signer, UnaryOperator.identity()), server.header("Authorization"));
    }

    @Test
    void signsQueryFormParamsHeadersAndBody() throws IOException {
        // Query parameters arrive unsorted and percent-encoded. The server decodes a=x%20y to "x
        // y", so the client must have signed the decoded value.
        HttpPost post = new HttpPost(server.url("/orders/1?b=2&a=x%20y"));
        post.setHeader(Signer.HEADER_NAME_PREFIX + "nonce", "n1");
        post.setEntity(new UrlEncodedFormEntity(Arrays.asList(new BasicNameValuePair("c", "3")), StandardCharsets.UTF_8));
        execute(post, HttpClientContext.create());
        // The form body must still reach the server intact after the interceptor has hashed it.
        assertEquals("c=3", new String(server.body, StandardCharsets.UTF_8));
        assertSigned();
    }

    @Test
    void nonRepeatableBodyArrivesWholeAndIsHashed() throws IOException {
        byte[] body = "{\"k\":\"v\"}".getBytes(StandardCharsets.UTF_8);
        HttpPost post = new HttpPost(server.url("/json"));
        // An InputStreamEntity can be read only once. The byte comparison shows the body arrived
        // whole even though it was hashed before sending.
        post.setEntity(new InputStreamEntity(new ByteArrayInputStream(body), ContentType.APPLICATION_JSON));
        execute(post, HttpClientContext.create());
        assertArrayEquals(body, server.body);
        assertSigned();
    }

    @Test
    void presetContentHashIsUsedAsGiven() throws IOException {
        HttpPost post = new HttpPost(server.url("/json"));
        // With this header set, the server signs with "preset" instead of hashing the byte {1}.
        // Equality then shows that the interceptor also took the header as given.
        post.setHeader(Signer.HEADER_NAME_CONTENT_HASH, "preset");
        post.setEntity(new InputStreamEntity(new ByteArrayInputStream(new byte[]{1}), ContentType.APPLICATION_OCTET_STREAM));
        execute(post, HttpClientContext.create());
        assertSigned();
    }

    @Test
    void skipAttributeSendsNoAuthorization() throws IOException {
        HttpClientContext context = HttpClientContext.create();
        // The request still arrives, so headers are captured, but it carries no Authorization.
        context.setAttribute(Signer.ATTR_SIGNER_SKIP, Boolean.TRUE);
        execute(new HttpGet(server.url("/skip")), context);
        assertNotNull(server.headers);
        assertNull(server.header("Authorization"));
    }
}
