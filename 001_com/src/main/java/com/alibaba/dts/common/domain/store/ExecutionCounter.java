package com.alibaba.dts.common.domain.store;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Tasks of one name that one node has acknowledged for a job instance.
 */
public class ExecutionCounter implements Serializable {

    private static final long serialVersionUID = 1L;

    private final AtomicLong success = new AtomicLong();

    private final AtomicLong failure = new AtomicLong();

    public AtomicLong getSuccess() {
        return success;
    }

    public AtomicLong getFailure() {
        return failure;
    }

    @Override
    public String toString() {
        return "ExecutionCounter [success=" + success + ", failure=" + failure + "]";
    }
}
