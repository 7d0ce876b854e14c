/*
 * Serializable record of the exception a job instance ended with, filled through setters; both
 * fields stay null until they are set.
 */
package com.alibaba.dts.common.domain;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Date;

/**
 * The exception a job instance ended with: its text lines and when it happened.
 */
public class ExecuteLogger implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] contents;

    private Date happenTime;

    public String[] getContents() {
        return contents;
    }

    public void setContents(String[] contents) {
        this.contents = contents;
    }

    public Date getHappenTime() {
        return happenTime;
    }

    public void setHappenTime(Date happenTime) {
        this.happenTime = happenTime;
    }

    @Override
    public String toString() {
        // Arrays.toString prints each line; concatenating the array directly would print only its
        // type and identity hash.
        return "ExecuteLogger [happenTime=" + happenTime + ", contents=" + Arrays.toString(contents) + "]";
    }
}
