package org.teltatec.ootp.signer;

/**
 * 资源路径预处理接口。
 *
 */
public interface ResourcePathProcessor {

    /**
     * 预处理资源路径，返回处理后的路径。
     *
     * @param resourcePath 请求 URI 中的资源路径
     * @return 处理后的路径
     */
    String process(String resourcePath);

}
