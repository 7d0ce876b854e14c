package com.alibaba.dts.client.executor.job.processor;

import com.alibaba.dts.client.executor.longtime.processor.LongTimeJobContext;
import com.alibaba.dts.common.domain.result.ProcessResult;

/**
 * The application's code for a long-time job: runs each of the instance's tasks, again and again
 * until the instance stops.
 */
public interface LongTimeJobProcessor {

    ProcessResult process(LongTimeJobContext context);
}
