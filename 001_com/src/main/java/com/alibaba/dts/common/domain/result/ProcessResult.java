package com.alibaba.dts.common.domain.result;

import java.io.Serializable;

/**
 * What a job processor returns for one task.
 */
public class ProcessResult implements Serializable {

    private static final long serialVersionUID = 1L;

    private boolean success;

    /** Retries the server should still make after a failure. */
    private int retryCount;

    /** Pause in milliseconds after a long-time task; negative keeps the client's default. */
    private long sleepTime = -1L;

    public ProcessResult(boolean success) {
        this.success = success;
    }

    public boolean isSuccess() {
        return success;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getSleepTime() {
        return sleepTime;
    }

    public void setSleepTime(long sleepTime) {
        this.sleepTime = sleepTime;
    }

    @Override
    public String toString() {
        return "ProcessResult [success=" + success + ", retryCount=" + retryCount + ", sleepTime=" + sleepTime + "]";
    }
}
