package com.alibaba.dts.shade.com.taobao.spas.sdk.common.identity;

public interface SpasCredential {

    /**
     * 获取AccessKey
     *
     * @return 当前凭证的AccessKey
     */
    public String getAccessKey();

    /**
     * 获取SecretKey
     *
     * @return 当前凭证的SecretKey
     */
    public String getSecretKey();
}
