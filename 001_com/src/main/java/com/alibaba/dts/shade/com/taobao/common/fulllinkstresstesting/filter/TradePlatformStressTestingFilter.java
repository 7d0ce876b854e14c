/*
 * A servlet filter that blocks a request when its user id or item id disagrees with the trace's
 * stress-test flag, using the two-argument check. Both ids are fixed at 123456789, below the test
 * thresholds, so both are normal ids. As a result, a test-flagged request is blocked through
 * blockRequest, while a normal one continues through filterChain.doFilter.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.filter;

import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.AbstractStressTestingFilter;
import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.StressTestingUtil;
import com.alibaba.dts.shade.javax.servlet.FilterChain;
import com.alibaba.dts.shade.javax.servlet.ServletException;
import com.alibaba.dts.shade.javax.servlet.ServletRequest;
import com.alibaba.dts.shade.javax.servlet.ServletResponse;

import java.io.IOException;

/**
 * web.xml will be like:
 *
 * <filter>
 *     <filter-name>TradePlatformStressTestingFilter</filter-name>
 *     <filter-class>TradePlatformStressTestingFilter</filter-class>
 * </filter>
 * <filter-mapping>
 *     <filter-name>TradePlatformStressTestingFilter</filter-name>
 *     <url-pattern>/*</url-pattern>
 * </filter-mapping>
 *
 */

public class TradePlatformStressTestingFilter extends AbstractStressTestingFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
    ServletException {

        // for trade
        long userId = 123456789l;
        long itemId = 123456789l;
        // The single-item overload is chosen because itemId is a long, not an array, so no
        // null-array case applies here.
        if (StressTestingUtil.isIllegalViaUserIdItemId(userId, itemId)) {
            blockRequest(servletResponse);
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }

}
