package com.alibaba.dts.shade.com.taobao.middleware.logger;

/**
 * Stand-in for the middleware logging facade's level (the one level its callers set).
 */
public enum Level {
    INFO
}
