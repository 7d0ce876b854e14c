package com.alibaba.dts.shade.com.taobao.spas.sdk.client;

import com.alibaba.dts.shade.com.taobao.spas.sdk.client.identity.Credentials;
import com.alibaba.dts.shade.com.taobao.spas.sdk.common.config.SpasConfigLoader;

/**
 * Stand-in for the access-key client's facade: the credentials are the settings "spas.accessKey"
 * and "spas.secretKey" (see SpasConfigLoader); either may be null.
 */
public class SpasSdkClientFacade {

    public static Credentials getCredential() {
        return new Credentials(SpasConfigLoader.getProperty("spas.accessKey"),
                SpasConfigLoader.getProperty("spas.secretKey"));
    }
}
