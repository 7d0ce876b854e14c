/*
 * Stored definition of a job, carried inside ExecutableTask: id, type, processor, cron expression,
 * description and instance limit. Every field is set through setters and holds Java defaults until
 * then. For example, an unset type is 0, which equals JOB_TYPE_SIMPLE.
 */
package com.alibaba.dts.common.domain.store;

import java.io.Serializable;

/**
 * Serializable so it can travel inside an ExecutableTask, whose fields it fills.
 */
public class Job implements Serializable {

    private static final long serialVersionUID = 1L;

    private long id;

    /** Job type, one of the JOB_TYPE_* constants. */
    private int type;

    /** Class name of the processor, optionally followed by ":" and more. */
    private String jobProcessor;

    /**
     * Kept as a plain string; nothing in this class parses or checks it.
     */
    private String cronExpression;

    private String description;

    private int maxInstanceAmount;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getJobProcessor() {
        return jobProcessor;
    }

    public void setJobProcessor(String jobProcessor) {
        this.jobProcessor = jobProcessor;
    }

    public String getCronExpression() {
        return cronExpression;
    }

    public void setCronExpression(String cronExpression) {
        this.cronExpression = cronExpression;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getMaxInstanceAmount() {
        return maxInstanceAmount;
    }

    public void setMaxInstanceAmount(int maxInstanceAmount) {
        this.maxInstanceAmount = maxInstanceAmount;
    }

    @Override
    public String toString() {
        // maxInstanceAmount is left out of this text.
        return "Job [id=" + id + ", type=" + type + ", jobProcessor=" + jobProcessor + ", cronExpression="
            + cronExpression + ", description=" + description + "]";
    }
}
