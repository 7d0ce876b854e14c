/*
 * Holds the merged routing snapshot: maps from ip and machine group to env, and from env to apps,
 * failover policy and message-filter flag, plus the global enable flag. The latest AppRule of
 * every app is kept in a static map. replaceAppRule builds a whole new snapshot from all of them
 * and publishes it by swapping the volatile reference, so the instance readers obtain is fully
 * built. The global listener changes only the enable flag, on the current instance.
 */
package com.alibaba.dts.shade.com.ali.dpath;

import com.alibaba.dts.shade.com.ali.dpath.rule.AppEnvRule;
import com.alibaba.dts.shade.com.ali.dpath.rule.AppRule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RuleData {
    /**
     * Volatile so that a snapshot published by setRuleData is visible to readers that take no
     * lock.
     */
    private static volatile RuleData ruleData = null;

    /**
     * Accumulates the latest rule of every app across rebuilds. Each rebuild merges the whole map,
     * not only the app that changed.
     */
    private static Map<String, AppRule> appRuleMap = new ConcurrentHashMap<String, AppRule>();

    /**
     * DPath passes null when the group is reset, so the next getRuleData creates a fresh empty
     * snapshot.
     */
    static void setRuleData(RuleData ruleData) {
        synchronized (RuleData.class) {
            RuleData.ruleData = ruleData;
        }
    }
    
    /**
     * Double-checked creation: the volatile read avoids locking once a snapshot exists, and the
     * recheck under the lock prevents two threads from both creating one.
     */
    public static RuleData getRuleData() {
        if(ruleData == null) {
            synchronized (RuleData.class) {
                if (ruleData == null) {
                    ruleData = new RuleData();
                }
            }
        }
        
        return ruleData;
    }

    /**
     * env2MsgFilterEnable is not consulted, so message-filter flags alone leave the snapshot
     * counted as empty.
     */
    public boolean isEmpty() {
        return ip2Env.isEmpty() && machineGroup2Env.isEmpty() && env2Apps.isEmpty() && env2FailoverPolicy.isEmpty();
    }

    // 是否开启流量无污染功能
    private boolean enable = false;

    // 映射规则：Ip->Env
    public Map<String, String> ip2Env = new ConcurrentHashMap<String, String>();
    // 映射规则：MachineGroup->Env
    public Map<String, String> machineGroup2Env = new ConcurrentHashMap<String, String>();
    // 映射规则：Env->Apps
    public Map<String, List<String>> env2Apps = new ConcurrentHashMap<String, List<String>>();
    // 映射规则：Env->FailoverPolicy
    public Map<String, Integer> env2FailoverPolicy = new ConcurrentHashMap<String, Integer>();

    // 映射规则：Env->MsgFilterEnable
    public Map<String, Boolean> env2MsgFilterEnable = new ConcurrentHashMap<String, Boolean>();

    /**
     * Holds the class lock for the whole rebuild, and setEnableSync takes the same lock. A flag
     * change therefore cannot slip in between copying enable and publishing the new snapshot.
     */
    public static synchronized void replaceAppRule(AppRule currentAppRule) {
        if (currentAppRule == null
            || currentAppRule.getAppName() == null
            || currentAppRule.getAppName().isEmpty()) {
            return;
        }

        appRuleMap.put(currentAppRule.getAppName(), currentAppRule);

        RuleData newRuleData = new RuleData();
        // Carries the current global flag over, because app pushes never contain it.
        newRuleData.setEnable(getRuleData().isEnable());

        Map<String, String> ip2Env = newRuleData.ip2Env;
        Map<String, String> machineGroup2Env = newRuleData.machineGroup2Env;
        Map<String, List<String>> env2Apps = newRuleData.env2Apps;
        Map<String, Integer> env2FailoverPolicy = newRuleData.env2FailoverPolicy;
        Map<String, Boolean> env2MsgFilterEnable = newRuleData.env2MsgFilterEnable;
        // When apps assign the same ip, machine group or env different values, the entry visited
        // last in the map's iteration is kept.
        for (Map.Entry<String, AppRule> appRuleEntry : appRuleMap.entrySet()) {
            AppRule appRule = appRuleEntry.getValue();

            List<AppEnvRule> currentAppEnvRules = appRule.getAppEnvRules();

            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                List<String> ipList = appEnvRule.getIps();

                for (String ip : ipList) {
                    ip2Env.put(ip, env);
                }
            }

            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                List<String> machineGroups = appEnvRule.getMachineGroups();

                for (String machineGroup : machineGroups) {
                    machineGroup2Env.put(machineGroup, env);
                }
            }

            // Collects apps per env. For example, apps X and Y both listing env dev give dev → [X,
            // Y], and an app listing the same env twice appears twice.
            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                String appName = appRule.getAppName();
                List<String> appList = env2Apps.get(env);
                if (appList != null) {
                    appList.add(appName);
                } else {
                    appList = new ArrayList<String>();
                    env2Apps.put(env, appList);
                    appList.add(appName);
                }
            }

            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                Integer failoverPolicy = appEnvRule.getFailoverPolicy();
                env2FailoverPolicy.put(env, failoverPolicy);
            }

            for (AppEnvRule appEnvRule : currentAppEnvRules) {
                String env = appEnvRule.getEnvName();
                Boolean msgFilterEnable = appEnvRule.getMsgFilterEnable();
                env2MsgFilterEnable.put(env, msgFilterEnable);
            }
        }

        // Published only after every map is filled.
        setRuleData(newRuleData);
    }

    /**
     * Clone RuleData
     */
    RuleData cloneRuleData() {
        RuleData newRuleData = new RuleData();

        newRuleData.enable = enable;

        newRuleData.ip2Env = new ConcurrentHashMap<String, String>(ip2Env);

        newRuleData.machineGroup2Env = new ConcurrentHashMap<String, String>(machineGroup2Env);

        Map<String, List<String>> env2Apps = new ConcurrentHashMap<String, List<String>>();
        for (Map.Entry<String, List<String>> entry : this.env2Apps.entrySet()) {
            String env = entry.getKey();
            List<String> appList = new ArrayList<String>(entry.getValue());
            env2Apps.put(env, appList);
        }
        newRuleData.env2Apps = env2Apps;

        newRuleData.env2FailoverPolicy = new ConcurrentHashMap<String, Integer>(env2FailoverPolicy);

        newRuleData.env2MsgFilterEnable = new ConcurrentHashMap<String, Boolean>(env2MsgFilterEnable);
        return newRuleData;
    }

    public boolean isEnable() {
        return enable;
    }

    /**
     * Writes the flag on the current published snapshot, not necessarily on this instance, under
     * the same lock used by replaceAppRule.
     */
    public void setEnableSync(boolean enable) {
        synchronized (RuleData.class) {
            RuleData.getRuleData().enable = enable;
        }
    }

    /**
     * Unsynchronized; replaceAppRule uses it only on a snapshot that is not yet published.
     */
    void setEnable(boolean enable) {
        this.enable = enable;
    }
}
