/*
 * Once a minute, for each grid job context, calls queryTimeoutTasks with 0 and a cutoff one minute
 * before now. It stamps any tasks returned with the current time and passes them to GridTaskSender
 * to dispatch again. Nothing runs until init is called; the first run comes one interval after it.
 * Fixed-delay scheduling on one thread keeps runs from overlapping.
 */
package com.alibaba.dts.client.executor.grid.timer;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.context.JobContext;
import com.alibaba.dts.client.store.access.TaskSnapshotAccess;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Once a minute, sends again the grid tasks that this node dispatched and that are still waiting
 * (status 0) a minute after they were last sent.
 */
public class CompensationTimer implements Runnable {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(CompensationTimer.class);

    /**
     * Serves as both the schedule delay and the age cutoff: at now = t ms the cutoff is t - 60000.
     */
    private static final long COMPENSATION_INTERVAL = 60000L;

    private final ClientContextImpl clientContext;

    public CompensationTimer(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public void init() throws InitException {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("SchedulerX-CompensationTimer"));
        timer.scheduleWithFixedDelay(this, COMPENSATION_INTERVAL, COMPENSATION_INTERVAL, TimeUnit.MILLISECONDS);
    }

    @Override
    public void run() {
        TaskSnapshotAccess taskSnapshotDao = clientContext.getStore().getTaskSnapshotDao();
        for (JobContext jobContext : clientContext.getGridJobManager().getJobContexts()) {
            long jobInstanceId = jobContext.getJobInstanceSnapshot().getId();
            // Caught per instance, so a failing instance is logged and the others are still
            // handled.
            try {
                Date now = new Date();
                List<TaskSnapshot> tasks = taskSnapshotDao.queryTimeoutTasks(jobInstanceId, 0,
                    new Date(now.getTime() - COMPENSATION_INTERVAL));
                if (!tasks.isEmpty()) {
                    // The stamp is written before dispatch, so if dispatching throws, the tasks
                    // keep the new time and the error is logged below.
                    taskSnapshotDao.updateGmtModified(tasks, now);
                    clientContext.getGridTaskSender().dispatchCompensateTaskList(tasks, jobContext);
                    logger.warn("[CompensationTimer]: sent again " + tasks.size() + " tasks, jobInstanceId:" + jobInstanceId);
                }
            } catch (Throwable e) {
                logger.error("[CompensationTimer]: compensate error, jobInstanceId:" + jobInstanceId, e);
            }
        }
    }
}
