/*
 * Tests the full-link stress-testing filters and the StressTestingUtil checks against the EagleEye
 * trace user data of the current thread. With no trace, each filter writes nothing and passes the
 * request on; once user data "t" is "1", each filter blocks it with a 400 GBK HTML page instead.
 * The util checks follow the user-data keys "t", "f", "p" and "geli", plus two configs written
 * through DiamondFiles, which the test waits on before asserting. endTrace closes the trace after
 * every test so user data does not carry into the next one.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.filter.ItemPlatformStressTestingFilter;
import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.filter.MemberPlatformStressTestingFilter;
import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.filter.ShopPlatformStressTestingFilter;
import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.filter.TradePlatformStressTestingFilter;
import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;
import com.alibaba.dts.shade.javax.servlet.Filter;
import com.alibaba.dts.shade.javax.servlet.ServletResponse;
import com.alibaba.dts.shade.javax.servlet.http.HttpServletResponse;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.TreeMap;

import static com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles.await;
import static com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles.write;
import static org.junit.jupiter.api.Assertions.*;

class StressTrafficTest {
    /**
     * Test ids used for the conversion checks: under a test trace, TEST_USER + 5 and TEST_ITEM + 5
     * both convert to 5.
     */
    private static final long TEST_USER = 9223370014720000000L;
    private static final long TEST_ITEM = 900000000000000000L;

    /** A response that records status, content type and body in the map. */
    static ServletResponse response(Map<String, Object> seen, Class<?> type) {
        // One shared StringWriter backs every writer the proxy hands out, so all output ends up in
        // the map's "body" entry.
        StringWriter body = new StringWriter();
        seen.put("body", body);
        return (ServletResponse) Proxy.newProxyInstance(StressTrafficTest.class.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    if (method.getName().equals("getWriter")) {
                        return new PrintWriter(body, true);
                    }
                    // Every other call is recorded as method name to first argument, so the proxy
                    // only suits getWriter and methods that take at least one argument; args is
                    // null for a call with none.
                    seen.put(method.getName(), args[0]);
                    return null;
                });
    }

    /**
     * Starts a trace named "stress" and then adds one user-data entry; the user data lives in that
     * trace, so the trace has to be started first.
     */
    private static void trace(String key, String value) {
        EagleEye.startTrace(null, "stress");
        EagleEye.putUserData(key, value);
    }

    @AfterEach
    void endTrace() {
        EagleEye.endTrace();
    }

    @Test
    void filtersBlockIllegalTrafficAndPassLegal() throws Exception {
        Filter[] filters = {new ItemPlatformStressTestingFilter(), new MemberPlatformStressTestingFilter(),
                new ShopPlatformStressTestingFilter(), new TradePlatformStressTestingFilter()};
        for (Filter filter : filters) {
            // A TreeMap keeps the keys sorted, so toString gives a fixed order that can be
            // compared as a string.
            Map<String, Object> seen = new TreeMap<String, Object>();
            filter.doFilter(null, response(seen, HttpServletResponse.class), (req, res) -> seen.put("chain", true));
            // No trace yet: the filter wrote an empty body, set no status and called the chain.
            assertEquals("{body=, chain=true}", seen.toString());
        }
        // "t" = "1" marks the trace as stress traffic, so the same filters now block it.
        trace("t", "1");
        for (Filter filter : filters) {
            Map<String, Object> seen = new TreeMap<String, Object>();
            filter.doFilter(null, response(seen, HttpServletResponse.class), (req, res) -> seen.put("chain", true));
            // A blocked request never reaches the chain: there is no "chain" entry, only status
            // 400, the GBK content type and the HTML body.
            assertEquals("{body=<p>发现错误的压测请求...</p>, setContentType=text/html;charset=GBK, setStatus=400}",
                    seen.toString());
        }
        // blockRequest needs an HttpServletResponse; this proxy implements only ServletResponse,
        // so the cast inside it fails.
        assertThrows(ClassCastException.class, () -> AbstractStressTestingFilter.blockRequest(
                response(new TreeMap<String, Object>(), ServletResponse.class)));
    }

    @Test
    void checksFollowTheTraceUserData() throws Exception {
        // Outside a test trace, testItemConvert returns the id unchanged, and a normal user paired
        // with a test item, with any test item in an array, or with a null array counts as
        // illegal.
        assertEquals(TEST_ITEM + 5, StressTestingUtil.testItemConvert(TEST_ITEM + 5));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(1L, TEST_ITEM));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(1L, new long[]{1L, TEST_ITEM}));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(1L, (long[]) null));
        assertTrue(StressTestingUtil.isTDDLIllegalFlow(TEST_USER));

        // With "t" = "1", isTestFlow and isTestFlowAll hold, while functional-test and preview
        // flow also need "f" and "p" set to "1".
        trace("t", "1");
        assertTrue(StressTestingUtil.isTestFlow());
        assertTrue(StressTestingUtil.isTestFlowAll());
        assertFalse(StressTestingUtil.isFuncTestFlow());
        assertFalse(StressTestingUtil.isPreviewFlow());
        EagleEye.putUserData("f", "1");
        EagleEye.putUserData("p", "1");
        assertTrue(StressTestingUtil.isFuncTestFlow());
        assertTrue(StressTestingUtil.isPreviewFlow());
        // Under test flow the conversions map TEST_ITEM + 5 and TEST_USER + 5 back to 5.
        assertEquals(5, StressTestingUtil.testItemConvert(TEST_ITEM + 5));
        assertEquals(5, StressTestingUtil.testUserConvert(TEST_USER + 5));
        // A test user is legal only while every item in the array is a test item; adding 1L, or
        // using the normal user 1L, makes the call illegal.
        assertFalse(StressTestingUtil.isIllegalViaUserIdItemId(TEST_USER, TEST_ITEM));
        assertFalse(StressTestingUtil.isIllegalViaUserIdItemId(TEST_USER, new long[]{TEST_ITEM}));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(TEST_USER, new long[]{TEST_ITEM, 1L}));
        assertTrue(StressTestingUtil.isIllegalViaUserIdItemId(1L, new long[]{TEST_ITEM}));
        assertFalse(StressTestingUtil.isIllegalViaShopId(1536000000L));

        // Config arrives asynchronously from the written files, so the test waits until both the
        // day switch and the ratio map are loaded; asserting earlier would race the reload.
        write("DEFAULT_GROUP", DayStressSwitch.DATA_ID, "1");
        write("fulllinkstresstesting", "ratio-control", "none:0;all:100");
        await(() -> DayStressSwitch.SWITCH_VALUE == 1 && RationControl.RATIO_CONTROL.containsKey("none"));
        assertTrue(StressTestingUtil.isUseTestGroup());
        // Ratio "none:0" makes test flow miss for "none", "all:100" never misses, and a key
        // missing from the map does not miss either.
        assertTrue(StressTestingUtil.isTestFlowMissRatio("none"));
        assertFalse(StressTestingUtil.isTestFlowMissRatio("all"));
        assertFalse(StressTestingUtil.isTestFlowMissRatio("unknown"));
        // "t" = "2" is not test flow, yet isUseTestGroup stays true, while the ratio miss for
        // "none" now fails because it also needs test flow.
        EagleEye.putUserData("t", "2");
        assertFalse(StressTestingUtil.isTestFlow());
        assertTrue(StressTestingUtil.isUseTestGroup());
        assertFalse(StressTestingUtil.isTestFlowMissRatio("none"));

        // "geli" = "1" marks isolation flow; getIsolationDomain puts "-yace" before the first dot,
        // and leaves a host that already has it or has no dot unchanged.
        assertFalse(StressTestingUtil.isIsolationFlow());
        EagleEye.putUserData("geli", "1");
        assertTrue(StressTestingUtil.isIsolationFlow());
        assertEquals("svc-yace.example", StressTestingUtil.getIsolationDomain("svc.example"));
        assertEquals("svc-yace.example", StressTestingUtil.getIsolationDomain("svc-yace.example"));
        assertEquals("svc", StressTestingUtil.getIsolationDomain("svc"));
    }
}
