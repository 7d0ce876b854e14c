package com.alibaba.dts.common.service;

import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.TaskSnapshot;

import java.util.List;

/**
 * What a node calls on another node of its group, over the RPC on that node's listen port.
 */
public interface NodeServerService {

    /** Runs grid tasks that another node dispatched, in this node's unit for their instance. */
    Result<Boolean> receiveTasks(List<ExecutableTask> executableTasks);

    /** The acknowledgement of a grid task that this node dispatched, from the node (host:listenPort) that ran it. */
    Result<Boolean> acknowledge(String node, TaskSnapshot taskSnapshot, int status, int retryCount);
}
