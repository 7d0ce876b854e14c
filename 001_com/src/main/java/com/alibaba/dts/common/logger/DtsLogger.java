/*
 * Appends one timestamped line per call to a file whose path is built from the logger folder, the
 * job id and the instance id. An I/O failure is reported through slf4j and not thrown to the
 * caller.
 */
package com.alibaba.dts.common.logger;

import com.alibaba.dts.common.util.PathUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The log of one job instance: a file of its own under the client's log folder, which the server
 * reads back through getLog.
 */
public class DtsLogger {

    private static final org.slf4j.Logger logger = org.slf4j.LoggerFactory.getLogger(DtsLogger.class);

    /**
     * Example: jobId 5 and instance 42 give <logger path>/instance/5/42.log. The file need not
     * exist yet.
     */
    public static File getLogFile(long jobId, long jobInstanceId) {
        return new File(PathUtil.getLoggerPath() + File.separator + "instance" + File.separator + jobId,
            jobInstanceId + ".log");
    }

    public static void info(long jobId, long jobInstanceId, String message) {
        write(jobId, jobInstanceId, message);
    }

    public static void info(long jobId, long jobInstanceId, String message, Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        // Trimming drops the line separator that printStackTrace leaves at the end, so no blank
        // line comes before the one that write adds.
        write(jobId, jobInstanceId, message + System.lineSeparator() + trace.toString().trim());
    }

    /**
     * Both info overloads end here. Each call opens, appends to and closes the file. Being static
     * synchronized, it holds the class lock, so two lines written at once never interleave within
     * this class loader.
     */
    private static synchronized void write(long jobId, long jobInstanceId, String message) {
        File file = getLogFile(jobId, jobInstanceId);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + message
            + System.lineSeparator();
        try {
            // Creates the job's folder on its first write. The result is ignored, because
            // Files.write still fails with an IOException if the folder is missing.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
                StandardOpenOption.APPEND);
        } catch (IOException e) {
            logger.warn("[DtsLogger]: write error, file:" + file, e);
        }
    }
}
