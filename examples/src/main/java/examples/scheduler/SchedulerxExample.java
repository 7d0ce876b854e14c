package examples.scheduler;

import com.alibaba.dts.client.SchedulerxClient;

import java.io.File;

/**
 * Starts a scheduling client that runs the jobs the server fires at its group, e.g. PrintContextProcessor.
 * Arguments: [zkHosts] [namespace] [groupId], by default 127.0.0.1:2181 demo demo-group. With
 * -DblueGreen=true it follows the routing rules to the group of its environment (warnings go to the
 * stand-in's console on port 7780).
 */
public class SchedulerxExample {

    public static void main(String[] args) throws Exception {
        SchedulerxClient client = new SchedulerxClient();
        client.setZkHosts(args.length > 0 ? args[0] : "127.0.0.1:2181");
        client.setNamespace(args.length > 1 ? args[1] : "demo");
        client.setGroupId(args.length > 2 ? args[2] : "demo-group");
        client.setLocalAddress("127.0.0.1");
        client.setSystemListenPort(7701);
        client.setListenPort(7702);
        client.setEnableBlueGreenDeploy(Boolean.getBoolean("blueGreen"));
        client.setDomainName("127.0.0.1:7780");
        client.setDbPath(System.getProperty("java.io.tmpdir") + File.separator + "schedulerx-example");
        client.init();
        System.out.println("SchedulerxExample: client started, waiting for jobs (Ctrl-C ends)");
        Thread.currentThread().join();
    }
}
