package com.alibaba.dts.common.domain.result;

/**
 * Answer of the address lookup, read from its JSON.
 */
public class ArmoryResult {

    private boolean success;

    private ArmoryData data;

    public boolean isSuccess() {
        return success;
    }

    public ArmoryData getData() {
        return data;
    }
}
