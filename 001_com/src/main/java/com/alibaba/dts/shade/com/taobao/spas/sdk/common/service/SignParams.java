/*
 * Holds the inputs for one signature check in public fields: the signed data, the signature given,
 * the algorithm, the account system and key details.
 */
package com.alibaba.dts.shade.com.taobao.spas.sdk.common.service;

import com.alibaba.dts.shade.com.taobao.spas.sdk.common.param.ParamNode;
import com.alibaba.dts.shade.com.taobao.spas.sdk.common.sign.SigningAlgorithm;

import java.util.List;

public class SignParams {
    public AccountSourceEnum source;
    public String serverName;
    public String data;
    public String signature;
    public byte[] bytes;
    public SigningAlgorithm algorithm;
    public List<ParamNode> list;
    public String accessKey;
    public String restrictName;
    public String version;
}
