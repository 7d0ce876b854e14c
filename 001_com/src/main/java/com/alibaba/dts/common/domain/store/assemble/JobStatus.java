package com.alibaba.dts.common.domain.store.assemble;

import java.io.Serializable;

/**
 * Running state of a job as the SDK reports it: the status of its last instance, 0 when it has not
 * run, 2 while it runs, then 3 when it is done or stopped and 4 when it failed.
 */
public class JobStatus implements Serializable {

    private static final long serialVersionUID = 1L;

    private long jobId;

    private int status;

    public long getJobId() {
        return jobId;
    }

    public void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
