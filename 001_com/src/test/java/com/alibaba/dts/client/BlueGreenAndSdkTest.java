/*
 * Checks two features against the in-process ZooKeeper and standIn that SchedulerxClientTest
 * starts. A client with blue-green deploy enabled moves its registration to the group id plus
 * "-gray" when a routing rule written to the diamond files lists this machine's address, and moves
 * back when the rule lists another address. The secure SDK creates, reads, disables, enables,
 * runs, stops, updates and deletes a job through standIn's HTTP console while a real client runs
 * it. The static start sets two system properties before delegating to the shared start, and await
 * polls a condition until a 20 s deadline.
 */
package com.alibaba.dts.client;

import com.alibaba.dts.client.config.ClientConfig;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.util.RemotingUtil;
import com.alibaba.dts.sdk.DtsSecureSDKManager;
import com.alibaba.dts.sdk.DtsSecureSDKManagerImpl;
import com.alibaba.dts.shade.com.ali.dpath.DPath;
import com.alibaba.dts.shade.com.ali.dpath.DPathConstants;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import org.apache.zookeeper.ZooDefs;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.alibaba.dts.client.SchedulerxClientTest.NAMESPACE;
import static com.alibaba.dts.client.SchedulerxClientTest.assertAck;
import static com.alibaba.dts.client.SchedulerxClientTest.newClient;
import static com.alibaba.dts.client.SchedulerxClientTest.registered;
import static com.alibaba.dts.client.SchedulerxClientTest.standIn;
import static com.alibaba.dts.client.SchedulerxClientTest.zk;
import static com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The blue-green group switch that routing rules drive, and the job SDK against the stand-in's
 * console, on SchedulerxClientTest's in-process ZooKeeper and stand-in.
 */
class BlueGreenAndSdkTest {

    private static final String APP = "bluegreen-test";
    /**
     * The rule puts the listed ips into environment "gray"; formatted with the local address it
     * moves this client there, formatted with any other address it sends the client back to the
     * base environment.
     */
    private static final String RULE = "{\"appEnvRules\":[{\"envName\":\"gray\",\"ips\":[\"%s\"]}]}";

    @BeforeAll
    static void start() throws Exception {
        // the routing library reads this machine's ip and node group once per JVM: the ones DPathTest expects
        System.setProperty("dpath.ip", "192.0.2.7");
        System.setProperty("vipserver.nodegroup.192.0.2.7", "g7");
        SchedulerxClientTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SchedulerxClientTest.stop();
    }

    /**
     * Polls every 50 ms; an exception thrown by the condition ends the wait and fails the test at
     * once.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            // The assertion is checked only while the condition is still false, so a condition
            // that becomes true just before the deadline still passes.
            assertTrue(System.currentTimeMillis() < deadline, "not reached within 20 s");
            Thread.sleep(50);
        }
    }

    @Test
    void routingRulesMoveTheClientToTheGroupOfItsEnvironmentAndBack() throws Exception {
        // The rule file name is the routing library's package prefix plus the app name; the
        // finally block deletes the same name under diamond.dir.
        String ruleFile = "com.alibaba.dts.shade.com.ali.dpath.app." + APP;
        // Subscribing to the app's rule lets writes to the rule file reach the routing library;
        // the subscription is removed in finally.
        DPath.subscribeAppRule(APP);
        SchedulerxClient client = newClient("bg");
        // The console address is standIn's HTTP port, which is where the warning about a failed
        // switch is polled later.
        client.setEnableBlueGreenDeploy(true);
        client.setDomainName("127.0.0.1:" + standIn.getHttpPort());
        client.init();
        // The config is read once; the await lambdas below re-read the machine environment from
        // this same object on each poll.
        ClientConfig config = ((ClientContextImpl) client.getClientContext()).getClientConfig();
        try {
            // Before any rule is written, the machine is in the base environment.
            assertEquals(DPathConstants.BASE_ENV, config.getMachineEnv());
            String clientId = config.getClientId();
            write("DEFAULT_GROUP", ruleFile, String.format(RULE, RemotingUtil.getLocalAddress()));
            await(() -> "gray".equals(config.getMachineEnv()));
            assertEquals(1, registered("bg-gray"));
            assertEquals(0, registered("bg"));
            // The switch gives the client a new client id, so the id read before it must differ.
            assertFalse(clientId.equals(config.getClientId()));
            // standIn now reaches the client through the gray group.
            assertEquals("I am alive !", standIn.client("bg-gray").heartBeatCheck().getData());

            write("DEFAULT_GROUP", ruleFile, String.format(RULE, "192.0.2.200"));
            await(() -> DPathConstants.BASE_ENV.equals(config.getMachineEnv()));
            assertEquals(1, registered("bg"));
            assertEquals(0, registered("bg-gray"));

            // the gray group takes no member now: the switch fails twice and the console is warned
            zk.setACL("/" + NAMESPACE + "/groups/bg-gray", ZooDefs.Ids.READ_ACL_UNSAFE, -1);
            write("DEFAULT_GROUP", ruleFile, String.format(RULE, RemotingUtil.getLocalAddress()));
            String warning = standIn.pollWarning(20000);
            assertNotNull(warning);
            // The warning must name both the environment and the original group; the full-width
            // comma after "bg" is matched literally.
            assertTrue(warning.contains("gray") && warning.contains("groupId: bg，"), warning);
            // After the failed switches the client stays in the base environment.
            assertEquals(DPathConstants.BASE_ENV, config.getMachineEnv());

            // a client started while the rule already places its machine in gray serves the gray group
            SchedulerxClient started = newClient("bg-start");
            started.setEnableBlueGreenDeploy(true);
            started.init();
            ((ClientContextImpl) started.getClientContext()).getClientConfig().setMachineEnv(null);
            // The rule written above still lists this machine, so init registers the client
            // straight under "bg-start-gray" and never under "bg-start".
            assertEquals(1, registered("bg-start-gray"));
            assertEquals(0, registered("bg-start"));
            assertAck(standIn.fire("bg-start-gray", "simple", SchedulerxClientTest.Succeed.class.getName(), 0), 3, 0);
        } finally {
            // DPath keeps its listeners: this client's ignores rule changes from here on
            config.setMachineEnv(null);
            DPath.unSubscribeAppRule(APP);
            // deleteIfExists makes cleanup succeed even when the rule file was never written.
            Files.deleteIfExists(Paths.get(System.getProperty("diamond.dir"), "DEFAULT_GROUP", ruleFile));
        }
    }

    @Test
    void sdkManagesConsoleJobsThatTheClientRuns() throws Exception {
        // A running client in group "sdk" gives jobs created through the SDK somewhere to run.
        newClient("sdk").init();
        // Token "t-sdk" is bound to group "sdk"; calls made with any other token, such as "wrong",
        // come back as FAILURE.
        standIn.addToken("t-sdk", "sdk");
        DtsSecureSDKManager sdk = new DtsSecureSDKManagerImpl("127.0.0.1:" + standIn.getHttpPort());
        Job job = new Job();
        job.setJobProcessor(SchedulerxClientTest.RunUntilStopped.class.getName());
        job.setDescription("until stopped");
        long jobId = sdk.createJob("t-sdk", job).getData();
        assertEquals(ResultCode.FAILURE, sdk.getJobConfig("wrong", jobId).getResultCode());
        assertEquals("until stopped", sdk.getJobConfig("t-sdk", jobId).getData().getDescription());
        // Running status is compared as the raw numbers standIn reports: 0 after creation, 2 while
        // RunUntilStopped spins, 3 after the stop, 4 after the failing run.
        assertEquals(0, sdk.getJobRunningStatus("t-sdk", jobId).getData().getStatus());

        assertTrue(sdk.disableJob("t-sdk", jobId).getData());
        // A disabled job cannot be run on demand, so instanceRunJob answers false until enableJob.
        assertFalse(sdk.instanceRunJob("t-sdk", jobId).getData());
        assertTrue(sdk.enableJob("t-sdk", jobId).getData());
        assertTrue(sdk.instanceRunJob("t-sdk", jobId).getData());
        assertEquals(2, sdk.getJobRunningStatus("t-sdk", jobId).getData().getStatus());
        // The stop sets the flag that RunUntilStopped's loop polls, which lets that loop end.
        assertTrue(sdk.instanceStopJob("t-sdk", jobId).getData());
        assertEquals(3, sdk.getJobRunningStatus("t-sdk", jobId).getData().getStatus());

        // the stand-in's fire runs the job as updated
        job.setId(jobId);
        job.setJobProcessor(SchedulerxClientTest.FailWithRetries.class.getName());
        assertEquals(1, sdk.updateJob("t-sdk", job).getData());
        standIn.fire(jobId);
        // fire runs asynchronously, so the test waits for status 4 instead of reading it once.
        await(() -> sdk.getJobRunningStatus("t-sdk", jobId).getData().getStatus() == 4);

        assertEquals(1, sdk.deleteJob("t-sdk", jobId).getData());
        // After deleteJob returns a count of 1, a lookup of the same id fails.
        assertEquals(ResultCode.FAILURE, sdk.getJobConfig("t-sdk", jobId).getResultCode());
    }
}
