/*
 * One timer thread runs monitor at once and then a minute after each run ends. It logs load,
 * processors and heap use, at warn level when over the limits and at info otherwise.
 */
package com.alibaba.dts.client.executor.grid.timer;

import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Logs the machine's load and the heap in use once a minute; a warning when the load exceeds the
 * processors or the heap is over 90 percent full.
 */
public class SystemMonitor {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(SystemMonitor.class);

    public void init() throws InitException {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("SchedulerX-SystemMonitor"));
        timer.scheduleWithFixedDelay(this::monitor, 0, 1, TimeUnit.MINUTES);
    }

    private void monitor() {
        OperatingSystemMXBean system = ManagementFactory.getOperatingSystemMXBean();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        // Negative when the platform has no load average, so the load check then never warns.
        double load = system.getSystemLoadAverage();
        // getMax is -1 when no maximum is defined, and the committed size is used then. Example:
        // 950 MB used of a 1000 MB max exceeds the 900 MB limit and warns.
        long max = heap.getMax() > 0 ? heap.getMax() : heap.getCommitted();
        String state = "[SystemMonitor]: load=" + load + ", processors=" + system.getAvailableProcessors()
            + ", heapUsed=" + heap.getUsed() + ", heapMax=" + max;
        if (load > system.getAvailableProcessors() || heap.getUsed() > max * 0.9) {
            logger.warn(state);
        } else {
            logger.info(state);
        }
    }
}
