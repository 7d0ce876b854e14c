package com.alibaba.dts.shade.com.ali.dpath.rule;

import com.alibaba.dts.shade.com.ali.dpath.DPathConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the routing library's rule of one environment within an app rule: which ips and
 * machine groups belong to it, its failover policy and message-filter switch (defaults as in
 * EnvRule).
 */
public class AppEnvRule {
    private String envName;
    private List<String> ips = new ArrayList<String>();
    private List<String> machineGroups = new ArrayList<String>();
    private Integer failoverPolicy = DPathConstants.FAILOVER_BASE;
    private Boolean msgFilterEnable = Boolean.TRUE;

    public String getEnvName() {
        return envName;
    }

    public List<String> getIps() {
        return ips;
    }

    public List<String> getMachineGroups() {
        return machineGroups;
    }

    public Integer getFailoverPolicy() {
        return failoverPolicy;
    }

    public Boolean getMsgFilterEnable() {
        return msgFilterEnable;
    }
}
