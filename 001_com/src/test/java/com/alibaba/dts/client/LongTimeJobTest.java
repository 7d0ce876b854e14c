/*
 * Fires long-time job instances through standIn at real clients and checks how tasks are pulled,
 * run, rerun, acknowledged, released and stopped. The Scripted processor records every start and
 * task name per instance id in static maps, then blocks on a per-instance queue until the test
 * offers an outcome, so the test decides how many passes finish. acks drains standIn's
 * acknowledgement queue into a static map keyed by instance id, which keeps acknowledgements of
 * other instances for later calls. unit reads LongTimePool's private executorUnits map by
 * reflection to reach an instance's ExecutorUnit, and after each test every pool this test created
 * is stopped.
 */
package com.alibaba.dts.client;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.executor.job.processor.LongTimeJobProcessor;
import com.alibaba.dts.client.executor.longtime.LongTimePool;
import com.alibaba.dts.client.executor.longtime.processor.LongTimeJobContext;
import com.alibaba.dts.client.executor.longtime.unit.ExecutorUnit;
import com.alibaba.dts.client.executor.longtime.unit.StatesReportTimer;
import com.alibaba.dts.common.domain.result.ProcessResult;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.service.ClientService;
import standin.scheduler.SchedulerServerStandIn;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.alibaba.dts.client.SchedulerxClientTest.newClient;
import static com.alibaba.dts.client.SchedulerxClientTest.standIn;
import static com.alibaba.dts.common.constants.Constants.JOB_TYPE_LONG_TIME;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Long-time jobs fired by the scheduling-server stand-in (same ZooKeeper and stand-in as SchedulerxClientTest).
 */
class LongTimeJobTest {

    /** Runs each task with the next outcome that the test hands its instance; records the tasks it got. */
    public static class Scripted implements LongTimeJobProcessor {
        /**
         * Each instance has its own queue; process takes one boolean per pass, so the number
         * offered bounds how many passes can finish.
         */
        static final Map<Long, BlockingQueue<Boolean>> outcomes = new ConcurrentHashMap<Long, BlockingQueue<Boolean>>();
        static final Map<Long, List<String>> runs = new ConcurrentHashMap<Long, List<String>>();
        static final Map<Long, List<Long>> starts = new ConcurrentHashMap<Long, List<Long>>();
        /**
         * Copied into every result; one test sets 300 and checks that consecutive starts of a task
         * are at least 300 ms apart, the others keep -1.
         */
        static volatile long sleepTime = -1;

        @Override
        public ProcessResult process(LongTimeJobContext context) {
            long instanceId = context.getJobInstanceSnapshot().getId();
            // The start time is recorded before the blocking take, so start spacing is measured
            // from entry into process.
            starts.computeIfAbsent(instanceId, k -> new CopyOnWriteArrayList<Long>()).add(System.currentTimeMillis());
            runs(instanceId).add(context.getTask().getTaskName());
            try {
                // The take blocks until the test offers an outcome; an interrupt while waiting
                // returns a null result.
                ProcessResult result = new ProcessResult(outcomes(instanceId).take());
                result.setSleepTime(sleepTime);
                return result;
            } catch (InterruptedException e) {
                return null;
            }
        }
    }

    /**
     * Like Callable<Boolean> but named for the checks await polls.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * JUnit creates a new test instance per method by default, so this list holds only the clients
     * of the running test.
     */
    private final List<SchedulerxClient> clients = new ArrayList<SchedulerxClient>();
    /**
     * Static and keyed by instance id because each pollAck can return the acknowledgement of any
     * instance, including one from another test.
     */
    private static final Map<Long, List<String>> acks = new ConcurrentHashMap<Long, List<String>>();

    @BeforeAll
    static void start() throws Exception {
        SchedulerxClientTest.start();
    }

    @AfterAll
    static void stop() throws Exception {
        SchedulerxClientTest.stop();
    }

    @AfterEach
    void stopInstances() {
        for (SchedulerxClient client : clients) {
            pool(client).stopService();
        }
    }

    /**
     * The thread count is set before init, which is when the client reads it.
     */
    private SchedulerxClient client(String group, int consumerThreads) throws Exception {
        SchedulerxClient client = newClient(group);
        client.setConsumerThreads(consumerThreads);
        client.init();
        clients.add(client);
        return client;
    }

    /**
     * Fires a "longtime" instance with the Scripted processor and the given number of tasks, which
     * the assertions expect to be named task-0, task-1 and so on.
     */
    private static long fire(String group, int tasks) throws Exception {
        return standIn.fire(group, "longtime", Scripted.class.getName(), tasks);
    }

    private static List<String> runs(long instanceId) {
        return Scripted.runs.computeIfAbsent(instanceId, k -> new CopyOnWriteArrayList<String>());
    }

    private static BlockingQueue<Boolean> outcomes(long instanceId) {
        return Scripted.outcomes.computeIfAbsent(instanceId, k -> new LinkedBlockingQueue<Boolean>());
    }

    private static void offer(long instanceId, Boolean... outcomes) {
        outcomes(instanceId).addAll(Arrays.asList(outcomes));
    }

    /** "status:taskName" of each acknowledgement that reached the stand-in for the instance. */
    private static List<String> acks(long instanceId) throws InterruptedException {
        // Moves every acknowledgement that arrives within a poll of 1 into the map, stopping at
        // the first empty poll.
        for (SchedulerServerStandIn.Ack ack; (ack = standIn.pollAck(1)) != null; ) {
            acks.computeIfAbsent(ack.taskSnapshot.getJobInstanceId(), k -> new ArrayList<String>())
                .add(ack.status + ":" + ack.taskSnapshot.getTaskName());
        }
        // When nothing arrived for the instance, a fresh empty list is returned without being
        // stored.
        return acks.getOrDefault(instanceId, new ArrayList<String>());
    }

    /**
     * Tasks run on several threads and finish in any order, so lists are compared sorted.
     */
    private static List<String> sorted(List<String> list) {
        List<String> copy = new ArrayList<String>(list);
        Collections.sort(copy);
        return copy;
    }

    private static void await(Check check) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (!check.ok()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(20);
        }
    }

    /**
     * A SUCCESS heartbeat check means the client still holds the instance as running.
     */
    private static boolean running(String group, long instanceId) throws Exception {
        return standIn.client(group).heartBeatCheckJobInstance(JOB_TYPE_LONG_TIME, standIn.jobIdOf(instanceId), instanceId)
            .getResultCode() == ResultCode.SUCCESS;
    }

    private static LongTimePool pool(SchedulerxClient client) {
        return ((ClientContextImpl) client.getClientContext()).getExecutor().getLongTimePool();
    }

    @SuppressWarnings("unchecked")
    private static ExecutorUnit unit(SchedulerxClient client, long instanceId) throws Exception {
        // executorUnits is private; entries are keyed by job id, a dash and instance id, so job 5
        // and instance 9 give "5-9".
        Field units = LongTimePool.class.getDeclaredField("executorUnits");
        units.setAccessible(true);
        return ((Map<String, ExecutorUnit>) units.get(pool(client))).get(standIn.jobIdOf(instanceId) + "-" + instanceId);
    }

    @Test
    void tasksArePulledRunByTheProcessorsThreadsAndAcknowledged() throws Exception {
        SchedulerxClient client = client("g-long-run", 1);
        // The default is one consumer thread, but the per-processor map gives Scripted three,
        // which is why all three tasks can be in process before any outcome is offered.
        client.setConsumerThreadsMap(Collections.singletonMap(Scripted.class.getName(), 3));
        long id = fire("g-long-run", 3);
        // three threads hold the three tasks at once
        await(() -> runs(id).size() == 3);
        assertEquals(Arrays.asList("task-0", "task-1", "task-2"), sorted(runs(id)));
        // the first pass is acknowledged with 6, whatever its outcome
        offer(id, true, false, true);
        await(() -> acks(id).size() == 3);
        assertEquals(Arrays.asList("6:task-0", "6:task-1", "6:task-2"), sorted(acks(id)));

        // A processor class that cannot be found makes each of the two tasks acknowledged with 4.
        long broken = standIn.fire("g-long-run", "longtime", "no.such.Processor", 2);
        await(() -> acks(broken).size() == 2);
        assertEquals(Arrays.asList("4:task-0", "4:task-1"), sorted(acks(broken)));
    }

    @Test
    void tasksRunAgainAndAreAcknowledgedWhenTheOutcomeChanges() throws Exception {
        client("g-long-again", 1);
        Scripted.sleepTime = 300;
        long id = fire("g-long-again", 1);
        offer(id, true, true, true);
        // Three outcomes finish three passes; runs reaches 4 when the fourth pass enters process
        // and blocks on the empty queue.
        await(() -> runs(id).size() == 4);
        List<Long> starts = Scripted.starts.get(id);
        for (int i = 1; i < starts.size(); i++) {
            assertTrue(starts.get(i) - starts.get(i - 1) >= 300, starts.toString());
        }
        // the first pass stores 3, the second one 6, the third one has nothing new to tell
        assertEquals(Arrays.asList("6:task-0", "6:task-0"), acks(id));

        Scripted.sleepTime = -1;
        // Runs go from 4 to 6: the waiting pass takes the first false, the next pass takes the
        // second, and a sixth one then blocks; the same step takes them to 8 below.
        standIn.refuseAcks(id, true);
        offer(id, false, false);
        await(() -> runs(id).size() == 6);
        standIn.refuseAcks(id, false);
        offer(id, false, false);
        await(() -> runs(id).size() == 8);
        // a refused acknowledgement (8) is made again on the next pass, until one gets through
        assertEquals(Arrays.asList("6:task-0", "6:task-0", "4:task-0", "4:task-0", "4:task-0"), acks(id));
    }

    @Test
    void pullingEndsAfterSixEmptyAnswersOrOneOverWaitsOnALockAndWaitingTasksGoBack() throws Exception {
        SchedulerxClient client = newClient("g-long-pulls");
        client.setConsumerThreads(1);
        // With a page size of 2 the three tasks of the first instance come in two pages.
        client.setPageSize(2);
        client.init();
        clients.add(client);
        long listOver = fire("g-long-pulls", 3);
        long locked = fire("g-long-pulls", 1);
        long over = fire("g-long-pulls", 1);
        // The locked instance's puller only waits, and the finished instance's puller sees it is
        // over.
        standIn.lock(locked, true);
        standIn.finish(over);
        ExecutorUnit unit = unit(client, listOver);
        ExecutorUnit lockedUnit = unit(client, locked);
        await(() -> !running("g-long-pulls", over));
        // pages of two tasks: task-0 and task-1, then task-2
        await(() -> standIn.pulls(listOver) == 2 + 6 && !unit.isPullTaskFlag());
        assertTrue(running("g-long-pulls", listOver));
        assertTrue(lockedUnit.isPullTaskFlag());
        // A locked instance keeps its pull flag and keeps pulling, here more than 20 times in the
        // same span.
        assertTrue(standIn.pulls(locked) > 20, "pulls " + standIn.pulls(locked));

        // task-0 is held by the processor, the others wait in the queue
        assertEquals(2, unit.getQueue().size());
        // Releasing through the server client acknowledges the two queued tasks with 7 and empties
        // the queue.
        assertTrue(standIn.client("g-long-pulls").releaseCompleteTask(unit.getExecutableTask()).getData());
        assertEquals(Arrays.asList("7:task-1", "7:task-2"), acks(listOver));
        assertTrue(unit.getQueue().isEmpty());

        // the two queues may together hold more than the 10000 tasks of either: all are released
        unit.setReleaseTaskFlag(true);
        // Indices 0 to 10000 make 10001 tasks: the 5001 even ones go to the queue and the 5000 odd
        // ones to the completed queue; the negated instance id keeps their acknowledgements apart
        // from real ones.
        for (int i = 0; i <= 10000; i++) {
            TaskSnapshot waiting = new TaskSnapshot();
            waiting.setId(-1L - i);
            waiting.setJobInstanceId(-listOver);
            (i % 2 == 0 ? unit.getQueue() : unit.getCompletedqueue()).add(waiting);
        }
        // Running the release on another thread with a 60 s bound makes a hang fail the test
        // instead of blocking it.
        CompletableFuture.runAsync(unit::releaseCompleteTask).get(60, TimeUnit.SECONDS);
        assertEquals(10001, acks(-listOver).size());
    }

    @Test
    void theStateReportNamesTheTasksThatRanLatelyAndStopsAnInstanceThatNoLongerRuns() throws Exception {
        SchedulerxClient client = client("g-long-report", 2);
        long id = fire("g-long-report", 2);
        await(() -> runs(id).size() == 2);
        // from now on the puller only waits, so only the report can stop the instance
        standIn.lock(id, true);
        ExecutorUnit unit = unit(client, id);
        // After two runs with two threads, the run statistics hold exactly the two task ids.
        Set<Long> ran = new HashSet<Long>(unit.getTaskRunStatisticMap().keySet());
        assertEquals(2, ran.size());
        // A task whose last run was three minutes ago is added, and the report must leave it out.
        unit.addTaskRunStatisticMap(-1L);
        unit.getTaskRunStatisticMap().get(-1L).setLastRunTime(new Date(System.currentTimeMillis() - 3 * 60 * 1000));
        // The timer is run directly on the test thread instead of waiting for its schedule, so
        // each report happens at a known point.
        StatesReportTimer timer = new StatesReportTimer(unit, (ClientContextImpl) client.getClientContext());
        timer.run();
        assertEquals(ran, new HashSet<Long>(standIn.reportedTasks(id)));

        standIn.finish(id);
        // Once standIn says the instance is over, the next report stops it: the heartbeat fails
        // and pulling ends.
        timer.run();
        assertFalse(running("g-long-report", id));
        await(() -> !unit.isPullTaskFlag());
    }

    @Test
    void theServerPushesChecksAndStopsInstances() throws Exception {
        SchedulerxClient client = client("g-long-calls", 1);
        ClientService server = standIn.client("g-long-calls");
        long id = fire("g-long-calls", 1);
        long jobId = standIn.jobIdOf(id);
        await(() -> runs(id).size() == 1);
        // Two tasks are pushed into the running instance: an ordinary one and one carrying the
        // server's own task name.
        assertTrue(server.push(JOB_TYPE_LONG_TIME, jobId, id, task(id, -1L, "pushed")).getData());
        assertTrue(server.push(JOB_TYPE_LONG_TIME, jobId, id, task(id, -2L, "defaultTaskName4DtsServerSelf")).getData());
        // The first task-0 pass is already waiting; five outcomes finish five passes and a sixth
        // run then blocks, so runs reaches 6.
        offer(id, true, true, true, true, true);
        await(() -> runs(id).size() == 6);
        // the server's own task runs once and is acknowledged with 3
        assertEquals(1, Collections.frequency(runs(id), "defaultTaskName4DtsServerSelf"));
        assertEquals(Arrays.asList("3:defaultTaskName4DtsServerSelf", "6:pushed", "6:pushed", "6:task-0", "6:task-0"),
            sorted(acks(id)));

        assertTrue(running("g-long-calls", id));
        assertTrue(standIn.stop(id).getData());
        assertFalse(running("g-long-calls", id));
        // nothing runs after the stop, not even the task that was running when it came
        int ranBeforeStop = runs(id).size();
        offer(id, true, true);
        // The pause gives any thread still alive time to take the two offered outcomes, which
        // would raise the run count.
        Thread.sleep(1500);
        assertEquals(ranBeforeStop, runs(id).size());
        // Stopping an instance that was already stopped answers false.
        assertFalse(server.stopTask(JOB_TYPE_LONG_TIME, jobId, id).getData());

        long forced = fire("g-long-calls", 1);
        ExecutorUnit unit = unit(client, forced);
        // Force-stopping ends the instance, and its refilling thread must finish within the 5 s
        // join.
        assertTrue(server.forceStopTask(unit.getExecutableTask()).getData());
        assertFalse(running("g-long-calls", forced));
        unit.getReFillingProcessor().join(5000);
        assertFalse(unit.getReFillingProcessor().isAlive());

        long first = fire("g-long-calls", 1);
        long second = fire("g-long-calls", 1);
        // stopService stops every instance in the pool at once, here two fired just before.
        assertTrue(pool(client).stopService());
        assertFalse(running("g-long-calls", first) || running("g-long-calls", second));
    }

    /**
     * Builds a pushed task for an instance; the tests use negative ids so they cannot clash with
     * the fired tasks.
     */
    private static TaskSnapshot task(long instanceId, long id, String name) {
        TaskSnapshot task = new TaskSnapshot();
        task.setId(id);
        task.setJobInstanceId(instanceId);
        task.setTaskName(name);
        return task;
    }
}
