package com.alibaba.dts.client.service;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * The exception a job instance ended with, as text lines, and when it was recorded.
 */
public class JobRunningException {

    private final String[] throwableStrRep;

    private final Date updateTime = new Date();

    public JobRunningException(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        this.throwableStrRep = trace.toString().split("\\r?\\n");
    }

    public String[] getThrowableStrRep() {
        return throwableStrRep;
    }

    public Date getUpdateTime() {
        return updateTime;
    }
}
