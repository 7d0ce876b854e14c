/*
 * Passes each constructor argument unchanged to ThreadPoolExecutor and adds nothing else, so it
 * behaves exactly as a ThreadPoolExecutor with those settings.
 */
package com.alibaba.dts.client.executor.grid.unit;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The thread pool of executor units and task re-sending.
 */
public class FlexibleThreadPoolExecutor extends ThreadPoolExecutor {

    public FlexibleThreadPoolExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
        BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory);
    }
}
