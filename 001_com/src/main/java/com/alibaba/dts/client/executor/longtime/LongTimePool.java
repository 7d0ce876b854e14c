package com.alibaba.dts.client.executor.longtime;

import com.alibaba.dts.client.executor.grid.unit.FlexibleThreadPoolExecutor;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.longtime.processor.LongTimeJobContextImpl;
import com.alibaba.dts.client.executor.longtime.unit.ExecutorUnit;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * The long-time job instances running on this client, one executor unit each, and the grid tasks
 * that other nodes sent to it, on threads of their instance.
 */
public class LongTimePool {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(LongTimePool.class);

    private final ClientContextImpl clientContext;

    private final ConcurrentHashMap<String, ExecutorUnit> executorUnits = new ConcurrentHashMap<String, ExecutorUnit>();

    private final ConcurrentHashMap<Long, ExecutorService> gridTaskPools = new ConcurrentHashMap<Long, ExecutorService>();

    public LongTimePool(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    private static String key(long jobId, long jobInstanceId) {
        return jobId + "-" + jobInstanceId;
    }

    private ExecutorUnit getExecutorUnit(ExecutableTask executableTask) {
        return executorUnits.get(key(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId()));
    }

    /** Starts a unit for the instance; an instance that already runs here is left as it is. */
    public Result<Boolean> executeTask(ExecutableTask executableTask) {
        String key = key(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId());
        ExecutorUnit executorUnit = new ExecutorUnit(clientContext, this, executableTask);
        if (executorUnits.putIfAbsent(key, executorUnit) != null) {
            return new Result<Boolean>(true, ResultCode.SUCCESS);
        }
        try {
            executorUnit.init();
        } catch (InitException e) {
            logger.error("[LongTimePool]: init executorUnit error, executableTask:" + executableTask, e);
            stopTask(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId());
            return new Result<Boolean>(false, ResultCode.FAILURE);
        }
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }

    /** Runs a grid task that a node dispatched to this one, on the threads that the job's tasks would have. */
    public void executeGridTask(final ExecutableTask executableTask) {
        gridTaskPools.computeIfAbsent(executableTask.getJobInstanceSnapshot().getId(), jobInstanceId -> {
            int threads = ExecutorUnit.consumerThreads(clientContext, executableTask);
            return new FlexibleThreadPoolExecutor(threads, threads, 60L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(), new NamedThreadFactory("DTSGridTaskProcessor-" + jobInstanceId + "-"));
        }).execute(() -> runGridTask(executableTask));
    }

    /**
     * Runs the task once with the job's processor and acknowledges it to the node that dispatched it:
     * 3 on success, 4 on failure with the processor's retry count (at most 100), as a simple job's
     * task is; a task sent again (re-sent, or retried with a count) has one retry less.
     */
    private void runGridTask(ExecutableTask executableTask) {
        TaskSnapshot taskSnapshot = executableTask.getTaskSnapshot();
        LongTimeJobContextImpl context = new LongTimeJobContextImpl(clientContext, executableTask.getJob(),
            executableTask.getJobInstanceSnapshot(), executableTask.getJobInstanceSnapshot().getRetryCount());
        context.setAvailableMachineAmount(executableTask.getAvailableMachineAmount());
        context.setCurrentMachineNumber(executableTask.getCurrentMachineNumber());
        context.setTask(taskSnapshot);
        ProcessResult processResult = null;
        try {
            processResult = clientContext.getJobProcessorFactory()
                .createAndGetLongTimeJobProcessor(executableTask.getJob(), false).process(context);
        } catch (Throwable e) {
            logger.error("[LongTimePool]: grid task error, taskSnapshot:" + taskSnapshot, e);
        }
        if (processResult == null) {
            processResult = new ProcessResult(false);
        }
        int retryCount = processResult.isSuccess() ? 0 : Math.min(processResult.getRetryCount(), 100);
        if (!processResult.isSuccess() && (executableTask.isCompensation() || taskSnapshot.getRetryCount() > 0)) {
            retryCount = Math.max(taskSnapshot.getRetryCount() - 1, 0);
        }
        clientContext.getExecutor().acknowledge(taskSnapshot, processResult.isSuccess() ? 3 : 4, retryCount);
    }

    private void stopGridTasks(long jobInstanceId) {
        ExecutorService gridTaskPool = gridTaskPools.remove(jobInstanceId);
        if (gridTaskPool != null) {
            gridTaskPool.shutdownNow();
        }
    }

    public int runInstanceCount(long jobId, long jobInstanceId) {
        return executorUnits.containsKey(key(jobId, jobInstanceId)) ? 1 : 0;
    }

    /**
     * Removes the instance and stops its unit and its grid tasks.
     *
     * @return the instance's task, or null when it does not run here
     */
    public ExecutableTask stopTask(long jobId, long jobInstanceId) {
        stopGridTasks(jobInstanceId);
        ExecutorUnit executorUnit = executorUnits.remove(key(jobId, jobInstanceId));
        if (executorUnit == null) {
            return null;
        }
        executorUnit.stopTask();
        return executorUnit.getExecutableTask();
    }

    public boolean forceStopTask(ExecutableTask executableTask) {
        stopGridTasks(executableTask.getJobInstanceSnapshot().getId());
        ExecutorUnit executorUnit = executorUnits.remove(
            key(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId()));
        if (executorUnit == null) {
            return false;
        }
        executorUnit.forceStopTask();
        return true;
    }

    /** Stops every instance; true when none is left. */
    public boolean stopService() {
        gridTaskPools.keySet().forEach(this::stopGridTasks);
        for (ExecutorUnit executorUnit : executorUnits.values()) {
            stopTask(executorUnit.getExecutableTask().getJob().getId(),
                executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
        }
        return executorUnits.isEmpty();
    }

    public boolean push(long jobId, long jobInstanceId, TaskSnapshot taskSnapshot) {
        ExecutorUnit executorUnit = executorUnits.get(key(jobId, jobInstanceId));
        return executorUnit != null && executorUnit.offer(taskSnapshot);
    }

    public boolean releaseCompleteTask(ExecutableTask executableTask) {
        ExecutorUnit executorUnit = getExecutorUnit(executableTask);
        if (executorUnit == null) {
            return false;
        }
        executorUnit.releaseCompleteTask();
        return true;
    }

    /** Pulls again for an instance that runs here, else starts it. */
    public Result<Boolean> activeTask(ExecutableTask executableTask) {
        ExecutorUnit executorUnit = getExecutorUnit(executableTask);
        if (executorUnit == null) {
            return executeTask(executableTask);
        }
        executorUnit.restartPull();
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }
}
