/*
 * Starts an in-process ZooKeeper server and the `standIn` scheduler server, then two
 * SchedulerxClient nodes in one group. The second node is built by reflection inside its own
 * URLClassLoader, so its static state is separate from the first node's. Each test fires its own
 * long-time instances and drives tasks into them, either by pushing a root task to GridProcessor
 * or by dispatching through a hand-built LongTimeJobContext. Results are checked through a
 * ClientService RPC proxy to the first node, through that node's task store, and through the
 * per-node run records that runs() merges from both class loaders. The static fields hold this
 * setup for every test, and stop() ends every instance recorded in fired.
 */
package com.alibaba.dts.client.executor.grid;

import com.alibaba.dts.client.SchedulerxClient;
import com.alibaba.dts.client.executor.grid.flowcontrol.FlowControlParameterWatcher;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.processor.LongTimeJobProcessor;
import com.alibaba.dts.client.executor.longtime.processor.LongTimeJobContext;
import com.alibaba.dts.client.executor.longtime.processor.LongTimeJobContextImpl;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.ExecutionInfo;
import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.ExecutionCounter;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.remoting.RpcClient;
import com.alibaba.dts.common.service.ClientService;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.scheduler.SchedulerServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Grid dispatch between two clients of one group, the second in a class loader of its own as a
 * second application would be, with an in-process ZooKeeper and the scheduling-server stand-in.
 */
class GridDispatchTest implements Constants {

    /**
     * Both nodes get these in configure, and nodes() builds its ZooKeeper path
     * "/grid/groups/g-grid" from them.
     */
    private static final String NAMESPACE = "grid";
    private static final String GROUP = "g-grid";
    private static File dir;
    private static ServerCnxnFactory zkFactory;
    private static ZooKeeper zk;
    private static SchedulerServerStandIn standIn;
    /** The dispatching node, and its service as the server calls it. */
    private static SchedulerxClient client;
    private static ClientContextImpl context;
    private static ClientService service;
    /**
     * Every instance fired by any test, so that stop() can end each one.
     */
    private static final List<Long> fired = new CopyOnWriteArrayList<Long>();
    /** The other node's class loader, where its processor class lives. */
    private static ClassLoader otherLoader;

    @BeforeAll
    static void start() throws Exception {
        // Holds the logs, the ZooKeeper data and each node's store directory.
        dir = Files.createTempDirectory("grid-test").toFile();
        // Set before any client is created, so that both nodes read it during init.
        System.setProperty("schedulerx.logger.path", new File(dir, "logs").getPath());
        // Port 0 lets the operating system pick a free port, which getLocalPort then reads; 100 is
        // the cap on client connections.
        zkFactory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 100);
        // Snapshots and transaction log share one directory; the tick time is 2000 ms.
        zkFactory.startup(new ZooKeeperServer(new File(dir, "zk"), new File(dir, "zk"), 2000));
        String zkHosts = "127.0.0.1:" + zkFactory.getLocalPort();
        // The watcher ignores every event; this handle is only used to read group registrations in
        // nodes().
        zk = new ZooKeeper(zkHosts, 30000, event -> { });
        standIn = new SchedulerServerStandIn(zkHosts, NAMESPACE, 0, 0);
        standIn.start();

        client = new SchedulerxClient();
        configure(client, zkHosts);
        // These queue sizes and thread counts are set on the first node only; the other node keeps
        // whatever configure leaves it.
        client.setRouteQueueSize(100);
        client.setMergeQueueSize(50);
        client.setSendQueueSize(10);
        client.setRouteThreadCount(2);
        client.setMergeThreadCount(2);
        client.setSendThreadCount(3);
        client.init();
        // The cast exposes getStore and getCompensationTimer, which stored() and the second test
        // use directly.
        context = (ClientContextImpl) client.getClientContext();
        // Each ClientService call becomes an RPC to the first node's system listen port, with a
        // 10000 ms timeout.
        service = RpcClient.proxyInterface(ClientService.class, request -> RpcClient.invoke(
            "127.0.0.1:" + context.getNodeConfig().getSystemListenPort(), 10000L, request));

        // the other node: the same classes loaded again, so that its init is not the first one's
        List<URL> classPath = new ArrayList<URL>();
        // Rebuilds the class path so the new loader can find every class again, test classes
        // included.
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            classPath.add(new File(path).toURI().toURL());
        }
        // The platform loader is the parent, not the application loader, so SchedulerxClient,
        // GridProcessor and their statics are defined anew instead of delegated. Without this,
        // both nodes would share maps such as GridProcessor.runs.
        ClassLoader loader = otherLoader = new URLClassLoader(classPath.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
        // its store's driver registers itself for that class loader
        Class.forName("org.h2.Driver", true, loader);
        // The context loader is switched only for init, so lookups through it resolve in the other
        // loader; finally restores it even if init throws.
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(loader);
        try {
            // This Class is not the test's SchedulerxClient type, so configure and init both go
            // through reflection.
            Class<?> type = loader.loadClass(SchedulerxClient.class.getName());
            Object other = type.getConstructor().newInstance();
            configure(other, zkHosts);
            type.getMethod("init").invoke(other);
        } finally {
            Thread.currentThread().setContextClassLoader(before);
        }
        // Fails setup unless both inits registered a node under the group.
        assertEquals(2, nodes().size());
    }

    /** The same settings for both nodes, each with a store of its own. */
    private static void configure(Object node, String zkHosts) throws Exception {
        // Applied by name so that one method serves both loaders' classes; System.nanoTime gives
        // each node its own store directory.
        String[][] settings = {{"setGroupId", GROUP}, {"setZkHosts", zkHosts}, {"setNamespace", NAMESPACE},
            {"setLocalAddress", "127.0.0.1"}, {"setEnvironment", "JuShiTa"},
            {"setDbPath", new File(dir, "db-" + System.nanoTime()).getPath()}};
        for (String[] setting : settings) {
            node.getClass().getMethod(setting[0], String.class).invoke(node, setting[1]);
        }
        // Looked up on its own because this setter takes an int, not a String.
        node.getClass().getMethod("setConsumerThreads", int.class).invoke(node, 30);
    }

    @AfterAll
    static void stop() throws Exception {
        // Instances are stopped first, then `standIn`; the ZooKeeper handle closes before its
        // server shuts down.
        for (long instanceId : fired) {
            standIn.stop(instanceId);
        }
        standIn.stop();
        zk.close();
        zkFactory.shutdown();
    }

    /**
     * Dispatches 7000 sub-tasks from the root task; runs "sub" tasks at once, holds a "held" task
     * until it is sent again, and fails a "failing" task asking for two retries. Records the retry
     * count of each run of each task.
     */
    public static class GridProcessor implements LongTimeJobProcessor {
        /**
         * Keyed by job instance id and holding the single dispatch result for that instance; the
         * first test also polls it as its signal that the dispatch has happened.
         */
        static final Map<Long, Result<Boolean>> dispatched = new ConcurrentHashMap<Long, Result<Boolean>>();
        /**
         * Public, because runs() reads the other loader's copy with getField, which finds only
         * public fields.
         */
        public static final Map<Long, List<Integer>> runs = new ConcurrentHashMap<Long, List<Integer>>();

        @Override
        public ProcessResult process(LongTimeJobContext context) {
            TaskSnapshot task = context.getTask();
            // One list per task id on this node, with one entry per run, so its size counts this
            // node's runs of the task.
            List<Integer> runsOfTask = runs.computeIfAbsent(task.getId(), id -> new CopyOnWriteArrayList<Integer>());
            runsOfTask.add(task.getRetryCount());
            // Only "failing" tasks report failure; every result asks for 2 retries.
            ProcessResult result = new ProcessResult(!"failing".equals(task.getTaskName()));
            result.setRetryCount(2);
            // a long-time instance runs its tasks again and again: the later passes slowly
            result.setSleepTime(runsOfTask.size() == 1 ? 0 : 1000);
            // The containsKey check makes the root dispatch 7000 "sub" tasks, bodies 0 to 6999,
            // once per instance, even though the root runs again.
            if ("root".equals(task.getTaskName()) && !dispatched.containsKey(task.getJobInstanceId())) {
                dispatched.put(task.getJobInstanceId(), context.dispatchTaskList(numbers(7000), "sub"));
            } else if ("held".equals(task.getTaskName()) && !task.isReSent()) {
                // A "held" task that is not re-sent blocks until its thread is interrupted and
                // then reports failure; the re-sent copy skips this and returns the successful
                // result.
                try {
                    Thread.sleep(Long.MAX_VALUE);
                } catch (InterruptedException e) {
                    return new ProcessResult(false);
                }
            }
            return result;
        }
    }

    /** The retry counts that each task ran with, on both nodes. */
    @SuppressWarnings("unchecked")
    private static Map<Long, List<Integer>> runs() throws Exception {
        Map<Long, List<Integer>> runs = new HashMap<Long, List<Integer>>();
        // The other loader's map arrives as Object, hence the unchecked cast; lists of the same id
        // are concatenated, test loader's first.
        for (Map<Long, List<Integer>> node : Arrays.asList(GridProcessor.runs, (Map<Long, List<Integer>>) otherLoader
            .loadClass(GridProcessor.class.getName()).getField("runs").get(null))) {
            node.forEach((id, counts) -> runs.computeIfAbsent(id, k -> new ArrayList<Integer>()).addAll(counts));
        }
        return runs;
    }

    /** The stored tasks of the instance in that status. */
    private static List<TaskSnapshot> stored(long instanceId, int status) throws Exception {
        // Reads the dispatching node's store only.
        return context.getStore().getTaskSnapshotDao().queryTimeoutTasks(instanceId, status,
            new Date(System.currentTimeMillis() + 60000));
    }

    /**
     * Returns 0 through count - 1; a count of 0 gives an empty list.
     */
    private static List<Integer> numbers(int count) {
        List<Integer> numbers = new ArrayList<Integer>();
        for (int i = 0; i < count; i++) {
            numbers.add(i);
        }
        return numbers;
    }

    /** A long-time instance fired at the group, running on both nodes. */
    private static long fire() throws Exception {
        // Recorded so that stop() can end it even if the test fails.
        long instanceId = standIn.fire(GROUP, "longtime", GridProcessor.class.getName(), 0);
        fired.add(instanceId);
        return instanceId;
    }

    /** The context that a processor of the instance dispatches through on the dispatching node. */
    private static LongTimeJobContext jobContext(long instanceId) {
        // Only the ids, type and processor class are set; every other field keeps its default.
        Job job = new Job();
        job.setId(standIn.jobIdOf(instanceId));
        job.setType(JOB_TYPE_LONG_TIME);
        job.setJobProcessor(GridProcessor.class.getName());
        JobInstanceSnapshot instance = new JobInstanceSnapshot();
        instance.setId(instanceId);
        return new LongTimeJobContextImpl(context, job, instance, 0);
    }

    /** host:listenPort of each node registered in the group. */
    private static Set<String> nodes() throws Exception {
        Set<String> nodes = new HashSet<String>();
        String path = "/" + NAMESPACE + "/groups/" + GROUP;
        for (String child : zk.getChildren(path, false)) {
            // Each child's data is read as UTF-8 text split on colons, and parts 0 and 2 form the
            // key. The first test checks these keys against those of getExecutionCounters.
            String[] data = new String(zk.getData(path + "/" + child, false, null), StandardCharsets.UTF_8).split(":");
            nodes.add(data[0] + ":" + data[2]);
        }
        return nodes;
    }

    private static int count(long instanceId, int status) {
        return service.queryGridTasksCountByJobInstanceId(instanceId, status).getData();
    }

    /** The successes or failures counted for the tasks of that name, over the nodes. */
    private static long counted(Map<String, ConcurrentHashMap<String, ExecutionCounter>> counters, String taskName,
        boolean success) {
        long count = 0;
        for (Map<String, ExecutionCounter> byName : counters.values()) {
            ExecutionCounter counter = byName.get(taskName);
            // A node that has no counter for the name adds 0; otherwise the success or the failure
            // counter is read.
            count += counter == null ? 0 : (success ? counter.getSuccess() : counter.getFailure()).get();
        }
        return count;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Polls every 50 ms for up to 60 s; an exception from the condition ends the wait at once.
        long deadline = System.currentTimeMillis() + 60000;
        while (!condition.call()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void subTasksAreStoredRunOnEveryNodeAndAcknowledgedToTheDispatchingNode() throws Exception {
        List<Long> storedBeforeEachBatch = new CopyOnWriteArrayList<Long>();
        // Called before each batch, it records the store's task count and returns Long.MAX_VALUE
        // so that flow control never holds a batch.
        client.setFlowControlStrategy(() -> {
            storedBeforeEachBatch.add(FlowControlParameterWatcher.dbTasksCount.get());
            return Long.MAX_VALUE;
        });
        long instanceId = fire();
        // A root task built by hand with id 1, pushed straight to the first node, whose
        // GridProcessor then dispatches.
        TaskSnapshot root = new TaskSnapshot();
        root.setId(1);
        root.setJobInstanceId(instanceId);
        root.setTaskName("root");
        try {
            assertTrue(service.push(JOB_TYPE_LONG_TIME, standIn.jobIdOf(instanceId), instanceId, root).getData());
            waitFor(() -> GridProcessor.dispatched.containsKey(instanceId));
        } finally {
            // Reset in finally so that later tests get no strategy even if this one fails.
            client.setFlowControlStrategy(null);
        }
        assertTrue(GridProcessor.dispatched.get(instanceId).getData());
        long before = storedBeforeEachBatch.get(0);
        // 7000 tasks go out in batches of 3000, 3000 and 1000, so the counts seen before each
        // batch are before, before + 3000 and before + 6000.
        assertEquals(Arrays.asList(before, before + 3000, before + 6000), storedBeforeEachBatch);

        waitFor(() -> service.isJobInstanceFinished(instanceId).getData().isFinished());
        // All 7000 sub-tasks end in status 3 and none stay in status 0.
        assertEquals(7000, count(instanceId, 3));
        assertEquals(0, count(instanceId, 0));
        // Counters are awaited on their own because they may lag behind the finished flag.
        waitFor(() -> counted(service.getExecutionCounters(instanceId).getData(), "sub", true) == 7000);
        Map<String, ConcurrentHashMap<String, ExecutionCounter>> counters = service.getExecutionCounters(instanceId).getData();
        assertEquals(0, counted(counters, "sub", false));
        // each sub-task ran once, on one of the nodes, and does not run again
        Thread.sleep(2000);
        Map<Long, List<Integer>> runs = runs();
        List<Long> notOnce = new ArrayList<Long>();
        for (TaskSnapshot sub : stored(instanceId, 3)) {
            // Across both nodes together, each sub-task must have exactly one recorded run, with
            // retry count 0.
            if (!Collections.singletonList(0).equals(runs.get(sub.getId()))) {
                notOnce.add(sub.getId());
            }
        }
        assertEquals(Collections.emptyList(), notOnce);
        // Counter keys equal the registered nodes, and every node ran at least one sub-task.
        assertEquals(nodes(), counters.keySet());
        for (Map<String, ExecutionCounter> byName : counters.values()) {
            assertTrue(byName.get("sub").getSuccess().get() > 0);
        }
        ExecutionInfo finished = service.isJobInstanceFinished(instanceId).getData();
        assertEquals(counters.keySet(), finished.getExecutionCounters().keySet());
        assertTrue(service.isJobInstanceCanBeDeleted(instanceId).getData().isCanBeDeleted());

        // dbTasksCount is the first node's static count; cleaning must take exactly this
        // instance's 7000 tasks off it and clear its counters.
        long stored = FlowControlParameterWatcher.dbTasksCount.get();
        assertTrue(service.doGridJobCleanTask(instanceId).getData());
        assertEquals(stored - 7000, FlowControlParameterWatcher.dbTasksCount.get());
        assertEquals(0, count(instanceId, 3));
        assertTrue(service.getExecutionCounters(instanceId).getData().isEmpty());
    }

    @Test
    void anUnacknowledgedTaskIsSentAgainAndAFailureWithRetriesLeftComesAgainWithTheCountUntilItFails() throws Exception {
        long instanceId = fire();
        // One "held" task with body "compensated", stored in status 0 right after dispatch, while
        // the instance is unfinished, has no counters and cannot be deleted.
        assertTrue(jobContext(instanceId).dispatchTaskList(Collections.singletonList("compensated"), "held").getData());
        List<TaskSnapshot> held = stored(instanceId, 0);
        assertEquals(1, held.size());
        ExecutionInfo running = service.isJobInstanceFinished(instanceId).getData();
        assertFalse(running.isFinished());
        assertTrue(running.getExecutionCounters().isEmpty());
        assertFalse(service.isJobInstanceCanBeDeleted(instanceId).getData().isCanBeDeleted());

        // a minute without acknowledgement: the compensation sends it again, marked re-sent
        context.getStore().getTaskSnapshotDao().updateGmtModified(held, new Date(0));
        // Runs the compensation pass now instead of waiting for its schedule.
        context.getCompensationTimer().run();
        // The re-sent copy passes isReSent, so it succeeds; meanwhile the first run may still be
        // blocked on a node thread.
        waitFor(() -> count(instanceId, 3) == 1);
        assertEquals(0, count(instanceId, 0));

        // the processor fails asking for two retries: the task comes again with 2, then 1, then counts as a failure
        assertTrue(jobContext(instanceId).dispatchTaskList(Collections.singletonList("lot"), "failing").getData());
        waitFor(() -> count(instanceId, 4) == 1);
        // The single status-4 task's runs, merged over both nodes.
        List<Integer> retryCounts = runs().get(stored(instanceId, 4).get(0).getId());
        // runs() concatenates node by node, so the order depends on which node ran which attempt;
        // sorting makes the check independent of that.
        Collections.sort(retryCounts);
        assertEquals(Arrays.asList(0, 1, 2), retryCounts);
        ExecutionInfo finished = service.isJobInstanceFinished(instanceId).getData();
        assertTrue(finished.isFinished());
        // Counters are kept per task name across nodes: "held" has one success and "failing" has
        // one failure, so its retries are not counted one by one.
        assertEquals(1, counted(finished.getExecutionCounters(), "held", true));
        assertEquals(0, counted(finished.getExecutionCounters(), "held", false));
        assertEquals(0, counted(finished.getExecutionCounters(), "failing", true));
        assertEquals(1, counted(finished.getExecutionCounters(), "failing", false));
    }

    @Test
    void dispatchEndsOnATooLargeBodyOrAStopAndWaitsWhileTheStoreIsOverTheGate() throws Exception {
        long tooLarge = fire();
        // A 65 KiB body makes the whole dispatch return false, and nothing is stored in status 0
        // or 6.
        assertFalse(jobContext(tooLarge).dispatchTaskList(Arrays.asList(1, new byte[65 * 1024]), "sub").getData());
        assertEquals(0, count(tooLarge, 0) + count(tooLarge, 6));
        // a task that cannot be serialized is left out, the others are stored and run
        long unserializable = fire();
        // Only the plain Object is dropped; 1 and 2 are stored and both run.
        assertTrue(jobContext(unserializable).dispatchTaskList(Arrays.asList(1, new Object(), 2), "sub").getData());
        waitFor(() -> count(unserializable, 3) == 2);

        long earlier = fire();
        assertTrue(jobContext(earlier).dispatchTaskList(Collections.singletonList(1), "sub").getData());
        // The gate is the store count after `earlier` stored its one task, so cleaning `earlier`
        // brings the count under the gate.
        final long gate = FlowControlParameterWatcher.dbTasksCount.get();
        AtomicInteger asked = new AtomicInteger();
        client.setFlowControlStrategy(() -> {
            asked.incrementAndGet();
            return gate;
        });
        try {
            long stopped = fire();
            // Run asynchronously because the dispatch blocks at the gate; 3001 tasks is one more
            // than a batch in the first test.
            CompletableFuture<Result<Boolean>> dispatch = CompletableFuture.supplyAsync(
                () -> jobContext(stopped).dispatchTaskList(numbers(3001), "sub"));
            // More than two calls show the dispatcher kept asking while it was held; nothing has
            // been stored yet.
            waitFor(() -> asked.get() > 2);
            assertEquals(0, count(stopped, 0));
            // Stopped before the store shrinks, so the batch finds the instance stopped when it
            // resumes.
            standIn.stop(stopped);
            // the store shrinks under the gate: the batch goes on, finds the instance stopped and stores nothing
            assertTrue(service.doGridJobCleanTask(earlier).getData());
            assertEquals(ResultCode.TASK_SEND_INTERRUPT, dispatch.get(30, TimeUnit.SECONDS).getResultCode());
            assertEquals(0, count(stopped, 0) + count(stopped, 6));
        } finally {
            client.setFlowControlStrategy(null);
        }
    }
}
