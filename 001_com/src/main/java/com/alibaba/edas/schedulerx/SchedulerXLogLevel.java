/*
 * Each information string is an exact slf4j level name, so it can be passed to
 * SchedulerXLoggerFactory.initLogByLevel.
 */
package com.alibaba.edas.schedulerx;

public enum SchedulerXLogLevel {

    INFO("INFO"),
    WARN("WARN");

    private final String information;

    SchedulerXLogLevel(String information) {
        this.information = information;
    }

    public String getInformation() {
        return information;
    }
}
