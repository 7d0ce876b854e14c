/*
 * Shared fixture and tests for the scheduling client. start makes a temp directory, points the
 * client's log path there, starts a ZooKeeper server on a free port, opens a ZooKeeper handle for
 * inspection, starts standIn on the same ZooKeeper and namespace, sends Unirest traffic through
 * standIn as an HTTP proxy and registers the "ak"/"sk" key pair. BlueGreenAndSdkTest and
 * LongTimeJobTest reuse start, stop, newClient, registered, assertAck, zk and standIn. The nested
 * processors are loaded by the class names passed to standIn.fire. The tests cover init and its
 * retries, Spring startup, console keys and group lookup, isolation, simple-job acknowledgements
 * and server calls to a client.
 */
package com.alibaba.dts.client;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.processor.StopJobProcessor;
import com.alibaba.dts.client.executor.stop.processor.StopJobContext;
import com.alibaba.dts.client.security.SecurityCheck;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.ExecuteLogger;
import com.alibaba.dts.common.domain.JobInstanceInfo;
import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.domain.store.assemble.ExecuteLog;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.service.ClientService;
import com.alibaba.dts.common.util.RemotingUtil;
import com.alibaba.dts.shade.com.mashape.unirest.http.Unirest;
import com.alibaba.dts.shade.com.taobao.spas.sdk.common.sign.SpasSigner;
import com.alibaba.edas.schedulerx.ScxSimpleJobContext;
import com.alibaba.edas.schedulerx.ScxSimpleJobProcessor;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.HttpHost;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;
import standin.scheduler.SchedulerServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The scheduling client against an in-process ZooKeeper and the scheduling-server stand-in.
 */
class SchedulerxClientTest {

    /**
     * Every group is registered under "/test/groups/<groupId>", the path that registered inspects.
     */
    static final String NAMESPACE = "test";
    private static File dir;
    private static ServerCnxnFactory zkFactory;
    private static String zkHosts;
    /**
     * A second handle on the same server that the tests use to count members and, in one test, to
     * change an ACL.
     */
    static ZooKeeper zk;
    static SchedulerServerStandIn standIn;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("schedulerx-test").toFile();
        System.setProperty("schedulerx.logger.path", new File(dir, "logs").getPath());
        // Port 0 picks a free port; at most 100 client connections are accepted.
        zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        // Snapshots and transaction logs share one directory; the tick time is 2000 ms.
        zkFactory.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000));
        zkHosts = "127.0.0.1:" + zkFactory.getLocalPort();
        // The watcher ignores all events because this handle is only used for direct reads and ACL
        // changes.
        zk = new ZooKeeper(zkHosts, 30000, event -> { });
        standIn = new SchedulerServerStandIn(zkHosts, NAMESPACE, 0, 0);
        standIn.start();
        // the isolation lookup names a fixed host: the stand-in answers it
        Unirest.setProxy(new HttpHost("127.0.0.1", standIn.getHttpPort()));
        // The console test signs with this pair and, after changing the secret, restores it.
        standIn.addKey("ak", "sk");
    }

    @AfterAll
    static void stop() throws Exception {
        standIn.stop();
        zk.close();
        zkFactory.shutdown();
    }

    /**
     * The group is set only when given, so a client built with null can get its group from the
     * console later.
     */
    static SchedulerxClient newClient(String groupId) {
        SchedulerxClient client = new SchedulerxClient();
        if (groupId != null) {
            client.setGroupId(groupId);
        }
        client.setZkHosts(zkHosts);
        client.setNamespace(NAMESPACE);
        client.setLocalAddress("127.0.0.1");
        // A nanoTime suffix gives each client its own store directory, so clients in one JVM never
        // share it.
        client.setDbPath(new File(dir, "db-" + System.nanoTime()).getPath());
        client.setEnvironment("JuShiTa");
        return client;
    }

    static int registered(String groupId) throws Exception {
        String path = "/" + NAMESPACE + "/groups/" + groupId;
        // A group that was never created counts 0; otherwise each child node is one registered
        // client.
        return zk.exists(path, false) == null ? 0 : zk.getChildren(path, false).size();
    }

    /** The acknowledgement of an instance, skipping others, within ten seconds. */
    private static SchedulerServerStandIn.Ack ackOf(long instanceId) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < deadline) {
            // Each poll waits only for the time left, so the whole search stays within ten
            // seconds.
            SchedulerServerStandIn.Ack ack = standIn.pollAck(deadline - System.currentTimeMillis());
            // Acknowledgements of other instances are consumed and dropped here.
            if (ack != null && ack.taskSnapshot.getJobInstanceId() == instanceId) {
                return ack;
            }
        }
        throw new AssertionError("no acknowledgement of instance " + instanceId);
    }

    static void assertAck(long instanceId, int status, int retryCount) throws Exception {
        SchedulerServerStandIn.Ack ack = ackOf(instanceId);
        assertEquals(status, ack.status);
        assertEquals(retryCount, ack.retryCount);
    }

    /** The exception text of an instance; it is recorded right after the acknowledgement. */
    private static String exceptionText(String group, long instanceId) throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        Result<ExecuteLogger> info = standIn.client(group).getExceptionInfo(new JobInstanceInfo(instanceId));
        // Polls every 20 ms until SUCCESS or 5 s, and the assertion after the loop fails if the
        // deadline came first.
        while (info.getResultCode() != ResultCode.SUCCESS && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            info = standIn.client(group).getExceptionInfo(new JobInstanceInfo(instanceId));
        }
        assertEquals(ResultCode.SUCCESS, info.getResultCode());
        return String.join("\n", info.getData().getContents());
    }

    public static class Succeed implements ScxSimpleJobProcessor {
        @Override
        public ProcessResult process(ScxSimpleJobContext context) {
            return new ProcessResult(true);
        }
    }

    public static class FailWithRetries implements ScxSimpleJobProcessor {
        @Override
        public ProcessResult process(ScxSimpleJobContext context) {
            ProcessResult result = new ProcessResult(false);
            // The acknowledgement of this processor is expected to carry a retry count of 100, not
            // the 150 set here.
            result.setRetryCount(150);
            return result;
        }
    }

    public static class Throw implements ScxSimpleJobProcessor {
        @Override
        public ProcessResult process(ScxSimpleJobContext context) {
            throw new IllegalStateException("processor broke");
        }
    }

    public static class ReturnNull implements ScxSimpleJobProcessor {
        @Override
        public ProcessResult process(ScxSimpleJobContext context) {
            return null;
        }
    }

    public static class RunUntilStopped implements ScxSimpleJobProcessor {
        @Override
        public ProcessResult process(ScxSimpleJobContext context) {
            // Spins until the job is stopped, so the instance stays running for the checks made
            // meanwhile.
            while (!context.isStop()) {
                Thread.onSpinWait();
            }
            return new ProcessResult(true);
        }
    }

    public static class SpringProcessor implements ScxSimpleJobProcessor {
        /**
         * Written on a client thread and read by the test thread, hence a copy-on-write list.
         */
        final List<Long> instances = new CopyOnWriteArrayList<Long>();

        @Override
        public ProcessResult process(ScxSimpleJobContext context) {
            instances.add(context.getJobInstanceSnapshot().getId());
            return new ProcessResult(true);
        }
    }

    @Test
    void initRegistersServesAndReturnsEarlyForTheSameGroup() throws Exception {
        SchedulerxClient client = newClient("g-start");
        client.init();
        assertEquals(1, registered("g-start"));
        assertEquals("I am alive !", standIn.client("g-start").heartBeatCheck().getData());

        // A second init for a group this JVM already serves returns early, so the member count
        // stays 1.
        newClient("g-start").init();
        assertEquals(1, registered("g-start"));

        // A group id containing a slash is rejected with a message saying it is malformed.
        InitException malformed = assertThrows(InitException.class, () -> newClient("bad/group").init());
        assertTrue(malformed.getMessage().contains("malformed"), malformed.getMessage());

        // a start that fails after the group was taken, here while ZooKeeper is out of reach, can be made again
        SchedulerxClient retried = newClient("g-retry");
        // The socket is bound and then closed by try-with-resources, so nothing listens on that
        // port and the 500 ms connect attempt times out.
        try (ServerSocket closed = new ServerSocket(0)) {
            retried.setZkHosts("127.0.0.1:" + closed.getLocalPort());
        }
        retried.setZkConnectionTimeout(500);
        assertTrue(assertThrows(InitException.class, retried::init).getMessage().contains("connect timeout"));
        retried.setZkHosts(zkHosts);
        // The same client object, once given the right hosts, starts normally.
        retried.init();
        assertEquals(1, registered("g-retry"));
    }

    @Test
    void springContextStartsTheClientUnlessAutoInitIsOff() throws Exception {
        GenericApplicationContext context = new GenericApplicationContext();
        // The processor bean and the client bean live in one context; the instance id recorded on
        // the context's SpringProcessor bean shows the client ran that bean.
        context.registerBean(SpringProcessor.class);
        context.registerBean(SchedulerxClient.class, () -> newClient("g-spring"));
        // Refreshing the context starts the client because auto-init is on by default.
        context.refresh();
        assertEquals(1, registered("g-spring"));
        long instanceId = standIn.fire("g-spring", "simple", SpringProcessor.class.getName(), 0);
        assertAck(instanceId, 3, 0);
        assertEquals(Collections.singletonList(instanceId), context.getBean(SpringProcessor.class).instances);
        context.close();

        GenericApplicationContext manual = new GenericApplicationContext();
        manual.registerBean(SchedulerxClient.class, () -> {
            SchedulerxClient client = newClient("g-manual");
            // With auto-init off, refreshing the context registers nothing.
            client.setAutoInit(false);
            return client;
        });
        manual.refresh();
        assertEquals(0, registered("g-manual"));
        manual.close();
    }

    @Test
    void consoleGivesTheGroupIdAndChecksTheKeys() throws Exception {
        SchedulerxClient client = newClient("g-sign");
        client.setEnvironment("SchedulerX");
        client.setDomainName("127.0.0.1:" + standIn.getHttpPort());
        client.setServiceGroup("app");
        ClientContextImpl context = (ClientContextImpl) client.getClientContext();
        // standIn serves plain HTTP, so HTTPS is turned off before any console call.
        context.getHttpService().setUseHttps(false);
        SecurityCheck securityCheck = context.getSecurityCheck();

        InitException noKeys = assertThrows(InitException.class, securityCheck::init);
        assertEquals("[SecurityCheck]: AK or SK is Null!", noKeys.getMessage());
        client.setAccessKey("ak");
        client.setSecretKey("sk");
        securityCheck.init();
        // The signature is the group id joined with the timestamp, "g-sign" plus 1000 giving
        // "g-sign1000", signed with the secret key.
        assertEquals(SpasSigner.sign("g-sign1000", "sk"), securityCheck.getSignatureStr(1000L));
        securityCheck.doSecurityCheck();
        // Once standIn holds a different secret for "ak", the check fails; the pair is restored
        // for the fetching client below.
        standIn.addKey("ak", "another secret");
        assertThrows(InitException.class, securityCheck::doSecurityCheck);
        standIn.addKey("ak", "sk");

        assertEquals("[InitGroupId]: serviceGroupId  is null!",
            assertThrows(InitException.class, () -> client.initGroupId("app", "cn", " ")).getMessage());
        assertEquals("[InitGroupId]: get groupid error,failure",
            assertThrows(InitException.class, () -> client.initGroupId("app", "cn", "unknown")).getMessage());
        standIn.addGroup("sg-empty", "");
        assertEquals("[InitGroupId]: get groupid error,success",
            assertThrows(InitException.class, () -> client.initGroupId("app", "cn", "sg-empty")).getMessage());

        // This client starts with no group; init looks up "sg-1" in the console, gets "g-console"
        // and registers there.
        SchedulerxClient fetching = newClient(null);
        fetching.setEnvironment("SchedulerX");
        fetching.setInnerDebug(1);
        fetching.setDomainName("127.0.0.1:" + standIn.getHttpPort());
        fetching.setServiceGroup("app");
        fetching.setServiceGroupId("sg-1");
        fetching.setRegionName("cn");
        fetching.setAccessKey("ak");
        fetching.setSecretKey("sk");
        standIn.addGroup("sg-1", "g-console");
        fetching.init();
        assertEquals(1, registered("g-console"));
    }

    @Test
    void isolatedUnitOrSiteStopsInitOtherwiseItGoesOn() throws Exception {
        // standIn answers the isolation lookup for this machine with unit "zone.unitA" and site
        // "s1".
        standIn.addArmory(RemotingUtil.getLocalAddress(), "zone.unitA", "s1");
        SchedulerxClient byUnit = newClient("g-iso-unit");
        byUnit.setIsolatedUnits(Arrays.asList("unitA"));
        byUnit.init();
        SchedulerxClient bySite = newClient("g-iso-site");
        bySite.setIsolatedSites(Arrays.asList("unitA.s1"));
        bySite.init();
        SchedulerxClient noMatch = newClient("g-iso-other");
        noMatch.setIsolatedUnits(Arrays.asList("unitB"));
        noMatch.init();
        // Isolated clients return from init without registering and without throwing.
        assertEquals(0, registered("g-iso-unit"));
        assertEquals(0, registered("g-iso-site"));
        assertEquals(1, registered("g-iso-other"));

        // When the lookup has neither unit nor site, isolation is not applied and init registers
        // the client.
        standIn.addArmory(RemotingUtil.getLocalAddress(), null, null);
        SchedulerxClient failedLookup = newClient("g-iso-failed");
        failedLookup.setIsolatedUnits(Arrays.asList("unitA"));
        failedLookup.init();
        assertEquals(1, registered("g-iso-failed"));
    }

    @Test
    void simpleJobsAreAcknowledgedWithTheirRetryCounts() throws Exception {
        newClient("g-jobs").init();
        assertAck(standIn.fire("g-jobs", "simple", Succeed.class.getName(), 0), 3, 0);
        // A failed result with 150 retries is acknowledged with status 4 and retry count 100.
        assertAck(standIn.fire("g-jobs", "simple", FailWithRetries.class.getName(), 0), 4, 100);
        assertTrue(exceptionText("g-jobs", standIn.fire("g-jobs", "simple", FailWithRetries.class.getName(), 0))
            .contains("processor return failure!"));

        long thrown = standIn.fire("g-jobs", "simple", Throw.class.getName(), 0);
        assertAck(thrown, 4, 0);
        assertTrue(exceptionText("g-jobs", thrown).contains("processor broke"));
        // A null result and a processor class that cannot be found are each acknowledged as
        // failures with no retries.
        assertAck(standIn.fire("g-jobs", "simple", ReturnNull.class.getName(), 0), 4, 0);
        assertAck(standIn.fire("g-jobs", "simple", "no.such.Processor", 0), 4, 0);

        Job job = new Job();
        job.setId(1);
        // The processor name carries the ":compensation" suffix, and the instance is fired as a
        // compensation run.
        job.setJobProcessor(FailWithRetries.class.getName() + ":compensation");
        JobInstanceSnapshot instance = new JobInstanceSnapshot();
        instance.setId(777);
        ExecutableTask compensation = new ExecutableTask(job, instance);
        compensation.setCompensation(true);
        TaskSnapshot task = new TaskSnapshot();
        task.setJobInstanceId(777);
        task.setRetryCount(3);
        compensation.setTaskSnapshot(task);
        standIn.fire("g-jobs", compensation);
        // The task arrives with retry count 3 and the acknowledgement is expected to carry 2.
        assertAck(777, 4, 2);
    }

    @Test
    void serverChecksStopsAndReadsTheLogOfAnInstance() throws Exception {
        SchedulerxClient client = newClient("g-calls");
        final List<StopJobContext> told = new CopyOnWriteArrayList<StopJobContext>();
        // The stop processor is told about each stop, with the stopped instance's snapshot.
        client.setStopJobProcessor(new StopJobProcessor() {
            @Override
            public ProcessResult process(StopJobContext context) {
                told.add(context);
                return new ProcessResult(true);
            }
        });
        client.init();
        ClientService server = standIn.client("g-calls");
        long instanceId = standIn.fire("g-calls", "simple", RunUntilStopped.class.getName(), 0);
        long jobId = standIn.jobIdOf(instanceId);
        assertEquals(ResultCode.SUCCESS,
            server.heartBeatCheckJobInstance(Constants.JOB_TYPE_SIMPLE, jobId, instanceId).getResultCode());

        assertEquals(Boolean.TRUE, standIn.stop(instanceId).getData());
        assertEquals(1, told.size());
        assertEquals(instanceId, told.get(0).getJobInstanceSnapshot().getId());
        // RunUntilStopped returns success once stopped, so the instance is acknowledged with 3.
        assertAck(instanceId, 3, 0);
        long deadline = System.currentTimeMillis() + 5000;
        // The instance can still answer the heartbeat briefly after the acknowledgement, so the
        // check is retried for up to 5 s before expecting FAILURE.
        while (server.heartBeatCheckJobInstance(Constants.JOB_TYPE_SIMPLE, jobId, instanceId).getResultCode()
            == ResultCode.SUCCESS && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
        }
        assertEquals(ResultCode.FAILURE,
            server.heartBeatCheckJobInstance(Constants.JOB_TYPE_SIMPLE, jobId, instanceId).getResultCode());

        // The log is read from offset 0; its first line ends with the task's start message.
        Result<ExecuteLog> log = server.getLog(jobId, instanceId, null, 0);
        assertEquals(ResultCode.SUCCESS, log.getResultCode());
        assertTrue(log.getData().getLines().get(0).endsWith("task init start ..."), log.getData().getLines().toString());
        // Asking for an unknown instance returns FAILURE with no lines and an error message.
        Result<ExecuteLog> missing = server.getLog(jobId, -1, null, 0);
        assertEquals(ResultCode.FAILURE, missing.getResultCode());
        assertNull(missing.getData().getLines());
        assertNotNull(missing.getData().getErrMsg());
        // Stopping an instance that has already finished answers false.
        assertFalse(server.stopTask(Constants.JOB_TYPE_SIMPLE, jobId, instanceId).getData());
    }
}
