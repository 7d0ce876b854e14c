package com.alibaba.dts.client.executor.job.context;

import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;

/**
 * The job and instance that a processor runs for.
 */
public interface JobContext {

    Job getJob();

    JobInstanceSnapshot getJobInstanceSnapshot();
}
