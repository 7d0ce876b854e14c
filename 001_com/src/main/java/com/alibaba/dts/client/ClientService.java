/*
 * Declares the client's contract. It has an init step that can fail with InitException. Its
 * setters cover remoting threads, heartbeat and connection timing, ZooKeeper location and
 * timeouts, queue, consumer and paging sizes, credentials, group and region identity, and failure
 * and stop handlers. Its getters return the class loader, the log levels and the ClientContext.
 * The interface itself fixes no order between the setters and init.
 */
package com.alibaba.dts.client;

import com.alibaba.dts.client.executor.job.context.ClientContext;
import com.alibaba.dts.client.executor.job.processor.FailureJobProcessor;
import com.alibaba.dts.client.executor.job.processor.StopJobProcessor;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.edas.schedulerx.SchedulerXLogLevel;

import java.util.Map;

public interface ClientService {

    void init() throws InitException;

    /**
     * Takes the service group, region name and service group id in one call, and may throw any
     * Exception, while init narrows its failures to InitException.
     */
    void initGroupId(String serviceGroup, String regionName, String serviceGroupId) throws Exception;

    void setRemotingThreads(int remotingThreads);

    void setHeartBeatIntervalTime(long heartBeatIntervalTime);

    void setConnectionTimeout(long connectionTimeout);

    void setGroupId(String groupId);

    void setZkHosts(String zkHosts);

    void setNamespace(String namespace);

    void setZkSessionTimeout(int zkSessionTimeout);

    void setZkConnectionTimeout(int zkConnectionTimeout);

    void setQueueSize(int queueSize);

    void setConsumerThreads(int consumerThreads);

    /**
     * Per-key counterpart of setConsumerThreads: a single count and a String-keyed map can both be
     * supplied.
     */
    void setConsumerThreadsMap(Map<String, Integer> consumerThreadsMap);

    void setPageSize(int pageSize);

    void setPageSizeMap(Map<String, Integer> pageSizeMap);

    void setAccessKey(String accessKey);

    void setSecretKey(String secretKey);

    void setCrashRetry(boolean crashRetry);

    void setZkHostsAutoChange(boolean zkHostsAutoChange);

    void setPullTaskListOverSleepTime(long pullTaskListOverSleepTime);

    /**
     * Failure handlers arrive keyed by String, whereas setStopJobProcessor takes one processor for
     * everything.
     */
    void setFailureJobProcessorMap(Map<String, FailureJobProcessor> failureJobProcessorMap);

    void setFinishLog(boolean finishLog);

    void setStopJobProcessor(StopJobProcessor stopJobProcessor);

    void setEveryTimeNew(boolean everyTimeNew);

    void setEnvironment(String environment);

    void setServiceGroup(String serviceGroup);

    void setServiceGroupId(String serviceGroupId);

    void setRegionName(String regionName);

    void setInnerDebug(int innerDebug);

    void setDomainName(String domainName);

    void setAutoInit(boolean autoInit);

    /**
     * Paired with setCustomerClassLoader so callers can supply their own ClassLoader and read it
     * back.
     */
    ClassLoader getCustomerClassLoader();

    void setCustomerClassLoader(ClassLoader customerClassLoader);

    SchedulerXLogLevel getExecuteLogLevel();

    void setExecuteLogLevel(SchedulerXLogLevel logLevel);

    SchedulerXLogLevel getDefaultLogLevel();

    void setDefaultLogLevel(SchedulerXLogLevel logLevel);

    /**
     * Returns the ClientContext tied to this service.
     */
    ClientContext getClientContext();

    void setNewInstance(boolean isNewInstance);
}
