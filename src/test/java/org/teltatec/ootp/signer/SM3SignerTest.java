/*
 * Checks SM3Signer against Bouncy Castle. Hashing uses SM3 for both String and stream input, and
 * null or empty bodies map to EMPTY_BODY_SM3. Signing is rebuilt by hand as an HMAC-SM3 whose key
 * is derived from the secret.
 */
package org.teltatec.ootp.signer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.digests.SM3Digest;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;
import org.junit.jupiter.api.Test;

class SM3SignerTest {

    @Test
    void hashesBodiesWithSm3() throws IOException {
        SM3Signer signer = new SM3Signer("ak", "sk");
        String abc = "66c7f0f462eeedd9d1f2d46bdc10e4e24167c4875cf2f7a2297da02b8f4ba8e0";
        assertEquals(abc, signer.hash("abc"));
        assertEquals(abc, signer.hash(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    void emptyBodiesGiveTheEmptyBodyValue() throws IOException {
        SM3Signer signer = new SM3Signer("ak", "sk");
        assertEquals(SM3Signer.EMPTY_BODY_SM3, signer.hash((String) null));
        assertEquals(SM3Signer.EMPTY_BODY_SM3, signer.hash((InputStream) null));
        assertEquals(SM3Signer.EMPTY_BODY_SM3, signer.hash(new byte[0]));
    }

    @Test
    void signsWithHmacSm3KeyedByTheDoubledDigestOfTheSecret() {
        SM3Digest digest = new SM3Digest();
        byte[] secret = "secret".getBytes(StandardCharsets.UTF_8);
        // The 32-byte SM3 digest of the secret is written twice into a 64-byte buffer, so for
        // "secret" the HMAC key is digest followed by the same digest.
        byte[] half = new byte[32];
        digest.update(secret, 0, secret.length);
        digest.doFinal(half, 0);
        byte[] key = new byte[64];
        System.arraycopy(half, 0, key, 0, 32);
        System.arraycopy(half, 0, key, 32, 32);

        HMac hmac = new HMac(new SM3Digest());
        hmac.init(new KeyParameter(key));
        byte[] message = "string to sign".getBytes(StandardCharsets.UTF_8);
        hmac.update(message, 0, message.length);
        byte[] expected = new byte[hmac.getMacSize()];
        hmac.doFinal(expected, 0);

        // The signer's output is compared with lower-case hex, the form Hex.toHexString writes.
        assertEquals(Hex.toHexString(expected), new SM3Signer("ak", "secret").sign("string to sign"));
    }
}
