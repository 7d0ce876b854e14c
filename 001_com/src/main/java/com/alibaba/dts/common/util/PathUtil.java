package com.alibaba.dts.common.util;

import java.io.File;

public class PathUtil {

    /**
     * Folder of the client's log files: the system property schedulerx.logger.path, else
     * ~/logs/schedulerx.
     */
    public static String getLoggerPath() {
        return System.getProperty("schedulerx.logger.path",
            System.getProperty("user.home") + File.separator + "logs" + File.separator + "schedulerx");
    }
}
