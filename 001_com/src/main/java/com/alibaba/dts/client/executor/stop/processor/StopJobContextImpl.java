/*
 * Answers a stop processor's questions by reading through to the one ExecutableTask it wraps.
 * Nothing else is stored, so each getter returns what that task holds at the moment of the call.
 */
package com.alibaba.dts.client.executor.stop.processor;

import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;

/**
 * The instance being stopped, as it was sent to this client; its task is the route task.
 */
public class StopJobContextImpl implements StopJobContext {

    private final ExecutableTask executableTask;

    public StopJobContextImpl(ExecutableTask executableTask) {
        this.executableTask = executableTask;
    }

    @Override
    public int getRetryCount() {
        // The retry count is taken from the instance snapshot, not from the task snapshot.
        return executableTask.getJobInstanceSnapshot().getRetryCount();
    }

    @Override
    public Object getRouteTask() {
        // The route task is the wrapped task's snapshot itself, typed Object by the interface.
        return executableTask.getTaskSnapshot();
    }

    @Override
    public Job getJob() {
        return executableTask.getJob();
    }

    @Override
    public JobInstanceSnapshot getJobInstanceSnapshot() {
        return executableTask.getJobInstanceSnapshot();
    }
}
