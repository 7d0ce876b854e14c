package com.alibaba.dts.shade.com.taobao.spas.sdk.common.key;

import java.util.Map;

public interface EncryptKeyCenter {

    /**
     * 获取加解密秘钥
     *
     * @param appName              要加解密数据的源端应用
     * @param authenticationParams 认证参数
     * @return 加解密的秘钥
     */
    public String getEncryptKey(String appName, Map<String, String> authenticationParams);
}
