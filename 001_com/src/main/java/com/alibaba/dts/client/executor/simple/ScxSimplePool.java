package com.alibaba.dts.client.executor.simple;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.simple.processor.ScxSimpleTaskProcessor;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The simple jobs running on this client: each runs on a thread of its own, which removes it when
 * done.
 */
public class ScxSimplePool {

    private final ClientContextImpl clientContext;

    private final ConcurrentHashMap<ExecutableTask, ScxSimpleTaskProcessor> processors =
        new ConcurrentHashMap<ExecutableTask, ScxSimpleTaskProcessor>();

    public ScxSimplePool(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public Result<Boolean> executeTask(ExecutableTask executableTask) {
        ScxSimpleTaskProcessor processor = new ScxSimpleTaskProcessor(clientContext, executableTask);
        processors.put(executableTask, processor);
        processor.start();
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }

    public void removeTask(ExecutableTask executableTask) {
        processors.remove(executableTask);
    }

    public int runInstanceCount(long jobId, long jobInstanceId) {
        int count = 0;
        for (ExecutableTask executableTask : processors.keySet()) {
            if (matches(executableTask, jobId, jobInstanceId)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sets the stop flag in the context of each run of the instance.
     *
     * @return one of the stopped runs, or null when the instance does not run here
     */
    public ExecutableTask stopTask(long jobId, long jobInstanceId) {
        ExecutableTask stopped = null;
        for (Map.Entry<ExecutableTask, ScxSimpleTaskProcessor> entry : processors.entrySet()) {
            if (matches(entry.getKey(), jobId, jobInstanceId)) {
                entry.getValue().setStop(true);
                stopped = entry.getKey();
            }
        }
        return stopped;
    }

    /** As stopTask, and the threads are interrupted too. */
    public boolean forceStopTask(ExecutableTask executableTask) {
        boolean stopped = false;
        for (Map.Entry<ExecutableTask, ScxSimpleTaskProcessor> entry : processors.entrySet()) {
            if (matches(entry.getKey(), executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId())) {
                entry.getValue().setStop(true);
                entry.getValue().interrupt();
                stopped = true;
            }
        }
        return stopped;
    }

    private static boolean matches(ExecutableTask executableTask, long jobId, long jobInstanceId) {
        return executableTask.getJob().getId() == jobId && executableTask.getJobInstanceSnapshot().getId() == jobInstanceId;
    }
}
