/*
 * Each logging call goes straight to the slf4j logger, with the context and error code put first
 * in brackets: error("job", "E1", "boom", t) logs "[job] [E1] boom" with t.
 */
package com.alibaba.dts.shade.com.taobao.middleware.logger;

import java.util.List;

/**
 * Stand-in for the middleware logging facade: each logger hands on to the slf4j logger of the
 * same name. Appenders, levels, additivity and async settings belong to the slf4j backend's own
 * configuration, so those calls are only reported at debug level.
 */
public class LoggerFactory {

    public static Logger getLogger(Class<?> clazz) {
        return new Slf4jLogger(org.slf4j.LoggerFactory.getLogger(clazz));
    }

    private static class Slf4jLogger implements Logger {
        private final org.slf4j.Logger delegate;

        Slf4jLogger(org.slf4j.Logger delegate) {
            this.delegate = delegate;
        }

        public void info(String message) {
            delegate.info(message);
        }

        public void warn(String message) {
            delegate.warn(message);
        }

        public void warn(String context, String format, Object... args) {
            delegate.warn("[" + context + "] " + format, args);
        }

        public void error(String context, String message) {
            delegate.error("[" + context + "] " + message);
        }

        public void error(String context, String message, Throwable t) {
            delegate.error("[" + context + "] " + message, t);
        }

        public void error(String context, String errorCode, String message, Throwable t) {
            delegate.error("[" + context + "] [" + errorCode + "] " + message, t);
        }

        public void setLevel(Level level) {
            delegate.debug("level {} asked; the slf4j backend's configuration decides", level);
        }

        public void setAdditivity(boolean additivity) {
            delegate.debug("additivity {} asked; the slf4j backend's configuration decides", additivity);
        }

        public Object activateAppenderWithSizeRolling(String productName, String file, String encoding,
                                                      String size, int maxBackupIndex) {
            delegate.debug("rolling appender {} ({}, {} x {}) asked; the slf4j backend's configuration decides",
                    file, encoding, size, maxBackupIndex);
            return null;
        }

        public Object activateAsync(List<Object[]> args) {
            delegate.debug("async appender asked ({} settings); the slf4j backend's configuration decides",
                    args.size());
            return null;
        }
    }
}
