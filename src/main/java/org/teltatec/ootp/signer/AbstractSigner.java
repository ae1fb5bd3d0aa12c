/*
 * Base of the signers: holds the access key and the secret key, and builds the Authorization
 * value from the canonical request, using the hash and sign methods of the concrete signer.
 */
package org.teltatec.ootp.signer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

/**
 * 签名器的基类。
 *
 */
public abstract class AbstractSigner implements Signer {

    /** 访问密钥 ID */
    private final String accessKey;

    /** 访问密钥秘钥 */
    private final String secretKey;

    /**
     * 构造签名器。
     *
     * @param accessKey 访问密钥 ID
     * @param secretKey 访问密钥秘钥
     */
    protected AbstractSigner(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    /**
     * 本签名器使用的签名算法名称。
     *
     * @return 签名算法名称
     */
    protected abstract String getAlgorithm();

    @Override
    public String buildAuthorization(String method,
                                     String resourcePath,
                                     Map<String, String> headers,
                                     Map<String, String> params,
                                     String contentHash) {
        // Content-Type and the headers with the custom prefix are signed, by lower-cased name.
        Map<String, String> signedHeaders = new TreeMap<>();
        headers.forEach((name, value) -> {
            String lowerName = name.toLowerCase();
            if ("content-type".equals(lowerName) || lowerName.startsWith(HEADER_NAME_PREFIX)) {
                signedHeaders.put(lowerName, value.trim());
            }
        });
        String signedHeaderNames = String.join(";", signedHeaders.keySet());

        String canonicalRequest = String.join("\n",
            method,
            resourcePath,
            new TreeMap<>(params).entrySet().stream()
                .map(param -> encode(param.getKey()) + "=" + encode(param.getValue()))
                .collect(Collectors.joining("&")),
            signedHeaders.entrySet().stream()
                .map(header -> header.getKey() + ":" + header.getValue())
                .collect(Collectors.joining("\n")),
            signedHeaderNames,
            contentHash);

        String algorithm = SCHEME + "-" + getAlgorithm();
        String stringToSign = algorithm + "\n" + hash(canonicalRequest);

        return algorithm + " AccessKey=" + accessKey
            + ", SignedHeaders=" + signedHeaderNames
            + ", Signature=" + sign(stringToSign);
    }

    private static String encode(String value) {
        try {
            return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
