/*
 * Base servlet Filter with no-op init and destroy; subclasses supply doFilter and can reject a
 * request through the static blockRequest, which answers 400 with a fixed HTML message.
 */
package com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting;

import com.alibaba.dts.shade.javax.servlet.Filter;
import com.alibaba.dts.shade.javax.servlet.FilterConfig;
import com.alibaba.dts.shade.javax.servlet.ServletException;
import com.alibaba.dts.shade.javax.servlet.ServletResponse;
import com.alibaba.dts.shade.javax.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.io.PrintWriter;

public abstract class AbstractStressTestingFilter implements Filter {
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
	}
	@Override
	public void destroy() {
	}
	
	/**
	 * 400
	 */
    public static void blockRequest(ServletResponse servletResponse) throws IOException{
		// Throws ClassCastException when the response is not an HttpServletResponse.
		HttpServletResponse httpServletResponse = (HttpServletResponse)servletResponse;
		// Set before getWriter, since a charset set afterwards does not change the writer's
		// encoding.
		httpServletResponse.setContentType("text/html;charset=GBK");
		httpServletResponse.setStatus(HttpServletResponse.SC_BAD_REQUEST);
	    PrintWriter writer = httpServletResponse.getWriter();
	    writer.print("<p>发现错误的压测请求...</p>");
		return;
    }
}
