/*
 * A filter that runs StressTestingUtil.isIllegalViaUserId on the fixed user id 123456789. That id
 * is below TEST_USER_ID_BEGIN, so a test-flagged request is blocked through blockRequest, and any
 * other request continues down the chain.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.filter;

import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.AbstractStressTestingFilter;
import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.StressTestingUtil;
import com.alibaba.dts.shade.javax.servlet.FilterChain;
import com.alibaba.dts.shade.javax.servlet.ServletException;
import com.alibaba.dts.shade.javax.servlet.ServletRequest;
import com.alibaba.dts.shade.javax.servlet.ServletResponse;

import java.io.IOException;

public class MemberPlatformStressTestingFilter extends AbstractStressTestingFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
    ServletException {

        // for umc
        long userId = 123456789l;
        if (StressTestingUtil.isIllegalViaUserId(userId)) {
            blockRequest(servletResponse);
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }
}
