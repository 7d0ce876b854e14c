/*
 * HMAC variants; each constant name matches a standard Java Mac algorithm name.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.sign;

public enum SigningAlgorithm {
    HmacSHA1, HmacSHA256, HmacMD5
}
