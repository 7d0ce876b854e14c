package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

/**
 * 资源映射逻辑
 */
public interface ResourceMapper {

    /**
     * 资源映射逻辑
     */
    String map(String resourceName);

    /**
     * 优先级
     */
    int getPriority();

}
