package com.alibaba.dts.client.executor.longtime.processor;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.longtime.unit.ExecutorUnit;
import com.alibaba.dts.common.domain.store.TaskSnapshot;

import java.util.concurrent.TimeUnit;

/**
 * Puts the tasks that a unit has completed back into its queue, so that a long-time instance runs
 * them again until it stops; once stopped it puts nothing back.
 */
public class ReFillingProcessor extends Thread {

    private final ExecutorUnit executorUnit;

    private volatile boolean stop = false;

    public ReFillingProcessor(ClientContextImpl clientContext, ExecutorUnit executorUnit) {
        this.executorUnit = executorUnit;
        super.setName("LongTimeDtsReFillingProcessor-" + executorUnit.getExecutableTask().getJob().getId() + "-"
            + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
        super.setDaemon(true);
    }

    @Override
    public void run() {
        while (!stop) {
            try {
                // While the unit releases its tasks to the server, they are left to it.
                if (executorUnit.isReleaseTaskFlag()) {
                    Thread.sleep(10L);
                    continue;
                }
                TaskSnapshot taskSnapshot = executorUnit.getCompletedqueue().poll(1000L, TimeUnit.MILLISECONDS);
                if (taskSnapshot != null && !stop) {
                    executorUnit.getQueue().put(taskSnapshot);
                }
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
