/*
 * Collects client and node settings, then starts the scheduling client's components in a fixed
 * order. Most setters write straight into the ClientConfig or NodeConfig held by one
 * ClientContextImpl, and a few write into both, so any value init reads must be set before init
 * runs. init can be called directly or, under Spring, triggered by a context refresh once
 * setApplicationContext has wired the job processor factory. A static groupId table is shared by
 * all instances from the same class loader, so only the first init per groupId starts components;
 * an init that fails removes its mark again.
 */
package com.alibaba.dts.client;

import com.alibaba.dts.client.executor.grid.flowcontrol.FlowControlStrategy;
import com.alibaba.dts.client.executor.grid.timer.SystemMonitor;
import com.alibaba.dts.client.executor.job.context.ClientContext;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.processor.FailureJobProcessor;
import com.alibaba.dts.client.executor.job.processor.StopJobProcessor;
import com.alibaba.dts.client.route.RouteRule;
import com.alibaba.dts.client.store.StoreStrategy;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.result.ArmoryResult;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.LoggerCleaner;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.GroupIdUtil;
import com.alibaba.dts.common.util.PathUtil;
import com.alibaba.dts.common.util.RemotingUtil;
import com.alibaba.dts.common.util.StringUtil;
import com.alibaba.dts.shade.com.ali.dpath.DPath;
import com.alibaba.dts.shade.com.google.gson.Gson;
import com.alibaba.dts.shade.com.mashape.unirest.http.HttpResponse;
import com.alibaba.dts.shade.com.mashape.unirest.http.JsonNode;
import com.alibaba.dts.shade.com.mashape.unirest.http.Unirest;
import com.alibaba.edas.schedulerx.SchedulerXLogLevel;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ApplicationEvent;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;

/**
 * schedulerx client
 *
 */
public class SchedulerxClient implements ApplicationContextAware, ApplicationListener, Constants, ClientService {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(SchedulerxClient.class);

    /**
     * Context that owns both configs and most of the components init starts. Each instance has its
     * own context, unlike the static registry below.
     */
    private final ClientContextImpl clientContext = new ClientContextImpl();

    //memory of the same class loader,key:groupId
    private static final ConcurrentHashMap<String, Boolean> clientTable = new ConcurrentHashMap<String, Boolean>();
    /**
     * Guards the check-then-put on the static clientTable, whose values are only ever true, so
     * only the presence of a key matters. Both fields are static, so every instance loaded by this
     * class loader shares one registry keyed by groupId.
     */
    private static Object lock = new Object();

    /**
     * Both log levels are handed to the logger factory only in step 1 of init. Setting either one
     * after init has run does not change logging that is already configured.
     */
    private SchedulerXLogLevel defaultLogLevel = SchedulerXLogLevel.INFO;

    private SchedulerXLogLevel executeLogLevel = SchedulerXLogLevel.WARN;

    /**
     * Created eagerly for the logger path, but init starts it only when the client runs as an
     * agent.
     */
    private LoggerCleaner loggerCleaner = new LoggerCleaner(PathUtil.getLoggerPath());

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Passes the Spring context to the job processor factory and flags Spring mode, the same
        // effect as setSpring(true, context).
        clientContext.getJobProcessorFactory().setApplicationContext(applicationContext);
        clientContext.getClientConfig().setSpring(true);
        logger.warn("[SchedulerxClient]: setApplicationContext over, applicationContext:" + applicationContext);
    }

    /**
     * spring方式-自动触发init方法
     *
     * @param applicationEvent
     */
    @Override
    public void onApplicationEvent(ApplicationEvent applicationEvent) {
        // Only a context refresh may trigger init. Spring can fire a refresh more than once, and a
        // repeat for a groupId that is already marked returns early inside init.
        if (!(applicationEvent instanceof ContextRefreshedEvent)) {
            return;
        }

        //spring
        if (!clientContext.getClientConfig().isAutoInit()) {
            // With autoInit off, the caller has to invoke init itself.
            logger.info("[SchedulerxClient]: do not AutoInit, clientConfig:" + clientContext.getClientConfig());
            return;
        }

        //auto init
        try {
            init();
        } catch (Throwable e) {
            // Any failure, including InitException, is logged and rethrown unchecked, so it
            // propagates out of the event callback instead of ending as only a log entry.
            String info = "[SchedulerxClient]: init error, clientConfig:" + clientContext.getClientConfig();
            logger.error(info, e);
            throw new RuntimeException(info, e);
        }
    }

    /**
     * 初始化接口
     * 1.初始化logger日志配置
     * 2.初始化NodeManager
     * 3.初始化环境
     */
    @Override
    public void init() throws InitException {
        //check isolate
        List<String> isolatedUnits = clientContext.getClientConfig().getIsolatedUnits();
        // The isolation check runs only when at least one isolated unit or site is configured. It
        // asks a remote lookup for this host's unit and site.
        List<String> isolatedSites = clientContext.getClientConfig().getIsolatedSites();
        if (!isolatedUnits.isEmpty() || !isolatedSites.isEmpty()) {
            // Any failure in the lookup, parsing or derivation is only logged, and init then
            // continues as if the host were not isolated.
            try {
                // The local address is the lookup key, so the answer describes this host.
                String ip = RemotingUtil.getLocalAddress();
                String url = "http://api.example/gns/armory/query?ip=" + ip;
                HttpResponse<JsonNode> response = Unirest.get(url).asJson();
                // The JSON body is turned back into a string and mapped onto ArmoryResult with
                // Gson.
                ArmoryResult result = new Gson().fromJson(response.getBody().getObject().toString(), ArmoryResult.class);

                // A failed or empty answer leaves the client unisolated; only a matching unit or
                // site stops init.
                if (!result.isSuccess() || result.getData() == null) {
                    logger.warn("[SchedulerxClient] get armory result failed, ip=" + ip);
                } else {
                    // derive the unit name and site name
                    String unit = result.getData().getUnit();
                    // Drops everything up to and including the first dot: unit "x.y.z" gives
                    // "y.z". A unit without a dot is kept whole, because indexOf returns -1 and
                    // substring(0) is the whole string. The site key then becomes "y.z." plus the
                    // site, for example "y.z.s1".
                    String simpleUnit = unit.substring(unit.indexOf(".") + 1);
                    String site = simpleUnit + "." + result.getData().getSite();

                    // check isolate
                    if (isolatedUnits.contains(simpleUnit) || isolatedSites.contains(site)) {
                        logger.warn("[SchedulerxClient]: init isolated. ip=" + ip + ", unit=" + simpleUnit + ", size=" + site);
                        // This return happens before logging is configured and before the groupId
                        // is marked, so nothing has started and nothing needs undoing.
                        return;
                    }
                }
            }catch (Exception e) {
                logger.error("[SchedulerxClient]: init error, ", e);
            }
        }

        //1.初始化control logger
        SchedulerXLoggerFactory.initLogByLevel(defaultLogLevel.getInformation(), executeLogLevel.getInformation());

        //2.init clientConfig
        clientContext.getClientConfig().init();
        // NodeConfig takes the groupId that ClientConfig holds after its own init. This copy is
        // the key the failure handler below removes from clientTable.
        clientContext.getNodeConfig().setGroupId(clientContext.getClientConfig().getGroupId());
        //check groupId format
        GroupIdUtil.checkGroupId(clientContext.getClientConfig().getGroupId());

        //多个classLoader只能操作一次
        synchronized (lock) {
            // The check and the mark happen under the shared lock, so two instances with the same
            // groupId, even on different threads, cannot both get past this block.
            logger.warn("[SchedulerxClient]: tell initialized, thread:" + Thread.currentThread().getName() + ", groupId:" + clientContext.getClientConfig().getGroupId());
            Boolean init = clientTable.get(clientContext.getClientConfig().getGroupId());
            // If the groupId is already marked, this call becomes a no-op and no component of this
            // instance is started.
            if (null != init) {
                logger.warn("SchedulerxClient has already initialized, thread:" + Thread.currentThread().getName() + ", groupId:" + clientContext.getClientConfig().getGroupId());
                return;
            }
            // Registration happens before any component starts. If a later step throws, the
            // mark is removed below, so a retried init for the groupId starts again.
            clientTable.put(clientContext.getClientConfig().getGroupId(), new Boolean(true));
        }

        // The steps run strictly in this order. The first one that throws skips every later step
        // and goes to the handler below.
        try {
            //3.init node
            clientContext.getNodeServerServiceLocal().init();

            //4.if SchedulerX, init clientConfig,get groupId
            if ("SchedulerX".equals(clientContext.getClientConfig().getEnvironment())) {
                //if isDevelopEnv, use http
                if (clientContext.getClientConfig().getInnerDebug() == 1) {
                    // Only innerDebug equal to exactly 1 selects plain HTTP for the HTTP service;
                    // any other value selects HTTPS.
                    clientContext.getHttpService().setUseHttps(false);
                } else {
                    clientContext.getHttpService().setUseHttps(true);
                }

                //get groupId
                if (StringUtil.isEmpty(clientContext.getClientConfig().getGroupId())) {
                    // Runs only when no groupId was set. It fetches one remotely and stores it in
                    // ClientConfig, so every later step that reads ClientConfig sees the fetched
                    // value. Blank inputs or a failed lookup throw InitException.
                    initGroupId(clientContext.getClientConfig().getServiceGroup(), clientContext.getClientConfig().getRegionName(), clientContext.getClientConfig().getServiceGroupId());
                }
            }

            //5.init store
            clientContext.getStore().init();

            //6.init systemMonitor
            new SystemMonitor().init();

            //7.init compensationTimer
            clientContext.getCompensationTimer().init();

            //8.init cleanHistoryLog
            clientContext.getLogCleaner().init();

            //9.init zookeeper
            clientContext.getZookeeper().init();

            //10.init securityCheck
            if ("SchedulerX".equals(clientContext.getClientConfig().getEnvironment())) {
                // The security check starts only in the SchedulerX environment, the same condition
                // that governs HTTPS and the groupId lookup in step 4.
                clientContext.getSecurityCheck().init();
            }

            //11.init FlowControlChain
            clientContext.getFlowControlChain().init();

            //12.init HealthCheck
            clientContext.getHealthChecker().init();

            //13.init clientRemoting,with port
            clientContext.getClientRemoting().init();

            //14.init nodeRemoting,with port
            clientContext.getNodeRemoting().init();

            //15.注册处理jobType的处理器
            if (!clientContext.getClientConfig().isAgent()) {
                // Agent mode and job processors exclude each other here: a non-agent registers the
                // job type processors, while an agent starts the history logger cleaner instead.
                clientContext.getJobProcessorFactory().init();
            }

            if (clientContext.getClientConfig().isAgent()) {
                loggerCleaner.init();
            }

            // init grid dispatcher
            clientContext.getGridTaskSender().init();

            // init grid job manager
            clientContext.getGridJobManager().init();

            //dpath listener
            String env = clientContext.getClientConfig().getEnvironment();
            // The blue-green routing listener is registered only when enabled and only outside the
            // SchedulerX and PrivateCloud environments. A null environment also counts as outside,
            // since equals on a constant returns false for null.
            if (!"SchedulerX".equals(env) && !"PrivateCloud".equals(env)) {
                if (clientContext.getClientConfig().isEnableBlueGreenDeploy()) {
                    DPath.registerRouterRuleListener(new DPathListener(clientContext));
                }
            }

            // These logs are reached only when every step has succeeded; the groupId then stays
            // marked in clientTable.
            logger.warn("[SchedulerxClient]: init over");
            logger.warn("[SchedulerxClient]: ClientConfig:" + clientContext.getClientConfig().toString());
            logger.warn("[SchedulerxClient]: NodeConfig:" + clientContext.getNodeConfig());
        } catch (Throwable e) {
            // the node config still holds the groupId marked above; a fetched one reaches ClientConfig only
            clientTable.remove(clientContext.getNodeConfig().getGroupId());
            // Rethrows the original Throwable unchanged, so the declared InitException or an
            // unchecked error reaches the caller as it was thrown.
            throw e;
        }
    }

    //init groupId
    @Override
    public void initGroupId(String serviceGroup, String regionName, String serviceGroupId) throws InitException {
        // All inputs are validated before any network call. serviceGroupId is checked first, so a
        // call that is missing everything reports that one.
        if (StringUtil.isBlank(serviceGroupId)) {
            throw new InitException("[InitGroupId]: serviceGroupId  is null!");
        }
        if (StringUtil.isBlank(serviceGroup) || StringUtil.isBlank(regionName)) {
            throw new InitException("[InitGroupId]: serviceGroup or regionName is null!");
        }
        if (StringUtil.isBlank(serviceGroup) || StringUtil.isBlank(regionName)) {
            throw new InitException("[InitGroupId]: serviceGroup or regionName is null!");
        }
        // The lookup uses the configured domain name, which setDomainName leaves untouched for
        // blank or "default" input.
        Result<String> result = clientContext.getHttpService().acquireGroupID(clientContext.getClientConfig().getDomainName(), serviceGroupId, regionName);
        // A null result code, a non-SUCCESS code and empty data each end in InitException. Only
        // non-empty data is stored.
        if (result.getResultCode() == null) {
            throw new InitException("[InitGroupId]: get groupid error, return null!");
        }
        if (result.getResultCode() != ResultCode.SUCCESS) {
            throw new InitException("[InitGroupId]: get groupid error," + result.getResultCode().getInformation());
        }
        if (StringUtil.isEmpty(result.getData())) {
            throw new InitException("[InitGroupId]: get groupid error," + result.getResultCode().getInformation());
        }
        clientContext.getClientConfig().setGroupId(result.getData());
    }

    //get clientContext
    @Override
    public ClientContext getClientContext() {
        // Returns the live context itself, so changes made through it affect this client directly.
        return clientContext;
    }

    /**
     * 如果同一个JVM中多个实例，一定要设置
     * true，每次使用一个新的实例
     *
     * @param newInstance
     */
    @Override
    public void setNewInstance(boolean newInstance) {
        clientContext.getClientConfig().setNewInstance(newInstance);
    }

    /**
     * 是否需要spring处理
     *
     * @param isSpring
     * @param applicationContext
     */
    public void setSpring(boolean isSpring, ApplicationContext applicationContext) {
        // The application context is passed on only when isSpring is true. With false, only the
        // flag changes and the factory is not touched.
        clientContext.getClientConfig().setSpring(isSpring);
        if (isSpring) {
            clientContext.getJobProcessorFactory().setApplicationContext(applicationContext);
        }
    }

    /**
     * Takes effect only outside SchedulerX and PrivateCloud, where init registers the DPath
     * listener when this flag is true.
     */
    public void setEnableBlueGreenDeploy(boolean enableBlueGreenDeploy) {
        clientContext.getClientConfig().setEnableBlueGreenDeploy(enableBlueGreenDeploy);
    }

    /**
     * 设置remoting线程数
     *
     * @param remotingThreads
     */
    @Override
    public void setRemotingThreads(int remotingThreads) {
        // The thread count is written to both ClientConfig and NodeConfig.
        clientContext.getClientConfig().setRemotingThreads(remotingThreads);
        clientContext.getNodeConfig().setRemotingThreads(remotingThreads);
    }

    /**
     * 心跳时间间隔
     *
     * @param heartBeatIntervalTime
     */
    @Override
    public void setHeartBeatIntervalTime(long heartBeatIntervalTime) {
        clientContext.getClientConfig().setHeartBeatIntervalTime(heartBeatIntervalTime);
    }

    /**
     * 连接超时时间
     *
     * @param connectionTimeout
     */
    @Override
    public void setConnectionTimeout(long connectionTimeout) {
        clientContext.getClientConfig().setConnectionTimeout(connectionTimeout);
    }

    /**
     * [需要设置] 应用分组id
     *
     * @param groupId
     */
    @Override
    public void setGroupId(String groupId) {
        // Written to both configs, although init later copies ClientConfig's groupId over
        // NodeConfig's anyway.
        clientContext.getClientConfig().setGroupId(groupId);
        clientContext.getNodeConfig().setGroupId(groupId);
    }

    /**
     * [需要设置] zkhosts
     *
     * @param zkHosts 172.17.0.104:2181,172.17.0.105:2181,172.17.0.106:2181
     */
    @Override
    public void setZkHosts(String zkHosts) {
        clientContext.getClientConfig().setZkHosts(zkHosts);
    }

    /**
     * [需要设置] 命名空间
     *
     * @param namespace
     */
    @Override
    public void setNamespace(String namespace) {
        clientContext.getClientConfig().setNamespace(namespace);
    }

    /**
     * zk超时时间
     *
     * @param zkSessionTimeout
     */
    @Override
    public void setZkSessionTimeout(int zkSessionTimeout) {
        clientContext.getClientConfig().setZkSessionTimeout(zkSessionTimeout);
    }

    /**
     * 连接超时时间
     *
     * @param zkConnectionTimeout
     */
    @Override
    public void setZkConnectionTimeout(int zkConnectionTimeout) {
        clientContext.getClientConfig().setZkConnectionTimeout(zkConnectionTimeout);
    }

    /**
     * 设置发送queue大小
     *
     * @param queueSize
     */
    @Override
    public void setQueueSize(int queueSize) {
        clientContext.getClientConfig().setQueueSize(queueSize);
    }

    /**
     * 并发消费目标机器线程数
     *
     * @param consumerThreads
     */
    @Override
    public void setConsumerThreads(int consumerThreads) {
        clientContext.getClientConfig().setConsumerThreads(consumerThreads);
    }

    /**
     * 特殊topic消费目标机器线程数
     *
     * @param consumerThreadsMap
     */
    @Override
    public void setConsumerThreadsMap(Map<String, Integer> consumerThreadsMap) {
        clientContext.getClientConfig().setConsumerThreadsMap(consumerThreadsMap);
    }

    /**
     * 消费者每次获取数据的大小
     *
     * @param pageSize pageSize <= 0, set default 1000
     */
    @Override
    public void setPageSize(int pageSize) {
        // Non-positive sizes fall back to 1000, so setPageSize(0) and setPageSize(-5) both store
        // 1000. The same value also becomes the NodeConfig task insert batch size.
        if (pageSize <= 0) {
            pageSize = 1000;
        }

        clientContext.getClientConfig().setPageSize(pageSize);
        clientContext.getNodeConfig().setTaskInsertBatchSize(pageSize);
    }

    /**
     * 特殊topic消费者大小
     *
     * @param pageSizeMap
     */
    @Override
    public void setPageSizeMap(Map<String, Integer> pageSizeMap) {
        clientContext.getClientConfig().setPageSizeMap(pageSizeMap);
    }

    /**
     * [阿里云环境设置]
     *
     * @param accessKey
     */
    @Override
    public void setAccessKey(String accessKey) {
        clientContext.getClientConfig().setAccessKey(accessKey);
    }

    /**
     * [阿里云环境设置]
     *
     * @param secretKey
     */
    @Override
    public void setSecretKey(String secretKey) {
        clientContext.getClientConfig().setSecretKey(secretKey);
    }

    /*
     * 立即执行类型任务或workflow实例崩溃后是否自动重试
     *
     * @param crashRetry
     */
    @Override
    public void setCrashRetry(boolean crashRetry) {
        clientContext.getClientConfig().setCrashRetry(crashRetry);
    }

    /*
     * 自动更新zkHosts
     *
     * @param zkHostsAutoChange
     */
    @Override
    public void setZkHostsAutoChange(boolean zkHostsAutoChange) {
        clientContext.getClientConfig().setZkHostsAutoChange(zkHostsAutoChange);
    }

    /**
     * 设置拉取到所有任务以后Sleep的时间
     *
     * @param pullTaskListOverSleepTime
     */
    @Override
    public void setPullTaskListOverSleepTime(long pullTaskListOverSleepTime) {
        clientContext.getClientConfig().setPullTaskListOverSleepTime(pullTaskListOverSleepTime);
    }

    /**
     * 设置任务执行失败时的处理逻辑，目前自动补偿重试Loop，手动重试Loop，手动重试Map，执行失败自动结束任务
     *
     * @param failureJobProcessorMap
     */
    @Override
    public void setFailureJobProcessorMap(Map<String, FailureJobProcessor> failureJobProcessorMap) {
        clientContext.getClientConfig().setFailureJobProcessorMap(failureJobProcessorMap);
    }

    /**
     * 设置日志设置
     *
     * @param finishLog
     */
    @Override
    public void setFinishLog(boolean finishLog) {
        clientContext.getClientConfig().setFinishLog(finishLog);
    }

    /**
     * 设置任务结束的处理逻辑
     *
     * @param stopJobProcessor
     */
    @Override
    public void setStopJobProcessor(StopJobProcessor stopJobProcessor) {
        clientContext.getClientConfig().setStopJobProcessor(stopJobProcessor);
    }

    /**
     * 任务执行模式
     * true,每次执行new一个对象，适用于传统的task模式
     * false,每次执行通过单例模式调用，适用于spring bean的模式
     *
     * @param isEveryTimeNew
     */
    @Override
    public void setEveryTimeNew(boolean isEveryTimeNew) {
        clientContext.getClientConfig().setEveryTimeNew(isEveryTimeNew);
    }

    /**
     * 环境设置 public daily
     *
     * @param environment
     */
    @Override
    public void setEnvironment(String environment) {
        // Written to both configs. init compares ClientConfig's value with "SchedulerX" and
        // "PrivateCloud" to choose HTTPS, the groupId lookup, the security check and the
        // blue-green listener.
        clientContext.getClientConfig().setEnvironment(environment);
        clientContext.getNodeConfig().setEnvironment(environment);
    }

    /**
     * [需要设置] 用户自定义groupTitle
     *
     * @param serviceGroup
     */
    @Override
    public void setServiceGroup(String serviceGroup) {
        clientContext.getClientConfig().setServiceGroup(serviceGroup);
    }

    /**
     * [需要设置] 用户AppId
     *
     * @param serviceGroupId
     */
    @Override
    public void setServiceGroupId(String serviceGroupId) {
        clientContext.getClientConfig().setServiceGroupId(serviceGroupId);
    }

    /**
     * [需要设置] 设置环境regionName CN-BEIJING
     *
     * @param regionName
     */
    @Override
    public void setRegionName(String regionName) {
        clientContext.getClientConfig().setRegionName(regionName);
    }

    /**
     * 只有在putao环境下才能设置为1
     *
     * @param innerDebug
     */
    @Override
    public void setInnerDebug(int innerDebug) {
        // init compares this with 1 in step 4; only exactly 1 turns HTTPS off.
        clientContext.getClientConfig().setInnerDebug(innerDebug);
    }

    public void setNewVersion(boolean newVersion) {
        clientContext.getClientConfig().setNewVersion(newVersion);
    }

    @Override
    public void setDomainName(String domainName) {
        //if blank or default, return
        if (StringUtil.isBlank(domainName) || "default".equals(domainName)) {
            // Blank input or "default" leaves the configured domain name as it was, so the groupId
            // lookup keeps using the earlier value.
            return;
        }
        clientContext.getClientConfig().setDomainName(domainName);
    }

    @Override
    public void setAutoInit(boolean autoInit) {
        // Read only by onApplicationEvent; a direct call to init ignores it.
        clientContext.getClientConfig().setAutoInit(autoInit);
    }

    @Override
    public ClassLoader getCustomerClassLoader() {
        // The class loader is held by the proxy service, not by either config.
        return clientContext.getProxyService().getCustomerClassLoader();
    }

    @Override
    public void setCustomerClassLoader(ClassLoader customerClassLoader) {
        clientContext.getProxyService().setCustomerClassLoader(customerClassLoader);
    }

    @Override
    public SchedulerXLogLevel getDefaultLogLevel() {
        return defaultLogLevel;
    }

    @Override
    public void setDefaultLogLevel(SchedulerXLogLevel defaultLogLevel) {
        this.defaultLogLevel = defaultLogLevel;
    }

    @Override
    public SchedulerXLogLevel getExecuteLogLevel() {
        return executeLogLevel;
    }

    @Override
    public void setExecuteLogLevel(SchedulerXLogLevel executeLogLevel) {
        this.executeLogLevel = executeLogLevel;
    }

    public void setMaxBodySize(long maxBodySize) {
        clientContext.getClientConfig().setMaxBodySize(maxBodySize);
    }

    /**
     * current listening port to the remote clients
     */
    public void setListenPort(int listenerPort) {
        clientContext.getNodeConfig().setListenPort(listenerPort);
    }

    /**
     * current listening port to the local system
     */
    public void setSystemListenPort(int systemListenPort) {
        clientContext.getNodeConfig().setSystemListenPort(systemListenPort);
    }

    /**
     * current local address
     */
    public void setLocalAddress(String localAddress) {
        clientContext.getNodeConfig().setLocalAddress(localAddress);
    }

    public void setConnectTimeout(long connectTimeout) {
        clientContext.getNodeConfig().setConnectTimeout(connectTimeout);
    }

    public void setHeartbeatInterval(long heartbeatInterval) {
        clientContext.getNodeConfig().setHeartbeatInterval(heartbeatInterval);
    }

    public void setDbPath(String dbPath) {
        clientContext.getNodeConfig().setDbPath(dbPath);
    }

    public void setReceiveBufferSize(int bufferSize) {
        // Non-positive sizes are ignored, so the earlier NodeConfig value stays.
        if (bufferSize > 0) {
            clientContext.getNodeConfig().setReceiveBufferSize(bufferSize);
        }
    }

    public void setRouteMap(Map<String, RouteRule> routeMap) {
        clientContext.getNodeConfig().setRouteMap(routeMap);
    }

    public boolean isDispatchOnly() {
        return clientContext.getNodeConfig().isDispatchOnly();
    }

    public void setDispatchOnly(boolean dispatchOnly) {
        clientContext.getNodeConfig().setDispatchOnly(dispatchOnly);
    }

    public void setFlowControlStrategy(FlowControlStrategy flowControlStrategy) {
        clientContext.getNodeConfig().setFlowControlStrategy(flowControlStrategy);
    }

    public void setStoreStrategy(StoreStrategy storeStrategy) {
        clientContext.getNodeConfig().setStoreStrategy(storeStrategy);
    }

    public boolean isEnableRedispatch() {
        return clientContext.getNodeConfig().isEnableRedispatch();
    }

    public void setEnableRedispatch(boolean enableRedispatch) {
        clientContext.getNodeConfig().setEnableRedispatch(enableRedispatch);
    }

    public void setFlowControlStrategyMap(Map<String, FlowControlStrategy> flowControlStrategyMap) {
        clientContext.getNodeConfig().setFlowControlStrategyMap(flowControlStrategyMap);
    }

    public void setEnableIsolateEnvSupport(boolean enableIsolateEnvSupport) {
        clientContext.getClientConfig().setEnableIsolateEnvSupport(enableIsolateEnvSupport);
    }

    public void setRouteQueueSize(int routeQueueSize) {
        // Non-positive queue sizes are ignored. All three queue setters share this rule, while the
        // thread count setters below pass any value through.
        if (routeQueueSize <= 0) {
            return;
        }
        // Writes straight into the send manager of the grid task sender, not into a config object.
        clientContext.getGridTaskSender().getSendManager().setRouteQueueSize(routeQueueSize);
    }

    public void setMergeQueueSize(int mergeQueueSize) {
        if (mergeQueueSize <= 0) {
            return;
        }
        clientContext.getGridTaskSender().getSendManager().setMergeQueueSize(mergeQueueSize);
    }

    public void setSendQueueSize(int sendQueueSize) {
        if (sendQueueSize <= 0) {
            return;
        }
        clientContext.getGridTaskSender().getSendManager().setSendQueueSize(sendQueueSize);
    }

    public void setRouteThreadCount(int routeThreadCount) {
        clientContext.getGridTaskSender().getSendManager().setRouteThreadCount(routeThreadCount);
    }

    public void setMergeThreadCount(int mergeThreadCount) {
        clientContext.getGridTaskSender().getSendManager().setMergeThreadCount(mergeThreadCount);
    }

    public void setSendThreadCount(int sendThreadCount) {
        clientContext.getGridTaskSender().getSendManager().setSendThreadCount(sendThreadCount);
    }

    public void setIsolatedUnits(List<String> units) {
        // Read at the very start of init; a non-empty list of units or sites turns on the remote
        // isolation lookup.
        clientContext.getClientConfig().setIsolatedUnits(units);
    }

    public void setIsolatedSites(List<String> sites) {
        // Sites are matched against the unit suffix, a dot and the site name, as built in init,
        // for example "y.z.s1".
        clientContext.getClientConfig().setIsolatedSites(sites);
    }

    /**
     * 测试代码
     *
     * @param args
     */
    public static void main(String[] args) {
    }
}
