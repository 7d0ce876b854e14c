package com.alibaba.edas.schedulerx;

import com.alibaba.dts.common.domain.result.ProcessResult;

/**
 * The application's code for a simple job: runs once per firing on one machine of the group.
 */
public interface ScxSimpleJobProcessor {

    ProcessResult process(ScxSimpleJobContext context);
}
