package com.alibaba.dts.common.service;

import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;

import java.util.List;

/**
 * What a node calls on another node of its group, over the RPC on that node's listen port.
 */
public interface NodeServerService {

    /** Runs grid tasks that another node dispatched, in this node's unit for their instance. */
    Result<Boolean> receiveTasks(List<ExecutableTask> executableTasks);
}
