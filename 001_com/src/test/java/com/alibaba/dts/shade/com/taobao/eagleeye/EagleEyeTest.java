/*
 * Tests the EagleEye request tracer, the jvm EagleEyeHolder patch, the stat-entry kinds and the
 * Pandora command provider. A proxied HttpServletRequest supplies the query string, headers,
 * remote address and URL. The tracer takes the trace id from the thread-local trace, then the
 * query, then the header, and generates one from the IP when none is found. Starting a trace
 * stores the id, the rpc id and the "tb_eagleeyex_" user data on the current thread, and ending it
 * clears them.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

import com.alibaba.dts.shade.javax.servlet.http.HttpServletRequest;
import jvm.EagleEyeHolder;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class EagleEyeTest {

    /** A request with the given query string and headers (name, value, name, value, ...). */
    static HttpServletRequest request(String query, String... headers) {
        // Headers come as name/value pairs, so an odd number of arguments throws on headers[i +
        // 1].
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < headers.length; i += 2) {
            map.put(headers[i], headers[i + 1]);
        }
        return (HttpServletRequest) Proxy.newProxyInstance(EagleEyeTest.class.getClassLoader(),
                new Class<?>[]{HttpServletRequest.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getHeader": return map.get((String) args[0]);
                        case "getQueryString": return query;
                        case "getRemoteAddr": return "10.0.0.9";
                        case "getRequestURL": return new StringBuffer("http://localhost/shop/item.htm");
                        // Any call that is not stubbed throws, so the test fails if the tracer
                        // reads a request part that this stub does not model.
                        default: throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    @Test
    void requestTracerStartsAndEndsATraceWithUserData() {
        // The query holds two user-data entries with the "tb_eagleeyex_" prefix: "t" = "1" and "k"
        // = "v%20w", which decodes to "v w". The padded header trace id is trimmed.
        HttpServletRequest request = request("tb_eagleeyex_t=1&x=2&tb_eagleeyex_k=v%20w",
                "EagleEye-TraceId", " remote-trace ", "EagleEye-RpcId", "0.3");
        String traceId = EagleEyeRequestTracer.getTraceId(request);
        assertEquals("remote-trace", traceId);

        // Once the trace starts, the thread-local trace id takes priority, so a different query
        // trace id (q) is ignored.
        EagleEyeRequestTracer.startTrace(traceId, request, null);
        assertEquals("remote-trace", EagleEyeRequestTracer.getThreadLocalTraceId());
        assertEquals("remote-trace", EagleEyeRequestTracer.getTraceId(request("tb_eagleeye_traceid=q")));
        assertEquals("0.3", EagleEye.getRpcId());
        assertEquals("1", EagleEye.getUserData("t"));
        assertEquals("v w", EagleEye.getUserData("k"));
        // User data "i" is the hex hashCode of the request path, and "r" is the local address.
        assertEquals(Integer.toHexString("/shop/item.htm".hashCode()), EagleEye.getUserData("i"));
        assertEquals(EagleEyeCoreUtils.getLocalAddress(), EagleEye.getUserData("r"));

        // endTrace removes both the thread-local trace id and the user data.
        EagleEyeRequestTracer.endTrace(request, null);
        assertNull(EagleEyeRequestTracer.getThreadLocalTraceId());
        assertNull(EagleEye.getUserData("t"));
    }

    @Test
    void traceIdAndRemoteAddressComeInTheirOrder() {
        // A non-empty query trace id beats the header; an empty one, or one of 64 characters,
        // falls back to the header.
        assertEquals("q1", EagleEyeRequestTracer.getTraceId(request("a=1&tb_eagleeye_traceid=q1&b=2", "EagleEye-TraceId", "h")));
        assertEquals("h", EagleEyeRequestTracer.getTraceId(request("tb_eagleeye_traceid=", "EagleEye-TraceId", "h")));
        String tooLong = new String(new char[64]).replace('\0', 'a');
        assertEquals("h", EagleEyeRequestTracer.getTraceId(request("tb_eagleeye_traceid=" + tooLong, "EagleEye-TraceId", "h")));
        String generated = EagleEyeRequestTracer.getTraceId(request(null), "10.1.2.3");
        assertTrue(generated.startsWith("0a010203"), generated);

        // An "unknown" X-Forwarded-For is skipped, and the first address of the Proxy-Client-IP
        // list wins over X-Real-IP; with no headers the request's own remote address is used.
        assertEquals("10.0.0.1", EagleEyeRequestTracer.getRemoteAddress(request(null,
                "X-Forwarded-For", "unknown", "Proxy-Client-IP", "10.0.0.1, 10.0.0.2", "X-Real-IP", "10.0.0.3")));
        assertEquals("10.0.0.9", EagleEyeRequestTracer.getRemoteAddress(request(null)));

        // an empty user-data key ends the parsing
        EagleEye.startTrace(null, "t");
        EagleEyeRequestTracer.parseQueryString("tb_eagleeyex_=1&tb_eagleeyex_a=b");
        assertNull(EagleEye.getUserData("a"));
        EagleEye.endTrace();
    }

    @Test
    void jvmPatchExportsImportsAndClearsTheRpcContext() {
        EagleEye.startTrace("trace-1", "jvm");
        // Export returns the live rpc context object itself, clear drops it from the thread, and
        // import puts it back. After endTrace there is nothing left to export.
        Object exported = EagleEyeHolder.exportRpcContext();
        assertSame(EagleEye.currentRpcContext(), exported);
        EagleEyeHolder.clearRpcContext();
        assertNull(EagleEye.getTraceId());
        EagleEyeHolder.importRpcContext(exported);
        assertEquals("trace-1", EagleEye.getTraceId());
        EagleEye.endTrace();
        assertNull(EagleEyeHolder.exportRpcContext());
    }

    @Test
    void statEntriesCountAndRefuseOtherKinds() {
        // COUNT_SUM gives 2+1 = 3 and sum 5. STD gives count 2, sum 3+4 = 7 and squares 9+16 = 25.
        // ARRAY adds by position, so [1,2] + [1,1,1] gives 2,3,1. MIN_MAX keeps min 1 "b" and max
        // 9 "c". The stat types are 1 to 4.
        StatEntryFunc countSum = StatEntryFuncFactory.COUNT_SUM.create();
        countSum.count(2);
        countSum.countAndSum(1, 5);
        StatEntryFunc std = StatEntryFuncFactory.STD.create();
        std.countAndSum(1, 3);
        std.countAndSum(1, 4);
        StatEntryFunc array = StatEntryFuncFactory.ARRAY.create();
        array.arrayAdd(1, 2);
        array.arrayAdd(1, 1, 1);
        StatEntryFunc minMax = StatEntryFuncFactory.MIN_MAX.create();
        minMax.minMax(5, "a");
        minMax.minMax(1, "b");
        minMax.minMax(9, "c");
        StringBuilder sb = new StringBuilder();
        for (StatEntryFunc entry : new StatEntryFunc[]{countSum, std, array, minMax}) {
            entry.appendTo(sb, ',');
            sb.append(' ').append(entry.getStatType()).append(';');
        }
        assertEquals("3,5 1;2,7,25 2;2,3,1 3;1,b,9,c 4;", sb.toString());
        // arraySet(7) replaces the first element, so 2,3,1 becomes 7,3,1.
        array.arraySet(7);
        sb.setLength(0);
        array.appendTo(sb, ',');
        assertEquals("7,3,1", sb.toString());

        // Each kind supports only its own operation and throws IllegalStateException for another
        // kind's.
        assertThrows(IllegalStateException.class, () -> std.minMax(1, "x"));
        assertThrows(IllegalStateException.class, () -> array.count(1));
    }

    @Test
    void pandoraCommandsSwitchAndReport() {
        // Commands answer "OK" or a state string, and a bad interval returns the
        // NumberFormatException message instead of throwing. The interval is set to 1 before the
        // rpc below, which then shows up in _indexes as "svc@call".
        PandoraCommondProvider commands = new PandoraCommondProvider();
        assertEquals("OK", commands._turnRpcOff());
        assertEquals("true", commands._isRpcOff());
        assertEquals("OK", commands._turnRpcOn());
        assertEquals("false", commands._isRpcOff());
        assertEquals("OK", commands._setSamplingInterval("10"));
        assertEquals("10", commands._samplingInterval());
        assertEquals("For input string: \"x\"", commands._setSamplingInterval("x"));
        commands._setSamplingInterval("1");
        assertNotNull(commands._pwd());
        EagleEye.startRpc("svc", "call");
        EagleEye.rpcClientSend();
        EagleEye.clearRpcContext();
        assertTrue(commands._indexes().contains(" svc@call\r\n"));
        assertTrue(commands.getHelp().startsWith("pwd"));
    }
}
