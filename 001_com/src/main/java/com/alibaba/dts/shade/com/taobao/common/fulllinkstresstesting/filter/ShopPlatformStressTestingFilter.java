/*
 * A filter that checks the fixed shop id 123456789 with isIllegalViaShopId. The id is below
 * TEST_SHOP_ID_BEGIN, so a test-flagged request is blocked through blockRequest, and a normal one
 * proceeds down the chain.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.filter;

import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.AbstractStressTestingFilter;
import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.StressTestingUtil;
import com.alibaba.dts.shade.javax.servlet.FilterChain;
import com.alibaba.dts.shade.javax.servlet.ServletException;
import com.alibaba.dts.shade.javax.servlet.ServletRequest;
import com.alibaba.dts.shade.javax.servlet.ServletResponse;

import java.io.IOException;

public class ShopPlatformStressTestingFilter extends AbstractStressTestingFilter {

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException,
    ServletException {

        // for shop
        long shopId = 123456789l;
        if (StressTestingUtil.isIllegalViaShopId(shopId)) {
            blockRequest(servletResponse);
            return;
        }

        filterChain.doFilter(servletRequest, servletResponse);
    }
}
