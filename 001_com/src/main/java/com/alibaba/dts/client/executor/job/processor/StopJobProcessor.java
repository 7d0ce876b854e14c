package com.alibaba.dts.client.executor.job.processor;

import com.alibaba.dts.client.executor.stop.processor.StopJobContext;
import com.alibaba.dts.common.domain.result.ProcessResult;

/**
 * Told when the server stops a job instance running on this client.
 */
public interface StopJobProcessor {

    ProcessResult process(StopJobContext context);
}
