package com.alibaba.dts.common.service;

import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;

import java.util.List;

/**
 * What a client calls on a scheduling server, over the RPC on the port the server registers in
 * ZooKeeper.
 */
public interface ServerService {

    /**
     * Reports the state of a task: 3 success, 4 failure, 6 a long-time pass done, 7 released.
     */
    Result<Boolean> acknowledge(TaskSnapshot taskSnapshot, int status, int retryCount);

    /** The next page of tasks of a long-time instance, or why there is none. */
    Result<ExecutableTask> pullLongTimeTask(ExecutableTask executableTask);

    Result<JobInstanceSnapshot> getJobInstanceById(long jobInstanceId);

    /** The tasks of an instance that this client still runs. */
    Result<Boolean> taskStatesReport(long jobInstanceId, List<Long> taskIds);
}
