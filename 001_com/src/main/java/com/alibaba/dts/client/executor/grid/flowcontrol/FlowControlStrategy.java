package com.alibaba.dts.client.executor.grid.flowcontrol;

/**
 * Limits the dispatch of grid tasks: dispatch waits while the local store holds more tasks.
 */
public interface FlowControlStrategy {

    long getFlowControlCountGate();
}
