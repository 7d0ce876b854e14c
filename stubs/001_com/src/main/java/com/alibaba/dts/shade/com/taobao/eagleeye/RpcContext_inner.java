package com.alibaba.dts.shade.com.taobao.eagleeye;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the tracing core's RPC context: one per thread (the current trace or call), with
 * the user data shared by every call of the trace and the attributes of this call.
 */
class RpcContext_inner extends AbstractContext {
    private static final ThreadLocal<RpcContext_inner> CURRENT = new ThreadLocal<RpcContext_inner>();

    final RpcContext_inner parent;
    final Map<String, String> userData;
    final Map<String, String> attributes = new LinkedHashMap<String, String>();
    final long startTime = System.currentTimeMillis();
    String serviceName;
    String methodName;
    String remoteIp;
    long requestSize;
    boolean clientSent;
    private int childCount;

    RpcContext_inner(String traceId, String rpcId, RpcContext_inner parent, Map<String, String> userData) {
        super(traceId, rpcId);
        this.parent = parent;
        this.userData = userData;
    }

    static RpcContext_inner get() {
        return CURRENT.get();
    }

    static void set(RpcContext_inner ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    /** The next call made from this context: rpc ids 0.1, 0.2, ... under rpc id 0. */
    RpcContext_inner createChild() {
        return new RpcContext_inner(traceId, rpcId + "." + (++childCount), this, userData);
    }

    String getUserData(String key) {
        return userData.get(key);
    }

    void putUserData(String key, String value) {
        userData.put(key, value);
    }

    /** User data as k=v pairs joined by '&', URL-encoded. */
    String exportUserData() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : userData.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }

    static Map<String, String> importUserData(String exported) {
        Map<String, String> map = new LinkedHashMap<String, String>();
        if (exported == null || exported.isEmpty()) {
            return map;
        }
        try {
            for (String pair : exported.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return map;
    }

    @Override
    void logContextData(StringBuilder appender) {
        appender.append(traceId).append('|').append(rpcId).append('|')
                .append(EagleEye.index(serviceName + "@" + methodName)).append('|').append(remoteIp)
                .append('|').append(requestSize).append('|').append(System.currentTimeMillis() - startTime)
                .append('|').append(attributes).append('|').append(exportUserData());
    }
}
