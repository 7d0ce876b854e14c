/*
 * A servlet filter that blocks a request when its item id disagrees with the trace's stress-test
 * flag. Matching requests pass down the chain. The id it checks is the fixed value 123456789,
 * which is below TEST_ITEM_ID_BEGIN and so is never a test item. As a result, a flagged test flow
 * is blocked and a normal flow passes.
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
 * web.xml 配置示例：
 *
 * <filter>
 *     <filter-name>ItemPlatformStressTestingFilter</filter-name>
 *     <filter-class>ItemPlatformStressTestingFilter</filter-class>
 * </filter>
 * <filter-mapping>
 *     <filter-name>ItemPlatformStressTestingFilter</filter-name>
 *     <url-pattern>/*</url-pattern>
 * </filter-mapping>
 * 
 */

public class ItemPlatformStressTestingFilter extends AbstractStressTestingFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
    ServletException {

        // for item
        long itemId = 123456789l;
        // blockRequest writes the response, and the return skips the rest of the chain for blocked
        // calls.
        if (StressTestingUtil.isIllegalViaItemId(itemId)) {
            blockRequest(servletResponse);
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }
}
