/*
 * Wraps each slf4j logger in a filter that checks every call against one of two process-wide
 * levels held in statics. Because initLogByLevel changes those statics, loggers already handed
 * out, the shared execution logger included, follow the new levels at once. Debug, info and warn
 * pass only at or above their level; error always passes.
 */
package com.alibaba.dts.common.logger;

import com.alibaba.dts.common.logger.innerlog.Logger;

import org.slf4j.LoggerFactory;
import org.slf4j.event.Level;

/**
 * Loggers of the client, handed on to slf4j. The client's own level (INFO by default) and the
 * level of the execution log (WARN by default) filter what reaches slf4j.
 */
public class SchedulerXLoggerFactory {

    /**
     * volatile so a level set by initLogByLevel on one thread is seen by logging threads without
     * locking.
     */
    private static volatile Level defaultLevel = Level.INFO;

    private static volatile Level executeLevel = Level.WARN;

    /**
     * The true flag makes this logger compare against executeLevel instead of defaultLevel.
     */
    private static final Logger EXECUTE_LOGGER = new FilteredLogger(LoggerFactory.getLogger("schedulerx.execute"), true);

    public static Logger getLogger(Class<?> type) {
        return new FilteredLogger(LoggerFactory.getLogger(type), false);
    }

    /** The log of job executions. */
    public static Logger getExecuteLogger() {
        return EXECUTE_LOGGER;
    }

    /**
     * @param defaultLevel level name of the client's loggers, e.g. "INFO"
     * @param executeLevel level name of the execution log, e.g. "WARN"
     */
    public static void initLogByLevel(String defaultLevel, String executeLevel) {
        // Level.valueOf needs an exact uppercase name: "info" or null throws. If only the second
        // name is bad, defaultLevel has already changed when the exception is thrown.
        SchedulerXLoggerFactory.defaultLevel = Level.valueOf(defaultLevel);
        SchedulerXLoggerFactory.executeLevel = Level.valueOf(executeLevel);
    }

    private static class FilteredLogger implements Logger {

        private final org.slf4j.Logger logger;

        private final boolean execute;

        FilteredLogger(org.slf4j.Logger logger, boolean execute) {
            this.logger = logger;
            this.execute = execute;
        }

        private boolean enabled(Level level) {
            // slf4j level ints grow with severity (DEBUG 10, INFO 20, WARN 30). With the execute
            // level at WARN, info (20) is dropped and warn (30) passes.
            return level.toInt() >= (execute ? executeLevel : defaultLevel).toInt();
        }

        @Override
        public void debug(String message, Object... arguments) {
            if (enabled(Level.DEBUG)) {
                logger.debug(message, arguments);
            }
        }

        @Override
        public void info(String message) {
            if (enabled(Level.INFO)) {
                logger.info(message);
            }
        }

        @Override
        public void info(String message, Object... arguments) {
            if (enabled(Level.INFO)) {
                logger.info(message, arguments);
            }
        }

        @Override
        public void warn(String message) {
            if (enabled(Level.WARN)) {
                logger.warn(message);
            }
        }

        @Override
        public void warn(String message, Object... arguments) {
            if (enabled(Level.WARN)) {
                logger.warn(message, arguments);
            }
        }

        @Override
        public void warn(String message, Throwable throwable) {
            if (enabled(Level.WARN)) {
                logger.warn(message, throwable);
            }
        }

        @Override
        public void error(String message) {
            // Errors skip the level check, so they reach slf4j whatever level was set.
            logger.error(message);
        }

        @Override
        public void error(String message, Throwable throwable) {
            logger.error(message, throwable);
        }
    }
}
