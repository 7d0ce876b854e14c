/*
 * One stored task of a job instance: its identity, status, retry count and serialized body. All
 * fields are set through setters and hold Java defaults or null until set. Only the
 * dispatchingNode comment says where the acknowledgement goes.
 */
package com.alibaba.dts.common.domain.store;

import java.io.Serializable;
import java.util.Date;

/**
 * One task of a job instance, as stored and sent: its body is the serialized task object.
 */
public class TaskSnapshot implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    private long jobInstanceId;

    private String jobProcessor;

    private String taskName;

    /**
     * The array is stored and returned by reference, so a caller that changes the returned bytes
     * changes this snapshot too.
     */
    private byte[] body;

    private int status;

    private int retryCount;

    private boolean reSent;

    /** host:listenPort of the node that dispatched this grid task, which takes its acknowledgement; null for the server's tasks. */
    private String dispatchingNode;

    /**
     * Date is mutable and is stored and returned by reference, just like gmtModified.
     */
    private Date gmtCreate;

    private Date gmtModified;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getJobInstanceId() {
        return jobInstanceId;
    }

    public void setJobInstanceId(long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
    }

    public String getJobProcessor() {
        return jobProcessor;
    }

    public void setJobProcessor(String jobProcessor) {
        this.jobProcessor = jobProcessor;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public byte[] getBody() {
        return body;
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public boolean isReSent() {
        return reSent;
    }

    public void setReSent(boolean reSent) {
        this.reSent = reSent;
    }

    public String getDispatchingNode() {
        return dispatchingNode;
    }

    public void setDispatchingNode(String dispatchingNode) {
        this.dispatchingNode = dispatchingNode;
    }

    public Date getGmtCreate() {
        return gmtCreate;
    }

    public void setGmtCreate(Date gmtCreate) {
        this.gmtCreate = gmtCreate;
    }

    public Date getGmtModified() {
        return gmtModified;
    }

    public void setGmtModified(Date gmtModified) {
        this.gmtModified = gmtModified;
    }

    @Override
    public String toString() {
        // Leaves out the body, processor, reSent flag, dispatching node and both timestamps, so
        // logs stay short and do not contain task payloads.
        return "TaskSnapshot [id=" + id + ", jobInstanceId=" + jobInstanceId + ", taskName=" + taskName + ", status="
            + status + ", retryCount=" + retryCount + "]";
    }
}
