package com.alibaba.dts.common.domain.result;

/**
 * The unit and site that the address lookup gives for a machine.
 */
public class ArmoryData {

    private String unit;

    private String site;

    public String getUnit() {
        return unit;
    }

    public String getSite() {
        return site;
    }
}
