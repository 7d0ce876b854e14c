/*
 * Keeps the process-wide routing rules that map hosts to environments and answers lookups against
 * them. Loading the class reads the group from the dpath.group system property, then subscribes to
 * the global config, then to this app's config. Each subscription fetches the current text once
 * and registers a listener. Those listeners rebuild RuleData and call notifyRule, which pushes the
 * rules as JSON to every registered DPathRuleListener. Subscription changes are serialized on the
 * class monitor, and resetConfigGroup moves every subscription to a new group.
 */
package com.alibaba.dts.shade.com.ali.dpath;

import com.alibaba.dts.shade.com.ali.dpath.util.DPathLogger;
import com.alibaba.dts.shade.com.ali.dpath.util.HostUtil;
import com.alibaba.dts.shade.com.ali.dpath.util.StringUtil;
import com.alibaba.dts.shade.com.taobao.diamond.client.Diamond;
import com.alibaba.dts.shade.com.taobao.middleware.logger.Logger;
import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DPath {
    /**
     * 全局配置 dataId
     **/
    private static String DPATH_GLOBAL_ENV_RULE_DATA_ID = "com.alibaba.dts.shade.com.ali.dpath.global";

    /**
     * 应用配置 dataId 前缀，后接 appName
     **/
    private static String DPATH_APP_ENV_RULE_DATA_ID = "com.alibaba.dts.shade.com.ali.dpath.app.";

    /**
     * 当前应用的配置group
     **/
    private static volatile String GROUP = "DEFAULT_GROUP";

    /**
     * 当前应用的名字
     **/
    public static String APPNAME = "unknown";

    private static Logger logger = DPathLogger.logger();

    /**
     * Guarded by its own monitor both when registering and when notifying.
     */
    private static final List<DPathRuleListener> ruleListeners = new ArrayList<DPathRuleListener>();

    /**
     * Keyed by group. It is only touched during class initialization and inside the synchronized
     * resetConfigGroup.
     */
    private static Map<String, DistinctGlobalManagerListener> globalManagerListenerHashMap = new HashMap<String, DistinctGlobalManagerListener>();

    /**
     * Holds one listener per app name. An entry here is what makes observeAppRuleConfig skip a
     * repeat subscription.
     */
    private static Map<String, DistinctAppRuleManagerListener> appRuleManagerListenerMap = new ConcurrentHashMap<String, DistinctAppRuleManagerListener>();

    /**
     * Records whether the last config pushed for APPNAME parsed to a rule;
     * DistinctAppRuleManagerListener sets it.
     */
    private static AtomicBoolean appConfigExistFlag = new AtomicBoolean(false);

    static {
        // GROUP must be settled before the subscriptions below, because both of them register
        // under the current GROUP.
        String tempGroup = (String) System.getProperties().get("dpath.group");
        if (tempGroup != null && !tempGroup.isEmpty()) {
            GROUP = tempGroup;
        }

        observeGlobalRuleConfig();

        APPNAME = HostUtil.getAppName();

        subscribeAppRule(APPNAME);
    }

    public static synchronized void resetConfigGroup(String group) {
        // If the group is unchanged, nothing is torn down or fetched again.
        if (GROUP.equals(group)) {
            return;
        }

        String oldGroup = GROUP;
        GROUP = group;
        // 移除该group所有订阅信息
        DistinctGlobalManagerListener globalManagerListener = globalManagerListenerHashMap.remove(oldGroup);
        if (globalManagerListener != null) {
            Diamond.removeListener(DPATH_GLOBAL_ENV_RULE_DATA_ID, oldGroup, globalManagerListener);
        }

        // 记录所有的应用信息
        Set<String> appNameSet = new HashSet<String>(appRuleManagerListenerMap.keySet());

        // 移除该group所有的app订阅信息
        for (Map.Entry<String, DistinctAppRuleManagerListener> entry : appRuleManagerListenerMap.entrySet()) {
            String app = entry.getKey();
            DistinctAppRuleManagerListener listener = entry.getValue();
            // Each listener is removed under the group that was in effect when it was subscribed.
            String appGroup = listener.getGroup();
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + app;

            Diamond.removeListener(appRuleDataId, appGroup, listener);
        }
        appRuleManagerListenerMap.clear();

        // Dropping the snapshot makes the next getRuleData build an empty one with enable false,
        // until configs for the new group are applied.
        RuleData.setRuleData(null);

        observeGlobalRuleConfig();

        // 重新订阅所有配置
        for (String app : appNameSet) {
            observeAppRuleConfig(app);
        }
    }

    public static synchronized void subscribeAppRule(String appName) {
        if (appName == null || appName.isEmpty()) {
            throw new IllegalArgumentException("appName can't be null");
        }

        observeAppRuleConfig(appName);
    }

    public static synchronized void unSubscribeAppRule(String appName) {
        if (appName == null || appName.isEmpty()) {
            throw new IllegalArgumentException("appName can't be null");
        }

        DistinctAppRuleManagerListener listener = appRuleManagerListenerMap.remove(appName);
        if (listener != null) {
            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + appName;
            String appGroup = listener.getGroup();

            Diamond.removeListener(appRuleDataId, appGroup, listener);
            // Passing null makes the listener store an empty rule for this app. Its envs then drop
            // out of the rebuilt maps, and rule listeners are notified.
            listener.receiveConfigInfo(null);
        }
    }

    private static void observeAppRuleConfig(String appName) {
        try {
            // 防重
            DistinctAppRuleManagerListener existingListener = appRuleManagerListenerMap.get(appName);
            // An app that is already subscribed, under any group, is left as it is.
            if (existingListener != null) {
                return;
            }

            DistinctAppRuleManagerListener distinctManagerListener = new DistinctAppRuleManagerListener(appName, GROUP);

            String appRuleDataId = DPATH_APP_ENV_RULE_DATA_ID + appName;

            try {
                // The first fetch waits up to 10000 ms and is applied before the listener is
                // registered. A failed fetch is only logged, and the listener is still added so
                // later pushes arrive.
                String rawConfig = Diamond.getConfig(appRuleDataId, GROUP, 10000L);
                distinctManagerListener.receiveConfigInfo(rawConfig);
            } catch (Throwable throwable) {
                logger.error("DPath", "", "Subscribe dpath config failed.", throwable);
                // never exception
            }
            Diamond.addListener(appRuleDataId, GROUP, distinctManagerListener);
            // The entry is recorded only after addListener succeeds. If an earlier step throws,
            // the outer catch logs it and the app stays unsubscribed, so a later call can retry.
            appRuleManagerListenerMap.put(appName, distinctManagerListener);
        } catch (Throwable t) {
            logger.error("DPath", "", "Subscribe dpath AppRuleConfig failed.", t);
        }
    }

    private static void observeGlobalRuleConfig() {
        try {
            DistinctGlobalManagerListener distinctManagerListener = new DistinctGlobalManagerListener();

            try {
                String rawConfig = Diamond.getConfig(DPATH_GLOBAL_ENV_RULE_DATA_ID, GROUP, 10000L);
                distinctManagerListener.receiveConfigInfo(rawConfig);
            } catch (Throwable throwable) {
                logger.error("DPath", "", "Subscribe dpath config failed.", throwable);
                // never exception
            }
            Diamond.addListener(DPATH_GLOBAL_ENV_RULE_DATA_ID, GROUP, distinctManagerListener);

            // Kept so that resetConfigGroup can unregister it from this group.
            globalManagerListenerHashMap.put(GROUP, distinctManagerListener);
        } catch (Throwable t) {
            logger.error("DPath", "", "Subscribe dpath config failed.", t);
        }
    }

    static void notifyRule() {
        synchronized (ruleListeners) {
            for (DPathRuleListener listener : ruleListeners) {
                try {
                    // Each listener gets a fresh serialization of the current snapshot, and one
                    // failing listener does not stop the rest.
                    listener.onChanged(JSON.toJSONString(RuleData.getRuleData()));
                } catch (Throwable t) {
                    logger.error("DPath", "", "Notify dpath rule listener failed.", t);
                }
            }
        }
    }

    public static boolean isEnable() {
        // getRuleData never returns null. This is therefore false until a global config turns
        // enable on and at least one ip, machine group, env-app or failover mapping exists.
        return RuleData.getRuleData().isEnable() && !RuleData.getRuleData().isEmpty();
    }

    public static String getLocalEnv() {
        return envOf(HostUtil.getNodeGroup(), HostUtil.getIp());
    }

    public static String getTargetEnv(String envInContext) {
        if (envInContext != null) {
            return envInContext;
        }

        return getLocalEnv();
    }

    /**
     * A null env falls back to the local host's env, and an env with no entry yields false.
     */
    public static Boolean getMsgFilterEnable(String env) {
        if (env != null) {
            return RuleData.getRuleData().env2MsgFilterEnable.containsKey(env)
                   && RuleData.getRuleData().env2MsgFilterEnable.get(env);
        } else {
            return getMsgFilterEnable(getLocalEnv());
        }
    }

    public static boolean envContainsApp(String env, String app) {
        List<String> apps = RuleData.getRuleData().env2Apps.get(env);
        return apps != null && apps.contains(app);
    }

    /**
     * Only a stored value equal to FAILOVER_ERROR returns it. A missing env or any other number
     * gives FAILOVER_BASE.
     */
    public static int getFailoverPolicy(String env) {
        Integer failoverPolicy = RuleData.getRuleData().env2FailoverPolicy.get(env);

        if (failoverPolicy != null && failoverPolicy == DPathConstants.FAILOVER_ERROR) {
            return DPathConstants.FAILOVER_ERROR;
        }

        return DPathConstants.FAILOVER_BASE;
    }

    public static void registerRouterRuleListener(DPathRuleListener listener) {
        synchronized (ruleListeners) {
            ruleListeners.add(listener);
            // Notifies every registered listener with the current rules, not only the new one. The
            // nested lock on ruleListeners is reentrant.
            notifyRule();
        }
    }

    /**
     * The ip mapping wins over the machine group. For example, an ip mapped to env A on a host
     * whose group maps to env B yields A. If neither matches, the result is BASE_ENV, which is
     * also returned for an empty snapshot.
     */
    public static String envOf(String machineGroup, String ip) {
        RuleData ruleData = RuleData.getRuleData();

        if (ruleData == null || ruleData.isEmpty()) {
            return DPathConstants.BASE_ENV;
        }
        String env = null;

        if (!StringUtil.isEmpty(ip)) {
            env = ruleData.ip2Env.get(ip);
        }

        if (env == null && !StringUtil.isEmpty(machineGroup)) {
            env = ruleData.machineGroup2Env.get(machineGroup);
        }

        if (env == null) {
            env = DPathConstants.BASE_ENV;
        }
        return env;
    }

    public static boolean isLocalAppConfigExist() {
        return appConfigExistFlag.get();
    }

    public static void setLocalAppConfigExistFlag(boolean flag) {
        // Switches only when the value differs, so the outcome is the same as a plain set.
        appConfigExistFlag.compareAndSet(!flag, flag);
    }

}
