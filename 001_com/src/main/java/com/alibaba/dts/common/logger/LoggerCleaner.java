/*
 * Walks the folder named at construction recursively and deletes each regular file older than the
 * cutoff. Folders themselves are kept even when emptied. init starts a single-thread scheduler
 * whose first pass runs at once; a second call to init starts a second scheduler.
 */
package com.alibaba.dts.common.logger;

import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Deletes the log files under a folder that were last written more than seven days ago, at start
 * and then once an hour.
 */
public class LoggerCleaner {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(LoggerCleaner.class);

    private static final long KEEP_MILLIS = TimeUnit.DAYS.toMillis(7);

    private final String path;

    public LoggerCleaner(String path) {
        this.path = path;
    }

    public void init() {
        ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("SchedulerX-LoggerCleaner"));
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // The cutoff is recomputed on each run, so a pass at noon removes files last
                // written before noon seven days earlier.
                clean(new File(path), System.currentTimeMillis() - KEEP_MILLIS);
            }
        }, 0, 1, TimeUnit.HOURS);
    }

    private void clean(File file, long before) {
        File[] children = file.listFiles();
        // listFiles returns null when the path is not a folder or cannot be read, so a missing log
        // folder ends the pass quietly.
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                clean(child, before);
            } else if (child.lastModified() < before && child.delete()) {
                logger.info("[LoggerCleaner]: deleted " + child);
            }
        }
    }
}
