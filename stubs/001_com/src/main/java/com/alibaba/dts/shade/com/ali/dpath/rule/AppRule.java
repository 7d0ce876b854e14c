package com.alibaba.dts.shade.com.ali.dpath.rule;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the routing library's app rule: the JSON of an app's rule config, e.g.
 * {"appEnvRules":[{"envName":"e1","ips":["..."],"machineGroups":["g1"],"failoverPolicy":1,"msgFilterEnable":false}]}.
 */
public class AppRule {
    private String appName;
    private List<AppEnvRule> appEnvRules = new ArrayList<AppEnvRule>();

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public List<AppEnvRule> getAppEnvRules() {
        return appEnvRules;
    }
}
