package com.alibaba.dts.client.executor.longtime;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.longtime.unit.ExecutorUnit;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The long-time job instances running on this client, one executor unit each.
 */
public class LongTimePool {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(LongTimePool.class);

    private final ClientContextImpl clientContext;

    private final ConcurrentHashMap<String, ExecutorUnit> executorUnits = new ConcurrentHashMap<String, ExecutorUnit>();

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

    public int runInstanceCount(long jobId, long jobInstanceId) {
        return executorUnits.containsKey(key(jobId, jobInstanceId)) ? 1 : 0;
    }

    /**
     * Removes the instance and stops its unit.
     *
     * @return the instance's task, or null when it does not run here
     */
    public ExecutableTask stopTask(long jobId, long jobInstanceId) {
        ExecutorUnit executorUnit = executorUnits.remove(key(jobId, jobInstanceId));
        if (executorUnit == null) {
            return null;
        }
        executorUnit.stopTask();
        return executorUnit.getExecutableTask();
    }

    public boolean forceStopTask(ExecutableTask executableTask) {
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
