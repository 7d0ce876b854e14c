package com.alibaba.dts.client.executor.grid.flowcontrol;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The figures that flow control watches; the local store keeps them up to date.
 */
public class FlowControlParameterWatcher {

    /** Tasks held in the local store. */
    public static final AtomicLong dbTasksCount = new AtomicLong();
}
