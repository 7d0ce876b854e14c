/*
 * Runs one simple job task on its own thread. The constructor builds a job context from the task's
 * job, instance snapshot, retry count and machine numbers, and names the thread after them. run
 * asks the client's processor factory for the job's processor, and executeTask calls it with that
 * context. executeTask turns a thrown error or a null result into a failure, adjusts the retry
 * count and acknowledges the task snapshot through the executor. The finally block in run always
 * removes the task from the simple pool, and setStop sets a stop flag on the context handed to the
 * processor.
 */
package com.alibaba.dts.client.executor.simple.processor;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.service.JobRunningStateManager;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.logger.DtsLogger;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.edas.schedulerx.ScxSimpleJobContext;
import com.alibaba.edas.schedulerx.ScxSimpleJobProcessor;

public class ScxSimpleTaskProcessor extends Thread implements Constants {
    private static final Logger logger = SchedulerXLoggerFactory.getLogger(ScxSimpleTaskProcessor.class);
    private static final Logger executeLogger = SchedulerXLoggerFactory.getExecuteLogger();

    private ExecutableTask executableTask;
    /**
     * Set to 1 when run starts and back to 0 in its finally block; other threads read it through
     * getStatus.
     */
    private int status;

    /**
     * Created once in the constructor and shared: executeTask puts the task snapshot on it just
     * before processing, and setStop can change its stop flag while the processor runs.
     */
    private ScxSimpleJobContext context;
    private final ClientContextImpl clientContext;

    public ScxSimpleTaskProcessor(ClientContextImpl clientContext, ExecutableTask executableTask) {
        this.status = 0;
        this.clientContext = clientContext;
        this.executableTask = executableTask;
        // For example, job 7 with processor X, instance 12 and retry count 2 gives a thread name
        // of the form ScxTaskProcessor-7-X-12-<fireTime>-2.
        super.setName("ScxTaskProcessor-" + executableTask.getJob().getId() + "-" + executableTask.getJob().getJobProcessor() + "-" + executableTask.getJobInstanceSnapshot().getId() + "-" + executableTask.getJobInstanceSnapshot().getFireTime() + "-" + executableTask.getJobInstanceSnapshot().getRetryCount());
        this.context = new ScxSimpleJobContext(executableTask.getJob(), executableTask.getJobInstanceSnapshot(), executableTask.getJobInstanceSnapshot().getRetryCount());
        this.context.setAvailableMachineAmount(executableTask.getAvailableMachineAmount());
        this.context.setCurrentMachineNumber(executableTask.getCurrentMachineNumber());
    }

    @Override
    public void run() {

        status = 1;
        if("JuShiTa".equals(clientContext.getClientConfig().getEnvironment())) {
            DtsLogger.info(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId(), "task init start ...");
        }
        try {
            ScxSimpleJobProcessor scxSimpleJobProcessor = null;
            try {
                // A creation failure is only logged, so the processor stays null and executeTask
                // still runs; the task is then acknowledged as failed instead of being left
                // without an acknowledgement.
                scxSimpleJobProcessor = clientContext.getJobProcessorFactory().createAndGetScxSimpleJobProcessor(executableTask.getJob(), false);
            } catch (Throwable e) {
                logger.error("[ScxSimpleTaskProcessor]: createAndGetSimpleJobProcessor error, jobProcessor:" + executableTask.getJob().getJobProcessor(), e);
                executeLogger.error("jobId:" + executableTask.getJob().getId() + ",jobInstanceId:" + executableTask.getJobInstanceSnapshot().getId() + ",createAndGetSimpleJobProcessor error" + ", jobProcessor:" + executableTask.getJob().getJobProcessor(), e);
                if("JuShiTa".equals(clientContext.getClientConfig().getEnvironment())) {
                    DtsLogger.info(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId(), "createAndGetSimpleJobProcessor error, jobProcessor:" + executableTask.getJob().getJobProcessor(), e);
                }
            }
            if("JuShiTa".equals(clientContext.getClientConfig().getEnvironment())) {
                DtsLogger.info(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId(), "task execute start ...");
            }
            executeLogger.info("jobId:" + executableTask.getJob().getId() + ",jobInstanceId:" + executableTask.getJobInstanceSnapshot().getId() + ",task execute start......");
            executeTask(executableTask, scxSimpleJobProcessor);
            executeLogger.info("jobId:" + executableTask.getJob().getId() + ",jobInstanceId:" + executableTask.getJobInstanceSnapshot().getId() + ",task execute end......");
        } catch (Throwable e) {
            logger.error("[ScxSimpleTaskProcessor]: executeTask error, instanceId:" + executableTask.getJobInstanceSnapshot().getId(), e);
        } finally {
            status = 0;
            // Runs on every exit path, so the pool never keeps a task whose thread has finished.
            clientContext.getExecutor().getScxSimplePool().removeTask(executableTask);
        }
    }

    private void executeTask(ExecutableTask executableTask, ScxSimpleJobProcessor scxSimpleJobProcessor) {
        TaskSnapshot taskSnapshot = executableTask.getTaskSnapshot();

        // With no processor the context is never given the task, and the snapshot is acknowledged
        // with status 4 and retry count 0.
        if (null == scxSimpleJobProcessor) {
            logger.error("[ScxSimpleTaskProcessor]: jobProcessor is null, please check " + executableTask.getJob().getJobProcessor());
            executeLogger.error("jobId:" + executableTask.getJob().getId() + ",jobInstanceId:" + executableTask.getJobInstanceSnapshot().getId() + ",jobProcessor is null," + executableTask.getJob().getJobProcessor());
            if("JuShiTa".equals(clientContext.getClientConfig().getEnvironment())) {
                DtsLogger.info(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId(), "jobProcessor is null, please check " + executableTask.getJob().getJobProcessor());
            }
            clientContext.getExecutor().acknowledge(taskSnapshot, 4, 0);
            return;
        }

        // Must happen before process so the processor sees the current task snapshot through the
        // context.
        context.setTask(taskSnapshot);

        ProcessResult processResult = null;
        boolean happenException = false;
        try {
            processResult = scxSimpleJobProcessor.process(context);
        } catch (Throwable e) {
            // The flag stops the null-result branch and the failure check below from recording a
            // second, generic exception over the real one.
            happenException = true;
            logger.error("[ScxSimpleTaskProcessor]: process error, instanceId:" + executableTask.getJobInstanceSnapshot().getId(), e);
            executeLogger.error("jobId:" + executableTask.getJob().getId() + ",jobInstanceId:" + executableTask.getJobInstanceSnapshot().getId() + ",happen exception:", e);
            JobRunningStateManager.getManageHandler().addJobRunningException(executableTask.getJobInstanceSnapshot().getId(), e);
        }

        // A null result, whether from a throw or a plain null return, is replaced so the code
        // below always has a result to acknowledge.
        if (null == processResult) {//execute error
            logger.error("[ScxSimpleTaskProcessor]: process error, processResult is null, instanceId:" + executableTask.getJobInstanceSnapshot().getId());
            processResult = new ProcessResult(false);
            executeLogger.error("jobId:" + executableTask.getJob().getId() + ",jobInstanceId:" + executableTask.getJobInstanceSnapshot().getId() + "process error, processResult is null!");
            if(!happenException) {
                JobRunningStateManager.getManageHandler().addJobRunningException(executableTask.getJobInstanceSnapshot().getId(), new Throwable("processResult is null!"));
            }
        }

        // Must run before acknowledge, which reports processResult.getRetryCount. For example, a
        // normal task failing with a returned count of 250 is acknowledged with 4 and 100, and a
        // successful one with 3 and 0.
        handleRetryCount(taskSnapshot, processResult);

        clientContext.getExecutor().acknowledge(taskSnapshot, processResult.isSuccess() ? 3 : 4, processResult.getRetryCount());
        executeLogger.info("jobId:" + executableTask.getJob().getId() + ",jobInstanceId:" + executableTask.getJobInstanceSnapshot().getId() + ",task processResult:" + processResult.toString());
        // A failure that the processor returned without throwing is recorded as a running
        // exception for the instance; a thrown error was already recorded in the catch block.
        if(processResult != null && !processResult.isSuccess() && !happenException) {
            JobRunningStateManager.getManageHandler().addJobRunningException(executableTask.getJobInstanceSnapshot().getId(), new Throwable("processor return failure!"));
        }
        if("JuShiTa".equals(clientContext.getClientConfig().getEnvironment())) {
            DtsLogger.info(executableTask.getJob().getId(), executableTask.getJobInstanceSnapshot().getId(), "task execute end, processResult:" + processResult);
        }
    }

    /**
     * 根据执行结果调整上报的重试次数：成功时为0；补录任务在任务快照的重试次数上减1（最小为0）；
     * 失败且返回值大于100时截断为100，其余情况保留用户返回的值。
     * @param taskSnapshot
     * @param processResult
     */
    private void handleRetryCount(TaskSnapshot taskSnapshot, ProcessResult processResult) {
        // On success the returned retry count is ignored and 0 is reported.
        if (processResult.isSuccess()) {
            processResult.setRetryCount(0);
            return;
        }
        //补录任务
        if (executableTask.isCompensation()) {
            // The count comes from the task snapshot, not from the processor: a snapshot count of
            // 3 reports 2, and 0 stays 0, so it never goes negative.
            if (taskSnapshot.getRetryCount() > 0) {
                processResult.setRetryCount(taskSnapshot.getRetryCount() - 1);
            } else {
                processResult.setRetryCount(0);
            }
            return;
        }
        //如果失败，并且用户设置的返回值大于100
        if (processResult.getRetryCount() > 100) {
            processResult.setRetryCount(100);
            return;
        }
    }

    /**
     * 1 while run is executing this task and 0 before it starts and after it ends.
     */
    public int getStatus() {
        return status;
    }

    /**
     * Only changes the flag on the context; whether the running task stops depends on the
     * processor reading that flag.
     */
    public void setStop(boolean stop) {
        context.setStop(stop);
    }
}
