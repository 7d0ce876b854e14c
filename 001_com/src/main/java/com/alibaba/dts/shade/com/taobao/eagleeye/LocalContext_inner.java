/*
 * Context for a local call within a trace, built from trace and rpc ids plus an optional local id.
 * It can link a local parent and flag its end.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * 本地调用的跟踪
 * 
 *
 */
class LocalContext_inner extends AbstractContext {

    LocalContext_inner localParent;

    volatile boolean isEnd;

    LocalContext_inner(String _traceId, String _rpcId) {
        super(_traceId, _rpcId);
    }

    LocalContext_inner(String _traceId, String _rpcId, String _localId) {
        super(_traceId, _rpcId);
        this.localId = _localId;
    }

    @Override
    void logContextData(StringBuilder appender) {
        // Only the trace group is logged: with none, nothing is appended; otherwise "|@" precedes
        // it.
        boolean appendTraceGroup = this.traceGroup != null;
        if (!appendTraceGroup) {
            return;
        }

        appender.append("|@");
        if (appendTraceGroup) {
            this.doAppendTraceGroup(appender, true);
        }
    }
}
