package com.alibaba.dts.shade.com.taobao.eagleeye;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URL;
import java.security.CodeSource;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the tracing core's static facade. The context is thread-local (RpcContext_inner):
 * a trace or an incoming call is the root, each outgoing call a child of it (rpc id 0.1, 0.2, ...).
 * A call sent by the client side is over once sent (the next call, attribute or server reply
 * goes to its parent), so nothing nests deeper per call. Call lines go to the slf4j logger "EagleEye.rpc" (debug) unless rpc logging is
 * off or the trace is not sampled; self-log lines to "EagleEye". Switches and sampling are plain
 * fields.
 */
public final class EagleEye {
    private static final Logger SELF_LOG = LoggerFactory.getLogger("EagleEye");
    private static final Logger RPC_LOG = LoggerFactory.getLogger("EagleEye.rpc");
    private static final Map<String, Integer> INDEXES = new ConcurrentHashMap<String, Integer>();

    private static volatile boolean bizOff = false;
    private static volatile boolean rpcOff = false;
    private static volatile boolean userDataEnabled = true;
    private static volatile boolean clusterTestEnabled = true;
    private static volatile int samplingInterval = 1;

    static {
        EagleEyeJVMPatchImpl.setupInstance();
    }

    private EagleEye() {
    }

    // ---- traces and calls ----

    public static void startTrace(String traceId, String traceName) {
        startTrace(traceId, null, traceName);
    }

    public static void startTrace(String traceId, String rpcId, String traceName) {
        RpcContext_inner ctx = new RpcContext_inner(EagleEyeCoreUtils.isBlank(traceId) ? generateTraceId(null) : traceId,
                EagleEyeCoreUtils.isBlank(rpcId) ? "0" : rpcId, null, new LinkedHashMap<String, String>());
        ctx.serviceName = traceName;
        RpcContext_inner.set(ctx);
    }

    public static void endTrace() {
        endTrace("00", 0);
    }

    public static void endTrace(String resultCode, int type) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            while (ctx.parent != null) {
                ctx = ctx.parent;
            }
            log(ctx, resultCode, type);
            RpcContext_inner.set(null);
        }
    }

    public static void startRpc(String serviceName, String methodName) {
        RpcContext_inner ctx = active();
        RpcContext_inner call = ctx == null
                ? new RpcContext_inner(generateTraceId(null), "0", null, new LinkedHashMap<String, String>())
                : ctx.createChild();
        call.serviceName = serviceName;
        call.methodName = methodName;
        index(serviceName + "@" + methodName);
        RpcContext_inner.set(call);
    }

    public static void rpcClientSend() {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.clientSent = true;
            log(ctx, "send", 1);
        }
    }

    public static void rpcServerRecv(String serviceName, String methodName) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx == null) {
            ctx = new RpcContext_inner(generateTraceId(null), "0", null, new LinkedHashMap<String, String>());
            RpcContext_inner.set(ctx);
        }
        ctx.serviceName = serviceName;
        ctx.methodName = methodName;
        index(serviceName + "@" + methodName);
    }

    public static void rpcServerSend(String resultCode, int type) {
        RpcContext_inner ctx = active();
        if (ctx != null) {
            log(ctx, resultCode, type);
            RpcContext_inner.set(ctx.parent);
        }
    }

    public static void requestSize(long size) {
        RpcContext_inner ctx = active();
        if (ctx != null) {
            ctx.requestSize = size;
        }
    }

    public static void remoteIp(String ip) {
        RpcContext_inner ctx = active();
        if (ctx != null) {
            ctx.remoteIp = ip;
        }
    }

    public static void attribute(String key, String value) {
        RpcContext_inner ctx = active();
        if (ctx != null) {
            ctx.attributes.put(key, value);
        }
    }

    // ---- context ----

    public static Object currentRpcContext() {
        return RpcContext_inner.get();
    }

    static RpcContext_inner getRpcContext() {
        return RpcContext_inner.get();
    }

    /**
     * Takes a context exported by currentRpcContext(), or a Map with traceId, rpcId and
     * eagleEyeUserData (as exportUserData() wrote it); anything else clears the context.
     */
    public static void setRpcContext(Object context) {
        if (context instanceof RpcContext_inner) {
            RpcContext_inner.set((RpcContext_inner) context);
        } else if (context instanceof Map) {
            Map<?, ?> map = (Map<?, ?>) context;
            String traceId = (String) map.get("traceId");
            String rpcId = (String) map.get("rpcId");
            RpcContext_inner.set(new RpcContext_inner(EagleEyeCoreUtils.isBlank(traceId) ? generateTraceId(null) : traceId,
                    EagleEyeCoreUtils.isBlank(rpcId) ? "0" : rpcId, null,
                    RpcContext_inner.importUserData((String) map.get("eagleEyeUserData"))));
        } else {
            RpcContext_inner.set(null);
        }
    }

    public static void clearRpcContext() {
        RpcContext_inner.set(null);
    }

    public static String getTraceId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.traceId;
    }

    public static String getRpcId() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.rpcId;
    }

    public static String getUserData(String key) {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.getUserData(key);
    }

    public static void putUserData(String key, String value) {
        RpcContext_inner ctx = RpcContext_inner.get();
        if (ctx != null) {
            ctx.putUserData(key, value);
        }
    }

    public static String exportUserData() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx == null ? null : ctx.exportUserData();
    }

    public static String generateTraceId(String ip) {
        return TraceIdGenerator.generate(ip);
    }

    // ---- switches, sampling, self log ----

    public static boolean isBizOff() {
        return bizOff;
    }

    public static void turnBizOff() {
        bizOff = true;
    }

    public static void turnBizOn() {
        bizOff = false;
    }

    public static boolean isRpcOff() {
        return rpcOff;
    }

    public static void turnRpcOff() {
        rpcOff = true;
    }

    public static void turnRpcOn() {
        rpcOff = false;
    }

    public static boolean isUserDataEnabled() {
        return userDataEnabled;
    }

    public static boolean isClusterTestEnabled() {
        return clusterTestEnabled;
    }

    public static int getSamplingInterval() {
        return samplingInterval;
    }

    /** 2..9999 samples one trace in that many; any other value samples every trace. */
    public static void setSamplingInterval(int interval) {
        samplingInterval = interval < 2 || interval > 9999 ? 1 : interval;
    }

    /** Where the tracing classes were loaded from. */
    public static String getEagleEyeLocation() {
        CodeSource source = EagleEye.class.getProtectionDomain().getCodeSource();
        URL location = source == null ? null : source.getLocation();
        return location == null ? null : location.getPath();
    }

    /** The index numbers that call lines use for service@method names, one "index name" a line. */
    public static String exportIndexes() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Integer> entry : INDEXES.entrySet()) {
            sb.append(entry.getValue()).append(' ').append(entry.getKey()).append("\r\n");
        }
        return sb.toString();
    }

    public static void selfLog(String log) {
        SELF_LOG.info(log);
    }

    public static void selfLog(String log, Throwable e) {
        SELF_LOG.warn(log, e);
    }

    /** The current context; a call already sent by the client side gives way to its parent. */
    private static RpcContext_inner active() {
        RpcContext_inner ctx = RpcContext_inner.get();
        return ctx != null && ctx.clientSent ? ctx.parent : ctx;
    }

    static int index(String name) {
        Integer index = INDEXES.get(name);
        if (index == null) {
            synchronized (INDEXES) {
                index = INDEXES.get(name);
                if (index == null) {
                    index = INDEXES.size() + 1;
                    INDEXES.put(name, index);
                }
            }
        }
        return index;
    }

    /**
     * Call lines go to an slf4j logger at debug level here, whereas the real tracing library
     * writes them through its own appender into its own log files.
     */
    private static void log(RpcContext_inner ctx, String resultCode, int type) {
        if (rpcOff || !RPC_LOG.isDebugEnabled()
                || (samplingInterval > 1 && (ctx.traceId.hashCode() & Integer.MAX_VALUE) % samplingInterval != 0)) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        ctx.logContextData(sb);
        RPC_LOG.debug(sb.append('|').append(resultCode).append('|').append(type).toString());
    }
}
