/*
 * Turns a job instance's task objects into executable tasks and hands them to the send manager's
 * route queues, persisting new ones in batches first. dispatchTaskList finds worker nodes, resets
 * the send manager's routes, then either serializes each object into a fresh TaskSnapshot (mode 1)
 * or requeues existing snapshots one by one (modes 2 and 3). A background consumer started by init
 * drains per-instance buffer queues that callers fill through getTasksForInsertBufferMap.
 * Interruption flags held by the grid job manager are checked before dispatch, per element and
 * before each write. init must run before dispatching.
 */
package com.alibaba.dts.client.executor.grid;

import com.alibaba.dts.client.executor.grid.flowcontrol.FlowControlParameterWatcher;
import com.alibaba.dts.client.executor.grid.queue.TaskEvent;
import com.alibaba.dts.client.executor.grid.queue.send.SendManager;
import com.alibaba.dts.client.executor.grid.unit.FlexibleThreadPoolExecutor;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.context.JobContext;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.remoting.RemoteMachine;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.exception.AccessException;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.BytesUtil;
import com.alibaba.dts.common.util.BytesUtil4Client;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

public class GridTaskSender {
    private static final Logger logger = SchedulerXLoggerFactory.getLogger(GridTaskSender.class);

    /**
     * Receives every prepared TaskEvent, either in batches keyed by job instance or singly; it is
     * initialized in init and exposed by getSendManager.
     */
    private SendManager sendManager = new SendManager();

    /**
     * Upper bound in bytes for one serialized task body; it stays 0 until init reads it from the
     * client config, so before that any non-empty body counts as too large.
     */
    private long maxBodySize;

    /**
     * The consumer holds a buffered batch until FlowControlParameterWatcher.dbTasksCount drops
     * below this value, polling every 5 seconds.
     */
    private long flowControlCountGate = 500000;

    private final ClientContextImpl clientContext;

    /**
     * Per job instance, a queue of task batches waiting to be persisted and sent; a worker drains
     * it only while its key is present, so removing the key stops that worker.
     */
    private ConcurrentHashMap<Long, BlockingQueue<List<TaskEvent>>> tasksForInsertBufferMap = new ConcurrentHashMap<Long, BlockingQueue<List<TaskEvent>>>();
    /**
     * Marks the job instances that already have a worker, so the boss loop submits at most one
     * worker per instance until clearInsertBuffer removes the mark.
     */
    private ConcurrentHashMap<Long, Boolean> tasksForInsertBufferMapFlag = new ConcurrentHashMap<Long, Boolean>();

    // 重新派发任务的线程池
    private ExecutorService reSendExecutorService = new FlexibleThreadPoolExecutor(8, 16, 60L, TimeUnit.SECONDS,
        new LinkedBlockingDeque<Runnable>(), new NamedThreadFactory("SchedulerX-Tasks-ReSend-Thread-"));

    public GridTaskSender(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    /**
     * Fails fast with InitException when no client context was given, because the send manager
     * needs it to initialize.
     */
    private void initSchedulerXSendQueue() throws InitException {
        if (clientContext == null) {
            logger.error("[GridTaskSender] clientContext is null!");
            throw new InitException("[GridTaskSender] clientContext is null!");
        }
        sendManager.init(clientContext);
    }

    /**
     * Any failure, including a missing client context or a consumer that could not start, is
     * logged and swallowed, so callers cannot tell from this call whether the sender is usable.
     */
    public void init() throws InitException {
        try {
            this.maxBodySize = clientContext.getClientConfig().getMaxBodySize();
            initSchedulerXSendQueue();
            // Starts the boss thread, which keeps running until the process ends; calling init
            // twice would start a second boss over the same maps.
            initTasksForInsertBufferConsumer();
            logger.info("[GridTaskSender]: init over");
        } catch (Throwable e) {
            logger.error("[GridTaskSender]: init error:", e);
        }
    }

    private void initTasksForInsertBufferConsumer() throws InitException {
        new TaskForInsertConsumer().init();
    }

    /**
     * Returns Result(false) when the instance is already interrupted or when any Throwable
     * escapes, such as no nodes after all retries, an oversized task or a bad cast. An interrupt
     * noticed inside the loop returns a result coded TASK_SEND_INTERRUPT. Any other dispatchMode
     * value skips every element and still returns true.
     */
    public Result<Boolean> dispatchTaskList(List<? extends Object> taskList, String taskName, JobContext jobContext,
        int dispatchMode) {
        final long jobId = jobContext.getJob().getId();
        final long jobInstanceId = jobContext.getJobInstanceSnapshot().getId();
        logger.info("{} tasks dispatched, jobId={}, jobInstanceId={}", taskList.size(), jobId, jobInstanceId);

        if (clientContext.getGridJobManager()
            .containsInterruptedJobInstance(jobContext.getJobInstanceSnapshot().getId())) {
            logger.warn("[GridTaskSender]: dispatchTaskList is interrupted forcedly:," + "jobId=" + jobId
                + ",jobInstanceId=" + jobInstanceId + ",total tasks=" + taskList.size());
            return new Result<Boolean>(false);
        }
        boolean result = true;

        // 批量发送task的buffer
        List<TaskEvent> taskEvents = new ArrayList<TaskEvent>();
        try {
            List<RemoteMachine> nodes = null;
            // Up to 10 node lookups separated by 9 sleeps of 10 seconds: the 10th empty lookup
            // brings the count to 0 and throws, which the outer catch turns into a false result.
            int retryCount = 10;
            while (retryCount > 0) {
                nodes = clientContext.getNodeRemoting().getNodes(clientContext.getClientConfig().getGroupId(), jobId,
                    jobContext.getJob().getType());
                if (nodes != null && !nodes.isEmpty()) {
                    break;
                }
                logger.warn("there is no working nodes existed, groupId={}, jobId={}, so it will retry {} times",
                    clientContext.getClientConfig().getGroupId(), jobId, retryCount);
                if (--retryCount <= 0) {
                    throw new RuntimeException(
                        "there is no working nodes existed, groupId={}, jobId={}, and it has retried for 10 times");
                }
                TimeUnit.SECONDS.sleep(10);
            }

            // Routes are reset from the fresh node list before anything is queued, so every task
            // of this dispatch is routed against the same set of nodes.
            sendManager.resetRoutesMachines(jobContext.getJob().getId(), nodes);

            long successProcess = 0;
            long totalStart = System.currentTimeMillis();
            // Batches are cut by list position, not by how many events were buffered. With 7000
            // tasks, flushes happen at positions 2999 and 5999 with 3000 events each, and the last
            // 1000 go out after the loop. A skipped task makes its batch one smaller.
            int batchSize = 3000;
            for (int position = 0; position < taskList.size(); position++) {
                // Events already buffered when an interrupt is seen are dropped, neither persisted
                // nor sent.
                if (isInterruptedInstance(jobContext.getJobInstanceSnapshot().getId())) {
                    logger.warn("[GridTaskSender]: dispatchTaskList is interrupted forcedly:," + "jobId:"
                        + jobContext.getJob().getId() + ",jobInstanceId:" + jobContext.getJobInstanceSnapshot().getId()
                        + ",total tasks:" + taskList.size() + ",put schedulerXSendQueue tasks:" + successProcess);
                    Result<Boolean> resultIntercept = new Result<Boolean>(false);
                    resultIntercept.setResultCode(ResultCode.TASK_SEND_INTERRUPT);
                    return resultIntercept;
                }
                ExecutableTask executableTask = null;
                long start = System.currentTimeMillis();
                if (dispatchMode == 1) {
                    // 批量语义
                    executableTask = new ExecutableTask(jobContext.getJob(), jobContext.getJobInstanceSnapshot());
                    fillTaskSnapshot(executableTask, taskList.get(position), taskName);
                    // a task that could not be serialized has no snapshot: it was logged and is left out
                    if (executableTask.getTaskSnapshot() == null) {
                        continue;
                    }

                    TaskEvent taskEvent = new TaskEvent();
                    taskEvent.setExecutableTask(executableTask);
                    taskEvent.setTask(taskList.get(position));
                    if ((position + 1) % batchSize == 0) {
                        // 缓冲的task达到一定的数量之后，批量持久化并发送
                        taskEvents.add(taskEvent);
                        // Flow control runs before every batch is written; anything it throws ends
                        // the dispatch through the outer catch.
                        clientContext.getFlowControlChain().control(jobContext);
                        // Persisting before queueing assigns each snapshot its id, and the queued
                        // events share those snapshot objects, so they carry the ids. If the
                        // instance was interrupted, persistTasks writes nothing but the batch is
                        // still queued.
                        persistTasks(taskEvents, jobInstanceId);
                        sendManager.putTasksToRouteQueue(taskEvents, jobInstanceId);
                        long end = System.currentTimeMillis();
                        logger.debug(
                            "[GridTaskSender]: dispatchTaskList,executableTask has been put to schedulerXSendQueue, jobId={}, "
                                + "jobInstanceId={}, taskName={}, consumptionTime={}, size={}", executableTask.getJob()
                                .getId(), executableTask.getJobInstanceSnapshot().getId(), taskName, (end - start),
                            taskEvents.size());
                        // The buffer list is reused, so it is cleared only after the send manager
                        // has been handed the batch.
                        taskEvents.clear();
                    } else {
                        // 这里只添加task到缓冲区，不做任何操作
                        taskEvents.add(taskEvent);
                    }
                    successProcess++;
                } else if (dispatchMode == 2) {
                    // 补偿的语义
                    TaskSnapshot taskSnapshot = (TaskSnapshot)taskList.get(position);
                    executableTask = new ExecutableTask(jobContext.getJob(), jobContext.getJobInstanceSnapshot());
                    executableTask.setTaskSnapshot(taskSnapshot);
                    // Compensation marks the existing snapshot as resent and the task as
                    // compensation; the retry branch below sends the snapshot unchanged.
                    executableTask.getTaskSnapshot().setReSent(true);
                    executableTask.setCompensation(true);
                    TaskEvent taskEvent = new TaskEvent();
                    taskEvent.setExecutableTask(executableTask);
                    // getTaskObject returns null for an empty or undecodable body, and the event
                    // is queued anyway with a null task.
                    taskEvent.setTask(getTaskObject(taskSnapshot));
                    // 补偿任务直接重新发送
                    sendManager.putSingleTaskToRouteQueue(taskEvent);
                    successProcess++;
                } else if (dispatchMode == 3) {
                    // 重试语义
                    TaskSnapshot taskSnapshot = (TaskSnapshot)taskList.get(position);
                    executableTask = new ExecutableTask(jobContext.getJob(), jobContext.getJobInstanceSnapshot());
                    executableTask.setTaskSnapshot(taskSnapshot);
                    TaskEvent taskEvent = new TaskEvent();
                    taskEvent.setExecutableTask(executableTask);
                    taskEvent.setTask(getTaskObject(taskSnapshot));

                    // 重试任务直接重新发送
                    sendManager.putSingleTaskToRouteQueue(taskEvent);
                    successProcess++;
                }

            }

            // Flushes the tail of mode 1; with 7000 tasks this writes positions 6000 through 6999.
            if (dispatchMode == 1 && taskEvents.size() > 0) {
                // 批量发送最后剩余的task
                clientContext.getFlowControlChain().control(jobContext);
                persistTasks(taskEvents, jobInstanceId);
                sendManager.putTasksToRouteQueue(taskEvents, jobInstanceId);
                taskEvents.clear();
            }

            long totalEnd = System.currentTimeMillis();
            logger
                .debug(
                    "[GridTaskSender]: dispatchTaskList,executableTask has been put to schedulerXSendQueue, jobId={}, jobInstanceId={}, "
                        + "total={}, put schedulerXSendQueue tasks={}, taskName={}, consumptionTime={}", jobContext
                        .getJob().getId(), jobContext.getJobInstanceSnapshot().getId(), taskList.size(),
                    successProcess, taskName, (totalEnd - totalStart));

        } catch (Throwable e) {
            result = false;
            logger.error("[GridTaskSender]: dispatchTaskList error,", e);
        }
        return new Result<Boolean>(result);
    }

    /**
     * A configured TaskInsertBatchSize other than 0 is returned unchanged. With 0 it spreads tasks
     * over twice the node count: 5 tasks on 4 nodes gives 1, 100 tasks on 4 nodes gives 100 / 8 =
     * 12, and 100000 tasks on 2 nodes gives 25000, capped at 3000. An empty node list would divide
     * by zero.
     */
    private int calculateBatchSize(List<? extends Object> taskList, List<RemoteMachine> nodes) {
        int batchSize = clientContext.getNodeConfig().getTaskInsertBatchSize();
        if (batchSize == 0) {
            // 根据task的量来确定批量发送的批次
            if (taskList.size() < nodes.size() * 2) {
                batchSize = 1;
            } else {
                batchSize = taskList.size() / (nodes.size() * 2);
            }
            // 限制每个批次的最大数量
            if (batchSize > 3000) {
                batchSize = 3000;
            }
            return batchSize;
        } else {
            return batchSize;
        }
    }

    /**
     * Mode 1: serializes each object into a new snapshot, then persists and sends in batches.
     */
    public Result<Boolean> dispatchTaskList(List<? extends Object> taskList, String taskName, JobContext jobContext) {
        return dispatchTaskList(taskList, taskName, jobContext, 1);
    }

    /**
     * Mode 2: resends stored snapshots as compensation, with no task name.
     */
    public Result<Boolean> dispatchCompensateTaskList(List<TaskSnapshot> taskList, JobContext jobContext) {
        return dispatchTaskList(taskList, null, jobContext, 2);
    }

    /**
     * Mode 3: resends stored snapshots unchanged as retries.
     */
    public Result<Boolean> dispatchRetryTaskList(List<TaskSnapshot> taskList, JobContext jobContext) {
        return dispatchTaskList(taskList, null, jobContext, 3);
    }

    /**
     * One boss thread scans the buffer map every second and starts a worker for each instance that
     * has none. The fixed pool of 16 runs at most 16 instance workers at once; further workers
     * wait in the pool's queue until one exits.
     */
    class TaskForInsertConsumer {
        private ExecutorService bossThreadPool = java.util.concurrent.Executors
            .newSingleThreadExecutor(new NamedThreadFactory("SchedulerX-TaskForInsertConsumer-Boss-"));

        private ExecutorService workerThreadPool = java.util.concurrent.Executors.newFixedThreadPool(16,
            new NamedThreadFactory("SchedulerX-TaskForInsertConsumer-Worker-"));

        public void init() throws InitException {
            try {
                bossThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Errors inside an iteration are logged and the loop continues, so the
                        // scan never stops on its own.
                        while (true) {
                            try {
                                for (Map.Entry<Long, BlockingQueue<List<TaskEvent>>> entry : tasksForInsertBufferMap
                                    .entrySet()) {
                                    final Long jobInstanceId = entry.getKey();
                                    final BlockingQueue<List<TaskEvent>> queue = entry.getValue();
                                    // Only the single boss thread reads and sets the flag, so one
                                    // instance never gets two workers between clears.
                                    if (tasksForInsertBufferMapFlag.containsKey(jobInstanceId)) {
                                        continue;
                                    }
                                    tasksForInsertBufferMapFlag.put(jobInstanceId, true);
                                    workerThreadPool.submit(new Runnable() {
                                        @Override
                                        public void run() {
                                            // A worker exits within one poll timeout, at most 10
                                            // seconds, after its instance key is removed from the
                                            // buffer map.
                                            while (tasksForInsertBufferMap.containsKey(jobInstanceId)) {
                                                try {
                                                    List<TaskEvent> taskEvents = queue.poll(10,
                                                        java.util.concurrent.TimeUnit.SECONDS);

                                                    if (taskEvents != null && taskEvents.size() > 0) {
                                                        // 数据库中的任务数达到阈值时，等待后再写入
                                                        while (true) {
                                                            if (FlowControlParameterWatcher.dbTasksCount
                                                                .get() < flowControlCountGate) {
                                                                break;
                                                            }
                                                            TimeUnit.SECONDS.sleep(5);
                                                        }
                                                        TaskEvent taskEvent = taskEvents.get(0);
                                                        // Uses the same persist-then-queue order as
                                                        // dispatchTaskList, so queued events carry their
                                                        // database ids.
                                                        persistTasks(taskEvents, jobInstanceId);
                                                        // put the task to schedulerXSendQueue
                                                        sendManager.putTasksToRouteQueue(taskEvents, jobInstanceId);
                                                        logger.debug(
                                                            "[TaskForInsertConsumer]: dispatchTaskList, executableTask has been put to "
                                                                + "schedulerXSendQueue,"
                                                                + " jobId={}, jobInstanceId={}, size={}", taskEvent
                                                                .getExecutableTask().getJob().getId(), taskEvent
                                                                .getExecutableTask().getJobInstanceSnapshot().getId(),
                                                            taskEvents.size());
                                                    }
                                                } catch (Throwable t) {
                                                    // Logging and looping keeps the worker alive, but a
                                                    // batch that failed after polling is not put back.
                                                    logger.error("TaskForInsertConsumer error", t);
                                                }
                                            }
                                        }
                                    });
                                }
                                TimeUnit.SECONDS.sleep(1);
                            } catch (Throwable t) {
                                logger.error("TaskForInsertConsumer error", t);
                            }
                        }

                    }
                });
            } catch (Throwable t) {
                throw new InitException(t);
            }
        }
    }

    /**
     * Leaves the task without a snapshot, and logs, when serialization throws or gives an empty
     * body; the caller then skips it. Throws when the body exceeds maxBodySize. Otherwise it
     * builds a snapshot with status 0 and retry count 0 but no id, which persistTasks assigns
     * later.
     */
    private void fillTaskSnapshot(ExecutableTask executableTask, Object task, String taskName) {
        byte[] body = null;
        try {
            body = BytesUtil4Client.objectToBytes(task);
        } catch (Throwable e) {
            logger.error("[GridTaskSender]: fillTaskSnapshot objectToBytes error, taskName:" + taskName + ", task:"
                + task, e);
        }
        if (BytesUtil4Client.isEmpty(body)) {
            logger.error("[GridTaskSender]: fillTaskSnapshot objectToBytes body is empty, taskName:" + taskName
                + ", task:" + task);
            return;
        }
        if (body.length > maxBodySize) {
            throw new RuntimeException("[GridTaskSender]: single task is too large, more than 64KB");
        }
        TaskSnapshot taskSnapshot = new TaskSnapshot();
        taskSnapshot.setGmtCreate(new Date());
        taskSnapshot.setGmtModified(new Date());
        taskSnapshot.setJobInstanceId(executableTask.getJobInstanceSnapshot().getId());
        taskSnapshot.setJobProcessor(executableTask.getJob().getJobProcessor());
        taskSnapshot.setBody(body);
        taskSnapshot.setStatus(0);
        taskSnapshot.setTaskName(taskName);
        taskSnapshot.setRetryCount(0);
        executableTask.setTaskSnapshot(taskSnapshot);
    }

    /**
     * Deserializes the body with BytesUtil for snapshots named defaultTaskName4DtsServerSelf and
     * with BytesUtil4Client for all others. It returns null, after logging, when the body is empty
     * or cannot be deserialized.
     */
    protected Object getTaskObject(TaskSnapshot taskSnapshot) {
        Object resultTask = null;
        if ("defaultTaskName4DtsServerSelf".equals(taskSnapshot.getTaskName())) {
            if (BytesUtil.isEmpty(taskSnapshot.getBody())) {
                logger.error("[GridTaskSender]: BytesUtil setTask bytesToObject error, body is empty, instanceId:"
                    + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId());
                return null;
            }
            try {
                resultTask = BytesUtil.bytesToObject(taskSnapshot.getBody());
            } catch (Throwable e) {
                logger.error("[GridTaskSender]: BytesUtil setTask bytesToObject error, instanceId:"
                    + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId(), e);
            }
        } else {
            if (BytesUtil4Client.isEmpty(taskSnapshot.getBody())) {
                logger.error("[GridTaskSender]: BytesUtil4Client setTask bytesToObject error, body is empty, instanceId:"
                    + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId());
                return null;
            }
            try {
                resultTask = BytesUtil4Client.bytesToObject(taskSnapshot.getBody());
            } catch (Throwable e) {
                logger.error("[GridTaskSender]: BytesUtil4Client setTask bytesToObject error, instanceId:"
                    + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId(), e);
            }
        }
        return resultTask;
    }

    /**
     * Writes nothing for an empty list or an interrupted instance. Otherwise it gives each
     * snapshot a new id from the id worker before one batch insert. An AccessException is only
     * logged, so callers go on to send the tasks anyway; other exceptions propagate.
     */
    private void persistTasks(List<TaskEvent> taskEvents, long jobInstanceId) {
        if (taskEvents.isEmpty()) {
            return;
        }

        List<TaskSnapshot> taskSnapshots = new ArrayList<TaskSnapshot>();
        if (clientContext.getGridJobManager().containsInterruptedJobInstance(jobInstanceId)) {
            // 如果实例被中断了，不进行后面的数据写入操作了
            return;
        }

        for (TaskEvent taskEvent : taskEvents) {
            TaskSnapshot taskSnapshot = taskEvent.getExecutableTask().getTaskSnapshot();
            // Ids are set on the shared snapshot objects, so they are set even when the insert
            // that follows fails.
            taskSnapshot.setId(clientContext.getIdWorker().nextId());
            taskSnapshots.add(taskSnapshot);
        }
        try {
            clientContext.getStore().getTaskSnapshotDao().insertBatch(taskSnapshots);
        } catch (AccessException e) {
            logger.error("failed to insert tasksnapshots batch. jobInstanceId=" + jobInstanceId, e);
        }
    }

    /**
     * Once added, dispatch loops for this instance stop at their next element and persistTasks
     * stops writing; errors are logged, not thrown.
     */
    public void addInterruptedJobInstance(long instanceId) {
        try {
            clientContext.getGridJobManager().addInterruptedJobInstance(instanceId);
            logger.info("[GridTaskSender]: addInterceptInstance instanceId:" + instanceId);
        } catch (Throwable t) {
            logger.error("[GridTaskSender]: addInterceptInstance error,instanceId:" + instanceId, t);
        }
    }

    /**
     * Errors are logged, not thrown; after removal, new dispatches for the instance proceed again.
     */
    public void removeInterruptedJobInstance(long instanceId) {
        try {
            clientContext.getGridJobManager().removeInterruptedJobInstance(instanceId);
            logger.info("[GridTaskSender]: removeInterceptInstance instanceId:" + instanceId);
        } catch (Throwable t) {
            logger.error("[GridTaskSender]: removeInterceptInstance error,instanceId:" + instanceId, t);
        }
    }

    public boolean isInterruptedInstance(long instanceId) {
        if (clientContext.getGridJobManager().containsInterruptedJobInstance(instanceId)) {
            return true;
        }
        return false;
    }

    /**
     * Not used within this class; callers submit their own resend work to it.
     */
    public ExecutorService getReSendExecutorService() {
        return reSendExecutorService;
    }

    /**
     * Returns the live map, not a copy; a batch a caller puts under a new key gets a worker on the
     * boss thread's next scan, within about a second.
     */
    public ConcurrentHashMap<Long, BlockingQueue<List<TaskEvent>>> getTasksForInsertBufferMap() {
        return tasksForInsertBufferMap;
    }

    /**
     * Removing both entries lets the instance's worker exit and lets a later buffer under the same
     * id get a new worker; batches still queued are discarded.
     */
    public void clearInsertBuffer(long jobInstanceId) {
        this.tasksForInsertBufferMap.remove(jobInstanceId);
        this.tasksForInsertBufferMapFlag.remove(jobInstanceId);
    }

    public SendManager getSendManager() {
        return sendManager;
    }
}
