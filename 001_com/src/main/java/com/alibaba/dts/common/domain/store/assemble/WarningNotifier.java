package com.alibaba.dts.common.domain.store.assemble;

import java.io.Serializable;

/**
 * A person who is warned about a job: a mobile number and a messenger id.
 */
public class WarningNotifier implements Serializable {

    private static final long serialVersionUID = 1L;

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
