package com.alibaba.dts.common.constants;

/**
 * Values shared by the client and the server.
 */
public interface Constants {

    /** Job.getType(): a simple job runs once on one machine of the group. */
    int JOB_TYPE_SIMPLE = 0;

    /** Job.getType(): a long-time job pulls its tasks from the server and keeps running them. */
    int JOB_TYPE_LONG_TIME = 1;
}
