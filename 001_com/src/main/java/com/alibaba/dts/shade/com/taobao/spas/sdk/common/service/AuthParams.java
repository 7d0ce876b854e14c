/*
 * Holds one authorization request in public mutable fields: the caller's identity, the client
 * context, the target resource and action, and the account system.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

import java.util.List;

/**
 * Fields start as null or false, and nothing here checks that accessKey, resource or action has
 * been set.
 */
public class AuthParams {
    
    public String             serverName;
        
    /** 调用方accessKey */
    public String             accessKey;

    /**
     * 调用方应用名
     */
    public String appName;
        
    /** 调用方uid */
    public String             uid;
    
    public String parentUid;
    
    public String logInfo;

    public String extraLog;
    
    /** 签名校验token */
    public String             token;
    
    /** 客户端ip */
    public String ip;

    /** 是否已通过mfa认证 */
    public boolean mfaChecked;

    /** 请求是否通过安全传输 */
    public boolean secureTransport;
    public String bucId;

    /** 需要访问的资源 */
    public String             resource;
    
    /** 资源所有者 */
    public String             owner;                
    
    /** 实际操作 */
    public String             action;
    
    /** 授权用户名 */
    public String restrictName;

    public String version;

    /** 支持的actions */
    public List<String> actions;

    /** 账号系统 */
    public AccountSourceEnum source;

}
