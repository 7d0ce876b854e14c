/*
 * Builds the one logger that DPath code shares and configures it once, at class load, to write
 * size-rolled, asynchronous INFO output to dpath.log. The static block reads the retain count and
 * total file size from system properties and checks the size suffix. It then hands both values to
 * initLogWithSizeRolling, which swaps the context class loader for the duration of the setup.
 */
package com.alibaba.dts.shade.com.ali.dpath.util;

import com.alibaba.dts.shade.com.ali.dpath.DPath;
import com.alibaba.dts.shade.com.taobao.middleware.logger.Level;
import com.alibaba.dts.shade.com.taobao.middleware.logger.Logger;
import com.alibaba.dts.shade.com.taobao.middleware.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class DPathLogger {
    /**
     * Set before the static block runs, because static initializers run in textual order; moving
     * it below the block would leave it null there.
     */
    private static Logger logger = LoggerFactory.getLogger(DPath.class);

    static {
        int hsfLogRetainCount = Integer.valueOf(System.getProperty("JM.LOG.RETAIN.COUNT", "2"));
        String hsfFileSize = System.getProperty("JM.LOG.FILE.SIZE", "200MB");
        if (!hsfFileSize.endsWith("MB") && !hsfFileSize.endsWith("GB")) {
            // Throwing here fails class initialization, so later uses of DPathLogger fail with
            // NoClassDefFoundError.
            throw new IllegalArgumentException("The value of JM.LOG.FILE.SIZE must end with MB or GB, such as 100MB");
        }
        initLogWithSizeRolling(hsfLogRetainCount, hsfFileSize);
    }

    public static Logger logger() {
        return logger;
    }

    private static void initLogWithSizeRolling(int retainCount, String fileSize) {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        try {
            // Uses this class's own loader during setup and restores the caller's loader in
            // finally, even if setup throws.
            ClassLoaderUtil.switchContextLoader(DPathLogger.class.getClassLoader());
            int fileSizeInMB = Integer.valueOf(fileSize.substring(0, fileSize.length() - 2));
            String sizeType = fileSize.substring(fileSize.length() - 2);
            if ("GB".equals(sizeType)) {
                fileSizeInMB = fileSizeInMB * 1024;
            }
            logger.setLevel(Level.INFO);
            // Splits the total size over the retained files after reserving 10 MB per file. With
            // the defaults 200MB and 2 this gives (200 - 20) / 2 = 90, so each file rolls at 90MB
            // and one backup is kept; a retain count of zero divides by zero.
            int hsfLogSize = (fileSizeInMB - (10 * retainCount)) / retainCount;
            logger.activateAppenderWithSizeRolling("dpath", "dpath.log", "UTF-8", hsfLogSize + "MB", retainCount - 1);
            logger.setAdditivity(false);
            activateAsync(logger, 2048, 0, false, 3000, true);
        } finally {
            ClassLoaderUtil.switchContextLoader(loader);
        }
    }

    private static void activateAsync(Logger logger, int queueSize, int discardingThreshold,
                                      boolean includeCallerData, int maxFlushTime, boolean neverBlock) {
        List<Object[]> args = new ArrayList<Object[]>();
        args.add(new Object[]{"setQueueSize", new Class[]{int.class}, queueSize});
        args.add(new Object[]{"setDiscardingThreshold", new Class[]{int.class}, discardingThreshold});
        args.add(new Object[]{"setIncludeCallerData", new Class[]{boolean.class}, includeCallerData});
        args.add(new Object[]{"setMaxFlushTime", new Class[]{int.class}, maxFlushTime});
        args.add(new Object[]{"setNeverBlock", new Class[]{boolean.class}, neverBlock});
        try {
            logger.activateAsync(args);
        } catch (Throwable e) {
            logger.warn("[HSF-LOGGER] activate async failed! Please use logback and upgrade logger.api to 0.2.3 or above" + e.getMessage());
        }
    }
}
