/*
 * Applies the pushed global config, which only switches the shared enable flag on the current
 * RuleData, and then notifies DPath's rule listeners. Calls are serialized on the instance.
 * Repeated text is skipped.
 */
package com.alibaba.dts.shade.com.ali.dpath;

import com.alibaba.dts.shade.com.ali.dpath.rule.GlobalEnvRule;
import com.alibaba.dts.shade.com.ali.dpath.util.DPathLogger;
import com.alibaba.dts.shade.com.ali.dpath.util.StringUtil;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListener;
import com.alibaba.dts.shade.com.taobao.middleware.logger.Logger;
import com.alibaba.fastjson.JSON;

import java.util.concurrent.Executor;

public class DistinctGlobalManagerListener implements ManagerListener {
    private Logger logger = DPathLogger.logger();
    private String lastConfig = null;

    @Override
    public Executor getExecutor() {
        return null;
    }

    @Override
    public void receiveConfigInfo(String configInfo) {
        try {
            synchronized (this) {
                logger.info("receive global rule:" + configInfo);

                // The first call always proceeds because lastConfig starts as null.
                if (lastConfig != null && lastConfig.equals(configInfo))
                    return;

                lastConfig = configInfo;

                // Empty text is remembered but otherwise ignored, so the enable flag keeps its
                // previous value.
                if (StringUtil.isEmpty(configInfo)) {
                    return;
                }

                GlobalEnvRule globalEnvRule = JSON.parseObject(configInfo, GlobalEnvRule.class);
                // Only the enable flag changes here. The host and env mappings come from app rules
                // alone.
                RuleData.getRuleData().setEnableSync(globalEnvRule.isEnable());

                logger.info("calculate global rule done:" + JSON.toJSON(RuleData.getRuleData()));
                DPath.notifyRule();
            }
        } catch (Throwable t) {
            logger.error("DPATH", "Process dpath global config failed.", t);
        }
    }
}
