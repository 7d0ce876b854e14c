package com.alibaba.dts.client.executor.grid.queue;

import com.alibaba.dts.common.domain.ExecutableTask;

/**
 * A grid task on its way to a node: what is sent, and the task object it was made from.
 */
public class TaskEvent {

    private ExecutableTask executableTask;

    private Object task;

    public ExecutableTask getExecutableTask() {
        return executableTask;
    }

    public void setExecutableTask(ExecutableTask executableTask) {
        this.executableTask = executableTask;
    }

    public Object getTask() {
        return task;
    }

    public void setTask(Object task) {
        this.task = task;
    }
}
