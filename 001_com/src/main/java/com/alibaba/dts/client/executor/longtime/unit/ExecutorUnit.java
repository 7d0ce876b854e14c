/*
 * Runs one long-time job instance on the client by moving task snapshots through three queues.
 * offer() adds tasks to a bounded pending queue, and taskPostProcess() adds finished ones to a
 * bounded completed queue. releaseCompleteTask() drains both into an unbounded release queue and
 * acknowledges each one back through the client executor. init() builds the queues, starts the
 * pull and refilling processor threads, starts a fixed pool of LongTimeTaskProcessor workers that
 * share this unit and one thread counter, and schedules a periodic StatesReportTimer. Per-task run
 * statistics are kept in a concurrent map keyed by task id. Queue-based methods need init() to
 * have run first, because until then both bounded queues and both processors are null.
 */
package com.alibaba.dts.client.executor.longtime.unit;

import com.alibaba.dts.client.executor.grid.unit.FlexibleThreadPoolExecutor;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.longtime.LongTimePool;
import com.alibaba.dts.client.executor.longtime.processor.LongTimeTaskProcessor;
import com.alibaba.dts.client.executor.longtime.processor.PullProcessor;
import com.alibaba.dts.client.executor.longtime.processor.ReFillingProcessor;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.util.CollectionUtils;

public class ExecutorUnit implements Constants {
    private static final Logger logger = SchedulerXLoggerFactory.getLogger(ExecutorUnit.class);
    /**
     * Set only for the span of releaseCompleteTask and cleared in its finally block. The field is
     * volatile so other threads polling isReleaseTaskFlag see the change without locking.
     */
    private volatile boolean releaseTaskFlag = false;
    /**
     * While true, releaseCompleteTask returns at once without touching any queue.
     */
    private volatile boolean pullTaskFlag = false;
    private final ClientContextImpl clientContext;
    private ExecutableTask executableTask;
    private PullProcessor pullProcessor = null;
    private ReFillingProcessor reFillingProcessor = null;
    /**
     * Pending tasks; null until init() creates it with a capacity of 10000.
     */
    private BlockingQueue<TaskSnapshot> queue = null;
    /**
     * Finished tasks fed by taskPostProcess; null until init() creates it with a capacity of
     * 10000.
     */
    private BlockingQueue<TaskSnapshot> completedqueue = null;
    private ExecutorService longTimeTaskProcessors = null;
    /**
     * One TaskRunStatistic per task id; entries are removed when a task is acknowledged in
     * releaseCompleteTask or when clear() runs.
     */
    private ConcurrentHashMap<Long, TaskRunStatistic> taskRunStatisticMap = new ConcurrentHashMap<Long, TaskRunStatistic>();
    /** Unbounded: release fills it from both queues, each of up to 10000 tasks, before it drains it. */
    private BlockingQueue<TaskSnapshot> releaseQueue = new LinkedBlockingQueue<TaskSnapshot>();
    /**
     * Passed to every LongTimeTaskProcessor; isExecutorStop treats zero as no worker busy.
     */
    private final AtomicInteger threadCounter = new AtomicInteger();
    private final LongTimePool longTimePool;
    /**
     * The factory reads executableTask when a thread is made, not when the pool is built, so the
     * constructor has set it by then. initStatesReportTimer replaces this pool with a new one of
     * the same shape.
     */
    private ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            return new Thread(runnable, "DTS-LongTimeTaskStates-report-thread-" + executableTask.getJob().getId() +
                "-" + executableTask.getJob().getJobProcessor() +
                "-" + executableTask.getJobInstanceSnapshot().getId());
        }
    });

    public ConcurrentHashMap<Long, TaskRunStatistic> getTaskRunStatisticMap() {
        return taskRunStatisticMap;
    }

    public ExecutorUnit(ClientContextImpl clientContext, LongTimePool longTimePool, ExecutableTask executableTask) {
        this.clientContext = clientContext;
        this.longTimePool = longTimePool;
        this.executableTask = executableTask;

        // Page size comes from the client default unless the page-size map has an entry for this
        // job's processor; that entry is passed through checkPageSize. For example, a default of
        // 100 and a map entry of 500 for the processor give checkPageSize(500). The result is
        // written into the task as its length.
        int pageSize = clientContext.getClientConfig().getPageSize();
        Map<String, Integer> pageSizeMap = clientContext.getClientConfig().getPageSizeMap();
        if (!CollectionUtils.isEmpty(pageSizeMap) && pageSizeMap.get(executableTask.getJob().getJobProcessor()) != null) {
            pageSize = clientContext.getClientConfig().checkPageSize(pageSizeMap.get(executableTask.getJob().getJobProcessor()));
        }

        this.executableTask.setLength(pageSize);
    }

    public boolean isPullTaskFlag() {
        return pullTaskFlag;
    }

    public void setPullTaskFlag(boolean pullTaskFlag) {
        this.pullTaskFlag = pullTaskFlag;
    }

    public boolean isReleaseTaskFlag() {
        return releaseTaskFlag;
    }

    public void setReleaseTaskFlag(boolean releaseTaskFlag) {
        this.releaseTaskFlag = releaseTaskFlag;
    }

    public boolean isExistsInTaskRunStatisticMap(Long taskid) {
        return ((taskRunStatisticMap.containsKey(taskid)) ? true : false);
    }

    public void addTaskRunStatisticMap(Long taskid) {
        // put replaces any existing entry for the id, so run counts restart from a fresh
        // statistic.
        taskRunStatisticMap.put(taskid, new TaskRunStatistic(taskid));
    }

    public void addTaskRunStatisticMap(Long taskid, int lastProcessResult) {
        taskRunStatisticMap.put(taskid, new TaskRunStatistic(taskid, lastProcessResult));
    }

    public void updateTaskRunStatisticMap(Long taskid, Long runtime) {
        try {
            // For an id that was never added, get returns null; the exception that follows is
            // caught and logged, and the map is left unchanged.
            TaskRunStatistic taskRunStatistic = taskRunStatisticMap.get(taskid);
            taskRunStatistic.setRuntimes(taskRunStatistic.getRuntimes() + 1);
            taskRunStatistic.setLastTimeConsuming(runtime);
            taskRunStatistic.setLastRunTime(new Date());
            taskRunStatisticMap.put(taskid, taskRunStatistic);
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: updateTaskRunStatisticMap error, taskid:" + taskid + ", runtime:" + runtime, e);
        }
    }

    public void updateTaskRunStatisticMap(Long taskid, Long runtime, int lastProcessResult) {
        try {
            // Same update as the two-argument form, and it also records the last process result.
            TaskRunStatistic taskRunStatistic = taskRunStatisticMap.get(taskid);
            taskRunStatistic.setRuntimes(taskRunStatistic.getRuntimes() + 1);
            taskRunStatistic.setLastTimeConsuming(runtime);
            taskRunStatistic.setLastRunTime(new Date());
            taskRunStatistic.setProcessResult(lastProcessResult);
            taskRunStatisticMap.put(taskid, taskRunStatistic);
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: updateTaskRunStatisticMap error, taskid:" + taskid + ", runtime:" + runtime + ", lastProcessResult:" + lastProcessResult, e);
        }
    }

    public void deleteTaskRunStatisticMap(Long taskid) {
        try {
            taskRunStatisticMap.remove(taskid);
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: deleteTaskRunStatisticMap error, taskid:" + taskid, e);
        }
    }

    public String getTaskRunStatisticMapStr() {
        // A length above 1 means something already follows the opening bracket, so a comma is
        // needed. Two entries give "[a,b]" and an empty map gives "[]".
        StringBuffer taskRunStatisticStr = new StringBuffer();
        taskRunStatisticStr.append("[");
        for (TaskRunStatistic taskRunStatistic : taskRunStatisticMap.values()) {
            taskRunStatisticStr.append((taskRunStatisticStr.length() > 1 ? "," : "") + taskRunStatistic.toString());
        }

        taskRunStatisticStr.append("]");

        return taskRunStatisticStr.toString();
    }

    /**
     * Both queues are created before either processor thread is started, so the threads never see
     * a null queue from getQueue or getCompletedqueue.
     */
    public void init() throws InitException {
        pullProcessor = new PullProcessor(this.clientContext, this);
        reFillingProcessor = new ReFillingProcessor(this.clientContext, this);
        queue = new LinkedBlockingQueue<TaskSnapshot>(10000);
        completedqueue = new LinkedBlockingQueue<TaskSnapshot>(10000);
        pullProcessor.start();
        reFillingProcessor.start();
        initTaskProcessors();
        initStatesReportTimer();
    }

    public void initStatesReportTimer() throws InitException {
        try {
            // The report pool's first run is 60 seconds after scheduling, then it repeats every
            // 120 seconds. Any failure here surfaces as an InitException, which init() also
            // throws.
            executorService = Executors.newScheduledThreadPool(1, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, "DTS-LongTimeTaskStates-report-thread-" + executableTask.getJob().getId() +
                        "-" + executableTask.getJob().getJobProcessor() +
                        "-" + executableTask.getJobInstanceSnapshot().getId());
                }
            });
            executorService.scheduleAtFixedRate(new StatesReportTimer(this, this.clientContext), 60000, 120000,
                TimeUnit.MILLISECONDS);
        } catch (Throwable e) {
            throw new InitException("[ExecutorUnit]: initStatesReportTimer error", e);
        }
    }

    @Deprecated
    public void activeInit() throws InitException {
    }

    private void initTaskProcessors() {
        try {
            // Core and maximum size are both the consumer count and the deque is unbounded, so the
            // pool holds a fixed number of threads. Each worker is submitted once and gets its
            // index i and the shared counter. Failures are only logged, so init() still proceeds
            // to the report timer.
            int consumerThreads = consumerThreads(clientContext, executableTask);
            longTimeTaskProcessors = new FlexibleThreadPoolExecutor(consumerThreads, consumerThreads,
                60L, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(),
                new NamedThreadFactory(getThreadName(executableTask)));

            for (int i = 0; i < consumerThreads; i++) {
                LongTimeTaskProcessor longTimeTaskProcessor = new LongTimeTaskProcessor(clientContext, this, i, threadCounter);
                longTimeTaskProcessors.submit(longTimeTaskProcessor);
            }

        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: initTaskProcessors error", e);
        }
    }

    /** The threads that run the job's tasks: the client's count, the processor's from the map, or the task's own. */
    public static int consumerThreads(ClientContextImpl clientContext, ExecutableTask executableTask) {
        // Precedence runs from the task's runThreads, when positive, to the processor's map entry
        // (after checkConsumerThreads), to the client default. For example, a default of 5, a map
        // entry of 8 and runThreads of 3 give 3; with runThreads at 0 the result is
        // checkConsumerThreads(8).
        int consumerThreads = clientContext.getClientConfig().getConsumerThreads();
        Map<String, Integer> consumerThreadsMap = clientContext.getClientConfig().getConsumerThreadsMap();
        if (!CollectionUtils.isEmpty(consumerThreadsMap) && consumerThreadsMap.get(executableTask.getJob().getJobProcessor()) != null) {
            consumerThreads = clientContext.getClientConfig().checkConsumerThreads(consumerThreadsMap.get(executableTask.getJob().getJobProcessor()));
        }
        if (executableTask.getRunThreads() > 0) {
            consumerThreads = executableTask.getRunThreads();
        }
        return consumerThreads;
    }

    private String getThreadName(ExecutableTask executableTask) {
        // A new SimpleDateFormat per call avoids sharing that non-thread-safe class. The
        // millisecond timestamp gives each pool built by initTaskProcessors, including rebuilds
        // from restartPull, its own name prefix.
        DateFormat df = new SimpleDateFormat("yyyyMMddHHmmssSSS");
        return "DTSLongTimeTaskProcessor-" + executableTask.getJob().getId() +
            "-" + executableTask.getJob().getJobProcessor() +
            "-" + executableTask.getJobInstanceSnapshot().getId() +
            "-" + executableTask.getJobInstanceSnapshot().getFireTime() +
            "-" + df.format(new Date()) + "-";
    }

    public void restartPull() {
        try {
            // Only the parts that are gone are rebuilt; queued tasks and statistics are kept. The
            // refilling processor and the report timer are not restarted here.
            if (longTimeTaskProcessors == null || longTimeTaskProcessors.isShutdown() || longTimeTaskProcessors.isTerminated()) {
                initTaskProcessors();
            }

            if (pullProcessor == null || pullProcessor.isStop() || !pullProcessor.isAlive()) {
                pullProcessor = new PullProcessor(clientContext, this);
                pullProcessor.start();
            }

            logger.info("[LExecutorUnit]: restartPull start!");
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: restartPull error", e);
        }
    }

    /*
     * 发放任务的接口
     */
    public void releaseCompleteTask() {
        // The whole release is skipped while a pull is marked in progress.
        if (!isPullTaskFlag()) {
            try {
                setReleaseTaskFlag(true);
                // 检查队列是spoll并提交

                BlockingQueue<TaskSnapshot> queue = getQueue();
                BlockingQueue<TaskSnapshot> completeQueue = getCompletedqueue();
                // The sizes are taken before draining, for the summary log only; producers may add
                // more while the loops run.
                int queueTotal = queue.size();
                int completeQueueTotal = completeQueue.size();
                int releaseQueueSuccess = 0;

                // Pending tasks are moved first, then completed ones, so the release queue may
                // hold up to 20000 entries. A null from poll means another thread took the last
                // element after the isEmpty check.
                while (!queue.isEmpty()) {
                    try {
                        TaskSnapshot taskSnapshot = queue.poll();
                        if (taskSnapshot != null) {
                            releaseQueue.put(taskSnapshot);
                        }
                    } catch (Throwable e) {
                        logger.error("[LReleaseProcessor]: pullQueue error, instanceId:"
                            + getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    }
                }

                while (!completeQueue.isEmpty()) {
                    try {
                        TaskSnapshot taskSnapshot = completeQueue.poll();
                        if (taskSnapshot != null) {
                            releaseQueue.put(taskSnapshot);
                        }
                    } catch (Throwable e) {
                        logger.error("[LReleaseProcessor]: pullAndPut error, instanceId:"
                            + getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    }
                }

                int releaseQueueTotal = releaseQueue.size();

                // Each snapshot is acknowledged once. On success its statistics entry is deleted
                // and it counts toward releaseQueueSuccess; on failure it goes back to the pending
                // queue, not the completed one. Re-queued snapshots are not seen again in this
                // loop, because the loop only reads the release queue.
                while (!releaseQueue.isEmpty()) {
                    try {
                        Result<Boolean> ackResult = null;
                        TaskSnapshot taskSnapshot = releaseQueue.poll();
                        if (taskSnapshot != null) {
                            ackResult = clientContext.getExecutor().acknowledgeRes(taskSnapshot, 7, 0);
                        }
                        // For example, with 3 snapshots of which 2 are acknowledged true,
                        // releaseQueueSuccess ends at 2 and one snapshot returns to the pending
                        // queue. The put there blocks while 10000 tasks are pending.
                        if (ackResult != null && ackResult.getData()) {
                            deleteTaskRunStatisticMap(taskSnapshot.getId());
                            releaseQueueSuccess++;
                            logger.info("[LReleaseProcessor] release task, instanceid:" +
                                taskSnapshot.getJobInstanceId() + ",taskid(db):" + taskSnapshot.getId());
                        } else {
                            if (taskSnapshot != null) {
                                queue.put(taskSnapshot);
                                logger.warn("[LReleaseProcessor] release task failur, reenter queue, instanceid:" +
                                    taskSnapshot.getJobInstanceId() + ",taskid(db):" + taskSnapshot.getId() +
                                    ",ackResult:" + ackResult.toString());
                            }
                        }
                    } catch (Throwable e) {
                        logger.error("[LReleaseProcessor]: pullCompleteQueue error, instanceId:"
                            + getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    }
                }
                logger.info("[LReleaseProcessor]: releaseQueue end, queueTotal:" + queueTotal +
                    ", completeQueueTotal:" + completeQueueTotal +
                    ", releaseQueueTotal:" + releaseQueueTotal +
                    ", releaseQueueSuccess:" + releaseQueueSuccess);
            } catch (Throwable e) {
                logger.error("[LReleaseProcessor]: run error, instanceId:" +
                    getExecutableTask().getJobInstanceSnapshot().getId(), e);
            } finally {
                // Reset even when an exception escapes, so isReleaseTaskFlag cannot stay true
                // after a failed release.
                setReleaseTaskFlag(false);
            }
        }
    }

    public void clear() {
        try {
            // Before init() the bounded queues are null; the exception that follows is caught and
            // logged.
            int queueTotal = queue.size();
            int completeQueueTotal = completedqueue.size();
            int releaseQueueTotal = releaseQueue.size();
            int taskRunStatisticMapTotal = taskRunStatisticMap.size();

            queue.clear();
            completedqueue.clear();
            releaseQueue.clear();
            taskRunStatisticMap.clear();

            logger.info("[LExecutorUnit]: clear success, queueTotal:" + queueTotal
                + ", completeQueueTotal:" + completeQueueTotal
                + ", releaseQueueTotal:" + releaseQueueTotal
                + ", taskRunStatisticMapTotal:" + taskRunStatisticMapTotal);
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: clear error, instanceId:" + executableTask.getJobInstanceSnapshot().getId(), e);
        }
    }

    public void stopTask() {
        try {
            // The report timer stops first, then both processors get the stop flag, then
            // shutdownNow interrupts the workers. Only after that are the queues and statistics
            // cleared, so running workers are not fed from queues that are being emptied.
            executorService.shutdownNow();
            logger.warn("executorService  shutdown now.");
            pullProcessor.setStop(true);
            reFillingProcessor.setStop(true);
            longTimeTaskProcessors.shutdownNow();
            clear();
            logger.info("[LExecutorUnit]: stopTask end");
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: stopTask error, instanceId:" + executableTask.getJobInstanceSnapshot().getId(), e);
        }
    }

    public void forceStopTask() {
        try {
            // Each processor stop has its own try block, so a failure on the pull side still lets
            // the refilling processor be stopped. Unlike stopTask, the queues are cleared before
            // the report pool and workers are shut down.
            try {
                pullProcessor.stop();
            } catch (Throwable e) {
                logger.error("[LExecutorUnit]: forceStopTask pullProcessor error, instanceId:" + executableTask.getJobInstanceSnapshot().getId(), e);
            }
            try {
                reFillingProcessor.stop();
            } catch (Throwable e) {
                logger.error("[LExecutorUnit]: forceStopTask pullProcessor error, instanceId:" + executableTask.getJobInstanceSnapshot().getId(), e);
            }
            clear();
            executorService.shutdownNow();
            longTimeTaskProcessors.shutdownNow();
            logger.info("[LExecutorUnit]: stopTask end");
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: forceStopTask error, instanceId:" + executableTask.getJobInstanceSnapshot().getId(), e);
        }
    }

    public boolean isExecutorStop() {
        // True only when nothing is pending and no worker has the counter raised. Completed and
        // release queues are not checked.
        return queue.isEmpty() && threadCounter.get() == 0;
    }

    public boolean offer(TaskSnapshot taskSnapshot) {
        boolean result = false;
        try {
            // Waits up to 5 seconds for room when 10000 tasks are pending, then returns false. An
            // interrupt or any other error is logged and also yields false.
            result = queue.offer(taskSnapshot, 5000, TimeUnit.MILLISECONDS);
            logger.info("[LExecutorUnit]: offer task,instanceId:" + taskSnapshot.getJobInstanceId() +
                ",taskid:" + taskSnapshot.getId() + ",result:" + result);
        } catch (Throwable e) {
            logger.error("[LExecutorUnit]: offer error, jobInstanceId:" + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId(), e);
        }

        return result;
    }

    public void taskPostProcess(TaskSnapshot taskSnapshot) {
        try {
            // add, unlike offer, does not wait: on a full queue it throws, the error is logged,
            // and the snapshot is not queued.
            completedqueue.add(taskSnapshot);
            logger.info("[LExecutorUnit]: taskPostProcess,taskid:" + taskSnapshot.getId());
        } catch (Throwable e) {
            logger.error("[LPullProcessor]: put error, instanceId:" + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId(), e);
        }
    }

    public BlockingQueue<TaskSnapshot> getCompletedqueue() {
        return completedqueue;
    }

    public ExecutableTask getExecutableTask() {
        return executableTask;
    }

    public BlockingQueue<TaskSnapshot> getQueue() {
        return queue;
    }

    public AtomicInteger getThreadCounter() {
        return threadCounter;
    }

    public LongTimePool getLongTimePool() {
        return longTimePool;
    }

    @Override
    public String toString() {
        return "ExecutorUnit [executableTask=" + executableTask + "]";
    }

    /**
     * Null until init() has run.
     */
    public ReFillingProcessor getReFillingProcessor() {
        return reFillingProcessor;
    }
}
