/*
 * Runs as a timer task for one executor unit, checking on each run that its job instance can still
 * be fetched with status 2 and otherwise stopping the task in both the long-time pool and the
 * unit. When the instance is still live, it gathers the task ids whose TaskRunStatistic shows a
 * run within the last two minutes and reports them under the instance id. It then logs the sizes
 * and task ids of the unit's pending and completed queues and its statistic map. Every failure is
 * caught and logged so the timer keeps running.
 */
package com.alibaba.dts.client.executor.longtime.unit;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.longtime.LongTimePool;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 状态上报的定时器
 *
 */

public class StatesReportTimer extends TimerTask {
    /**
     * The unit being watched: its executable task supplies the job and instance ids, and its
     * queues and statistic map are read on each run.
     */
    private final ExecutorUnit executorUnit;
    private final ClientContextImpl clientContext;
    /**
     * 2 * 60 * 1000 = 120000 ms, so a task only counts as active if it last ran less than two
     * minutes before the check.
     */
    private static final long TASK_CHECK_PERIOD = 2 * 60 * 1000;

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(StatesReportTimer.class);

    public StatesReportTimer(ExecutorUnit executorUnit, ClientContextImpl clientContext) {
        this.executorUnit = executorUnit;
        this.clientContext = clientContext;
    }

    /**
     * Catching Throwable matters because an exception escaping a java.util.Timer task kills the
     * timer thread and cancels every task scheduled on it.
     */
    @Override
    public void run() {
        try {
            //check job exist or status is ok
            Result<JobInstanceSnapshot> jobInstanceStates =
                    clientContext.getExecutor().getJobInstanceById(
                            executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());

            // Any missing result, non-SUCCESS code, missing snapshot or status other than 2 counts
            // as a stopped instance.
            if (null == jobInstanceStates
                    || jobInstanceStates.getResultCode() != ResultCode.SUCCESS
                    || null == jobInstanceStates.getData()
                    || jobInstanceStates.getData().getStatus() != 2) {
                //停止当前job
                LongTimePool longTimePool = executorUnit.getLongTimePool();
                // The task is stopped in the pool by job id and instance id, and then in the unit
                // itself.
                longTimePool.stopTask(
                        executorUnit.getExecutableTask().getJob().getId(),
                        executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
                executorUnit.stopTask();
                logger.warn("[StatesReportTimer]: current jobInstance has been stop, instanceId:"
                        + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
                // Returning here skips the report and the statistics log for a stopped instance.
                return;
            }

            Result<Boolean> taskStatesReportResult = null;
            // Null when the map is empty or missing, so the null check below also covers that
            // case.
            List<Long> ids = getIdList(executorUnit.getTaskRunStatisticMap());
            if (null != ids
                    && !ids.isEmpty()) {
                taskStatesReportResult =
                        clientContext.getExecutor().taskStatesReport(executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), ids);

                // A report counts as successful only when the result exists and its data is true.
                if (null != taskStatesReportResult && taskStatesReportResult.getData()) {
                    logger.info("[StatesReportTimer]: taskStatesReport successful, instanceId:"
                            + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId()
                            + ", ids:" + ids
                            + ", taskStatesReportResult:" + taskStatesReportResult);
                } else {
                    logger.warn("[StatesReportTimer]: taskStatesReport error, instanceId:"
                            + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId()
                            + ", ids:" + ids
                            + ", taskStatesReportResult:" + taskStatesReportResult);
                }

            } else {
                logger.warn("TaskRunStatisticMap is empty, instanceId:"
                        + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
            }

            // Written on every run that reaches this point, whether or not ids were reported.
            logger.info("[StatesReportTimer]: current statistic detail, instanceId:"
                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId()
                    + ", current queue size:" + executorUnit.getQueue().size()
                    + ", current queue:" + getQueueTaskid(executorUnit.getQueue())
                    + ", current completed queue size:" + executorUnit.getCompletedqueue().size()
                    + ", current completed queue:" + getQueueTaskid(executorUnit.getCompletedqueue())
                    + ", current taskRunStatisticMap size:" + executorUnit.getTaskRunStatisticMap().size()
                    + ", current taskRunStatisticMap:" + executorUnit.getTaskRunStatisticMapStr());

        } catch (Throwable e) {
            logger.error(
                    "[StatesReportTimer]: taskStatesReport error, instanceId:"
                            + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(),
                    e);
        }
    }

    /**
     * Builds a bracketed list of snapshot ids from a copy of the queue, so the queue itself is not
     * drained; ids 5 and 7 give "[,5,7]", and a null queue gives "[]".
     */
    private String getQueueTaskid(BlockingQueue<TaskSnapshot> taskSnapshots) {
        StringBuffer ids = new StringBuffer();
        try {
            TaskSnapshot[] taskSnapshotArray = null;
            if (taskSnapshots != null) {
                taskSnapshotArray = new TaskSnapshot[taskSnapshots.size()];
                taskSnapshots.toArray(taskSnapshotArray);
            }

            ids.append("[");
            if (null != taskSnapshotArray) {
                for (int i = 0; i < taskSnapshotArray.length; i++) {
                    ids.append("," + taskSnapshotArray[i].getId());
                }
            }
            ids.append("]");
        } catch (Throwable e) {
            // On failure the text built so far is still returned, so the log line is never
            // blocked.
            logger.error("[StatesReportTimer]: getQueueTaskid error, instanceId:"
                            + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(),
                    e);
        }

        return ids.toString();
    }

    /**
     * Returns the ids of tasks whose last run is newer than now minus TASK_CHECK_PERIOD; a null or
     * empty map yields null rather than an empty list.
     */
    private List<Long> getIdList(ConcurrentHashMap<Long, TaskRunStatistic> taskRunStatisticMap) {
        List<Long> result = null;
        try {
            if (null == taskRunStatisticMap || taskRunStatisticMap.isEmpty()) {
                return null;
            }

            result = new ArrayList<>();
            // Each entry gets its own try so that one failing entry is logged and the rest are
            // still checked.
            for (Iterator<Map.Entry<Long, TaskRunStatistic>> iterator = taskRunStatisticMap.entrySet().iterator(); iterator.hasNext(); ) {
                try {
                    // The cutoff is worked out again for each entry; at 12:05:00 it is 12:03:00,
                    // so a run at 12:03:30 is kept and one at 12:02:59 is not.
                    Date now = new Date();
                    Date checkTime = new Date(now.getTime() - TASK_CHECK_PERIOD);

                    Map.Entry<Long, TaskRunStatistic> entry = iterator.next();
                    Long taskid = entry.getKey();
                    TaskRunStatistic taskRunStatistic = entry.getValue();
                    if (null != taskRunStatistic) {
                        // The comparison is strict: a last run exactly at the cutoff is left out
                        // and logged as timed out.
                        if (taskRunStatistic.getLastRunTime().compareTo(checkTime) > 0) {
                            result.add(taskid);
                            continue;
                        }
                    }

                    logger.warn("[StatesReportTimer]: task lastRunTimeout, instanceId:"
                                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId()
                                    + ", checkTime:" + checkTime
                                    + ", lastRunTime:" + taskRunStatistic.getLastRunTime()
                                    + ", taskid:" + taskid);
                } catch (Throwable e) {
                    logger.error("[StatesReportTimer]: getIdList error, instanceId:"
                                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(),
                            e);
                }
            }

        } catch (Throwable e) {
            logger.error("[StatesReportTimer]: getIdList error, instanceId:"
                            + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(),
                    e);
        }

        return result;
    }
}
