/*
 * Keeps a process-wide Properties cache of configuration values from Diamond, all under the
 * default group. addListener must run for a key before the getters can see it: it reads the
 * current value with a 400 ms timeout, caches it if present, then registers a listener that
 * overwrites the entry on each pushed update. The getters read only this cache.
 */
package com.alibaba.tmq.common.util;

import com.alibaba.dts.shade.com.taobao.diamond.client.Diamond;
import com.alibaba.dts.shade.com.taobao.diamond.manager.ManagerListenerAdapter;

import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiamondUtil {
    private static final Log logger = LogFactory.getLog(DiamondUtil.class);
    /**
     * Shared by listener callbacks and readers; Properties extends Hashtable, so each single get
     * or set is synchronized.
     */
    public static Properties properties = new Properties();
    private static final String DEFAULT_GROUP = "DEFAULT_GROUP";

    public static void addListener(final String key) {
        try {
            String val = Diamond.getConfig(key, DEFAULT_GROUP, 400L);
            // A null value means nothing is configured yet, and Properties rejects null values, so
            // the key stays absent.
            if (val != null) {
                properties.setProperty(key, val);
            }
            logger.info("init key: " + key + " val: " + val);
            Diamond.addListener(key, DEFAULT_GROUP, new ManagerListenerAdapter() {
                @Override
                public void receiveConfigInfo(String configInfo) {
                    logger.warn("diamond config update, dataId=" + key + ", newValue=" + configInfo);
                    properties.setProperty(key, configInfo);
                }
            });
        } catch (IOException e) {
            // On failure no listener is registered and the key may stay uncached, so the getters
            // fall back to their defaults.
            logger.error("[DiamondUtil]addListener error", e);
        }
    }

    public static boolean getBooleanVal(String key) {
        boolean result = false;
        try {
            // A missing key reads as "false"; parseBoolean is true only for "true" in any case, so
            // "yes" gives false.
            result = Boolean.parseBoolean(properties.getProperty(key, "false"));
        } catch (Exception e) {
            logger.error("[DiamondUtil]getBooleanVal error, key: " + key, e);
        }
        return result;
    }

    public static String getStringVal(String key) {
        String result = null;
        try {
            result = properties.getProperty(key);
        } catch (Exception e) {
            logger.error("[DiamondUtil]getBooleanVal error, key: " + key, e);
        }
        return result;
    }
}
