package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * Stand-in for the tracing core's base context: the trace id and rpc id every context carries.
 */
abstract class BaseContext {
    final String traceId;
    final String rpcId;

    BaseContext(String traceId, String rpcId) {
        this.traceId = traceId;
        this.rpcId = rpcId;
    }
}
