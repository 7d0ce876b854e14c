/*
 * Holds a node's settings with their defaults and derives nothing: each field is written only by
 * its initializer or setter. Only toString reads several fields together. FlowControlChain reads
 * the flow control strategy and its per-processor map. A map entry for the job's processor wins
 * over the single strategy, and when both are null there is no limit.
 */
package com.alibaba.dts.client.config;

import com.alibaba.dts.client.executor.grid.flowcontrol.FlowControlStrategy;
import com.alibaba.dts.client.route.RouteRule;
import com.alibaba.dts.client.store.StoreStrategy;

import java.io.File;
import java.util.Map;

/**
 * Settings of this client as a node: its two ports, its address, its local store and how it
 * dispatches grid tasks to the other nodes of its group.
 */
public class NodeConfig {

    private String groupId;

    /**
     * Written only by its setter; here only toString reads it.
     */
    private String environment;

    /** Port that the other nodes call; 0 takes a free one. */
    private int listenPort;

    /** Port that the servers call; 0 takes a free one. */
    private int systemListenPort;

    /** Address registered for this node; the first local address unless set. */
    private String localAddress;

    /** Limit in milliseconds of one call to another node. */
    private long connectTimeout = 10000L;

    /**
     * 10000 unless set.
     */
    private long heartbeatInterval = 10000L;

    /** Folder of the local task store. */
    private String dbPath = System.getProperty("user.home") + File.separator + "schedulerx" + File.separator + "store";

    /**
     * 64 * 1024, that is 65536, unless set.
     */
    private int receiveBufferSize = 64 * 1024;

    private int remotingThreads = 8;

    /**
     * Null until set; the setter keeps the map it is given.
     */
    private Map<String, RouteRule> routeMap;

    /**
     * False unless set.
     */
    private boolean dispatchOnly;

    private boolean enableRedispatch;

    /**
     * Used for jobs whose processor has no non-null entry in flowControlStrategyMap; null means no
     * limit for those jobs.
     */
    private FlowControlStrategy flowControlStrategy;

    /**
     * Keyed by the part of the job processor string before the first colon, trimmed. An entry with
     * a null value falls back to flowControlStrategy. FlowControlChain.init rejects any strategy
     * here whose count gate is zero or less.
     */
    private Map<String, FlowControlStrategy> flowControlStrategyMap;

    private StoreStrategy storeStrategy;

    /**
     * Zero unless set.
     */
    private int taskInsertBatchSize;

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public int getListenPort() {
        return listenPort;
    }

    public void setListenPort(int listenPort) {
        this.listenPort = listenPort;
    }

    public int getSystemListenPort() {
        return systemListenPort;
    }

    public void setSystemListenPort(int systemListenPort) {
        this.systemListenPort = systemListenPort;
    }

    public String getLocalAddress() {
        return localAddress;
    }

    public void setLocalAddress(String localAddress) {
        this.localAddress = localAddress;
    }

    public long getConnectTimeout() {
        return connectTimeout;
    }

    public void setConnectTimeout(long connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    public void setHeartbeatInterval(long heartbeatInterval) {
        this.heartbeatInterval = heartbeatInterval;
    }

    public String getDbPath() {
        return dbPath;
    }

    /**
     * Replaces the default folder, which is user.home, then schedulerx, then store, joined with
     * the platform's separator.
     */
    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public void setReceiveBufferSize(int receiveBufferSize) {
        this.receiveBufferSize = receiveBufferSize;
    }

    public int getRemotingThreads() {
        return remotingThreads;
    }

    public void setRemotingThreads(int remotingThreads) {
        this.remotingThreads = remotingThreads;
    }

    public void setRouteMap(Map<String, RouteRule> routeMap) {
        this.routeMap = routeMap;
    }

    public boolean isDispatchOnly() {
        return dispatchOnly;
    }

    public void setDispatchOnly(boolean dispatchOnly) {
        this.dispatchOnly = dispatchOnly;
    }

    public boolean isEnableRedispatch() {
        return enableRedispatch;
    }

    public void setEnableRedispatch(boolean enableRedispatch) {
        this.enableRedispatch = enableRedispatch;
    }

    public FlowControlStrategy getFlowControlStrategy() {
        return flowControlStrategy;
    }

    public void setFlowControlStrategy(FlowControlStrategy flowControlStrategy) {
        this.flowControlStrategy = flowControlStrategy;
    }

    public Map<String, FlowControlStrategy> getFlowControlStrategyMap() {
        return flowControlStrategyMap;
    }

    public void setFlowControlStrategyMap(Map<String, FlowControlStrategy> flowControlStrategyMap) {
        this.flowControlStrategyMap = flowControlStrategyMap;
    }

    public void setStoreStrategy(StoreStrategy storeStrategy) {
        this.storeStrategy = storeStrategy;
    }

    public int getTaskInsertBatchSize() {
        return taskInsertBatchSize;
    }

    public void setTaskInsertBatchSize(int taskInsertBatchSize) {
        this.taskInsertBatchSize = taskInsertBatchSize;
    }

    @Override
    public String toString() {
        // Reports only the identity, ports, store folder and dispatchOnly, not the timeouts or
        // strategies.
        return "NodeConfig [groupId=" + groupId + ", environment=" + environment + ", localAddress=" + localAddress
            + ", listenPort=" + listenPort + ", systemListenPort=" + systemListenPort + ", dbPath=" + dbPath
            + ", dispatchOnly=" + dispatchOnly + "]";
    }
}
