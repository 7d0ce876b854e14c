/*
 * Routes server commands to the simple or long-time pool by job type, and makes this client's
 * calls to the server through a proxy that asks ZooKeeper for a server on every call. It also
 * tracks the grid tasks this node dispatched. addExecutionCounter feeds per-instance counters, and
 * the local task store decides when an instance is finished. doGridJobCleanTask removes the
 * instance from the store, the counters, the sender's insert buffer and the GridJobManager.
 * Acknowledgments go to the dispatching node when the snapshot names one, and otherwise to the
 * server.
 */
package com.alibaba.dts.client.executor;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.processor.StopJobProcessor;
import com.alibaba.dts.client.executor.longtime.LongTimePool;
import com.alibaba.dts.client.executor.simple.ScxSimplePool;
import com.alibaba.dts.client.executor.stop.processor.StopJobContextImpl;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.remoting.RpcRequest;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.ExecutionCounter;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.AccessException;
import com.alibaba.dts.common.logger.DtsLogger;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.remoting.RpcClient;
import com.alibaba.dts.common.service.ServerService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Runs what the server sends by job type (simple jobs in the simple pool, long-time jobs in the
 * long-time pool) and makes this client's calls to the server.
 */
public class Executor implements Constants {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(Executor.class);

    private final ClientContextImpl clientContext;

    private final ScxSimplePool scxSimplePool;

    private final LongTimePool longTimePool;

    /** Calls a server that ZooKeeper lists. */
    private final ServerService serverService;

    /** Grid tasks acknowledged to this node, by job instance, receiving node and task name. */
    private final ConcurrentHashMap<Long, ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>> executionCounters =
        new ConcurrentHashMap<Long, ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>>();

    /**
     * The invoker looks up the server and reads connectionTimeout on each call, so a change of
     * server or timeout after construction takes effect on the next request.
     */
    public Executor(final ClientContextImpl clientContext) {
        this.clientContext = clientContext;
        this.scxSimplePool = new ScxSimplePool(clientContext);
        this.longTimePool = new LongTimePool(clientContext);
        this.serverService = RpcClient.proxyInterface(ServerService.class, new RpcClient.Invoker() {
            @Override
            public Object invoke(RpcRequest request) throws Throwable {
                return RpcClient.invoke(clientContext.getZookeeper().getServer(),
                    clientContext.getClientConfig().getConnectionTimeout(), request);
            }
        });
    }

    /**
     * Any type other than simple or long-time is logged and answered with false and FAILURE; no
     * pool sees it.
     */
    public Result<Boolean> executeTask(ExecutableTask executableTask) {
        switch (executableTask.getJob().getType()) {
            case JOB_TYPE_SIMPLE:
                return scxSimplePool.executeTask(executableTask);
            case JOB_TYPE_LONG_TIME:
                return longTimePool.executeTask(executableTask);
            default:
                logger.error("[Executor]: unknown job type, executableTask:" + executableTask);
                return new Result<Boolean>(false, ResultCode.FAILURE);
        }
    }

    /** Starts the instance again: a long-time instance pulls again, a simple one runs again. */
    public Result<Boolean> activeTask(ExecutableTask executableTask) {
        // Any other type, an unknown one included, goes through executeTask and so gets its type
        // check there.
        if (executableTask.getJob().getType() == JOB_TYPE_LONG_TIME) {
            return longTimePool.activeTask(executableTask);
        }
        return executeTask(executableTask);
    }

    public Result<String> heartBeatCheckJobInstance(int jobType, long jobId, long jobInstanceId) {
        // Any type other than long-time is counted in the simple pool. A count above zero answers
        // running with SUCCESS; zero answers not running with FAILURE.
        int count = jobType == JOB_TYPE_LONG_TIME ? longTimePool.runInstanceCount(jobId, jobInstanceId)
            : scxSimplePool.runInstanceCount(jobId, jobInstanceId);
        if (count > 0) {
            return new Result<String>("running", ResultCode.SUCCESS);
        }
        return new Result<String>("not running", ResultCode.FAILURE);
    }

    /**
     * Asks the instance to stop and tells the configured StopJobProcessor about it.
     */
    public Result<Boolean> stopTask(int jobType, long jobId, long jobInstanceId) {
        if (jobType == JOB_TYPE_LONG_TIME) {
            // a dispatch of the instance's grid tasks stops too
            clientContext.getGridTaskSender().addInterruptedJobInstance(jobInstanceId);
        }
        // The interrupt mark above is set even when the pool then finds nothing to stop.
        ExecutableTask stopped = jobType == JOB_TYPE_LONG_TIME ? longTimePool.stopTask(jobId, jobInstanceId)
            : scxSimplePool.stopTask(jobId, jobInstanceId);
        // Null from the pool answers false and FAILURE, and the StopJobProcessor is not called.
        if (stopped == null) {
            return new Result<Boolean>(false, ResultCode.FAILURE);
        }
        StopJobProcessor stopJobProcessor = clientContext.getClientConfig().getStopJobProcessor();
        if (stopJobProcessor != null) {
            // A failing processor is only logged; the stop still answers true, because the pool
            // has already stopped the instance.
            try {
                stopJobProcessor.process(new StopJobContextImpl(stopped));
            } catch (Throwable e) {
                logger.error("[Executor]: stopJobProcessor error, jobInstanceId:" + jobInstanceId, e);
            }
        }
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }

    public Result<Boolean> forceStopTask(ExecutableTask executableTask) {
        // Types other than long-time go to the simple pool.
        boolean stopped = executableTask.getJob().getType() == JOB_TYPE_LONG_TIME
            ? longTimePool.forceStopTask(executableTask) : scxSimplePool.forceStopTask(executableTask);
        return new Result<Boolean>(stopped, stopped ? ResultCode.SUCCESS : ResultCode.FAILURE);
    }

    public Result<Boolean> push(int jobType, long jobId, long jobInstanceId, TaskSnapshot taskSnapshot) {
        // The && skips the pool for any other type, so a push for a simple job always answers
        // false and FAILURE.
        boolean pushed = jobType == JOB_TYPE_LONG_TIME && longTimePool.push(jobId, jobInstanceId, taskSnapshot);
        return new Result<Boolean>(pushed, pushed ? ResultCode.SUCCESS : ResultCode.FAILURE);
    }

    public Result<Boolean> releaseCompleteTask(ExecutableTask executableTask) {
        // As in push, only long-time jobs reach the pool; any other type answers false and
        // FAILURE.
        boolean released = executableTask.getJob().getType() == JOB_TYPE_LONG_TIME
            && longTimePool.releaseCompleteTask(executableTask);
        return new Result<Boolean>(released, released ? ResultCode.SUCCESS : ResultCode.FAILURE);
    }

    /**
     * The lines of the instance's own log (see DtsLogger); fireTime and streamType do not choose
     * among files here, each instance has one.
     */
    public List<String> getLog(long jobId, long jobInstanceId, String fireTime, int streamType) throws IOException {
        // Reads the whole file into memory; a missing file or bytes that are not valid UTF-8 raise
        // IOException.
        return Files.readAllLines(DtsLogger.getLogFile(jobId, jobInstanceId).toPath(), StandardCharsets.UTF_8);
    }

    public ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>> getExecutionCounters(long jobInstanceId) {
        // An unknown instance gets a new empty map that is not stored, so changes made to it are
        // lost.
        ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>> counters = executionCounters.get(jobInstanceId);
        return counters != null ? counters : new ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>();
    }

    /** Counts a grid task that a node ran for this node: status 3 as a success, 4 as a failure. */
    public void addExecutionCounter(long jobInstanceId, String node, String taskName, int status) {
        // Other statuses are dropped without being counted.
        if (status != 3 && status != 4) {
            return;
        }
        // Each level is created with computeIfAbsent, so concurrent calls for the same instance,
        // node and task share one counter. Example: status 3 then status 4 for instance 7, node a
        // and task t leave success 1 and failure 1 under 7, a, t.
        ExecutionCounter counter = executionCounters
            .computeIfAbsent(jobInstanceId, id -> new ConcurrentHashMap<String, ConcurrentHashMap<String, ExecutionCounter>>())
            .computeIfAbsent(node, name -> new ConcurrentHashMap<String, ExecutionCounter>())
            .computeIfAbsent(taskName, name -> new ExecutionCounter());
        (status == 4 ? counter.getFailure() : counter.getSuccess()).incrementAndGet();
    }

    /** Finished when the local store holds no task of the instance that is still waiting (status 0). */
    public boolean isJobInstanceFinished(long jobInstanceId) {
        try {
            // Counts the instance's tasks with status 0. The checked AccessException becomes an
            // unchecked IllegalStateException, which also reaches callers of
            // isJobInstanceCanBeDeleted.
            return clientContext.getStore().getTaskSnapshotDao().queryTaskCountByJobInstanceId(jobInstanceId, 0) == 0;
        } catch (AccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Finished, and no more tasks of it wait to be stored and sent. */
    public boolean isJobInstanceCanBeDeleted(long jobInstanceId) {
        // isJobInstanceFinished runs first, so a store error surfaces even when the buffer still
        // holds the instance.
        return isJobInstanceFinished(jobInstanceId)
            && !clientContext.getGridTaskSender().getTasksForInsertBufferMap().containsKey(jobInstanceId);
    }

    /** Forgets a dispatched instance: its stored tasks, counters, buffer and flags. */
    public Result<Boolean> doGridJobCleanTask(long jobInstanceId) {
        try {
            // The store is cleared first. When that fails, the method returns before the counters,
            // buffer, context and interrupt mark are touched, so a retry finds them intact.
            clientContext.getStore().getTaskSnapshotDao().deleteByJobInstanceId(jobInstanceId);
        } catch (AccessException e) {
            logger.error("[Executor]: doGridJobCleanTask error, jobInstanceId:" + jobInstanceId, e);
            return new Result<Boolean>(false, ResultCode.FAILURE);
        }
        executionCounters.remove(jobInstanceId);
        clientContext.getGridTaskSender().clearInsertBuffer(jobInstanceId);
        clientContext.getGridJobManager().removeJobContext(jobInstanceId);
        clientContext.getGridJobManager().removeInterruptedJobInstance(jobInstanceId);
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }

    /**
     * A data value other than true, null included, is only logged; the caller gets no result back.
     */
    public void acknowledge(TaskSnapshot taskSnapshot, int status, int retryCount) {
        Result<Boolean> result = acknowledgeRes(taskSnapshot, status, retryCount);
        if (!Boolean.TRUE.equals(result.getData())) {
            logger.error("[Executor]: acknowledge failed, taskSnapshot:" + taskSnapshot + ", status:" + status
                + ", result:" + result);
        }
    }

    public Result<Boolean> acknowledgeRes(TaskSnapshot taskSnapshot, int status, int retryCount) {
        try {
            // A snapshot without a dispatching node goes to the server instead; for a grid task
            // the local node is sent along with the snapshot.
            if (taskSnapshot.getDispatchingNode() != null) {
                // a grid task: the node that dispatched it keeps its state
                return clientContext.getNodeRemoting().getNodeServerService(taskSnapshot.getDispatchingNode())
                    .acknowledge(clientContext.getNodeRemoting().getLocalNode(), taskSnapshot, status, retryCount);
            }
            return serverService.acknowledge(taskSnapshot, status, retryCount);
        } catch (Throwable e) {
            logger.error("[Executor]: acknowledge error, taskSnapshot:" + taskSnapshot + ", status:" + status, e);
            return new Result<Boolean>(false, ResultCode.FAILURE);
        }
    }

    public Result<ExecutableTask> pullLongTimeTask(ExecutableTask executableTask) {
        // Unlike acknowledgeRes, this call and the next two server calls pass any error from the
        // proxy on to the caller.
        return serverService.pullLongTimeTask(executableTask);
    }

    public Result<JobInstanceSnapshot> getJobInstanceById(long jobInstanceId) {
        return serverService.getJobInstanceById(jobInstanceId);
    }

    public Result<Boolean> taskStatesReport(long jobInstanceId, List<Long> taskIds) {
        return serverService.taskStatesReport(jobInstanceId, taskIds);
    }

    public ScxSimplePool getScxSimplePool() {
        return scxSimplePool;
    }

    public LongTimePool getLongTimePool() {
        return longTimePool;
    }
}
