/*
 * Holds a scheduling client's settings with their defaults, and in init derives the values that
 * depend on the host. init makes a fresh client id from a random UUID and the local address, and
 * keeps the configured group id as the original one. When blue-green deployment is on, it also
 * looks up the machine's group and environment and may replace groupId with the group of that
 * environment. Because init reads groupId, environment and the blue-green flag, those setters must
 * run before it. checkPageSize and checkConsumerThreads turn a non-positive count into the class
 * default without touching the fields.
 */
package com.alibaba.dts.client.config;

import com.alibaba.dts.client.executor.job.processor.FailureJobProcessor;
import com.alibaba.dts.client.executor.job.processor.StopJobProcessor;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.util.RemotingUtil;
import com.alibaba.dts.common.util.StringUtil;
import com.alibaba.dts.shade.com.ali.dpath.DPath;
import com.alibaba.dts.shade.com.ali.dpath.DPathConstants;
import com.alibaba.dts.shade.com.ali.dpath.util.HostUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Settings of a scheduling client, written by SchedulerxClient's setters before init.
 */
public class ClientConfig {

    /**
     * Fallback of checkPageSize for a size of zero or less, and also the initial pageSize.
     */
    private static final int DEFAULT_PAGE_SIZE = 1000;

    /**
     * Fallback of checkConsumerThreads for a count of zero or less, and also the initial
     * consumerThreads.
     */
    private static final int DEFAULT_CONSUMER_THREADS = 5;

    /** Empty until set: init then fetches it from the console in the SchedulerX environment. */
    private String groupId = "";

    /** The group id configured at init, before a blue-green switch. */
    private String orgGroupId;

    private String blueGreenGroupId;

    /** A new UUID and the local address, made at init. */
    private String clientId;

    /**
     * Written only by init, and only when blue-green deployment is on; null otherwise.
     */
    private String machineGroup;

    /**
     * Set by init from the machine group and the local address when blue-green deployment is on,
     * or by setMachineEnv; null otherwise. A value other than the base environment can lead init
     * to rewrite groupId.
     */
    private String machineEnv;

    private String zkHosts;

    private String namespace;

    /**
     * The ZooKeeper session and connection timeouts are 30000 and 15000 unless set.
     */
    private int zkSessionTimeout = 30000;

    private int zkConnectionTimeout = 15000;

    private boolean zkHostsAutoChange;

    private int remotingThreads = 8;

    private long heartBeatIntervalTime = 10000L;

    /** Limit in milliseconds of one call to a server. */
    private long connectionTimeout = 10000L;

    private int queueSize = 10000;

    /**
     * Holds whatever the setter gives, zero or negative included; checkConsumerThreads is where a
     * non-positive count falls back to 5.
     */
    private int consumerThreads = DEFAULT_CONSUMER_THREADS;

    /**
     * Null until set; the setter keeps the map reference it is given.
     */
    private Map<String, Integer> consumerThreadsMap;

    /**
     * Holds whatever the setter gives; checkPageSize is where a non-positive size falls back to
     * 1000.
     */
    private int pageSize = DEFAULT_PAGE_SIZE;

    private Map<String, Integer> pageSizeMap;

    private long pullTaskListOverSleepTime;

    private String accessKey;

    private String secretKey;

    private boolean crashRetry;

    private Map<String, FailureJobProcessor> failureJobProcessorMap;

    private boolean finishLog;

    private StopJobProcessor stopJobProcessor;

    private boolean everyTimeNew;

    private String environment;

    private String serviceGroup;

    private String serviceGroupId;

    private String regionName;

    private int innerDebug;

    private String domainName;

    private boolean autoInit = true;

    private boolean spring;

    private boolean agent;

    private boolean newInstance;

    private boolean newVersion;

    private boolean enableBlueGreenDeploy;

    private boolean enableIsolateEnvSupport;

    /**
     * Both isolation lists start empty rather than null; their setters replace the list with the
     * one given, null included.
     */
    private List<String> isolatedUnits = new ArrayList<String>();

    private List<String> isolatedSites = new ArrayList<String>();

    /** Largest serialized task that may be dispatched, 64KB unless set. */
    private long maxBodySize = 64 * 1024;

    /**
     * Each call draws a new UUID, so clientId differs between calls even on one host. The local
     * address is read once and used both in clientId and for the environment lookup.
     */
    public void init() throws InitException {
        String localAddress = RemotingUtil.getLocalAddress();
        clientId = UUID.randomUUID().toString() + ":" + localAddress;
        // Copied before the blue-green step can rewrite groupId, so getOrgGroupId keeps the
        // configured value.
        orgGroupId = groupId;
        if (enableBlueGreenDeploy) {
            machineGroup = HostUtil.getNodeGroup();
            machineEnv = DPath.envOf(machineGroup, localAddress);
            // as the rule listener does, outside SchedulerX and PrivateCloud: serve the environment's group
            if (!"SchedulerX".equals(environment) && !"PrivateCloud".equals(environment)
                && !DPathConstants.BASE_ENV.equals(machineEnv)) {
                // A null environment also passes the two equals checks, since they are called on
                // the constant strings. Example: groupId g1, no environment set and machine
                // environment blue give groupId g1-blue and orgGroupId g1; in the base environment
                // groupId stays g1. With the default empty groupId this call throws, so init
                // fails.
                groupId = calculateRealGroupIdForDeploy(orgGroupId, machineEnv);
            }
        }
    }

    /**
     * The group that serves an environment of a blue-green deployment: the original group id and
     * the environment's name.
     */
    public String calculateRealGroupIdForDeploy(String orgGroupId, String env) throws InitException {
        // Either value being blank stops the derivation with InitException, instead of building a
        // name such as g1- or -blue.
        if (StringUtil.isBlank(orgGroupId) || StringUtil.isBlank(env)) {
            throw new InitException("[ClientConfig]: groupId or env is blank, groupId:" + orgGroupId + ", env:" + env);
        }
        // Example: g1 and blue give g1-blue.
        return orgGroupId + "-" + env;
    }

    /**
     * Reads only its argument: 200 stays 200, while 0 or -3 give 1000.
     */
    public int checkPageSize(int pageSize) {
        return pageSize > 0 ? pageSize : DEFAULT_PAGE_SIZE;
    }

    /**
     * Reads only its argument: 8 stays 8, while 0 or -1 give 5.
     */
    public int checkConsumerThreads(int consumerThreads) {
        return consumerThreads > 0 ? consumerThreads : DEFAULT_CONSUMER_THREADS;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * Changes only the current group; orgGroupId keeps what init copied.
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getOrgGroupId() {
        return orgGroupId;
    }

    public void setBlueGreenGroupId(String blueGreenGroupId) {
        this.blueGreenGroupId = blueGreenGroupId;
    }

    public String getClientId() {
        return clientId;
    }

    /**
     * A later init replaces this value with a new UUID-based id.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getMachineGroup() {
        return machineGroup;
    }

    public String getMachineEnv() {
        return machineEnv;
    }

    public void setMachineEnv(String machineEnv) {
        // Does not rewrite groupId; only init derives the group from the environment.
        this.machineEnv = machineEnv;
    }

    public String getZkHosts() {
        return zkHosts;
    }

    public void setZkHosts(String zkHosts) {
        this.zkHosts = zkHosts;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public int getZkSessionTimeout() {
        return zkSessionTimeout;
    }

    public void setZkSessionTimeout(int zkSessionTimeout) {
        this.zkSessionTimeout = zkSessionTimeout;
    }

    public int getZkConnectionTimeout() {
        return zkConnectionTimeout;
    }

    public void setZkConnectionTimeout(int zkConnectionTimeout) {
        this.zkConnectionTimeout = zkConnectionTimeout;
    }

    public void setZkHostsAutoChange(boolean zkHostsAutoChange) {
        this.zkHostsAutoChange = zkHostsAutoChange;
    }

    public int getRemotingThreads() {
        return remotingThreads;
    }

    public void setRemotingThreads(int remotingThreads) {
        this.remotingThreads = remotingThreads;
    }

    public long getHeartBeatIntervalTime() {
        return heartBeatIntervalTime;
    }

    public void setHeartBeatIntervalTime(long heartBeatIntervalTime) {
        this.heartBeatIntervalTime = heartBeatIntervalTime;
    }

    public long getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(long connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setQueueSize(int queueSize) {
        this.queueSize = queueSize;
    }

    public int getConsumerThreads() {
        return consumerThreads;
    }

    public void setConsumerThreads(int consumerThreads) {
        this.consumerThreads = consumerThreads;
    }

    public Map<String, Integer> getConsumerThreadsMap() {
        return consumerThreadsMap;
    }

    public void setConsumerThreadsMap(Map<String, Integer> consumerThreadsMap) {
        this.consumerThreadsMap = consumerThreadsMap;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Map<String, Integer> getPageSizeMap() {
        return pageSizeMap;
    }

    public void setPageSizeMap(Map<String, Integer> pageSizeMap) {
        this.pageSizeMap = pageSizeMap;
    }

    public void setPullTaskListOverSleepTime(long pullTaskListOverSleepTime) {
        this.pullTaskListOverSleepTime = pullTaskListOverSleepTime;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public void setCrashRetry(boolean crashRetry) {
        this.crashRetry = crashRetry;
    }

    public Map<String, FailureJobProcessor> getFailureJobProcessorMap() {
        return failureJobProcessorMap;
    }

    public void setFailureJobProcessorMap(Map<String, FailureJobProcessor> failureJobProcessorMap) {
        this.failureJobProcessorMap = failureJobProcessorMap;
    }

    public boolean isFinishLog() {
        return finishLog;
    }

    public void setFinishLog(boolean finishLog) {
        this.finishLog = finishLog;
    }

    public StopJobProcessor getStopJobProcessor() {
        return stopJobProcessor;
    }

    public void setStopJobProcessor(StopJobProcessor stopJobProcessor) {
        this.stopJobProcessor = stopJobProcessor;
    }

    public boolean isEveryTimeNew() {
        return everyTimeNew;
    }

    public void setEveryTimeNew(boolean everyTimeNew) {
        this.everyTimeNew = everyTimeNew;
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getServiceGroup() {
        return serviceGroup;
    }

    public void setServiceGroup(String serviceGroup) {
        this.serviceGroup = serviceGroup;
    }

    public String getServiceGroupId() {
        return serviceGroupId;
    }

    public void setServiceGroupId(String serviceGroupId) {
        this.serviceGroupId = serviceGroupId;
    }

    public String getRegionName() {
        return regionName;
    }

    public void setRegionName(String regionName) {
        this.regionName = regionName;
    }

    public int getInnerDebug() {
        return innerDebug;
    }

    public void setInnerDebug(int innerDebug) {
        this.innerDebug = innerDebug;
    }

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domainName) {
        this.domainName = domainName;
    }

    public boolean isAutoInit() {
        return autoInit;
    }

    public void setAutoInit(boolean autoInit) {
        this.autoInit = autoInit;
    }

    public boolean isSpring() {
        return spring;
    }

    public void setSpring(boolean spring) {
        this.spring = spring;
    }

    public boolean isAgent() {
        return agent;
    }

    public void setAgent(boolean agent) {
        this.agent = agent;
    }

    public void setNewInstance(boolean newInstance) {
        this.newInstance = newInstance;
    }

    public void setNewVersion(boolean newVersion) {
        this.newVersion = newVersion;
    }

    public boolean isEnableBlueGreenDeploy() {
        return enableBlueGreenDeploy;
    }

    public void setEnableBlueGreenDeploy(boolean enableBlueGreenDeploy) {
        this.enableBlueGreenDeploy = enableBlueGreenDeploy;
    }

    public void setEnableIsolateEnvSupport(boolean enableIsolateEnvSupport) {
        this.enableIsolateEnvSupport = enableIsolateEnvSupport;
    }

    public List<String> getIsolatedUnits() {
        return isolatedUnits;
    }

    public void setIsolatedUnits(List<String> isolatedUnits) {
        this.isolatedUnits = isolatedUnits;
    }

    public List<String> getIsolatedSites() {
        return isolatedSites;
    }

    public void setIsolatedSites(List<String> isolatedSites) {
        this.isolatedSites = isolatedSites;
    }

    public long getMaxBodySize() {
        return maxBodySize;
    }

    public void setMaxBodySize(long maxBodySize) {
        this.maxBodySize = maxBodySize;
    }

    @Override
    public String toString() {
        // Leaves out secretKey and the timing, thread and size settings.
        return "ClientConfig [groupId=" + groupId + ", clientId=" + clientId + ", zkHosts=" + zkHosts
            + ", namespace=" + namespace + ", environment=" + environment + ", domainName=" + domainName
            + ", serviceGroup=" + serviceGroup + ", serviceGroupId=" + serviceGroupId + ", regionName=" + regionName
            + ", accessKey=" + accessKey + ", spring=" + spring + ", agent=" + agent + "]";
    }
}
