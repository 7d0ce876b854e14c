/*
 * Holds one environment's routing rule: its name, failover policy, message-filter flag and list of
 * per-application rules, with value equality over all four fields.
 */
package com.alibaba.dts.shade.com.ali.dpath.rule;

import com.alibaba.dts.shade.com.ali.dpath.DPathConstants;

import java.util.ArrayList;
import java.util.List;

public class EnvRule {
    private String envName;
    /**
     * Defaults to DPathConstants.FAILOVER_BASE until setFailoverPolicy overrides it.
     */
    private int failoverPolicy = DPathConstants.FAILOVER_BASE;
    /**
     * Defaults to true, so filtering is on unless explicitly set false.
     */
    private boolean msgFilterEnable = Boolean.TRUE;
    private List<EnvAppRule> envAppRules = new ArrayList<EnvAppRule>();

    public String getEnvName() {
        return envName;
    }

    public void setEnvName(String envName) {
        this.envName = envName;
    }

    public int getFailoverPolicy() {
        return failoverPolicy;
    }

    public void setFailoverPolicy(int failoverPolicy) {
        this.failoverPolicy = failoverPolicy;
    }

    public List<EnvAppRule> getEnvAppRules() {
        return envAppRules;
    }

    public void setEnvAppRules(List<EnvAppRule> envAppRules) {
        this.envAppRules = envAppRules;
    }

    /**
     * Appends to whatever list is current, which setEnvAppRules may have replaced; after
     * setEnvAppRules(null) this throws NullPointerException.
     */
    public void addEnvAppRule(EnvAppRule envAppRule) {
        envAppRules.add(envAppRule);
    }

    /**
     * Boxes the primitive field, so the result is never null.
     */
    public Boolean getMsgFilterEnable() {
        return msgFilterEnable;
    }

    public void setMsgFilterEnable(boolean msgFilterEnable) {
        this.msgFilterEnable = msgFilterEnable;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        EnvRule envRule = (EnvRule) o;

        if (failoverPolicy != envRule.failoverPolicy) return false;
        if (msgFilterEnable != envRule.msgFilterEnable) return false;
        if (envName != null ? !envName.equals(envRule.envName) : envRule.envName != null) return false;
        // List equality compares elements in order, so rules holding the same application rules in
        // a different order are not equal.
        return envAppRules != null ? envAppRules.equals(envRule.envAppRules) : envRule.envAppRules == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal rules get equal hash codes.
        int result = envName != null ? envName.hashCode() : 0;
        result = 31 * result + failoverPolicy;
        result = 31 * result + (msgFilterEnable ? 1 : 0);
        result = 31 * result + (envAppRules != null ? envAppRules.hashCode() : 0);
        return result;
    }
}
