package com.alibaba.dts.shade.com.taobao.diamond.notify.utils.task;

/**
 * task to merge and process
 * 
 */
public abstract class Task {

    // 任务处理间隔时间
    private long taskInterval;

    // the last process time stamp
    private long lastProcessTime;


    /**
     * will merge other task to this one
     * 
     * @param task
     */
    public abstract void merge(Task task);


    public void setTaskInterval(long taskInterval) {
        this.taskInterval = taskInterval;
    }


    public long getTaskInterval() {
        return taskInterval;
    }


    public void setLastProcessTime(long lastProcessTime) {
        this.lastProcessTime = lastProcessTime;
    }


    public long getLastProcessTime() {
        return lastProcessTime;
    }


    public boolean shouldProcess() {
        return (System.currentTimeMillis() - this.lastProcessTime) >= this.taskInterval;
    }

}
