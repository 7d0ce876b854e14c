/*
 * Keeps two concurrent collections keyed by job instance id: the job contexts of the grid
 * instances this node dispatches, and the ids whose dispatch was interrupted. init empties both,
 * and Executor.doGridJobCleanTask removes a cleaned instance from both.
 */
package com.alibaba.dts.client.executor.grid;

import com.alibaba.dts.client.executor.job.context.JobContext;
import com.alibaba.dts.common.exception.InitException;

import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The grid job instances that this node dispatches, and those whose dispatch was interrupted.
 */
public class GridJobManager {

    private final ConcurrentHashMap<Long, JobContext> jobContexts = new ConcurrentHashMap<Long, JobContext>();

    private final Set<Long> interruptedJobInstances = ConcurrentHashMap.newKeySet();

    /** Starts with no instance, also after a restart of the client. */
    public void init() throws InitException {
        jobContexts.clear();
        interruptedJobInstances.clear();
    }

    public void addJobContext(JobContext jobContext) {
        // putIfAbsent keeps the first context for an id; a second add with the same instance id is
        // ignored until removeJobContext.
        jobContexts.putIfAbsent(jobContext.getJobInstanceSnapshot().getId(), jobContext);
    }

    public JobContext getJobContext(long jobInstanceId) {
        return jobContexts.get(jobInstanceId);
    }

    public Collection<JobContext> getJobContexts() {
        // A live view: contexts added or removed later show through it.
        return jobContexts.values();
    }

    public void removeJobContext(long jobInstanceId) {
        jobContexts.remove(jobInstanceId);
    }

    public boolean containsInterruptedJobInstance(long jobInstanceId) {
        return interruptedJobInstances.contains(jobInstanceId);
    }

    public void addInterruptedJobInstance(long jobInstanceId) {
        interruptedJobInstances.add(jobInstanceId);
    }

    public void removeInterruptedJobInstance(long jobInstanceId) {
        interruptedJobInstances.remove(jobInstanceId);
    }
}
