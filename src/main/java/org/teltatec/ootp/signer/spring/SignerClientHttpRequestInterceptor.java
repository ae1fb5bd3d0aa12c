/*
 * Signs each outgoing request in a Spring client interceptor chain by adding an Authorization
 * header. intercept gathers the decoded query parameters, the headers, the method name, the path
 * (rewritten by the optional processor) and a content hash. It hands them to the shared Signer,
 * writes the result into the headers and only then lets the execution continue.
 */
package org.teltatec.ootp.signer.spring;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.teltatec.ootp.signer.ResourcePathProcessor;
import org.teltatec.ootp.signer.Signer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.ClientHttpRequestExecution;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.util.UriComponentsBuilder;

public class SignerClientHttpRequestInterceptor implements ClientHttpRequestInterceptor {
    private static final Logger log = LoggerFactory.getLogger(SignerClientHttpRequestInterceptor.class);
    private final Signer signer;
    /**
     * Null when built with the one-argument constructor, in which case processResourcePath returns
     * the path unchanged.
     */
    private final ResourcePathProcessor resourcePathProcessor;

    public SignerClientHttpRequestInterceptor(Signer signer) {
        this.signer = signer;
        this.resourcePathProcessor = null;
    }

    public SignerClientHttpRequestInterceptor(Signer signer, ResourcePathProcessor resourcePathProcessor) {
        this.signer = signer;
        this.resourcePathProcessor = resourcePathProcessor;
    }


    @Override
    public ClientHttpResponse intercept(HttpRequest request, byte[] body,
                                        ClientHttpRequestExecution execution) throws IOException {

        // 读取参数
        final MultiValueMap<String, String> params = new LinkedMultiValueMap<>();
        // Parameters are percent-decoded before signing, e.g. ?q=a%20b&q=c gives q -> [a b, c].
        extractParameters(request, params);

        // 请求头
        final HttpHeaders headers = request.getHeaders();

        // 计算内容的hash
        final Optional<String> contentHashOpt = Optional.ofNullable(headers.getFirst(Signer.HEADER_NAME_CONTENT_HASH));
        log.debug("是否需要计算内容的哈希：{}", !contentHashOpt.isPresent());
        final String contentHash;
        // When the caller already put a hash in this header, the body is not hashed here and that
        // value is used as given.
        if (contentHashOpt.isPresent()) {
            contentHash = contentHashOpt.get();
        } else {
            contentHash = calculateContentHash(body);
        }

        // 计算Authorization
        final String authorization = signer.buildAuthorization(
            Optional.ofNullable(request.getMethod()).map(Enum::name).orElse(""),
            processResourcePath(request.getURI().getPath()),
            headers.toSingleValueMap(),
            params.toSingleValueMap(),
            contentHash);
        log.debug("Auth：{}", authorization);

        // 设置到请求头
        headers.set(HttpHeaders.AUTHORIZATION, authorization);
        // The header must be set before execute, which sends the request as it is at that moment.
        // A null method is signed as "". Only the first value of each header and parameter reaches
        // the signer, including any Authorization header already present, which set then replaces.
        return execution.execute(request, body);
    }

    /**
     * Keys are stored as UriComponentsBuilder splits them and are not decoded; repeated keys keep
     * all values in order.
     */
    private void extractParameters(HttpRequest request, MultiValueMap<String, String> params) {
        MultiValueMap<String, String> queryParams = UriComponentsBuilder.fromUri(request.getURI())
            .build().getQueryParams();
        for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
            params.put(entry.getKey(), decodeStringList(entry.getValue()));
        }
    }

    private List<String> decodeStringList(List<String> list) {
        List<String> result = new ArrayList<>();
        for (String string : list) {
            // A parameter written without '=' (e.g. ?flag) has a null value, which is kept rather
            // than decoded.
            if (string == null) {
                result.add(null);
            } else {
                try {
                    // URLDecoder also turns '+' into a space, so a+b and a%20b both become "a b".
                    result.add(URLDecoder.decode(string, "UTF-8"));
                } catch (UnsupportedEncodingException ex) {
                    // Every Java platform must support UTF-8. This branch keeps the raw string and
                    // logs only when debug logging is on.
                    if(log.isDebugEnabled()){
                        log.error("URL 解码失败，忽略解码结果：" + string, ex);
                    }
                    result.add(string);
                }
            }
        }
        return result;
    }

    private String calculateContentHash(byte[] body) throws IOException {
        // A null body and an empty body both reach the signer as a null stream.
        ByteArrayInputStream inputStream = (body != null && body.length > 0) ? new ByteArrayInputStream(body) : null;
        return signer.hash(inputStream);
    }

    private String processResourcePath(String resourcePath){
        return resourcePathProcessor != null ? resourcePathProcessor.process(resourcePath) : resourcePath;
    }

}
