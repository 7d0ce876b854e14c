/*
 * Runs a worker thread that repeatedly takes task snapshots from one executor unit's blocking
 * queue and passes each to a single long-time job processor, then reports every outcome to the
 * server. The constructor, or refresh, binds the thread to an executor unit and builds a fresh job
 * context from that unit's job and instance snapshot. run loops until one of four things happens:
 * the long-time pool reports no running copy of the instance, the queue is still missing after
 * nine waits, the thread is interrupted, or an error escapes the loop. Each task goes through
 * handleTaskBefore, the processor's process call and handleTaskPost, which acknowledges the result
 * and updates the unit's run statistic map.
 */
package com.alibaba.dts.client.executor.longtime.processor;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.processor.LongTimeJobProcessor;
import com.alibaba.dts.client.executor.longtime.LongTimePool;
import com.alibaba.dts.client.executor.longtime.unit.ExecutorUnit;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class LongTimeTaskProcessor extends Thread implements Constants {
    private static final Logger logger        = SchedulerXLoggerFactory.getLogger(LongTimeTaskProcessor.class);
    private static final Logger executeLogger = SchedulerXLoggerFactory.getExecuteLogger();

    private ExecutorUnit executorUnit;

    private volatile boolean stop               = false;
    /**
     * Set to 1 and back to 0 around each executeTask call that has a processor, so it reads 1
     * during processing, the post-task sleep and the acknowledgement.
     */
    private int status = 0; // 0:空闲;1:忙;
    /**
     * Counter shared with other processors. It is raised for the whole time a task is executing
     * and lowered in a finally block, so it counts the threads that are busy at this moment.
     */
    private AtomicInteger threadCounter;

    /**
     * Replaced on every refresh, and given the current task before each process call, so context
     * state never carries over to a new executor unit.
     */
    private LongTimeJobContext context;
    private final ClientContextImpl clientContext;

    public LongTimeTaskProcessor(ClientContextImpl clientContext, ExecutorUnit executorUnit, int index, AtomicInteger threadCounter) {
        this.clientContext = clientContext;
        this.executorUnit = executorUnit;
        // The name is built from job id, job processor string, instance id, fire time, retry count
        // and index, joined with dashes, so each worker thread can be told apart in logs.
        super.setName("DtsTaskProcessor-" + executorUnit.getExecutableTask().getJob().getId() + "-" + executorUnit.getExecutableTask().getJob().getJobProcessor() +"-" +
                                          executorUnit.getExecutableTask().getJobInstanceSnapshot().getId() +"-" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getFireTime() +"-" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getRetryCount() +"-" + index);
        this.threadCounter = threadCounter;

        this.context = new LongTimeJobContextImpl(clientContext, this.executorUnit.getExecutableTask().getJob(), this.executorUnit.getExecutableTask().getJobInstanceSnapshot(), executorUnit.getExecutableTask().getJobInstanceSnapshot().getRetryCount());

        String[] jobProcessorProperties = executorUnit.getExecutableTask().getJob().getJobProcessor().split(":");
        String jobProcessor = jobProcessorProperties[0].trim();
        if (this.clientContext.getClientConfig().getFailureJobProcessorMap() != null && this.clientContext.getClientConfig().getFailureJobProcessorMap().get(jobProcessor) != null) {
        }
        this.context.setAvailableMachineAmount(this.executorUnit.getExecutableTask().getAvailableMachineAmount());
        this.context.setCurrentMachineNumber(this.executorUnit.getExecutableTask().getCurrentMachineNumber());
    }

    /**
     * Rebinds this thread object to another executor unit by repeating the constructor's steps.
     * clientContext and threadCounter stay the same, while the unit, the name and the context are
     * replaced.
     */
    public void refresh(ExecutorUnit executorUnit, int index) {
        this.executorUnit = executorUnit;
        super.setName("DtsTaskProcessor-" + executorUnit.getExecutableTask().getJob().getId() + "-" + executorUnit.getExecutableTask().getJob().getJobProcessor() +"-" +
                executorUnit.getExecutableTask().getJobInstanceSnapshot().getId() +"-" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getFireTime() +"-" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getRetryCount() +"-" + index);
        this.context = new LongTimeJobContextImpl(clientContext, this.executorUnit.getExecutableTask().getJob(), this.executorUnit.getExecutableTask().getJobInstanceSnapshot(), executorUnit.getExecutableTask().getJobInstanceSnapshot().getRetryCount());
        String[] jobProcessorProperties = executorUnit.getExecutableTask().getJob().getJobProcessor().split(":");
        String jobProcessor = jobProcessorProperties[0].trim();
        if (clientContext.getClientConfig().getFailureJobProcessorMap() != null && clientContext.getClientConfig().getFailureJobProcessorMap().get(jobProcessor) != null) {
        }
        this.context.setAvailableMachineAmount(this.executorUnit.getExecutableTask().getAvailableMachineAmount());
        this.context.setCurrentMachineNumber(this.executorUnit.getExecutableTask().getCurrentMachineNumber());
    }

    /**
     * Asks the long-time pool how many runs of this job id and instance id are active. A count of
     * 0 means the instance has ended, and run's loop stops on its next pass.
     */
    private boolean isJobInstanceStop() {
        int count = clientContext.getExecutor().getLongTimePool().runInstanceCount(executorUnit.getExecutableTask().getJob().getId(),executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
        if (count == 0) {
            return true;
        }
        return false;
    }

    @Override
    public void run() {

        BlockingQueue<TaskSnapshot> queue = null;

        try {

            LongTimeJobProcessor longTimeJobProcessor = null;

            try {
                // The processor is created once for each run, not once for each task. If creation
                // fails, the null processor is kept and the loop goes on, so queued tasks are
                // acknowledged as failed (status 4) by executeTask. An interrupt during creation
                // returns at once; queue is still null then, so the finally block skips stopTask.
                longTimeJobProcessor =
                        clientContext.getJobProcessorFactory().createAndGetLongTimeJobProcessor(executorUnit.getExecutableTask().getJob(), false);
            } catch (Throwable e) {
                // 记录异常，LongJobProcessor即使创建失败也不退出，继续接收任务
                logger.error("[LongTimeTaskProcessor]: createAndGetLongTimeJobProcessor error, jobProcessor:" + executorUnit.getExecutableTask().getJob().getJobProcessor(), e);
                if (e instanceof InterruptedException) {
                    logger.error("[LongTimeTaskProcessor]: createAndGetLongTimeJobProcessor, LongTimeTaskProcessor thread has interrupted, jobId:" + executorUnit.getExecutableTask().getJob().getId() + ", instanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    return;
                }
            }

            // Counts only the 2-second waits made while the queue is missing. It is never reset
            // when a queue appears, so nine such waits spread over the thread's life are enough to
            // end the loop.
            int retryCount = 0;
            while (true) {

                // Checked on every pass. Since a poll waits at most 10 seconds, an idle thread
                // notices that the instance has ended within about that long.
                if (isJobInstanceStop()) {
                    break;
                }

                // Read again on every pass, because the unit may provide its queue after this
                // thread has started.
                queue = executorUnit.getQueue();

                if (queue == null) {
                    logger.error("[LongTimeTaskProcessor]:  executorUnit queue is null!, jobid:" + executorUnit.getExecutableTask().getJob().getId() + ", jobInstanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
                    try {
                        // retryCount grows only after a sleep that completes. An interrupted sleep
                        // leaves the loop at once, and any other sleep error retries without
                        // counting.
                        Thread.sleep(2000);
                        retryCount++;
                    } catch (Exception e) {
                        logger.error("[LongTimeTaskProcessor]:  sleep error!, jobid:" + executorUnit.getExecutableTask().getJob().getId() + ", jobInstanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                        if (e instanceof InterruptedException) {
                            logger.error("[LongTimeTaskProcessor]: LongTimeTaskProcessor thread has interrupted, jobId:" + executorUnit.getExecutableTask().getJob().getId() + ", instanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                            break;
                        }
                    }
                }

                // Worked example: a queue that stays missing gives nine waits of 2 seconds, about
                // 18 seconds, before the loop breaks. queue is null then, so no stopTask is sent.
                if (queue == null && retryCount >= 9) { // give up after 9 retries of 2 seconds each
                    break;
                } else if (queue == null) {
                    continue;
                }

                TaskSnapshot taskSnapshot = null;
                try {

                    // A timed poll, not take, so the stop check at the top of the loop still runs
                    // while no tasks arrive.
                    taskSnapshot = queue.poll(10000L, TimeUnit.MILLISECONDS);
                    if(null == taskSnapshot) {
                        continue;
                    }

                    // executeTask catches its own errors. An interrupt during the post-task sleep
                    // is set again on the thread, so the next poll throws InterruptedException and
                    // the catch below ends the loop.
                    executeTask(taskSnapshot, longTimeJobProcessor);
                } catch (Throwable e) {
                    logger.error("[LongTimeTaskProcessor]: take executableTask error, instanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                    if (e instanceof InterruptedException) {
                        logger.error("[LongTimeTaskProcessor]: LongTimeTaskProcessor thread has interrupted, jobId:" + executorUnit.getExecutableTask().getJob().getId() + ", instanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                        break;
                    }
                }
            }
        } catch (Throwable e) {
            logger.error("[LongTimeTaskProcessor]: run error, instanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
        } finally {
            // queue holds the last value read, so it is non-null only if a queue was seen on the
            // final pass. In that case the unit's pool is told to stop this job instance, and the
            // finish warning is logged when the client config enables it.
            if (queue != null) {
                try {
                    LongTimePool longTimePool = executorUnit.getLongTimePool();
                    longTimePool.stopTask(executorUnit.getExecutableTask().getJob().getId(),executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
                } catch (Throwable e) {
                    logger.error("[LongTimeTaskProcessor]: finally stopTask error, instanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId(), e);
                } finally {
                    if (clientContext.getClientConfig().isFinishLog()) {
                    /* 任务结束时打印logger.warn */
                        logger.warn("[LongTimeTaskProcessor]: finally stopTask, instanceId:" + executorUnit.getExecutableTask().getJobInstanceSnapshot().getId());
                    }
                }
            }

        }
    }

    private void executeTask(TaskSnapshot taskSnapshot, LongTimeJobProcessor longTimeJobProcessor) {

        // This path returns before handleTaskPost, so no statistic entry, threadCounter change or
        // status change happens for the task.
        if (null == longTimeJobProcessor) {
            // 若创建 LongTimeJobProcessor 失败，更新 Task 状态为失败
            logger.error("[LongTimeTaskProcessor]: jobProcessor is null, please check " + executorUnit.getExecutableTask().getJob().getJobProcessor());
            // 直接更新 Task 状态为失败
            clientContext.getExecutor().acknowledge(taskSnapshot, 4, 0);
            return;
        }

        long startTime = 0L;
        long runtime = 0L;
        status = 1; // 0:空闲;1:忙;
        threadCounter.incrementAndGet();
        ProcessResult processResult = null;
        try {

            // The context must hold the task before process runs, because the processor receives
            // only the context.
            context.setTask(taskSnapshot);

            try {
                // 执行预处理
                handleTaskBefore(taskSnapshot);

                startTime = System.currentTimeMillis();
                executeLogger.info("longTimeJobProcessor start...,instanceId:" + taskSnapshot.getJobInstanceId() + ",taskId:" + taskSnapshot.getId());
                processResult = longTimeJobProcessor.process(context);
                // runtime is measured only around process. It stays 0 if handleTaskBefore or
                // process throws.
                runtime = System.currentTimeMillis() - startTime;
                // If process returns null, toString throws here. The catch below logs it, and the
                // null check then swaps in a failed result.
                executeLogger.info("longTimeJobProcessor end...,instanceId:" + taskSnapshot.getJobInstanceId() + ",taskId:" + taskSnapshot.getId() + ",runtime:" + runtime + ",processResult:" + processResult.toString());
            } catch ( Throwable e ) {
                logger.error("[LongTimeTaskProcessor]: process error, instanceId:" + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId(), e);
            }
            // Whether process threw or returned null, a failed ProcessResult is used, so
            // handleTaskPost always reports an outcome.
            if (null == processResult) {
                logger.error("[LongTimeTaskProcessor]: process error, processResult is null, instanceId:" + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId());
                processResult = new ProcessResult(false);
            }

        } catch (Throwable e) {
            logger.error("[LongTimeTaskProcessor]: executeTask error, instanceId:" + taskSnapshot.getJobInstanceId() + ", id:" + taskSnapshot.getId(), e);
        } finally {

            // 上报任务执行结果，更新任务运行统计
            handleTaskPost(taskSnapshot, processResult, runtime);

            // Lowered only after handleTaskPost, so the post-task sleep and the acknowledgement
            // still count as busy time.
            threadCounter.decrementAndGet();
            status = 0; // 0:空闲;1:忙;
        }
    }


    /**
     * Adds the marker 2 only for a task id that is not yet in the map. A task seen before keeps
     * its last status, such as 6 or 4, which handleTaskPost uses to skip sending the same
     * acknowledgement again. Errors here are logged and swallowed, so the task still runs.
     */
    private void handleTaskBefore(TaskSnapshot taskSnapshot) {
        try {
            if (!executorUnit.isExistsInTaskRunStatisticMap(taskSnapshot.getId())) {
                // 每个任务执行前都是 2
                executorUnit.addTaskRunStatisticMap(taskSnapshot.getId(), 2);
            }
        } catch ( Throwable e) {
            logger.error("[LongTimeTaskProcessor]:  handleTaskBefore process error, thread:" + Thread.currentThread().getName(), e);
        }

    }

    private void handleTaskPost(TaskSnapshot taskSnapshot, ProcessResult processResult, long runtime) {
        // The sleep defaults to 50 ms. The result's sleep time is used when it is 0 or more.
        // Example: 0 gives no pause, while -1 keeps the 50 ms.
        Long sleeptime = 50L;
        if(processResult != null && processResult.getSleepTime() >= 0) {
            sleeptime = processResult.getSleepTime();
        }

        boolean interrupted = false;
        try {
            // The pause comes before taskPostProcess and the acknowledgement. An interrupt is only
            // recorded here, so the acknowledgement is still sent.
            Thread.sleep(sleeptime);
        } catch (Throwable e) {
            logger.error("[LongTimeTaskProcessor]:  post process error, thread:" + Thread.currentThread().getName(), e);
            interrupted = e instanceof InterruptedException;
        } finally {
            // This sits in finally so that post-processing runs even when the sleep fails. The
            // server's own default task is left out.
            if (!taskSnapshot.getTaskName().equals("defaultTaskName4DtsServerSelf")) {
                executorUnit.taskPostProcess(taskSnapshot);
            }
        }
        try {
            Result<Boolean> ackResult = null;
            if (executorUnit.isExistsInTaskRunStatisticMap(taskSnapshot.getId())) {
                // Status 2 means this is the first outcome for the task. The server's default task
                // is acknowledged as 3 and any other task as 6, whatever the result. The map then
                // records 3 on success or 4 on failure when the server confirmed, and 8 when it
                // did not.
                if (executorUnit.getTaskRunStatisticMap().get(taskSnapshot.getId()).getProcessResult() == 2) {
                    if (taskSnapshot.getTaskName().equals("defaultTaskName4DtsServerSelf")) {
                        // 服务端自身的默认任务，上报状态 3
                        ackResult = clientContext.getExecutor().acknowledgeRes(taskSnapshot, 3, 0);
                    } else {
                        // 普通任务，上报状态 6
                        ackResult = clientContext.getExecutor().acknowledgeRes(taskSnapshot, 6, 0);
                    }
                    if (processResult.isSuccess()) {
                        if (null != ackResult && ackResult.getData() ) {
                            executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime, 3); // 为标记任务结束的最终结果准备
                        } else {
                            executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime, 8); // 上报server失败标记
                        }
                    } else {
                        // 任务状态  4：失败
                        if (null != ackResult && ackResult.getData() ) {
                            executorUnit.addTaskRunStatisticMap(taskSnapshot.getId(), 4); // 为标记任务结束的最终结果准备
                        } else {
                            executorUnit.addTaskRunStatisticMap(taskSnapshot.getId(), 8); // 上报server失败标记
                        }
                    }
                } else  {
                    // Here the task already has a reported status. Example: a task already at 6
                    // that succeeds again sends no acknowledgement and only has its runtime
                    // updated. The failure branch below handles status 4 the same way.
                    if (processResult.isSuccess()) {
                        if (executorUnit.getTaskRunStatisticMap().get(taskSnapshot.getId()).getProcessResult() != 6) {
                            ackResult = clientContext.getExecutor().acknowledgeRes(taskSnapshot, 6, 0);
                            if (null != ackResult && ackResult.getData()) {
                                executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime, 6); // 为标记任务结束的最终结果准备
                            } else {
                                executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime, 8); // 上报server失败标记
                            }
                        } else {
                            executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime);
                        }
                    } else {
                        // 标记客户端任务运行结状态  4：失败
                        if (executorUnit.getTaskRunStatisticMap().get(taskSnapshot.getId()).getProcessResult() != 4) {
                            ackResult = clientContext.getExecutor().acknowledgeRes(taskSnapshot, 4, 0);
                            if (null != ackResult && ackResult.getData()) {
                                executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime, 4);
                            } else {
                                executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime, 8);
                            }
                        } else {
                            executorUnit.updateTaskRunStatisticMap(taskSnapshot.getId(), runtime);
                        }
                    }
                }
            } else {
                // A task with no statistic entry is only logged; no acknowledgement is sent for
                // it.
                logger.error("[LongTimeTaskProcessor]:  updateTaskRunStatisticMap error, task not exist,taskid:" + taskSnapshot.getId());
            }

        } catch ( Throwable e) {
            // Acknowledgement errors are swallowed, so the interrupt flag below is still set again
            // and executeTask's finally steps still run.
            logger.error("[LongTimeTaskProcessor]:  acknowledge process error, thread:" + Thread.currentThread().getName(), e);
        }
        if (interrupted) {
            // set again once acknowledged, so that the worker loop ends at its next poll
            Thread.currentThread().interrupt();
        }
    }


    public boolean isStop() {
        return stop;
    }

    /**
     * Copies the flag only into the current context. A context created later by refresh does not
     * receive an earlier flag.
     */
    public void setStop(boolean stop) {
        this.stop = stop;
        context.setStop(stop);
    }

    public int getStatus() {
        return status;
    }

}
