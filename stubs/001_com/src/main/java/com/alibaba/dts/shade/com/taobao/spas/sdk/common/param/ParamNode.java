package com.alibaba.dts.shade.com.taobao.spas.sdk.common.param;

/**
 * Stand-in for the access-key client's signed-parameter node; only the element type of
 * SignParams.list.
 */
public class ParamNode {
}
