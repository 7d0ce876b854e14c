/*
 * Supplies this application's SPAS credential through a single lookup.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.identity;

public interface SpasCredentialLoader {

    /**
     * 获取SPAS凭证
     *
     * @return 本应用的SPAS凭证
     */
    public SpasCredential getCredential();

}
