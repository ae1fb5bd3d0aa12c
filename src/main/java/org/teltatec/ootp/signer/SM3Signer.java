/*
 * Provides the HMAC-SM3 variant of the signer. Bodies are hashed to hex with Hutool's SM3, and
 * canonical strings are signed with an HMAC-SM3 key derived from the secret key held by
 * AbstractSigner. Empty or missing bodies map to a fixed marker string obtained through
 * getEmptyBodySm3, which subclasses may override.
 */
package org.teltatec.ootp.signer;

import cn.hutool.crypto.SmUtil;

import java.io.IOException;
import java.io.InputStream;

public class SM3Signer extends AbstractSigner {
    public static final String EMPTY_BODY_SM3 = SIGNER_ID + "-SM-CRYPT-EMPTY-HASH";

    public static final String ALGORITHM = "HMAC-SM3";


    public SM3Signer(String accessKey, String secretKey) {
        super(accessKey, secretKey);
    }

    @Override
    protected String getAlgorithm() {
        return ALGORITHM;
    }

    /**
     * All three hash overloads use this method for the empty case, so overriding it changes the
     * empty-body value everywhere.
     */
    protected String getEmptyBodySm3() {
        return EMPTY_BODY_SM3;
    }

    @Override
    public String hash(String content) {
        if (content == null || content.isEmpty()) {
            return getEmptyBodySm3();
        }
        // 国密算法
        return SmUtil.sm3().digestHex(content);
    }

    @Override
    public String hash(InputStream inputStream) throws IOException {
        if (inputStream == null) {
            return getEmptyBodySm3();
        }
        try (InputStream is = inputStream) {
            // The stream is closed after digesting, whether or not reading succeeds.
            return SmUtil.sm3().digestHex(is);
        }
    }

    @Override
    public String hash(byte[] content) {
        if (content == null || content.length == 0) {
            return getEmptyBodySm3();
        }
        return SmUtil.sm3().digestHex(content);
    }

    @Deprecated
    @Override
    public String sign(String key, String stringToSign) {
        return sign(stringToSign);
    }

    /**
     * 以秘钥的 SM3 摘要重复两次拼接为 HMAC-SM3 的密钥进行签名。
     *
     * @param stringToSign canonical string according to the algorithm document
     * @return signed value
     */
    @Override
    public String sign(String stringToSign) {
        // The secret key is digested with SM3 into 32 bytes, and that digest is written twice back
        // to back to form a 64-byte HMAC key. For example, digest bytes d0..d31 give the key
        // d0..d31 d0..d31.
        byte[] halfKey = SmUtil.sm3().digest(this.getSecretKey());
        byte[] fullKey = new byte[halfKey.length * 2];
        System.arraycopy(halfKey, 0, fullKey, 0, halfKey.length);
        System.arraycopy(halfKey, 0, fullKey, halfKey.length, halfKey.length);
        return SmUtil.hmacSm3(fullKey).digestHex(stringToSign);
    }
}
