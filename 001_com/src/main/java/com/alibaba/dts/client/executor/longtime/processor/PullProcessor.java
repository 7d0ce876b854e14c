/*
 * Runs a thread that keeps pulling batches of task snapshots for one long-running job instance
 * from the client's executor and puts them into the executor unit's blocking queue. run loops
 * until the stop flag is set, and it skips pulling while the unit's release flag is set;
 * pullAndPut does one pull and then sleeps for a time chosen by the result code. executorUnit can
 * be swapped by refresh from another thread, and run picks up the new unit, its queue and its
 * pull-task flag on the next iteration. The loop stops after PULL_OVER, after more than five
 * PULL_TASK_LIST_OVER or PULL_OVER responses in total, or when setStop(true) is called.
 */
package com.alibaba.dts.client.executor.longtime.processor;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.longtime.LongTimePool;
import com.alibaba.dts.client.executor.longtime.unit.ExecutorUnit;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;

import java.util.List;
import java.util.concurrent.BlockingQueue;

import org.springframework.util.CollectionUtils;

public class PullProcessor extends Thread implements Constants {
    private static final Logger logger = SchedulerXLoggerFactory
            .getLogger(PullProcessor.class);
    /**
     * Counts PULL_TASK_LIST_OVER and PULL_OVER responses. It is reset only when run starts, never
     * on a successful pull, so for example six list-over replies spread across many successful
     * pulls still give 6 > MAX_RETRY_TIMES and stop the thread.
     */
    private int retryTimes = 0;
    private static final int MAX_RETRY_TIMES = 5;
    /**
     * All intervals here are milliseconds passed to Thread.sleep.
     */
    private static final long PULL_LOCK_SLEEP_TIME_INTERVAL = 150L;
    private static final long PULL_EMPTY_SLEEP_TIME_INTERVAL = 2000L;
    private static final long PULL_FAIL_SLEEP_TIME_INTERVAL = 2000L;
    private static final long PULL_SUCCESS_SLEEP_TIME_INTERVAL = 150L;
    private static final long PULL_SLEEP_TIME_INTERVAL = 10L;
    /**
     * Volatile so that a unit swapped in by refresh on another thread is seen by the run loop.
     */
    private volatile ExecutorUnit executorUnit;
    private volatile boolean stop = false;
    private final ClientContextImpl clientContext;

    public PullProcessor(ClientContextImpl clientContext, ExecutorUnit executorUnit) {
        this.clientContext = clientContext;
        this.executorUnit = executorUnit;
        // The thread name is built from the job id, processor, instance id, fire time and retry
        // count, so log lines can be matched to one job instance.
        super.setName("LongTimeDtsPullProcessor-" + this.executorUnit.getExecutableTask().getJob().getId()
                + "-" + executorUnit.getExecutableTask().getJob().getJobProcessor() + "-"
                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId() + "-"
                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getFireTime() + "-"
                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getRetryCount());
    }

    /**
     * Takes effect in run at the start of the next loop iteration. pullAndPut reads executorUnit
     * directly, so a swap during a pull can mix the old queue with the new unit's task.
     */
    public void refresh(ExecutorUnit executorUnit) {
        this.executorUnit = executorUnit;
        super.setName("LongTimeDtsPullProcessor-" + this.executorUnit.getExecutableTask().getJob().getId()
                + "-" + executorUnit.getExecutableTask().getJob().getJobProcessor() + "-"
                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId() + "-"
                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getFireTime() + "-"
                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getRetryCount());
    }

    @Override
    public void run() {
        // The unit marked as having an active puller; it follows executorUnit when refresh swaps it.
        ExecutorUnit markedUnit = executorUnit;
        try {
            retryTimes = 0;
            // Marks the unit as having an active puller for as long as this loop pulls for it.
            markedUnit.setPullTaskFlag(true);
            BlockingQueue<TaskSnapshot> queue = executorUnit.getQueue();
            while (!stop) {
                if (markedUnit != executorUnit) {
                    markedUnit.setPullTaskFlag(false);
                    markedUnit = executorUnit;
                    markedUnit.setPullTaskFlag(true);
                }
                // The queue is read again on each iteration so that a unit swapped in by refresh
                // gets its own queue.
                queue = executorUnit.getQueue();
                // While the unit is releasing tasks no pull is made; the loop rechecks every 10
                // ms.
                if (!executorUnit.isReleaseTaskFlag()) {
                    try {
                        this.pullAndPut(queue);
                    } catch (Throwable e) {
                        logger.error("[LPullProcessor]: pullAndPut error, instanceId:"
                                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    }
                } else {
                    try {
                        Thread.sleep(PULL_SLEEP_TIME_INTERVAL);
                    } catch (Throwable e) {
                        logger.error("[LPullProcessor]: ReleaseTaskLock not release, executorUnit:" + executorUnit, e);
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("[LPullProcessor]: run error, instanceId:"
                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
        } finally {
            // Clears the flag on whichever unit was marked last, including when the loop exits
            // through an exception.
            markedUnit.setPullTaskFlag(false);
        }
    }

    /**
     * Makes one pull for the current unit's task and handles the result. It never throws out of
     * the normal paths, because every sleep, pull and put catches Throwable, so the run loop keeps
     * going.
     */
    private void pullAndPut(BlockingQueue<TaskSnapshot> queue) {
        Result<ExecutableTask> pullResult = null;
        try {
            pullResult = clientContext.getExecutor().pullLongTimeTask(
                    executorUnit.getExecutableTask());
        } catch (Throwable e) {
            logger.error("[LPullProcessor]: pull error, instanceId:"
                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
        }

        // A null result means the pull threw or returned nothing. The thread waits 2 s and retries
        // without raising retryTimes, so failures alone never stop it.
        if (null == pullResult) {
            logger.error("[LPullProcessor]: pullResult is null, instanceId:"
                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
            try {
                Thread.sleep(PULL_FAIL_SLEEP_TIME_INTERVAL);
            } catch (Throwable e) {
                logger.error("[LPullProcessor]: pullResult sleep error, executorUnit:" + executorUnit, e);
            }
            return;
        }
        ExecutableTask executableTaskResult = pullResult.getData();
        if (null == executableTaskResult) {
            // The result code is only looked at when the pull returned no data.
            switch (pullResult.getResultCode()) {
                case PULL_TASK_LIST_OVER:
                    retryTimes++;
                    try {
                        Thread.sleep(PULL_EMPTY_SLEEP_TIME_INTERVAL);
                    } catch (Throwable e) {
                        logger.error("[LPullProcessor]: PULL_TASK_LIST_OVER sleep error, instanceId:"
                                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    }
                    if (retryTimes > MAX_RETRY_TIMES) {
                        // pull为空的次数超过上限，则stop
                        setStop(true);
                    }
                    break;
                // Another puller holds the lock. The thread waits briefly and does not count this
                // toward the stop limit.
                case PULL_TASK_GET_LOCK_FAILURE:
                    try {
                        Thread.sleep(PULL_LOCK_SLEEP_TIME_INTERVAL);
                    } catch (Throwable e) {
                        logger.error("[LPullProcessor]: PULL_TASK_GET_LOCK_FAILURE sleep error, instanceId:"
                                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    }
                    break;
                case PULL_OVER:
                    retryTimes++;
                    try {
                        Thread.sleep(PULL_FAIL_SLEEP_TIME_INTERVAL);
                    } catch (Throwable e) {
                        logger.error("[LPullProcessor]: PULL_OVER sleep before error, executorUnit:" + executorUnit, e);
                    }
                    try {
                        // retryTimes was just incremented from zero or more, so this test passes
                        // and every PULL_OVER ends the loop after this call.
                        if (retryTimes > 0) {
                            // 服务端告之拉取结束，说明数据分片pull完毕，可以准备退出线程了
                            setStop(true);
                        }
                        // Removes the instance's task from the pool and stops the unit. A failure
                        // here is only logged, because stop has already been set.
                        LongTimePool longTimePool = executorUnit.getLongTimePool();
                        longTimePool.stopTask(executorUnit.getExecutableTask().getJob().getId(),
                                executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
                        executorUnit.stopTask();
                    } catch (Throwable e) {
                        logger.error("[LPullProcessor]: PULL_OVER error, instanceId:"
                                + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    } finally {
                        if (clientContext.getClientConfig().isFinishLog()) {
                            logger.info("[LPullProcessor]: PULL_OVER EXIT, instanceId:"
                                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
                        }
                    }
                    break;
                // Any other code is logged and the method returns without sleeping, so the next
                // iteration pulls again at once.
                default:
                    logger.error("[LPullProcessor]: executableTask is null, instanceId:"
                            + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId() + ", pullResult:" + pullResult.toString());
                    break;
            }
            return;
        }

        List<TaskSnapshot> taskSnapshotList = executableTaskResult.getTaskSnapshotList();
        // An empty batch is neither counted toward stopping nor followed by a sleep.
        if (CollectionUtils.isEmpty(taskSnapshotList)) {
            logger.warn("[LPullProcessor]: taskSnapshotList is empty error, instanceId:"
                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
            return;
        }
        for (TaskSnapshot taskSnapshot : taskSnapshotList) {
            try {
                // A snapshot id already in the unit's run statistics is not queued again; only its
                // statistic entry is updated.
                if (executorUnit.isExistsInTaskRunStatisticMap(taskSnapshot.getId())) {
                    executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), 0L, 1);
                    logger.info("[LPullProcessor] pull duplicate task, instanceid:"
                            + taskSnapshot.getJobInstanceId() + ",taskid(db):" + taskSnapshot.getId());
                    continue;
                }
                // put blocks while the queue is full. An interrupt or other error is logged for
                // this snapshot only, and the rest of the batch is still handled.
                queue.put(taskSnapshot);
                logger.info("[LPullProcessor] pull task, instanceid:"
                        + taskSnapshot.getJobInstanceId() + ",taskid(db):" + taskSnapshot.getId());
            } catch (Throwable e) {
                logger.error("[LPullProcessor]: put error, instanceId:"
                        + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId(), e);
            }
        }

        try {
            // Pauses 150 ms after each non-empty batch before the loop pulls again.
            Thread.sleep(PULL_SUCCESS_SLEEP_TIME_INTERVAL);
        } catch (Throwable e) {
            logger.error("[LPullProcessor]: PULL_TASK_SUCCESS sleep error, instanceId:"
                    + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
        }
    }

    public boolean isStop() {
        return stop;
    }

    /**
     * Because stop is volatile, a call from another thread ends run after the current iteration,
     * including any sleep that iteration is already in.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
    }
}
