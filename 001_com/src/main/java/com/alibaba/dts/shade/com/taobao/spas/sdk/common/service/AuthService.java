package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

/**
 * 鉴权服务
 */
public interface AuthService {

    /**
     * 验证资源权限规则
     */
    AuthResult checkPermission(String accessKey, String resource, String action, AuthAccount accountInfo);

    /**
     * 初始化
     */
    void init() throws Exception;

    /**
     * 释放资源
     */
    void free();

}
