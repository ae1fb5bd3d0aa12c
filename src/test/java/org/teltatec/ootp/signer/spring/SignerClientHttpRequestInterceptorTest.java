/*
 * Checks SignerClientHttpRequestInterceptor on a RestTemplate with an SM3 signer and a path
 * processor that removes a leading /gateway. The request is sent to /gateway/items but must be
 * signed over /items.
 */
package org.teltatec.ootp.signer.spring;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.IOException;
import java.util.Collections;
import java.util.function.UnaryOperator;

import org.junit.jupiter.api.Test;
import org.springframework.web.client.RestTemplate;
import org.teltatec.ootp.signer.SM3Signer;
import org.teltatec.ootp.signer.SigningServer;
import org.teltatec.ootp.signer.Signer;

class SignerClientHttpRequestInterceptorTest {

    @Test
    void signsRestTemplateRequestsOverTheProcessedPath() throws IOException {
        Signer signer = new SM3Signer("ak", "sk");
        UnaryOperator<String> stripPrefix = path -> path.replaceFirst("^/gateway", "");
        RestTemplate restTemplate = new RestTemplate();
        restTemplate.setInterceptors(Collections.singletonList(
            new SignerClientHttpRequestInterceptor(signer, stripPrefix::apply)));

        try (SigningServer server = new SigningServer()) {
            restTemplate.postForObject(server.url("/gateway/items?q=a%20b&p=1"), "body", String.class);

            assertEquals("body", new String(server.body));
            assertEquals(server.expectedAuthorization(signer, stripPrefix), server.header("Authorization"));
            // Recomputing with the unprocessed path must give a different value, which shows the
            // processor was actually applied.
            assertNotEquals(server.expectedAuthorization(signer, UnaryOperator.identity()), server.header("Authorization"));
        }
    }
}
