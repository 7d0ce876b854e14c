/*
 * Read-only view passed to stop processing, giving a retry count, an untyped route task, the job
 * and its instance snapshot.
 */
package com.alibaba.dts.client.executor.stop.processor;

import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;

public interface StopJobContext {
    int getRetryCount();

    Object getRouteTask();

    Job getJob();

    JobInstanceSnapshot getJobInstanceSnapshot();
}
