/*
 * Blocks the calling dispatch thread, polling every 500 milliseconds, while the store task count
 * in FlowControlParameterWatcher is at or above the job's count gate. init validates the default
 * strategy and every mapped one up front. init must run before control for every gate that control
 * reads to be positive.
 */
package com.alibaba.dts.client.executor.grid.flowcontrol;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.context.JobContext;
import com.alibaba.dts.common.exception.InitException;

import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Holds grid dispatch back while the local store holds more tasks than the job's strategy allows:
 * the strategy set for the job's processor class, else the default one; none means no limit.
 */
public class FlowControlChain {

    private final ClientContextImpl clientContext;

    public FlowControlChain(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    /** Refuses strategies that would hold dispatch for ever. */
    public void init() throws InitException {
        check(clientContext.getNodeConfig().getFlowControlStrategy());
        Map<String, FlowControlStrategy> strategies = clientContext.getNodeConfig().getFlowControlStrategyMap();
        if (strategies != null) {
            for (FlowControlStrategy strategy : strategies.values()) {
                check(strategy);
            }
        }
    }

    /**
     * A null strategy passes, because control treats a null strategy as no limit.
     */
    private static void check(FlowControlStrategy strategy) throws InitException {
        if (strategy != null && strategy.getFlowControlCountGate() <= 0) {
            throw new InitException("[FlowControlChain]: flowControlCountGate must be positive, strategy:" + strategy);
        }
    }

    public void control(JobContext jobContext) {
        FlowControlStrategy strategy = clientContext.getNodeConfig().getFlowControlStrategy();
        Map<String, FlowControlStrategy> strategies = clientContext.getNodeConfig().getFlowControlStrategyMap();
        // The strategy key is the processor string up to its first colon, trimmed: "a.B : x" gives
        // a.B, and a string with no colon is used whole.
        String processor = jobContext.getJob().getJobProcessor().split(":")[0].trim();
        if (strategies != null && strategies.get(processor) != null) {
            strategy = strategies.get(processor);
        }
        if (strategy == null) {
            return;
        }
        try {
            // Example: a gate of 100 with 120 stored tasks keeps the thread here until the count
            // drops to 99 or fewer.
            while (FlowControlParameterWatcher.dbTasksCount.get() >= strategy.getFlowControlCountGate()) {
                TimeUnit.MILLISECONDS.sleep(500);
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and restores the flag, so dispatch goes on without
            // the limit and the caller can still see the interrupt.
            Thread.currentThread().interrupt();
        }
    }
}
