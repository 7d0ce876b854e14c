/*
 * Builds a simple-job context from a job, its instance snapshot and a retry count, all handed
 * straight to the superclass; both setter overrides only delegate upward, adding no logic.
 */
package com.alibaba.edas.schedulerx;

import com.alibaba.dts.client.executor.simple.processor.SimpleJobContextImpl;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;

public class ScxSimpleJobContext extends SimpleJobContextImpl {
    public ScxSimpleJobContext(Job job, JobInstanceSnapshot jobInstanceSnapshot, int retryCount) {
        super(job, jobInstanceSnapshot, retryCount);
    }

    /**
     * Stores the machine amount through the superclass setter unchanged.
     */
    @Override
    public void setAvailableMachineAmount(int availableMachineAmount) {
        super.setAvailableMachineAmount(availableMachineAmount);
    }

    @Override
    public void setCurrentMachineNumber(int currentMachineNumber) {
        super.setCurrentMachineNumber(currentMachineNumber);
    }
}
