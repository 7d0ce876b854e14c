package com.alibaba.dts.shade.com.taobao.diamond.notify.utils.task;

/**
 * 任务处理器
 *
 */
public interface TaskProcessor {

    /**
     * 处理任务
     * @param taskId 任务id
     * @param task 任务
     * @return
     */
    public boolean process(String taskId, Task task);
}
