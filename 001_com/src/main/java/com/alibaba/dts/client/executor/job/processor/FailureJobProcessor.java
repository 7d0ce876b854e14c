package com.alibaba.dts.client.executor.job.processor;

/**
 * Handles the failures of a long-time job processor; set by processor class name.
 */
public interface FailureJobProcessor {
}
