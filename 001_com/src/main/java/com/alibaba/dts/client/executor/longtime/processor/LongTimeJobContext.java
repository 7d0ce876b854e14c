package com.alibaba.dts.client.executor.longtime.processor;

import com.alibaba.dts.client.executor.job.context.JobContext;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.TaskSnapshot;

import java.util.List;

/**
 * What a long-time job processor gets: the job, the instance, the task at hand, the stop flag,
 * and the dispatch of grid tasks to the nodes of the group.
 */
public interface LongTimeJobContext extends JobContext {

    int getRetryCount();

    TaskSnapshot getTask();

    void setTask(TaskSnapshot task);

    int getAvailableMachineAmount();

    void setAvailableMachineAmount(int availableMachineAmount);

    int getCurrentMachineNumber();

    void setCurrentMachineNumber(int currentMachineNumber);

    boolean isStop();

    void setStop(boolean stop);

    /** Sends each task object to a node of the group, which runs it with this job's processor. */
    Result<Boolean> dispatchTaskList(List<? extends Object> taskList, String taskName);
}
