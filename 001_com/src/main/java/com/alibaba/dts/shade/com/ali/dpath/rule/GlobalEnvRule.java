/*
 * Top-level rule set: a global enable switch plus the list of per-environment rules, compared by
 * value.
 */
package com.alibaba.dts.shade.com.ali.dpath.rule;

import java.util.ArrayList;
import java.util.List;

public class GlobalEnvRule {
    /**
     * False by default, so a new instance stays disabled until setEnable(true).
     */
    private boolean enable;
    private List<EnvRule> envRules = new ArrayList<EnvRule>();

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public List<EnvRule> getEnvRules() {
        return envRules;
    }

    public void setEnvRules(List<EnvRule> envRules) {
        this.envRules = envRules;
    }

    /**
     * Appends to the current list and throws NullPointerException if setEnvRules stored null.
     */
    public void addEnvRule(EnvRule envRule) {
        envRules.add(envRule);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GlobalEnvRule that = (GlobalEnvRule) o;

        if (enable != that.enable) return false;
        // Order of the environment rules matters for equality, as for any List.
        return envRules != null ? envRules.equals(that.envRules) : that.envRules == null;

    }

    @Override
    public int hashCode() {
        int result = enable ? 1 : 0;
        result = 31 * result + (envRules != null ? envRules.hashCode() : 0);
        return result;
    }
}
