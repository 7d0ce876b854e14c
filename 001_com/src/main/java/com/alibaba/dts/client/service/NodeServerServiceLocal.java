package com.alibaba.dts.client.service;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.AccessException;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.service.NodeServerService;
import com.alibaba.dts.common.util.RemotingUtil;
import com.alibaba.dts.common.util.StringUtil;

import java.util.Collections;
import java.util.List;

/**
 * This node's side of the node service, served by NodeRemoting on the listen port.
 */
public class NodeServerServiceLocal implements NodeServerService {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(NodeServerServiceLocal.class);

    private final ClientContextImpl clientContext;

    public NodeServerServiceLocal(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    /** Settles the address that this node registers: the configured one, else the first local one. */
    public void init() throws InitException {
        if (StringUtil.isBlank(clientContext.getNodeConfig().getLocalAddress())) {
            clientContext.getNodeConfig().setLocalAddress(RemotingUtil.getLocalAddress());
        }
    }

    /** Each task runs once here and is acknowledged to the node that dispatched it. */
    @Override
    public Result<Boolean> receiveTasks(List<ExecutableTask> executableTasks) {
        for (ExecutableTask executableTask : executableTasks) {
            clientContext.getExecutor().getLongTimePool().executeGridTask(executableTask);
        }
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }

    /**
     * Settles a waiting task with the status it was run to and counts it for the node. A failure with
     * retries left keeps it waiting and sends it again with them; a task settled before stays as it is.
     */
    @Override
    public Result<Boolean> acknowledge(String node, TaskSnapshot taskSnapshot, int status, int retryCount) {
        boolean retry = status == 4 && retryCount > 0;
        try {
            if (clientContext.getStore().getTaskSnapshotDao().updateWaitingStatus(taskSnapshot.getId(), retry ? 0 : status,
                retryCount) == 0) {
                return new Result<Boolean>(true, ResultCode.SUCCESS);
            }
        } catch (AccessException e) {
            logger.error("[NodeServerServiceLocal]: acknowledge error, task:" + taskSnapshot, e);
            return new Result<Boolean>(false, ResultCode.FAILURE);
        }
        if (retry) {
            taskSnapshot.setRetryCount(retryCount);
            return clientContext.getGridTaskSender().dispatchRetryTaskList(Collections.singletonList(taskSnapshot),
                clientContext.getGridJobManager().getJobContext(taskSnapshot.getJobInstanceId()));
        }
        clientContext.getExecutor().addExecutionCounter(taskSnapshot.getJobInstanceId(), node, taskSnapshot.getTaskName(),
            status);
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }
}
