package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

import com.alibaba.dts.shade.com.taobao.spas.sdk.common.sign.SigningAlgorithm;

/**
 * 账号解析服务
 */
public interface AccountStore {

    /**
     * 验证签名
     */
    boolean verifySignature(String signature, String data, byte[] accessJson, SigningAlgorithm algorithm);

    /**
     * 根据授权用户名查询获取完整授权用户信息
     */
    AuthAccount getAccount(String restrictName);

    /**
     * 初始化
     */
    void init() throws Exception;

    /**
     * 释放资源
     */
    void free();

}
