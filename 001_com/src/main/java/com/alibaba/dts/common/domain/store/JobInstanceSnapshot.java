/*
 * One firing of a job, linked to its job by jobId. All fields are set through setters and hold
 * Java defaults until then, so a fresh object has status 0 rather than the running value 2.
 */
package com.alibaba.dts.common.domain.store;

import java.io.Serializable;

/**
 * One firing of a job.
 */
public class JobInstanceSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private long jobId;

    /**
     * Kept as a string; this class sets no format for it and does not parse it.
     */
    private String fireTime;

    private int retryCount;

    /** 2 while the instance runs. */
    private int status;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getFireTime() {
        return fireTime;
    }

    public void setFireTime(String fireTime) {
        this.fireTime = fireTime;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints every field, so the full state appears in logs made from this string.
        return "JobInstanceSnapshot [id=" + id + ", jobId=" + jobId + ", fireTime=" + fireTime + ", retryCount="
            + retryCount + ", status=" + status + "]";
    }
}
