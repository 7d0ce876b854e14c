package com.alibaba.dts.common.logger.innerlog;

/**
 * The client's own logger; "{}" in a message takes the next argument.
 */
public interface Logger {

    void debug(String message, Object... arguments);

    void info(String message);

    void info(String message, Object... arguments);

    void warn(String message);

    void warn(String message, Object... arguments);

    void warn(String message, Throwable throwable);

    void error(String message);

    void error(String message, Throwable throwable);
}
