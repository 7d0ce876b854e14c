/*
 * A single timer thread calls check at a fixed delay of the configured heartbeat interval,
 * starting one interval after init. check leaves the client alone unless the ZooKeeper wrapper
 * reports it unregistered. It then closes, re-creates and re-registers that same wrapper.
 */
package com.alibaba.dts.client.executor.grid.timer;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.zookeeper.Zookeeper;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Every heartBeatIntervalTime, checks that this client is still registered in ZooKeeper, where the
 * servers and nodes find it; when the registration is gone (an expired session), it connects and
 * registers again.
 */
public class HealthChecker {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(HealthChecker.class);

    private final ClientContextImpl clientContext;

    public HealthChecker(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public void init() throws InitException {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("SchedulerX-HealthChecker"));
        // scheduleWithFixedDelay throws IllegalArgumentException for an interval of 0 or less, so
        // init fails on such a config.
        long interval = clientContext.getClientConfig().getHeartBeatIntervalTime();
        timer.scheduleWithFixedDelay(this::check, interval, interval, TimeUnit.MILLISECONDS);
    }

    private void check() {
        Zookeeper zookeeper = clientContext.getZookeeper();
        // Only an explicit FALSE triggers re-registration; TRUE or null leave things as they are.
        if (!Boolean.FALSE.equals(zookeeper.isRegistered())) {
            return;
        }
        logger.warn("[HealthChecker]: registration lost, registering again, clientId:"
            + clientContext.getClientConfig().getClientId());
        // Runs close, init and register in that order. A failure at any step is logged, and the
        // next tick tries again if isRegistered still returns FALSE.
        try {
            zookeeper.close();
            zookeeper.init();
            zookeeper.register();
        } catch (Throwable e) {
            logger.error("[HealthChecker]: register again error", e);
        }
    }
}
