/*
 * Holds the run statistics for one task id; it is stored as the value in a map keyed by that id.
 * Its last run time is what the state report compares against its two-minute window.
 */
package com.alibaba.dts.client.executor.longtime.unit;

import java.util.Date;

/**
 * 映射实体类 value
 *
 */

public class TaskRunStatistic {

    private long taskid; // 任务唯一标识,map中的key
    private Date firstRunTime; // 第一次执行的时间
    private int runtimes; // 执行次数
    private long lastTimeConsuming; // 最后一次执行花费的时间

    /**
     * 最后一次执行时的时间
     */
    private Date lastRunTime;
    /**
     * 最后一次执行时的结果
     */
    private int processResult;


    /**
     * Starts a first run: the count is 1, no time consumed, a result of 0, and both timestamps
     * taken as now.
     */
    public TaskRunStatistic(long taskid) {
        this.taskid = taskid;
        // The two timestamps come from separate Date calls, so they can differ by a millisecond.
        this.firstRunTime = new Date(); // 构造函数中的时间戳
        this.runtimes = 1; // 初次执行，执行次数为1
        this.lastTimeConsuming = 0;
        this.lastRunTime = new Date();
        this.processResult = 0;
    }

    /**
     * Same as the one-argument constructor, but records the given result of that first run.
     */
    public TaskRunStatistic(long taskid, int lastProcessResult) {
        this.taskid = taskid;
        this.firstRunTime = new Date(); // 构造函数中的时间戳
        this.runtimes = 1; // 初次执行，执行次数为1
        this.lastTimeConsuming = 0;
        this.lastRunTime = new Date();
        this.processResult = lastProcessResult;
    }

    public int getRuntimes() {
        return runtimes;
    }

    public void setRuntimes(int runtimes) {
        this.runtimes = runtimes;
    }

    public Date getFirstRunTime() {
        return firstRunTime;
    }

    public void setFirstRunTime(Date firstRunTime) {
        this.firstRunTime = firstRunTime;
    }

    public long getLastTimeConsuming() {
        return lastTimeConsuming;
    }

    public void setLastTimeConsuming(long lastTimeConsuming) {
        this.lastTimeConsuming = lastTimeConsuming;
    }

    public long getTaskid() {
        return taskid;
    }

    public void setTaskid(long taskid) {
        this.taskid = taskid;
    }

    public Date getLastRunTime() {
        return lastRunTime;
    }

    /**
     * Updating this keeps the task inside the reporting window of StatesReportTimer.
     */
    public void setLastRunTime(Date lastRunTime) {
        this.lastRunTime = lastRunTime;
    }

    public int getProcessResult() {
        return processResult;
    }

    public void setProcessResult(int processResult) {
        this.processResult = processResult;
    }

    /**
     * Lists every field, and is used for log output.
     */
    @Override
    public String toString() {
        return "TaskRunStatistic{" +
            "taskid=" + taskid +
            ", firstRunTime=" + firstRunTime +
            ", runtimes=" + runtimes +
            ", lastTimeConsuming=" + lastTimeConsuming +
            ", lastRunTime=" + lastRunTime +
            ", processResult=" + processResult +
            '}';
    }
}
