/*
 * Checks that the three SM3WithSM2Signer constructors all produce signatures that Hutool's SM2
 * verifies with the matching public key. They take a PrivateKey, its encoded bytes, or those bytes
 * in standard Base64. It also checks that malformed keys fail when the signer is constructed.
 */
package org.teltatec.ootp.signer;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.Base64;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.SmUtil;
import org.junit.jupiter.api.Test;

class SM3WithSM2SignerTest {

    @Test
    void signaturesFromEachConstructorVerifyWithThePublicKey() {
        KeyPair keyPair = SecureUtil.generateKeyPair("SM2");
        byte[] encoded = keyPair.getPrivate().getEncoded();
        SM3WithSM2Signer[] signers = {
            new SM3WithSM2Signer("ak", keyPair.getPrivate()),
            new SM3WithSM2Signer("ak", encoded),
            new SM3WithSM2Signer("ak", Base64.getEncoder().encodeToString(encoded)),
        };
        for (SM3WithSM2Signer signer : signers) {
            // sign returns URL-safe Base64, so the signature is decoded with the URL decoder
            // before it is verified.
            byte[] signature = Base64.getUrlDecoder().decode(signer.sign("message"));
            assertTrue(SmUtil.sm2(null, keyPair.getPublic())
                .verify("message".getBytes(StandardCharsets.UTF_8), signature));
        }
    }

    @Test
    void badKeysAreRejected() {
        // Text that is not Base64 is expected to fail with IllegalArgumentException. Bytes that
        // are not a key are expected to fail with SecurityException.
        assertThrows(IllegalArgumentException.class, () -> new SM3WithSM2Signer("ak", "not base64!"));
        assertThrows(SecurityException.class, () -> new SM3WithSM2Signer("ak", new byte[]{1, 2, 3}));
    }
}
