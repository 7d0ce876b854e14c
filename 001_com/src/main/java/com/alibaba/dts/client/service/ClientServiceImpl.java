/*
 * Handles the calls the server makes to this client. Many of them are passed unchanged to the
 * client's executor, and the rest answer from local state. executeTask runs the executor call
 * inside a tracing context built from the incoming RPC request. getExceptionInfo reads a recorded
 * failure from the running-state manager, and queryGridTasksCountByJobInstanceId counts stored
 * task snapshots. The completion queries combine executor checks with execution counters into an
 * ExecutionInfo. Several methods catch errors and report them as a FAILURE result or a null
 * payload instead of throwing.
 */
package com.alibaba.dts.client.service;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.store.access.TaskSnapshotAccess;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.context.InvocationContext;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.ExecuteLogger;
import com.alibaba.dts.common.domain.ExecutionInfo;
import com.alibaba.dts.common.domain.JobInstanceInfo;
import com.alibaba.dts.common.domain.remoting.RemoteMachine;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.ExecutionCounter;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.domain.store.assemble.ExecuteLog;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.service.ClientService;
import com.alibaba.dts.common.util.EagleEyeUtil;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class ClientServiceImpl implements ClientService, Constants {
    private static final Logger logger = SchedulerXLoggerFactory.getLogger(ClientServiceImpl.class);
    private final ClientContextImpl clientContext;

    public ClientServiceImpl(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    /**
     * Answers without touching the executor, so a success only shows that this service is
     * reachable.
     */
    @Override public Result<String> heartBeatCheck() {
        return new Result<String>("I am alive !", ResultCode.SUCCESS);
    }

    @Override public Result<String> heartBeatCheckJobInstance(int jobType, long jobId, long jobInstanceId) {
        return clientContext.getExecutor().heartBeatCheckJobInstance(jobType, jobId, jobInstanceId);
    }

    @Override public Result<Boolean> executeTask(ExecutableTask executableTask) {
        RemoteMachine remoteMachine = InvocationContext.acquireRemoteMachine();
        // A tracing context is built only when the call arrived with an RPC request.
        if (remoteMachine.getRpcRequest() != null) {
            EagleEyeUtil.buildContextFromRpcRequest(remoteMachine, "ClientService", "executeTask");
        }
        // The finally block ends the trace under the same condition that opened it, so a started
        // trace is closed even if execution throws.
        try {
            return clientContext.getExecutor().executeTask(executableTask);
        } finally {
            if (remoteMachine.getRpcRequest() != null) {
                EagleEyeUtil.endRpc();
            }
        }
    }

    @Override public Result<Boolean> activeTask(ExecutableTask executableTask) {
        return clientContext.getExecutor().activeTask(executableTask);
    }

    @Override public Result<Boolean> stopTask(int jobType, long jobId, long jobInstanceId) {
        logger.info("stop job, jobId=" + jobId + ", jobInstanceId=" + jobInstanceId + ", jobType=" + jobType);
        return clientContext.getExecutor().stopTask(jobType, jobId, jobInstanceId);
    }

    @Override
    public Result<Boolean> forceStopTask(ExecutableTask executableTask) {
        return clientContext.getExecutor().forceStopTask(executableTask);
    }

    @Override public Result<Boolean> push(int jobType, long jobId, long jobInstanceId, TaskSnapshot taskSnapshot) {
        return clientContext.getExecutor().push(jobType, jobId, jobInstanceId, taskSnapshot);
    }

    @Override public Result<Boolean> releaseCompleteTask(ExecutableTask executableTask) {
        return clientContext.getExecutor().releaseCompleteTask(executableTask);
    }

    /**
     * An ExecuteLogger is returned only when an exception is recorded for the instance id. A null
     * instance and an instance with no recorded exception both give FAILURE with no data.
     */
    @Override public Result<ExecuteLogger> getExceptionInfo(JobInstanceInfo jobInstance) {
        ExecuteLogger executeLogger = new ExecuteLogger();
        if (jobInstance == null) {
            return new Result<ExecuteLogger>(null, ResultCode.FAILURE);
        }
        JobRunningException jobRunningException = JobRunningStateManager.getManageHandler()
            .getJobRunningException(jobInstance.getJobInstanceId());
        if (jobRunningException != null) {
            executeLogger.setContents(jobRunningException.getThrowableStrRep());
            executeLogger.setHappenTime(jobRunningException.getUpdateTime());
            return new Result<ExecuteLogger>(executeLogger, ResultCode.SUCCESS);
        } else {
            return new Result<ExecuteLogger>(null, ResultCode.FAILURE);
        }
    }

    /**
     * Counts the instance's task snapshots in the given status from the client's store. Any
     * Throwable is logged and returned as FAILURE with no count.
     */
    @Override public Result<Integer> queryGridTasksCountByJobInstanceId(long jobInstanceId, int status) {
        TaskSnapshotAccess taskSnapshotAccess = this.clientContext.getStore().getTaskSnapshotDao();

        Result<Integer> result = null;
        try {
            int count = taskSnapshotAccess.queryTaskCountByJobInstanceId(jobInstanceId, status);
            result = new Result<Integer>(count, ResultCode.SUCCESS);
        } catch (Throwable e) {
            logger.error("queryGridTasksCountByJobInstanceId failed, jobInstanceId=" + jobInstanceId, e);
            result = new Result<Integer>(ResultCode.FAILURE);
        }

        return result;
    }

    @Override public Result<ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>> getExecutionCounters(
        long jobInstanceId) {
        // There is no exception handling here, unlike the neighbouring queries, so a failure in
        // the executor reaches the caller.
        return new Result<ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>>(
            clientContext.getExecutor().getExecutionCounters(jobInstanceId));
    }

    /**
     * canDelete always equals canFinish here, and counters are fetched only for a finished
     * instance; otherwise an empty map is sent. An unfinished instance gives ExecutionInfo(false,
     * false, empty map). If any call throws, the error is logged and the Result carries a null
     * ExecutionInfo.
     */
    @Override public Result<ExecutionInfo> isJobInstanceFinished(long jobInstanceId) {
        ExecutionInfo executionInfo = null;
        try {
            boolean canFinish = clientContext.getExecutor().isJobInstanceFinished(jobInstanceId);
            ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>> executionCounterByReceiveNode =
                new ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>();
            boolean canDelete = canFinish;
            if (canFinish) {
                executionCounterByReceiveNode = clientContext.getExecutor().getExecutionCounters(jobInstanceId);
            }
            executionInfo = new ExecutionInfo(canFinish, canDelete, executionCounterByReceiveNode);
        } catch (Throwable throwable) {
            logger.error("isTasksFinished error, jobInstanceId=" + jobInstanceId, throwable);
        }
        return new Result<ExecutionInfo>(executionInfo);
    }

    /**
     * Unlike isJobInstanceFinished, the finished flag is fixed to true and the counters are always
     * fetched; only the delete flag comes from the executor. If a call throws, the payload is
     * null.
     */
    @Override public Result<ExecutionInfo> isJobInstanceCanBeDeleted(long jobInstanceId) {
        ExecutionInfo executionInfo = null;
        try {
            boolean canBeDeleted = clientContext.getExecutor().isJobInstanceCanBeDeleted(jobInstanceId);
            ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>> executionCounterByReceiveNode =
                clientContext.getExecutor().getExecutionCounters(jobInstanceId);
            executionInfo = new ExecutionInfo(true, canBeDeleted, executionCounterByReceiveNode);
        } catch (Throwable throwable) {
            logger.error("isTasksFinished error, jobInstanceId=" + jobInstanceId, throwable);
        }
        return new Result<ExecutionInfo>(executionInfo);
    }

    @Override public Result<Boolean> doGridJobCleanTask(long jobInstanceId) {
        return clientContext.getExecutor().doGridJobCleanTask(jobInstanceId);
    }

    /**
     * Both outcomes return an ExecuteLog: the lines on success, or the IOException message on
     * FAILURE. Other exception types are not caught and reach the caller.
     */
    @Override public Result<ExecuteLog> getLog(long jobId, long jobInstanceId, String fireTime, int streamType) {
        Result<ExecuteLog> result = new Result<ExecuteLog>();
        ExecuteLog executeLog = new ExecuteLog();
        try {
            List<String> lines = clientContext.getExecutor().getLog(jobId, jobInstanceId, fireTime, streamType);
            executeLog.setLines(lines);
            result.setResultCode(ResultCode.SUCCESS);
            result.setData(executeLog);
        } catch (IOException e) {
            result.setResultCode(ResultCode.FAILURE);
            executeLog.setErrMsg(e.getMessage());
            result.setData(executeLog);
        }
        return result;
    }
}
