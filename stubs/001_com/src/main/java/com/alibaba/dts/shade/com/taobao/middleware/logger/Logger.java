package com.alibaba.dts.shade.com.taobao.middleware.logger;

import java.util.List;

/**
 * Stand-in for the middleware logging facade's logger. The first String of the two- and
 * more-argument forms names the context (product) the line belongs to.
 */
public interface Logger {
    void info(String message);

    void warn(String message);

    void warn(String context, String format, Object... args);

    void error(String context, String message);

    void error(String context, String message, Throwable t);

    void error(String context, String errorCode, String message, Throwable t);

    void setLevel(Level level);

    void setAdditivity(boolean additivity);

    Object activateAppenderWithSizeRolling(String productName, String file, String encoding, String size,
                                           int maxBackupIndex);

    Object activateAsync(List<Object[]> args);
}
