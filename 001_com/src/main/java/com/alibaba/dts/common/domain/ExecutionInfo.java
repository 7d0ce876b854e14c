/*
 * Snapshot of a dispatched job instance: its two flags and its counter map are set once in the
 * constructor and have no setters. The map is stored as passed and not copied, so whoever holds it
 * can still change the counts this object reports.
 */
package com.alibaba.dts.common.domain;

import com.alibaba.dts.common.domain.store.ExecutionCounter;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Whether a dispatched job instance is finished and may be deleted, with its counters by receiving
 * node and task name.
 */
public class ExecutionInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean finished;

    private final boolean canBeDeleted;

    /**
     * Both map levels are ConcurrentHashMap and the counters inside are atomic, so several threads
     * can read and update the counts without extra locking.
     */
    private final ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>> executionCounters;

    public ExecutionInfo(boolean finished, boolean canBeDeleted,
        ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>> executionCounters) {
        this.finished = finished;
        this.canBeDeleted = canBeDeleted;
        this.executionCounters = executionCounters;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isCanBeDeleted() {
        return canBeDeleted;
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>> getExecutionCounters() {
        return executionCounters;
    }

    @Override
    public String toString() {
        return "ExecutionInfo [finished=" + finished + ", canBeDeleted=" + canBeDeleted + ", executionCounters="
            + executionCounters + "]";
    }
}
