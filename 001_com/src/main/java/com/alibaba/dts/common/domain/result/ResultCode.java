/*
 * Outcome codes a Result can carry, each with a short text that getInformation returns.
 */
package com.alibaba.dts.common.domain.result;

public enum ResultCode {

    SUCCESS("success"),
    FAILURE("failure"),
    PULL_TASK_LIST_OVER("no task left to pull for now"),
    PULL_TASK_GET_LOCK_FAILURE("another client holds the pull lock"),
    PULL_OVER("the job instance has no more tasks"),
    TASK_SEND_INTERRUPT("task dispatch was interrupted");

    private final String information;

    ResultCode(String information) {
        this.information = information;
    }

    public String getInformation() {
        return information;
    }
}
