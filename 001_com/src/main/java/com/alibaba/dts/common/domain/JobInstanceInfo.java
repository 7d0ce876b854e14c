package com.alibaba.dts.common.domain;

import java.io.Serializable;

/**
 * Names a job instance in a server call.
 */
public class JobInstanceInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long jobInstanceId;

    public JobInstanceInfo(long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }
}
