package org.teltatec.ootp.signer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * 签名生成器。
 *
 */
public interface Signer {

    /**
     * 标识 ID。
     */
    String SIGNER_ID = new String(new byte[]{67, 77, 66});

    /**
     * 签名方案名称。
     */
    String SCHEME = SIGNER_ID + "1";

    /**
     * 自定义标头名称的前缀。
     */
    String HEADER_NAME_PREFIX = "x-" + SIGNER_ID.toLowerCase() + "-";

    /**
     * 携带内容计算后的哈希值所使用的标头名称。
     */
    String HEADER_NAME_CONTENT_HASH = HEADER_NAME_PREFIX + "content-hash";

    /**
     * HTTP 客户端属性的名称。如果 HTTP 客户端属性中包含此配置
     * 并且值不等于 null，那么签名将会被跳过。
     */
    String ATTR_SIGNER_SKIP = "signer.skip";

    /**
     * 签名 HTTP 请求，返回签名值。
     *
     * @param method          HTTP 请求方法
     * @param resourcePath    请求的资源 Path
     * @param headers         请求的 HTTP 标头
     * @param params          请求的 URL 参数
     * @param contentHash 请求主体经 hash 后产生的字符串
     * @return 最终的授权值
     */
    String buildAuthorization(String method,
                              String resourcePath,
                              Map<String, String> headers,
                              Map<String, String> params,
                              String contentHash);

    /**
     * 根据字符串生成摘要信息。
     *
     * @param content 需要生成摘要的原始字符串
     * @return 摘要
     */
    String hash(String content);

    /**
     * 根据输入流生成摘要信息。
     *
     * @param inputStream 需要生成摘要的输入流
     * @return 摘要
     * @throws IOException the IO exception
     */
    String hash(InputStream inputStream) throws IOException;


    /**
     * 根据二进制数组返回摘要
     *
     * @param content 需要生成摘要的二进制数组
     * @return 摘要
     */
    String hash(byte[] content);

    /**
     * @param key           签名的 key，请忽略本参数
     * @param stringToSign  需要签名的字符串
     * @return 签名
     * @deprecated 签名所使用的秘钥 key 在构建时传入，请使用 {@link #sign(String)}。
     */
    @Deprecated
    String sign(String key, String stringToSign);

    /**
     * 签名字符串
     *
     * @param stringToSign 需要签名的字符串
     * @return 签名
     */
    String sign(String stringToSign);

}
