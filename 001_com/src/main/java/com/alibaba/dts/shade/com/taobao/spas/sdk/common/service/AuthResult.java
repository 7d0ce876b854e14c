package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

/**
 * 鉴权结果
 */
public enum AuthResult {
    
    /** 允许操作 */
    ALLOW,
    
    /** 拒绝操作 */
    DENY,
    
    /** 暂挂 */
    PENDING;
}
