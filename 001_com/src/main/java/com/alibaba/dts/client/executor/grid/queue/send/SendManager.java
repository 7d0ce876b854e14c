/*
 * Moves grid tasks through three bounded queues, each drained by its own daemon threads. Route
 * threads pick a node for each task from the list set by resetRoutesMachines and stamp the local
 * node as dispatcher. Merge threads group up to 100 routed tasks by node address, and send threads
 * hand each group to that node's service. init must run before any put, since the queues are null
 * until then. Every put blocks while its queue is full, so a slow send stage stalls merge, then
 * route, then the callers.
 */
package com.alibaba.dts.client.executor.grid.queue.send;

import com.alibaba.dts.client.executor.grid.queue.TaskEvent;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.remoting.RemoteMachine;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.tmq.common.domain.KeyValuePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Carries dispatched grid tasks to the nodes in three stages, each a queue with its threads:
 * route (each task to the next node of its job, in turn), merge (tasks for the same node into one
 * batch) and send (a batch to that node's node service).
 */
public class SendManager {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(SendManager.class);

    /**
     * Caps one merge pass at 100 routed tasks: the one taken plus up to 99 drained. No batch to a
     * node can hold more than 100.
     */
    private static final int MAX_BATCH = 100;

    /**
     * Capacities and thread counts are read only in init, so their setters change nothing once
     * init has run.
     */
    private int routeQueueSize = 10000;

    private int mergeQueueSize = 10000;

    private int sendQueueSize = 1000;

    private int routeThreadCount = 1;

    private int mergeThreadCount = 1;

    private int sendThreadCount = 4;

    private ClientContextImpl clientContext;

    private BlockingQueue<TaskEvent> routeQueue;

    private BlockingQueue<KeyValuePair<String, ExecutableTask>> mergeQueue;

    private BlockingQueue<KeyValuePair<String, List<ExecutableTask>>> sendQueue;

    /**
     * Maps a job id to a private copy of its nodes. resetRoutesMachines swaps the whole list and
     * nothing mutates a stored list, so a route thread never sees a list half changed.
     */
    private final ConcurrentHashMap<Long, List<RemoteMachine>> routes = new ConcurrentHashMap<Long, List<RemoteMachine>>();

    /**
     * One counter serves all jobs, so a job's next node also depends on how many tasks of other
     * jobs were routed in between.
     */
    private final AtomicInteger turn = new AtomicInteger();

    public void init(ClientContextImpl clientContext) throws InitException {
        this.clientContext = clientContext;
        routeQueue = new LinkedBlockingQueue<TaskEvent>(routeQueueSize);
        mergeQueue = new LinkedBlockingQueue<KeyValuePair<String, ExecutableTask>>(mergeQueueSize);
        sendQueue = new LinkedBlockingQueue<KeyValuePair<String, List<ExecutableTask>>>(sendQueueSize);
        start("Route", routeThreadCount, new Stage() {
            @Override
            public void run() throws InterruptedException {
                route(routeQueue.take());
            }
        });
        start("Merge", mergeThreadCount, new Stage() {
            @Override
            public void run() throws InterruptedException {
                merge(mergeQueue.take());
            }
        });
        start("Send", sendThreadCount, new Stage() {
            @Override
            public void run() throws InterruptedException {
                send(sendQueue.take());
            }
        });
    }

    private interface Stage {
        void run() throws InterruptedException;
    }

    /**
     * Starts count threads that repeat the stage forever. An interrupt ends a thread; any other
     * error is logged and the loop goes on, so one bad task does not stop its stage. A count of 0
     * starts no threads, and that stage's queue then fills until puts into it block.
     */
    private void start(String name, int count, final Stage stage) {
        for (int i = 0; i < count; i++) {
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try {
                            stage.run();
                        } catch (InterruptedException e) {
                            return;
                        } catch (Throwable e) {
                            logger.error("[SendManager]: stage error", e);
                        }
                    }
                }
            }, "SchedulerX-Grid-" + name + "-" + i);
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void route(TaskEvent taskEvent) throws InterruptedException {
        List<RemoteMachine> machines = routes.get(taskEvent.getExecutableTask().getJob().getId());
        // A job without nodes loses the task here: it is logged and not queued again.
        if (machines == null || machines.isEmpty()) {
            logger.error("[SendManager]: no node to route to, task:" + taskEvent.getExecutableTask().getTaskSnapshot());
            return;
        }
        // floorMod keeps the index in range after the counter wraps past Integer.MAX_VALUE. At
        // -2147483648 with 3 nodes, % would give -2 but floorMod gives 1; at 7 with 3 nodes both
        // give 1.
        RemoteMachine machine = machines.get(Math.floorMod(turn.getAndIncrement(), machines.size()));
        // the node that runs it acknowledges to this node
        taskEvent.getExecutableTask().getTaskSnapshot().setDispatchingNode(clientContext.getNodeRemoting().getLocalNode());
        mergeQueue.put(new KeyValuePair<String, ExecutableTask>(machine.getRemoteAddress(), taskEvent.getExecutableTask()));
    }

    /**
     * first comes from a blocking take; drainTo then adds only what is already queued, without
     * waiting, so a quiet queue yields a batch of one. The LinkedHashMap keeps nodes in first-seen
     * order: routed A,B,A becomes A with two tasks, then B with one.
     */
    private void merge(KeyValuePair<String, ExecutableTask> first) throws InterruptedException {
        List<KeyValuePair<String, ExecutableTask>> routed = new ArrayList<KeyValuePair<String, ExecutableTask>>();
        routed.add(first);
        mergeQueue.drainTo(routed, MAX_BATCH - 1);
        Map<String, List<ExecutableTask>> batches = new LinkedHashMap<String, List<ExecutableTask>>();
        for (KeyValuePair<String, ExecutableTask> pair : routed) {
            List<ExecutableTask> batch = batches.get(pair.getKey());
            if (batch == null) {
                batch = new ArrayList<ExecutableTask>();
                batches.put(pair.getKey(), batch);
            }
            batch.add(pair.getValue());
        }
        for (Map.Entry<String, List<ExecutableTask>> batch : batches.entrySet()) {
            sendQueue.put(new KeyValuePair<String, List<ExecutableTask>>(batch.getKey(), batch.getValue()));
        }
    }

    /**
     * A null or false answer is logged and the batch goes no further here. An exception rises to
     * the loop in start and is logged there. With several send threads, batches to one node may go
     * out concurrently and out of order.
     */
    private void send(KeyValuePair<String, List<ExecutableTask>> batch) {
        Result<Boolean> result = clientContext.getNodeRemoting().getNodeServerService(batch.getKey())
            .receiveTasks(batch.getValue());
        if (!Boolean.TRUE.equals(result.getData())) {
            logger.error("[SendManager]: node refused tasks, node:" + batch.getKey() + ", size:" + batch.getValue().size());
        }
    }

    public void resetRoutesMachines(long jobId, List<RemoteMachine> machines) {
        // Copies the list so later changes by the caller do not reach routing; turn is not reset.
        routes.put(jobId, new ArrayList<RemoteMachine>(machines));
    }

    /**
     * Puts in list order, blocking while routeQueue is full. An interrupt midway leaves the
     * earlier events queued and the rest not.
     */
    public void putTasksToRouteQueue(List<TaskEvent> taskEvents, long jobInstanceId) throws InterruptedException {
        for (TaskEvent taskEvent : taskEvents) {
            routeQueue.put(taskEvent);
        }
    }

    public void putSingleTaskToRouteQueue(TaskEvent taskEvent) throws InterruptedException {
        routeQueue.put(taskEvent);
    }

    public void setRouteQueueSize(int routeQueueSize) {
        this.routeQueueSize = routeQueueSize;
    }

    public void setMergeQueueSize(int mergeQueueSize) {
        this.mergeQueueSize = mergeQueueSize;
    }

    public void setSendQueueSize(int sendQueueSize) {
        this.sendQueueSize = sendQueueSize;
    }

    public void setRouteThreadCount(int routeThreadCount) {
        this.routeThreadCount = routeThreadCount;
    }

    public void setMergeThreadCount(int mergeThreadCount) {
        this.mergeThreadCount = mergeThreadCount;
    }

    public void setSendThreadCount(int sendThreadCount) {
        this.sendThreadCount = sendThreadCount;
    }
}
