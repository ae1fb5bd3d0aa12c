/*
 * Pins JCESigner to SHA-256 for hashing and HMAC-SHA256 for signing, using known test vectors. It
 * also checks that an empty string, a null stream and an empty array all give the same empty-body
 * constant.
 */
package org.teltatec.ootp.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class JCESignerTest {

    @Test
    void hashesBodiesWithSha256() throws IOException {
        JCESigner signer = new JCESigner("ak", "sk");
        String abc = "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad";
        assertEquals(abc, signer.hash("abc"));
        // The String and byte[] overloads must agree when they get the same UTF-8 bytes.
        assertEquals(abc, signer.hash("abc".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void emptyBodiesGiveTheEmptyBodyValue() throws IOException {
        JCESigner signer = new JCESigner("ak", "sk");
        assertEquals(JCESigner.EMPTY_BODY_SHA256, signer.hash(""));
        assertEquals(JCESigner.EMPTY_BODY_SHA256, signer.hash((InputStream) null));
        assertEquals(JCESigner.EMPTY_BODY_SHA256, signer.hash(new byte[0]));
    }

    @Test
    void signsWithHmacSha256OfTheSecretKey() {
        // RFC 4231, test case 2
        JCESigner signer = new JCESigner("ak", "Jefe");
        assertEquals("5bdcc146bf60754e6a042426089575c75a003f089d2739839dec58b964ec3843",
            signer.sign("what do ya want for nothing?"));
    }
}
