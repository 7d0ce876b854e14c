/*
 * Builds one instance of each client part in its field initializers and hands this context to the
 * parts that take one. Each getter returns the same final instance for the context's whole life.
 * Construction only creates the parts: CompensationTimer and HealthChecker, for example, start
 * their timers only when their init is called.
 */
package com.alibaba.dts.client.executor.job.context;

import com.alibaba.dts.client.config.ClientConfig;
import com.alibaba.dts.client.config.NodeConfig;
import com.alibaba.dts.client.executor.Executor;
import com.alibaba.dts.client.executor.grid.GridJobManager;
import com.alibaba.dts.client.executor.grid.GridTaskSender;
import com.alibaba.dts.client.executor.grid.flowcontrol.FlowControlChain;
import com.alibaba.dts.client.executor.grid.timer.CompensationTimer;
import com.alibaba.dts.client.executor.grid.timer.HealthChecker;
import com.alibaba.dts.client.executor.job.factory.JobProcessorFactory;
import com.alibaba.dts.client.remoting.ClientRemoting;
import com.alibaba.dts.client.remoting.NodeRemoting;
import com.alibaba.dts.client.security.SecurityCheck;
import com.alibaba.dts.client.service.HttpService;
import com.alibaba.dts.client.service.NodeServerServiceLocal;
import com.alibaba.dts.client.service.ProxyService;
import com.alibaba.dts.client.store.Store;
import com.alibaba.dts.client.zookeeper.Zookeeper;
import com.alibaba.dts.common.logger.LoggerCleaner;
import com.alibaba.dts.common.util.IdWorker;
import com.alibaba.dts.common.util.PathUtil;

/**
 * Creates and holds every part of one scheduling client; each part finds the others through it.
 */
public class ClientContextImpl implements ClientContext {

    private final ClientConfig clientConfig = new ClientConfig();

    private final NodeConfig nodeConfig = new NodeConfig();

    private final ProxyService proxyService = new ProxyService();

    private final IdWorker idWorker = new IdWorker();

    /**
     * The logger path is read once, when the context is created.
     */
    private final LoggerCleaner logCleaner = new LoggerCleaner(PathUtil.getLoggerPath());

    private final HttpService httpService = new HttpService();

    /**
     * Fields initialize in declaration order while this is still being built. A part that calls a
     * getter in its own constructor gets null for any part declared after it; Zookeeper here, for
     * example, would see a null store.
     */
    private final Zookeeper zookeeper = new Zookeeper(this);

    private final SecurityCheck securityCheck = new SecurityCheck(this);

    private final Store store = new Store(this);

    private final Executor executor = new Executor(this);

    private final JobProcessorFactory jobProcessorFactory = new JobProcessorFactory(this);

    private final ClientRemoting clientRemoting = new ClientRemoting(this);

    private final NodeRemoting nodeRemoting = new NodeRemoting(this);

    private final NodeServerServiceLocal nodeServerServiceLocal = new NodeServerServiceLocal(this);

    private final GridTaskSender gridTaskSender = new GridTaskSender(this);

    private final GridJobManager gridJobManager = new GridJobManager();

    private final FlowControlChain flowControlChain = new FlowControlChain(this);

    /**
     * Its constructor only keeps the context; the minute-by-minute resending starts only after
     * init.
     */
    private final CompensationTimer compensationTimer = new CompensationTimer(this);

    /**
     * Also inert until init. It then closes and re-inits this same Zookeeper instance rather than
     * replacing it, so getZookeeper keeps returning one object.
     */
    private final HealthChecker healthChecker = new HealthChecker(this);

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public NodeConfig getNodeConfig() {
        return nodeConfig;
    }

    public ProxyService getProxyService() {
        return proxyService;
    }

    public IdWorker getIdWorker() {
        return idWorker;
    }

    public LoggerCleaner getLogCleaner() {
        return logCleaner;
    }

    public HttpService getHttpService() {
        return httpService;
    }

    public Zookeeper getZookeeper() {
        return zookeeper;
    }

    public SecurityCheck getSecurityCheck() {
        return securityCheck;
    }

    /**
     * CompensationTimer reads and stamps task snapshots through this store's DAO.
     */
    public Store getStore() {
        return store;
    }

    public Executor getExecutor() {
        return executor;
    }

    public JobProcessorFactory getJobProcessorFactory() {
        return jobProcessorFactory;
    }

    public ClientRemoting getClientRemoting() {
        return clientRemoting;
    }

    /**
     * SendManager uses it for the local node stamped on routed tasks and for each target node's
     * service.
     */
    public NodeRemoting getNodeRemoting() {
        return nodeRemoting;
    }

    public NodeServerServiceLocal getNodeServerServiceLocal() {
        return nodeServerServiceLocal;
    }

    public GridTaskSender getGridTaskSender() {
        return gridTaskSender;
    }

    /**
     * CompensationTimer walks the job contexts of this manager on each run.
     */
    public GridJobManager getGridJobManager() {
        return gridJobManager;
    }

    public FlowControlChain getFlowControlChain() {
        return flowControlChain;
    }

    public CompensationTimer getCompensationTimer() {
        return compensationTimer;
    }

    public HealthChecker getHealthChecker() {
        return healthChecker;
    }
}
