package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * Stand-in for the tracing core's context base: ids plus local id and trace group, and the hook
 * that writes a context's data into a log line.
 */
abstract class AbstractContext extends BaseContext {
    String localId;
    String traceGroup;

    AbstractContext(String traceId, String rpcId) {
        super(traceId, rpcId);
    }

    void doAppendTraceGroup(StringBuilder appender, boolean first) {
        if (!first) {
            appender.append('|');
        }
        appender.append(traceGroup);
    }

    abstract void logContextData(StringBuilder appender);
}
