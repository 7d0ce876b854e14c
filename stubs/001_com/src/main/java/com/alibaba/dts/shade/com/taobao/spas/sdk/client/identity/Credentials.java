/*
 * Volatile fields make each setter's key visible across threads.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.client.identity;

/**
 * Stand-in for the access-key client's credential pair.
 */
public class Credentials {
    private volatile String accessKey;
    private volatile String secretKey;

    public Credentials(String accessKey, String secretKey) {
        this.accessKey = accessKey;
        this.secretKey = secretKey;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }
}
