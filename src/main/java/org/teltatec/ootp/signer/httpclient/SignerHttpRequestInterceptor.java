/*
 * Signs outgoing Apache HttpClient requests. For each HttpUriRequest it collects query and form
 * parameters and all headers, and obtains a body hash. It then asks the Signer to build an
 * authorization value and sets it as the Authorization header. Content-Type is copied from the
 * entity before headers are read, so it takes part in the signature. Non-repeatable bodies are
 * buffered fully in memory before hashing, which is why large uploads don't suit this interceptor.
 */
package org.teltatec.ootp.signer.httpclient;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.protocol.HttpContext;
import org.teltatec.ootp.signer.ResourcePathProcessor;
import org.teltatec.ootp.signer.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 以拦截器的方式进行请求签名。
 *
 * <p><b>注意</b>：如果需要上传或处理大体积的内容，请不要使用本签名器。</p>
 *
 */
public class SignerHttpRequestInterceptor implements HttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(SignerHttpRequestInterceptor.class);

    /** 签名器 */
    private final Signer signer;

    /**
     * 自定义 Path 处理器。
     */
    private final ResourcePathProcessor resourcePathProcessor;

    /**
     * 使用指定的签名器构造拦截器签名器。
     *
     * @param signer 签名器实例
     */
    public SignerHttpRequestInterceptor(Signer signer) {
        this.signer = signer;
        this.resourcePathProcessor = null;
    }

    /**
     * 构造拦截器签名器。
     *
     * @param signer 签名器实例
     * @param resourcePathProcessor 自定义 Path 处理器
     */
    public SignerHttpRequestInterceptor(Signer signer, ResourcePathProcessor resourcePathProcessor) {
        this.signer = signer;
        this.resourcePathProcessor = resourcePathProcessor;
    }

    /**
     * 调度请求并处理请求签名。
     *
     * @param request the request to execute
     * @param context the context to use for the execution
     * @throws HttpException 可能抛出的 HTTP 异常
     * @throws IOException   可能抛出的输入输出异常
     */
    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        // 如果设置了跳过签名的属性，那么就跳过
        if (context.getAttribute(Signer.ATTR_SIGNER_SKIP) != null) {
            // Any non-null value of the attribute triggers the skip, and no Authorization header
            // is set.
            log.debug("根据配置跳过签名步骤: {}", request);
            return;
        }

        if (request instanceof HttpUriRequest) {
            sign((HttpUriRequest) request, context);
        } else {
            // Requests that are not HttpUriRequest expose no URI, so they are sent unsigned.
            log.debug("Not HttpUriRequest, skip sign the request: {}", request);
        }
    }

    /**
     * 处理 HttpUriRequest 请求签名。
     *
     * @param request Http UriRequest
     * @param context Http Context
     * @throws HttpException 可能抛出的 HTTP 异常
     * @throws IOException   可能抛出的输入输出异常
     */
    protected void sign(HttpUriRequest request, HttpContext context) throws HttpException, IOException {
        // LinkedHashMap keeps the order in which names were first seen. A repeated name keeps its
        // first position but takes the last value put.
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, String> headers = new LinkedHashMap<>();

        // 0. 确保 Content-Type 在 Header 中
        extractContentType(request);

        // 1. 解析参数和请求编码
        extractParameters(request, params);

        // 2. 提取标头
        Arrays.stream(request.getAllHeaders()).forEach(header -> {
            // When a header name occurs more than once, only its last value reaches the signer.
            headers.put(header.getName(), header.getValue());
        });

        // 3. 判断是否需要计算内容的哈希
        final Optional<String> contentHashOpt = Optional.ofNullable(request.getFirstHeader(Signer.HEADER_NAME_CONTENT_HASH))
            .map(NameValuePair::getValue);

        log.debug("是否需要计算内容的哈希：{}", !contentHashOpt.isPresent());
        // A content-hash header already on the request is used as is, and the body is not read.
        // That header is also among the headers collected above.
        String contentHash = contentHashOpt.isPresent() ? contentHashOpt.get() : calculateContentHash(request);

        // 4. 签名
        String authorization = signer.buildAuthorization(request.getMethod(), processResourcePath(request.getURI().getPath()), headers, params, contentHash);
        log.debug("Auth：{}", authorization);

        // 5. 设置 Header
        request.setHeader("Authorization", authorization);
    }

    /**
     * {@linkplain HttpUriRequest} 提取 content type。
     *
     * @param request Http Uri Request
     */
    private void extractContentType(HttpUriRequest request) {
        // The entity's header is copied only for entity-carrying requests that lack their own
        // Content-Type, and only when that header has a non-null value.
        if (request instanceof HttpEntityEnclosingRequest && !request.containsHeader("Content-Type")) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            Header contentType = entity != null ? entity.getContentType() : null;
            String value = contentType != null ? contentType.getValue() : null;
            if (value != null) {
                request.addHeader(contentType);
            }
        }
    }

    /**
     * 从 {@linkplain HttpUriRequest} 中提取参数。
     *
     * @param request Http Uri Request
     * @param params  参数容器（从 URI 或 Form Entity 中提取）
     * @throws IOException 可能抛出的 IO 异常
     */
    private void extractParameters(HttpUriRequest request, Map<String, String> params) throws IOException {
        // Query parameters are read first. A form body parsed below overwrites any query parameter
        // of the same name, and within each list the last duplicate wins.
        List<NameValuePair> queryParams = URLEncodedUtils.parse(request.getURI(), StandardCharsets.UTF_8);
        for (NameValuePair pair : queryParams) {
            params.put(pair.getName(), pair.getValue());
        }

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            // Only URL-encoded form bodies count as parameters; other entities contribute only
            // through the content hash.
            if (entity instanceof UrlEncodedFormEntity) {
                List<NameValuePair> formParams = URLEncodedUtils.parse(entity);
                for (NameValuePair pair : formParams) {
                    params.put(pair.getName(), pair.getValue());
                }
            }
        }
    }

    /**
     * 计算内容的哈希。
     *
     * @param request HTTP 请求
     * @return 根据内容生成的摘要
     * @throws IOException 可能抛出的 IO 异常
     */
    private String calculateContentHash(HttpUriRequest request) throws IOException {
        InputStream content = null;

        if (request instanceof HttpEntityEnclosingRequest) {
            HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            if (entity != null) {
                // Reading a non-repeatable entity would consume it before it is sent. So it is
                // copied into memory, and the request's entity is replaced with the buffered copy,
                // which can be read again.
                if (!entity.isRepeatable()) {
                    log.debug("Entity is not repeatable, create buffered entity.");
                    entity = new BufferedHttpEntity(entity);
                    ((HttpEntityEnclosingRequest) request).setEntity(entity);
                }
                content = entity.getContent();
            }
        }

        // With no entity, or a request that cannot carry one, content stays null and the signer
        // returns its empty-body hash. JCESigner and SM3Signer close the stream after reading it.
        return signer.hash(content);
    }

    private String processResourcePath(String resourcePath) {
        // The path comes from getURI().getPath(), which is decoded. When a processor is set it may
        // rewrite the path before signing; otherwise the path is passed unchanged.
        return resourcePathProcessor != null ? resourcePathProcessor.process(resourcePath) : resourcePath;
    }
}
