package com.alibaba.dts.common.domain.store.assemble;

/**
 * One contact that a job's monitor warns: mobile id and ww id.
 */
public class WarningNotifier {
    private String mobileId;
    private String wwId;

    public String getMobileId() {
        return mobileId;
    }

    public void setMobileId(String mobileId) {
        this.mobileId = mobileId;
    }

    public String getWwId() {
        return wwId;
    }

    public void setWwId(String wwId) {
        this.wwId = wwId;
    }
}
