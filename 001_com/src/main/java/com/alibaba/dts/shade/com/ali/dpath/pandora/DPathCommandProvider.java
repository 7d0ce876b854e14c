/*
 * Exposes DPath routing state as Pandora commands: help text, a module status, and lookups of
 * environment by IP or node group, target environment, failover policy and local environment. Each
 * lookup method only forwards its argument to a static DPath method. Results therefore depend on
 * DPath and RuleData state, and the class keeps no state of its own.
 */
package com.alibaba.dts.shade.com.ali.dpath.pandora;

import com.alibaba.dts.shade.com.ali.dpath.DPath;
import com.alibaba.dts.shade.com.ali.dpath.RuleData;
import com.taobao.pandora.api.CommandProvider;
import com.taobao.pandora.common.domain.ModuleStatus;

public class DPathCommandProvider implements CommandProvider {

    public String getHelp() {
        String helpMsg =
                "getEnvByIp: return ip's env\r\n" +
                        "getEnvByNodeGroup: return group's env\r\n" +
                        "getTargetEnv: return target env of routing by env in eagleeye context\r\n" +
                        "getFailoverPolicy: return failover policy ," +
                        "0 represents failover to base , 1 represents throw exception\r\n" +
                        "getCurrentEnv: return local env.\r\n";
        return helpMsg;
    }

    /**
     * Returns the same text as getHelp() whatever argument is passed, so the two copies must be
     * edited together.
     */
    public String getHelp(String s) {
        String helpMsg =
                "getEnvByIp: return ip's env\r\n" +
                        "getEnvByNodeGroup: return group's env\r\n" +
                        "getTargetEnv: return target env of routing by env in eagleeye context\r\n" +
                        "getFailoverPolicy: return failover policy ," +
                        "0 represents failover to base , 1 represents throw exception\r\n" +
                        "getCurrentEnv: return local env.\r\n";
        return helpMsg;
    }

    public ModuleStatus _status() {
        final ModuleStatus moduleStatus = new ModuleStatus();
        moduleStatus.setModuleName(DPath.class.getSimpleName());
        // The ok flag comes from DPath.isEnable(), while the status text below comes from
        // RuleData's own enable flag, so the two can disagree.
        moduleStatus.setOk(DPath.isEnable());
        if (RuleData.getRuleData().isEnable()) {
            if (RuleData.getRuleData().isEmpty()) {
                moduleStatus.setStatus("Dpath is enable,but config is empty.");
            } else {
                moduleStatus.setStatus("Dpath is enble.");
            }
        } else {
            moduleStatus.setStatus("Dpath is disable.");
        }
        return moduleStatus;
    }

    public String _getEnvByIp(String ip) {
        // Passes null as the group so only the IP reaches DPath.envOf; _getEnvByNodeGroup does the
        // reverse and passes only the group.
        return DPath.envOf(null, ip);
    }

    public String _getEnvByNodeGroup(String nodeGroup) {
        return DPath.envOf(nodeGroup, null);
    }

    public String _getTargetEnv(String envInContext) {
        return DPath.getTargetEnv(envInContext);
    }

    public int _getFailoverPolicy(String env) {
        return DPath.getFailoverPolicy(env);
    }

    public String _getCurrentEnv() {
        return DPath.getLocalEnv();
    }
}
