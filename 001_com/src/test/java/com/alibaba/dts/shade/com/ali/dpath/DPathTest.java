/*
 * Writes routing rules with write, waits with await until DPath has loaded them, and then checks
 * environment lookup by IP and by machine group, failover policy and message filter per
 * environment, and subscription to another app's rules. It also checks rule-change listeners, a
 * broken rule leaving the old rules in place, DPathCommandProvider's view, and switching the
 * config group. DPath's state is static, so each step builds on the ones before it.
 */
package com.alibaba.dts.shade.com.ali.dpath;

import com.alibaba.dts.shade.com.ali.dpath.pandora.DPathCommandProvider;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles.await;
import static com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles.write;
import static org.junit.jupiter.api.Assertions.*;

class DPathTest {
    private static final String GLOBAL = "com.alibaba.dts.shade.com.ali.dpath.global";
    /**
     * The local app's rule is written under the name "unknown", the app name the checks treat as
     * local.
     */
    private static final String APP = "com.alibaba.dts.shade.com.ali.dpath.app.";
    private static final String IP = "192.0.2.7";
    /**
     * Blue matches by IP and takes its failover policy from %d; green matches by machine group
     * "g8" and sets no policy or filter flag.
     */
    private static final String APP_RULE = "{\"appEnvRules\":[{\"envName\":\"blue\",\"ips\":[\"" + IP + "\"],"
            + "\"failoverPolicy\":%d,\"msgFilterEnable\":false},{\"envName\":\"green\",\"machineGroups\":[\"g8\"]}]}";

    @Test
    void rulesFromTheConfigRouteAndFollowChanges() throws Exception {
        // The local IP and its node group "g7" come from these properties.
        System.setProperty("dpath.ip", IP);
        System.setProperty("vipserver.nodegroup." + IP, "g7");
        write("DEFAULT_GROUP", GLOBAL, "{\"enable\":true}");
        write("DEFAULT_GROUP", APP + "unknown", String.format(APP_RULE, 1));
        write("DEFAULT_GROUP", APP + "other", "{\"appEnvRules\":[{\"envName\":\"red\",\"ips\":[\"192.0.2.9\"]}]}");
        // This rule is only read after resetConfigGroup("G2").
        write("G2", APP + "unknown", "{\"appEnvRules\":[{\"envName\":\"purple\",\"machineGroups\":[\"g7\"]}]}");

        await(() -> DPath.isEnable() && DPath.getFailoverPolicy("blue") == 1);
        assertEquals("blue", DPath.getLocalEnv());
        // A null target gives the local environment; any other value passes through unchanged.
        assertEquals("blue", DPath.getTargetEnv(null));
        assertEquals("x", DPath.getTargetEnv("x"));
        assertEquals("green", DPath.envOf("g8", "192.0.2.99"));
        // An IP match wins over a machine-group match.
        assertEquals("blue", DPath.envOf("g8", IP));
        assertEquals(DPathConstants.BASE_ENV, DPath.envOf("g9", null));
        assertEquals(DPathConstants.FAILOVER_BASE, DPath.getFailoverPolicy("green"));
        assertFalse(DPath.getMsgFilterEnable("blue"));
        assertFalse(DPath.getMsgFilterEnable(null));
        // Green sets no msgFilterEnable and reads true; an explicit false, null or an unknown
        // environment reads false.
        assertTrue(DPath.getMsgFilterEnable("green"));
        assertFalse(DPath.getMsgFilterEnable("none"));
        assertTrue(DPath.envContainsApp("green", "unknown"));
        assertTrue(DPath.isLocalAppConfigExist());

        DPath.subscribeAppRule("other");
        assertEquals("red", DPath.envOf(null, "192.0.2.9"));
        assertTrue(DPath.envContainsApp("red", "other"));
        DPath.unSubscribeAppRule("other");
        // Unsubscribing drops the other app's rules, so its IP falls back to the base environment.
        assertEquals(DPathConstants.BASE_ENV, DPath.envOf(null, "192.0.2.9"));
        assertThrows(IllegalArgumentException.class, () -> DPath.subscribeAppRule(""));

        List<String> told = new CopyOnWriteArrayList<String>();
        DPath.registerRouterRuleListener(told::add);
        // A listener is called once as soon as it registers.
        assertEquals(1, told.size());
        write("DEFAULT_GROUP", APP + "unknown", String.format(APP_RULE, 0));
        await(() -> DPath.getFailoverPolicy("blue") == DPathConstants.FAILOVER_BASE && told.size() > 1);
        assertTrue(told.get(told.size() - 1).contains("\"blue\":0"));

        // a broken rule is logged and leaves the rules as they were
        write("DEFAULT_GROUP", APP + "unknown", "{\"appEnvRules\":");
        // A fixed pause, since a rejected rule changes nothing to wait on.
        Thread.sleep(300);
        assertEquals("blue", DPath.getLocalEnv());
        // Restores a valid rule for the steps that follow.
        write("DEFAULT_GROUP", APP + "unknown", String.format(APP_RULE, 0));

        DPathCommandProvider commands = new DPathCommandProvider();
        assertEquals("blue", commands._getEnvByIp(IP));
        assertEquals("green", commands._getEnvByNodeGroup("g8"));
        assertEquals("blue", commands._getCurrentEnv());
        assertEquals("e", commands._getTargetEnv("e"));
        assertEquals(0, commands._getFailoverPolicy("blue"));
        assertTrue(commands._status().toString().endsWith("Dpath is enble."));
        assertTrue(commands.getHelp().startsWith("getEnvByIp"));

        DPath.resetConfigGroup("G2");
        // G2 carries no global config, so after the switch the local environment comes from "g7"
        // and DPath reads disabled.
        assertEquals("purple", DPath.getLocalEnv());
        assertFalse(DPath.isEnable());
        assertTrue(commands._status().toString().endsWith("Dpath is disable."));
        DPath.resetConfigGroup("DEFAULT_GROUP");
        // The switch back enables DPath asynchronously, hence the wait.
        await(() -> DPath.isEnable());
        assertEquals("blue", DPath.getLocalEnv());
    }
}
