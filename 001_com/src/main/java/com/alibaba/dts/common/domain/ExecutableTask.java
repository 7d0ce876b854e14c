/*
 * Carries one unit of work from the server to a client. The job and its instance are fixed when
 * the object is built. The single task, the task page, the machine count and position, the thread
 * count and the pull length are all set later through setters, so which of them are filled depends
 * on how the task was dispatched. Fields left unset keep Java defaults, except
 * availableMachineAmount, which starts at 1.
 */
package com.alibaba.dts.common.domain;

import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;

import java.io.Serializable;
import java.util.List;

/**
 * What the server sends a client to run: the job, its instance and the task(s) at hand.
 */
public class ExecutableTask implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Job job;

    private final JobInstanceSnapshot jobInstanceSnapshot;

    /**
     * Null until setTaskSnapshot is called.
     */
    private TaskSnapshot taskSnapshot;

    /** A page of tasks, as a pull answers. */
    private List<TaskSnapshot> taskSnapshotList;

    private boolean compensation;

    /**
     * Defaults to 1, so a receiver that is never given the machine count sees one machine;
     * currentMachineNumber defaults to 0.
     */
    private int availableMachineAmount = 1;

    private int currentMachineNumber;

    /** Threads for a long-time instance; 0 keeps the client's setting. */
    private int runThreads;

    /** Tasks asked for by a pull. */
    private int length;

    public ExecutableTask(Job job, JobInstanceSnapshot jobInstanceSnapshot) {
        this.job = job;
        this.jobInstanceSnapshot = jobInstanceSnapshot;
    }

    public Job getJob() {
        return job;
    }

    public JobInstanceSnapshot getJobInstanceSnapshot() {
        return jobInstanceSnapshot;
    }

    public TaskSnapshot getTaskSnapshot() {
        return taskSnapshot;
    }

    public void setTaskSnapshot(TaskSnapshot taskSnapshot) {
        this.taskSnapshot = taskSnapshot;
    }

    public List<TaskSnapshot> getTaskSnapshotList() {
        return taskSnapshotList;
    }

    public void setTaskSnapshotList(List<TaskSnapshot> taskSnapshotList) {
        this.taskSnapshotList = taskSnapshotList;
    }

    public boolean isCompensation() {
        return compensation;
    }

    public void setCompensation(boolean compensation) {
        this.compensation = compensation;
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

    public int getRunThreads() {
        return runThreads;
    }

    public void setRunThreads(int runThreads) {
        this.runThreads = runThreads;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    @Override
    public String toString() {
        // Leaves out the task list, machine, thread and length fields, so logs built from this
        // string do not show them.
        return "ExecutableTask [job=" + job + ", jobInstanceSnapshot=" + jobInstanceSnapshot + ", taskSnapshot="
            + taskSnapshot + ", compensation=" + compensation + "]";
    }
}
