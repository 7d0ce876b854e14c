package com.alibaba.dts.client.service;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The last exception of each job instance that ran in this process, for the server to ask about.
 */
public class JobRunningStateManager {

    private static final JobRunningStateManager manageHandler = new JobRunningStateManager();

    private final ConcurrentHashMap<Long, JobRunningException> exceptions = new ConcurrentHashMap<Long, JobRunningException>();

    public static JobRunningStateManager getManageHandler() {
        return manageHandler;
    }

    public void addJobRunningException(long jobInstanceId, Throwable throwable) {
        exceptions.put(jobInstanceId, new JobRunningException(throwable));
    }

    public JobRunningException getJobRunningException(long jobInstanceId) {
        return exceptions.get(jobInstanceId);
    }
}
