/*
 * Declares the calls a scheduling server makes on a client. They cover liveness checks for the
 * client and for a single job instance, starting, activating, stopping and force-stopping tasks,
 * pushing task snapshots, releasing completed tasks, and queries on grid-task counts, execution
 * counters, instance state and logs. Served through RpcServer, a call is matched by interface
 * name, method name and exact parameter types. Renaming a method or changing a parameter type
 * therefore breaks calls from servers built against the old signature.
 */
package com.alibaba.dts.common.service;

import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.ExecuteLogger;
import com.alibaba.dts.common.domain.ExecutionInfo;
import com.alibaba.dts.common.domain.JobInstanceInfo;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.ExecutionCounter;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.domain.store.assemble.ExecuteLog;

import java.util.concurrent.ConcurrentHashMap;

/**
 * What the server calls on a client, over the RPC on the client's system listen port.
 */
public interface ClientService {

    Result<String> heartBeatCheck();

    Result<String> heartBeatCheckJobInstance(int jobType, long jobId, long jobInstanceId);

    Result<Boolean> executeTask(ExecutableTask executableTask);

    Result<Boolean> activeTask(ExecutableTask executableTask);

    Result<Boolean> stopTask(int jobType, long jobId, long jobInstanceId);

    Result<Boolean> forceStopTask(ExecutableTask executableTask);

    Result<Boolean> push(int jobType, long jobId, long jobInstanceId, TaskSnapshot taskSnapshot);

    Result<Boolean> releaseCompleteTask(ExecutableTask executableTask);

    Result<ExecuteLogger> getExceptionInfo(JobInstanceInfo jobInstance);

    Result<Integer> queryGridTasksCountByJobInstanceId(long jobInstanceId, int status);

    Result<ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>> getExecutionCounters(long jobInstanceId);

    Result<ExecutionInfo> isJobInstanceFinished(long jobInstanceId);

    Result<ExecutionInfo> isJobInstanceCanBeDeleted(long jobInstanceId);

    Result<Boolean> doGridJobCleanTask(long jobInstanceId);

    Result<ExecuteLog> getLog(long jobId, long jobInstanceId, String fireTime, int streamType);
}
