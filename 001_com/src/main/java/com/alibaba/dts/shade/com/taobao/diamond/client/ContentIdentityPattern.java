package com.alibaba.dts.shade.com.taobao.diamond.client;

/**
 * 已过期
 * 
 */
@Deprecated
public interface ContentIdentityPattern {
    /**
     * 根据内容自己获取一个内容的唯一标识
     * 
     * @param configInfo
     * @return
     */
    String getContentIdentity(String configInfo);
}
