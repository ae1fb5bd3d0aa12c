/*
 * Signs canonical strings with an SM2 private key using SM3withSM2 and returns URL-safe Base64
 * signatures, rather than an HMAC over a shared secret. The key can be given as a ready
 * PrivateKey, or as PKCS#8 bytes either raw or in Base64. Encoded forms are turned into a key
 * through the Bouncy Castle EC key factory in the private constructor. No secret key is passed to
 * the superclass, so signing depends only on privateKey.
 */
package org.teltatec.ootp.signer;

import cn.hutool.crypto.SmUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.function.Supplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class SM3WithSM2Signer extends SM3Signer {
    /**
     * SM3 签名算法名称
     */
    public static final String ALGORITHM = "SM3withSM2";

    /** 无效密钥配置占位符 */
    private static final String INVALID_SECRET_KEY = "invalid-secret-key";

    /** 私钥实例 */
    private final PrivateKey privateKey;

    /**
     * 使用私钥的实例构造签名器。
     *
     * @param accessKey  访问密钥 ID
     * @param privateKey 私钥的实例
     */
    public SM3WithSM2Signer(String accessKey, PrivateKey privateKey) {
        // A null secret key is passed up because signing uses only the private key. The key object
        // is stored as given, with no provider setup.
        super(accessKey, null);
        this.privateKey = privateKey;
    }

    /**
     * 使用私钥的 Base64 编码，构造新的国密 2 签名器。
     *
     * @param accessKey           访问密钥 ID
     * @param privateKeyBase64Spec PKCS#8 套件下私钥的 Base64 编码
     */
    public SM3WithSM2Signer(String accessKey, String privateKeyBase64Spec) {
        // Base64 decoding is deferred into the private constructor's try block. Malformed input
        // surfaces there as an IllegalArgumentException, which is rethrown unchanged.
        this(accessKey, () -> Base64.getDecoder().decode(privateKeyBase64Spec));
    }

    /**
     * 使用私钥的字节编码，构造新的国密 2 签名器。
     *
     * @param accessKey           访问密钥 ID
     * @param privateKeySpec PKCS#8 套件下私钥的字节编码
     */
    public SM3WithSM2Signer(String accessKey, byte[] privateKeySpec) {
        this(accessKey, () -> privateKeySpec);
    }

    /**
     * 构造新的国密 2 签名器。
     *
     * @param privateKeySpecSupplier 根据私钥 Spec 或新建 Spec 实例的供应器
     */
    private SM3WithSM2Signer(String accessKey,
                         Supplier<byte[]> privateKeySpecSupplier) {
        super(accessKey, null);
        // The Bouncy Castle provider is registered JVM-wide only if no provider named BC exists
        // yet. This lets the "BC" lookup below succeed, and repeated construction does not
        // register it again.
        Provider provider = Security.getProvider("BC");
        if (provider == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("EC", "BC");
            this.privateKey = keyFactory.generatePrivate(new PKCS8EncodedKeySpec(privateKeySpecSupplier.get()));
        } catch (RuntimeException ex) {
            // Unchecked exceptions pass through as they are. Checked ones, such as an unknown
            // algorithm or provider or an invalid key spec, are wrapped in a SecurityException.
            throw ex;
        } catch (Exception ex) {
            throw new SecurityException("初始化 SM3WithSM2Signer 出错", ex);
        }
    }


    /**
     * 返回本签名器的私钥实例。
     *
     * @return 私钥实例
     */
    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    /**
     * 构建签名算法名称。
     *
     * @return 签名算法名称
     */
    @Override
    protected String getAlgorithm() {
        return ALGORITHM;
    }

    @Deprecated
    @Override
    public String sign(String key, String stringToSign) {
        return sign(stringToSign);
    }

    /**
     * 根据需要签名的消息，返回签名值。
     *
     * @param stringToSign 需要签名的消息
     * @return 签名后返回的签名值
     */
    @Override
    public String sign(String stringToSign) {
        // The message is encoded as UTF-8 and signed with Hutool's SM2 using only the private key;
        // the public-key argument is null because no verification happens here.
        byte[] sign = SmUtil.sm2(getPrivateKey(), null)
            .sign(stringToSign.getBytes(StandardCharsets.UTF_8));
        // Output uses the URL-safe Base64 alphabet, with padding kept.
        return Base64.getUrlEncoder().encodeToString(sign);
    }

}
