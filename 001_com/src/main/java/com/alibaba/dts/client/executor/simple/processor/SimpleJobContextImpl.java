/*
 * Holds what one run of a job processor reads. The job, the instance snapshot and the retry count
 * are fixed by the constructor. The task, the machine amount, the machine number and the stop flag
 * are set afterwards. LongTimeJobContextImpl extends this class and reuses all of these fields,
 * adding only dispatch.
 */
package com.alibaba.dts.client.executor.simple.processor;

import com.alibaba.dts.client.executor.job.context.JobContext;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;

/**
 * What a simple job processor gets to read: the job, the instance, the task, and whether the
 * server has asked the instance to stop.
 */
public class SimpleJobContextImpl implements JobContext {

    private final Job job;

    private final JobInstanceSnapshot jobInstanceSnapshot;

    private final int retryCount;

    /**
     * These three are plain fields, so a value set on one thread has no visibility guarantee on
     * another without some other synchronisation.
     */
    private TaskSnapshot task;

    private int availableMachineAmount;

    private int currentMachineNumber;

    /**
     * Volatile, so a stop set from another thread is seen by the thread running the job on its
     * next read.
     */
    private volatile boolean stop;

    /**
     * Until their setters are called, task is null, both machine fields are 0 and stop is false.
     */
    public SimpleJobContextImpl(Job job, JobInstanceSnapshot jobInstanceSnapshot, int retryCount) {
        this.job = job;
        this.jobInstanceSnapshot = jobInstanceSnapshot;
        this.retryCount = retryCount;
    }

    @Override
    public Job getJob() {
        return job;
    }

    @Override
    public JobInstanceSnapshot getJobInstanceSnapshot() {
        return jobInstanceSnapshot;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public TaskSnapshot getTask() {
        return task;
    }

    public void setTask(TaskSnapshot task) {
        this.task = task;
    }

    public int getAvailableMachineAmount() {
        return availableMachineAmount;
    }

    public void setAvailableMachineAmount(int availableMachineAmount) {
        this.availableMachineAmount = availableMachineAmount;
    }

    public int getCurrentMachineNumber() {
        return currentMachineNumber;
    }

    public void setCurrentMachineNumber(int currentMachineNumber) {
        this.currentMachineNumber = currentMachineNumber;
    }

    public boolean isStop() {
        return stop;
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }

    @Override
    public String toString() {
        // Prints every field, with job, snapshot and task through their own toString. getClass()
        // is used here, so a LongTimeJobContextImpl prints under its own class name.
        return getClass().getSimpleName() + " [job=" + job + ", jobInstanceSnapshot=" + jobInstanceSnapshot
            + ", retryCount=" + retryCount + ", task=" + task + ", availableMachineAmount=" + availableMachineAmount
            + ", currentMachineNumber=" + currentMachineNumber + ", stop=" + stop + "]";
    }
}
