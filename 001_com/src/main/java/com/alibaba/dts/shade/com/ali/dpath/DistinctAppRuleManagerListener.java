/*
 * Turns each pushed per-app config text into an AppRule, merges it into the shared RuleData, and
 * then notifies DPath's rule listeners. One instance exists per subscribed app name. It remembers
 * the group it was registered under, which DPath needs in order to unregister it. Calls on an
 * instance are serialized by its monitor, and text identical to the last processed text is
 * skipped.
 */
package com.alibaba.dts.shade.com.ali.dpath;

import com.alibaba.dts.shade.com.ali.dpath.rule.AppRule;
import com.alibaba.dts.shade.com.ali.dpath.util.DPathLogger;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListener;
import com.alibaba.dts.shade.com.taobao.middleware.logger.Logger;
import com.alibaba.fastjson.JSON;

import java.util.concurrent.Executor;

public class DistinctAppRuleManagerListener implements ManagerListener {

    private Logger logger = DPathLogger.logger();
    private String appName;
    private String lastConfig = null;
    private AppRule lastAppRule;
    private String group;

    public DistinctAppRuleManagerListener(
        String appName,
        String group) {
        this.appName = appName;
        this.group = group;
    }

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        try {
            synchronized (this) {
                logger.info("receive " + appName + " rule:" + configInfo);

                // Skips a repeat of the last processed text. The first call always proceeds
                // because lastConfig starts as null.
                if (lastConfig != null && lastConfig.equals(configInfo))
                    return;

                AppRule appRule = JSON.parseObject(configInfo, AppRule.class);

                // A null parse result, as fastjson gives for null text, still stores an empty rule
                // for this app so that its old envs drop out of the rebuilt maps. It also marks
                // the local app as having no config.
                if (appRule == null) {
                    appRule = new AppRule();
                    appRule.setAppName(appName);
                    RuleData.replaceAppRule(appRule);

                    if (DPath.APPNAME.equalsIgnoreCase(appName)) {
                        DPath.setLocalAppConfigExistFlag(false);
                    }
                } else {
                    appRule.setAppName(appName);
                    RuleData.replaceAppRule(appRule);

                    if (DPath.APPNAME.equalsIgnoreCase(appName)) {
                        DPath.setLocalAppConfigExistFlag(true);
                    }
                }

                // The text is remembered only after RuleData was rebuilt. If parsing throws, the
                // next push of the same text is processed again.
                lastAppRule = appRule;
                lastConfig = configInfo;
                logger.info("calculate " + appName + " rule:" + JSON.toJSON(RuleData.getRuleData()));

                DPath.notifyRule();
            }

        } catch (Throwable t) {
            logger.error("DPATH", "Process dpath rule config error.", t);
        }
    }

    public String getAppName() {
        return appName;
    }

    public String getGroup() {
        return group;
    }
}
