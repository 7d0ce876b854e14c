/*
 * Env names and failover codes used in routing. DPath.getFailoverPolicy returns FAILOVER_ERROR
 * only on an exact match and FAILOVER_BASE otherwise.
 */
package com.alibaba.dts.shade.com.ali.dpath;

public class DPathConstants {
    public final static String BASE_ENV                 = "DPathBaseEnv";                 // 基线环境
    public final static String SOURCE_ENV_EAGLEEYE_KEY  = "dpath_env";                    // DPath环境
    public static       int    FAILOVER_BASE            = 0;                              // Failover回退到基线
    public static       int    FAILOVER_ERROR           = 1;                              // 不fail over
}
