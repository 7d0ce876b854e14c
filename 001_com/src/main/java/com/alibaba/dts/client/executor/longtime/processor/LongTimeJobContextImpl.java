/*
 * Gives a long-time job processor the simple job context plus grid dispatch. The inherited fields
 * carry the job, the instance, the retry count, the task and the stop flag, and dispatching goes
 * through the client context's grid job manager and task sender.
 */
package com.alibaba.dts.client.executor.longtime.processor;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.simple.processor.SimpleJobContextImpl;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;

import java.util.List;

public class LongTimeJobContextImpl extends SimpleJobContextImpl implements LongTimeJobContext {

    private final ClientContextImpl clientContext;

    public LongTimeJobContextImpl(ClientContextImpl clientContext, Job job, JobInstanceSnapshot jobInstanceSnapshot,
        int retryCount) {
        super(job, jobInstanceSnapshot, retryCount);
        this.clientContext = clientContext;
    }

    @Override
    public Result<Boolean> dispatchTaskList(List<? extends Object> taskList, String taskName) {
        // The context is handed to the grid job manager before any task leaves.
        // NodeServerServiceLocal.acknowledge later fetches it from that manager by instance id to
        // resend a failed task.
        clientContext.getGridJobManager().addJobContext(this);
        return clientContext.getGridTaskSender().dispatchTaskList(taskList, taskName, this);
    }
}
