/*
 * Stand-in for the scheduling server and its console, which cannot be had: registers in ZooKeeper,
 * serves the clients' calls (ServerService) over the RPC and the console's calls over HTTP, and
 * fires and stops jobs on the clients by typed commands. Its state lives in memory.
 */
package standin.scheduler;

import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.remoting.RpcRequest;
import com.alibaba.dts.common.domain.result.Result;
import com.alibaba.dts.common.domain.result.ResultCode;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.common.domain.store.TaskSnapshot;
import com.alibaba.dts.common.domain.store.assemble.JobStatus;
import com.alibaba.dts.common.remoting.RpcClient;
import com.alibaba.dts.common.remoting.RpcServer;
import com.alibaba.dts.common.service.ClientService;
import com.alibaba.dts.common.service.ServerService;
import com.alibaba.dts.common.util.EagleEyeUtil;
import com.alibaba.dts.shade.com.google.gson.Gson;
import com.alibaba.dts.shade.com.taobao.spas.sdk.common.sign.SpasSigner;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

public class SchedulerServerStandIn implements ServerService, Constants {

    /** An acknowledgement as a client sent it. */
    public static class Ack {
        public final TaskSnapshot taskSnapshot;
        public final int status;
        public final int retryCount;

        Ack(TaskSnapshot taskSnapshot, int status, int retryCount) {
            this.taskSnapshot = taskSnapshot;
            this.status = status;
            this.retryCount = retryCount;
        }
    }

    private static class Instance {
        final String group;
        final ExecutableTask executableTask;
        final LinkedList<TaskSnapshot> tasksToPull = new LinkedList<TaskSnapshot>();
        final AtomicInteger pulls = new AtomicInteger();
        volatile boolean stopped;
        volatile boolean locked;
        volatile boolean refusingAcks;
        volatile List<Long> reportedTaskIds;
        /** 2 while it runs, then the acknowledged status of a simple job's task. */
        volatile int status = 2;

        Instance(String group, ExecutableTask executableTask) {
            this.group = group;
            this.executableTask = executableTask;
        }
    }

    /** A job that the SDK created, in the group of the token that created it. */
    private static class ConsoleJob {
        final String group;
        volatile Job job;
        volatile boolean enabled = true;
        volatile long lastInstanceId;

        ConsoleJob(Job job, String group) {
            this.job = job;
            this.group = group;
        }
    }

    private final String zkHosts;
    private final String namespace;
    private final RpcServer rpcServer;
    private final HttpServer httpServer;
    private ZooKeeper zooKeeper;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis() % 100000 * 1000);
    private final Map<Long, Instance> instances = new ConcurrentHashMap<Long, Instance>();
    private final BlockingQueue<Ack> acks = new LinkedBlockingQueue<Ack>();
    private final Map<String, String> secretKeys = new ConcurrentHashMap<String, String>();
    private final Map<String, String> groupIds = new ConcurrentHashMap<String, String>();
    private final Map<String, String[]> armory = new ConcurrentHashMap<String, String[]>();
    private final BlockingQueue<String> warnings = new LinkedBlockingQueue<String>();
    /** SDK token -> the group whose jobs it manages. */
    private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
    private final Map<Long, ConsoleJob> consoleJobs = new ConcurrentHashMap<Long, ConsoleJob>();

    public SchedulerServerStandIn(String zkHosts, String namespace, int rpcPort, int httpPort) throws IOException {
        this.zkHosts = zkHosts;
        this.namespace = namespace;
        this.rpcServer = new RpcServer(rpcPort, 4);
        this.rpcServer.register(ServerService.class, this);
        this.httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
        this.httpServer.createContext("/dts-console/apiManager.do", this::console);
        this.httpServer.createContext("/gns/armory/query", this::armory);
    }

    public void start() throws Exception {
        rpcServer.start();
        httpServer.start();
        final CountDownLatch connected = new CountDownLatch(1);
        zooKeeper = new ZooKeeper(zkHosts, 30000, event -> connected.countDown());
        connected.await(15, TimeUnit.SECONDS);
        String path = "/" + namespace + "/servers";
        for (String parent : new String[] {"/" + namespace, path}) {
            try {
                zooKeeper.create(parent, new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
            } catch (KeeperException.NodeExistsException e) {
                // there already
            }
        }
        zooKeeper.create(path + "/127.0.0.1:" + rpcServer.getPort(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE,
            CreateMode.EPHEMERAL);
        print("server 127.0.0.1:" + rpcServer.getPort() + " registered in " + zkHosts + path + ", console on http port "
            + getHttpPort());
    }

    public void stop() throws InterruptedException {
        zooKeeper.close();
        rpcServer.stop();
        httpServer.stop(0);
    }

    public int getHttpPort() {
        return httpServer.getAddress().getPort();
    }

    public void addKey(String accessKey, String secretKey) {
        secretKeys.put(accessKey, secretKey);
    }

    public void addGroup(String serviceGroupId, String groupId) {
        groupIds.put(serviceGroupId, groupId);
    }

    public void addArmory(String ip, String unit, String site) {
        armory.put(ip, new String[] {unit, site});
    }

    public void addToken(String token, String group) {
        tokens.put(token, group);
    }

    /** The next warning message that a client sent, waiting at most timeoutMillis; null when none came. */
    public String pollWarning(long timeoutMillis) throws InterruptedException {
        return warnings.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** The next acknowledgement, waiting at most timeoutMillis; null when none came. */
    public Ack pollAck(long timeoutMillis) throws InterruptedException {
        return acks.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    // ---- jobs

    /**
     * Fires a job at the group: a simple job at one client, a long-time job at all, with that many
     * tasks to pull.
     */
    public long fire(String group, String type, String processor, int tasks) throws Exception {
        Job job = new Job();
        job.setId(ids.incrementAndGet());
        job.setType("longtime".equals(type) ? JOB_TYPE_LONG_TIME : JOB_TYPE_SIMPLE);
        job.setJobProcessor(processor);
        job.setDescription(type + " job fired by the stand-in");
        return fire(group, job, tasks);
    }

    /** Fires a job that the SDK created at its group; 0 when it is disabled or no client is there. */
    public long fire(long jobId) throws Exception {
        ConsoleJob consoleJob = consoleJobs.get(jobId);
        if (!consoleJob.enabled || clients(consoleJob.group).isEmpty()) {
            print("job " + jobId + " is disabled or group " + consoleJob.group + " has no client");
            return 0;
        }
        consoleJob.lastInstanceId = fire(consoleJob.group, consoleJob.job, 0);
        return consoleJob.lastInstanceId;
    }

    private long fire(String group, Job job, int tasks) throws Exception {
        String processor = job.getJobProcessor();
        String type = job.getType() == JOB_TYPE_LONG_TIME ? "longtime" : "simple";
        JobInstanceSnapshot instance = new JobInstanceSnapshot();
        instance.setId(ids.incrementAndGet());
        instance.setJobId(job.getId());
        instance.setFireTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        instance.setStatus(2);
        ExecutableTask executableTask = new ExecutableTask(job, instance);
        executableTask.setTaskSnapshot(newTask(instance, processor, type));
        Instance fired = new Instance(group, executableTask);
        for (int i = 0; i < tasks; i++) {
            fired.tasksToPull.add(newTask(instance, processor, "task-" + i));
        }
        instances.put(instance.getId(), fired);
        List<String> clients = clients(group);
        int count = job.getType() == JOB_TYPE_SIMPLE ? Math.min(1, clients.size()) : clients.size();
        for (int i = 0; i < count; i++) {
            executableTask.setAvailableMachineAmount(count);
            executableTask.setCurrentMachineNumber(i);
            print("fire " + job.getJobProcessor() + " instance " + instance.getId() + " at " + clients.get(i) + ": "
                + clientAt(clients.get(i)).executeTask(executableTask));
        }
        if (count == 0) {
            print("no client registered in group " + group);
        }
        return instance.getId();
    }

    /** Fires an instance built by the caller at the first client of the group. */
    public Result<Boolean> fire(String group, ExecutableTask executableTask) throws Exception {
        instances.put(executableTask.getJobInstanceSnapshot().getId(), new Instance(group, executableTask));
        return client(group).executeTask(executableTask);
    }

    private TaskSnapshot newTask(JobInstanceSnapshot instance, String processor, String name) {
        TaskSnapshot task = new TaskSnapshot();
        task.setId(ids.incrementAndGet());
        task.setJobInstanceId(instance.getId());
        task.setJobProcessor(processor);
        task.setTaskName(name);
        task.setGmtCreate(new Date());
        task.setGmtModified(new Date());
        return task;
    }

    public Result<Boolean> stop(long instanceId) throws Exception {
        Instance instance = instances.get(instanceId);
        if (instance == null) {
            print("no instance " + instanceId);
            return null;
        }
        instance.stopped = true;
        Job job = instance.executableTask.getJob();
        Result<Boolean> last = null;
        for (String address : clients(instance.group)) {
            last = clientAt(address).stopTask(job.getType(), job.getId(), instanceId);
            print("stop instance " + instanceId + " at " + address + ": " + last);
        }
        return last;
    }

    /** Ends an instance here without telling its clients: pulls get PULL_OVER, its status is no longer running. */
    public void finish(long instanceId) {
        instances.get(instanceId).stopped = true;
    }

    /** While locked, another client holds the instance's pull lock: pulls get PULL_TASK_GET_LOCK_FAILURE. */
    public void lock(long instanceId, boolean locked) {
        instances.get(instanceId).locked = locked;
    }

    /** While refusing, the instance's acknowledgements are answered false, as by a server that failed to store them. */
    public void refuseAcks(long instanceId, boolean refusing) {
        instances.get(instanceId).refusingAcks = refusing;
    }

    /** How many pulls of the instance came in. */
    public int pulls(long instanceId) {
        return instances.get(instanceId).pulls.get();
    }

    /** The task ids of the instance's last state report; null before one came. */
    public List<Long> reportedTasks(long instanceId) {
        return instances.get(instanceId).reportedTaskIds;
    }

    /** The job id of a fired instance. */
    public long jobIdOf(long instanceId) {
        return instances.get(instanceId).executableTask.getJob().getId();
    }

    /** The server's side of the calls to the first client of the group. */
    public ClientService client(String group) throws Exception {
        List<String> clients = clients(group);
        if (clients.isEmpty()) {
            throw new IllegalStateException("no client registered in group " + group);
        }
        return clientAt(clients.get(0));
    }

    /** host:systemListenPort of each client registered in the group. */
    private List<String> clients(String group) throws Exception {
        String groupPath = "/" + namespace + "/groups/" + group;
        List<String> clients = new ArrayList<String>();
        try {
            List<String> children = zooKeeper.getChildren(groupPath, false);
            Collections.sort(children);
            for (String child : children) {
                String[] data = new String(zooKeeper.getData(groupPath + "/" + child, false, null), StandardCharsets.UTF_8).split(":");
                clients.add(data[0] + ":" + data[1]);
            }
        } catch (KeeperException.NoNodeException e) {
            // nobody there
        }
        return clients;
    }

    private ClientService clientAt(final String address) {
        return RpcClient.proxyInterface(ClientService.class, new RpcClient.Invoker() {
            @Override
            public Object invoke(RpcRequest request) throws Throwable {
                EagleEyeUtil.prepareRpc(request, "127.0.0.1:" + rpcServer.getPort(), address, "ClientService",
                    request.getMethodName(), 0);
                return RpcClient.invoke(address, 10000L, request);
            }
        });
    }

    // ---- the clients' calls

    @Override
    public Result<Boolean> acknowledge(TaskSnapshot taskSnapshot, int status, int retryCount) {
        Instance instance = instances.get(taskSnapshot.getJobInstanceId());
        boolean refused = instance != null && instance.refusingAcks;
        print("acknowledge instance " + taskSnapshot.getJobInstanceId() + " task " + taskSnapshot.getId() + " ("
            + taskSnapshot.getTaskName() + "): status " + status + ", retryCount " + retryCount + (refused ? ", refused" : ""));
        acks.add(new Ack(taskSnapshot, status, retryCount));
        if (instance != null && instance.executableTask.getJob().getType() == JOB_TYPE_SIMPLE) {
            instance.status = status;
        }
        return new Result<Boolean>(!refused, refused ? ResultCode.FAILURE : ResultCode.SUCCESS);
    }

    @Override
    public Result<ExecutableTask> pullLongTimeTask(ExecutableTask executableTask) {
        Instance instance = instances.get(executableTask.getJobInstanceSnapshot().getId());
        if (instance != null) {
            instance.pulls.incrementAndGet();
        }
        ResultCode code = instance != null && instance.locked ? ResultCode.PULL_TASK_GET_LOCK_FAILURE
            : instance == null || instance.stopped ? ResultCode.PULL_OVER : null;
        if (code != null) {
            print("pull instance " + executableTask.getJobInstanceSnapshot().getId() + ": " + code);
            return new Result<ExecutableTask>(code);
        }
        List<TaskSnapshot> page = new ArrayList<TaskSnapshot>();
        synchronized (instance.tasksToPull) {
            while (!instance.tasksToPull.isEmpty() && page.size() < Math.max(1, executableTask.getLength())) {
                page.add(instance.tasksToPull.poll());
            }
        }
        if (page.isEmpty()) {
            print("pull instance " + executableTask.getJobInstanceSnapshot().getId() + ": " + ResultCode.PULL_TASK_LIST_OVER);
            return new Result<ExecutableTask>(ResultCode.PULL_TASK_LIST_OVER);
        }
        ExecutableTask answer = new ExecutableTask(executableTask.getJob(), executableTask.getJobInstanceSnapshot());
        answer.setTaskSnapshotList(page);
        print("pull instance " + executableTask.getJobInstanceSnapshot().getId() + ": " + page);
        return new Result<ExecutableTask>(answer, ResultCode.SUCCESS);
    }

    @Override
    public Result<JobInstanceSnapshot> getJobInstanceById(long jobInstanceId) {
        Instance instance = instances.get(jobInstanceId);
        if (instance == null) {
            return new Result<JobInstanceSnapshot>(ResultCode.FAILURE);
        }
        JobInstanceSnapshot snapshot = instance.executableTask.getJobInstanceSnapshot();
        snapshot.setStatus(instance.stopped ? 3 : 2);
        return new Result<JobInstanceSnapshot>(snapshot, ResultCode.SUCCESS);
    }

    @Override
    public Result<Boolean> taskStatesReport(long jobInstanceId, List<Long> taskIds) {
        print("task states of instance " + jobInstanceId + ": running " + taskIds);
        Instance instance = instances.get(jobInstanceId);
        if (instance != null) {
            instance.reportedTaskIds = taskIds;
        }
        return new Result<Boolean>(true, ResultCode.SUCCESS);
    }

    // ---- the console over HTTP

    private void console(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange);
        Result<?> result;
        if (query.containsKey("event_submit_do_acquire_group_id")) {
            String groupId = groupIds.get(String.valueOf(query.get("serviceGroupId")));
            result = groupId != null ? new Result<String>(groupId, ResultCode.SUCCESS)
                : new Result<String>("no group for serviceGroupId " + query.get("serviceGroupId"), ResultCode.FAILURE);
        } else if (query.containsKey("event_submit_do_security_check")) {
            String secretKey = secretKeys.get(String.valueOf(query.get("accessKey")));
            String signData = String.valueOf(query.get("signData"));
            boolean valid = secretKey != null && signData.startsWith(String.valueOf(query.get("resource")))
                && SpasSigner.sign(signData, secretKey).equals(query.get("sign"));
            result = valid ? new Result<String>("signature verified", ResultCode.SUCCESS)
                : new Result<String>("signature refused", ResultCode.FAILURE);
        } else if (query.containsKey("event_submit_do_send_warn_msg")) {
            print("warning for group " + query.get("groupId") + ": " + query.get("message"));
            warnings.add(String.valueOf(query.get("message")));
            answer(exchange, "{\"success\":\"true\"}");
            return;
        } else if (query.containsKey("token")) {
            try {
                result = sdk(query);
            } catch (Exception e) {
                print("error: " + e);
                result = new Result<Object>(ResultCode.FAILURE);
            }
        } else {
            answer(exchange, "{\"success\":\"false\"}");
            return;
        }
        print("console " + exchange.getRequestURI().getQuery() + " -> " + result);
        answer(exchange, new Gson().toJson(result));
    }

    /** The SDK's job calls; an unknown token is refused. */
    private Result<Object> sdk(Map<String, String> query) throws Exception {
        String group = tokens.get(String.valueOf(query.get("token")));
        if (group == null) {
            return new Result<Object>(ResultCode.FAILURE);
        }
        Job job = query.containsKey("job") ? new Gson().fromJson(query.get("job"), Job.class) : null;
        if (query.containsKey("event_submit_do_create_job")) {
            job.setId(ids.incrementAndGet());
            consoleJobs.put(job.getId(), new ConsoleJob(job, group));
            return new Result<Object>(job.getId(), ResultCode.SUCCESS);
        }
        long jobId = job != null ? job.getId() : Long.parseLong(query.get("jobId"));
        ConsoleJob consoleJob = consoleJobs.get(jobId);
        if (consoleJob == null) {
            return new Result<Object>(ResultCode.FAILURE);
        }
        Object data;
        if (query.containsKey("event_submit_do_get_job_config")) {
            data = consoleJob.job;
        } else if (query.containsKey("event_submit_do_update_job")) {
            consoleJob.job = job;
            data = 1;
        } else if (query.containsKey("event_submit_do_delete_job")) {
            consoleJobs.remove(jobId);
            data = 1;
        } else if (query.containsKey("event_submit_do_enable_job") || query.containsKey("event_submit_do_disable_job")) {
            consoleJob.enabled = query.containsKey("event_submit_do_enable_job");
            data = true;
        } else if (query.containsKey("event_submit_do_instance_run_job")) {
            data = fire(jobId) != 0;
        } else if (query.containsKey("event_submit_do_instance_stop_job")) {
            Result<Boolean> stopped = instances.containsKey(consoleJob.lastInstanceId) ? stop(consoleJob.lastInstanceId) : null;
            data = stopped != null && Boolean.TRUE.equals(stopped.getData());
        } else if (query.containsKey("event_submit_do_get_job_running_status")) {
            Instance instance = instances.get(consoleJob.lastInstanceId);
            JobStatus status = new JobStatus();
            status.setJobId(jobId);
            status.setStatus(instance == null ? 0 : instance.stopped ? 3 : instance.status);
            data = status;
        } else {
            return new Result<Object>(ResultCode.FAILURE);
        }
        return new Result<Object>(data, ResultCode.SUCCESS);
    }

    private void armory(HttpExchange exchange) throws IOException {
        String ip = query(exchange).get("ip");
        String[] unitAndSite = armory.get(String.valueOf(ip));
        Map<String, Object> answer = new HashMap<String, Object>();
        answer.put("success", unitAndSite != null);
        if (unitAndSite != null) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("unit", unitAndSite[0]);
            data.put("site", unitAndSite[1]);
            answer.put("data", data);
        }
        print("armory lookup of " + ip + " -> " + answer);
        answer(exchange, new Gson().toJson(answer));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                query.put(key, equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return query;
    }

    private static void answer(HttpExchange exchange, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void print(String line) {
        System.out.println("[stand-in] " + line);
    }

    // ---- commands

    private static final String HELP = "commands: fire <group> <simple|longtime> <processorClass> [tasks] | stop <instanceId>"
        + " | heartbeat <group> | check <instanceId> | grid <instanceId> | log <instanceId> | exception <instanceId>"
        + " | finish <instanceId> | lock <instanceId> <on|off> | refuse <instanceId> <on|off>"
        + " | key <accessKey> <secretKey> | group <serviceGroupId> <groupId> | armory <ip> <unit> <site>"
        + " | token <sdkToken> <group> | fire <jobIdFromTheSdk> | quit";

    /**
     * Arguments: zkHosts namespace [rpcPort] [httpPort], e.g. 127.0.0.1:2181 demo 7700 7780.
     */
    public static void main(String[] args) throws Exception {
        SchedulerServerStandIn standIn = new SchedulerServerStandIn(args[0], args[1],
            args.length > 2 ? Integer.parseInt(args[2]) : 0, args.length > 3 ? Integer.parseInt(args[3]) : 0);
        standIn.start();
        print(HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split("\\s+");
            try {
                if (!standIn.command(words)) {
                    break;
                }
            } catch (Exception e) {
                print("error: " + e);
            }
        }
        standIn.stop();
    }

    private boolean command(String[] w) throws Exception {
        switch (w[0]) {
            case "fire":
                if (w.length == 2) {
                    fire(Long.parseLong(w[1]));
                    break;
                }
                fire(w[1], w[2], w[3], w.length > 4 ? Integer.parseInt(w[4]) : 0);
                break;
            case "stop":
                stop(Long.parseLong(w[1]));
                break;
            case "finish":
                finish(Long.parseLong(w[1]));
                break;
            case "lock":
                lock(Long.parseLong(w[1]), "on".equals(w[2]));
                break;
            case "refuse":
                refuseAcks(Long.parseLong(w[1]), "on".equals(w[2]));
                break;
            case "heartbeat":
                print("heartBeatCheck: " + client(w[1]).heartBeatCheck());
                break;
            case "check":
                Instance instance = instances.get(Long.parseLong(w[1]));
                Job job = instance.executableTask.getJob();
                print("heartBeatCheckJobInstance: "
                    + client(instance.group).heartBeatCheckJobInstance(job.getType(), job.getId(), Long.parseLong(w[1])));
                break;
            case "grid":
                // what each client of the group has dispatched for the instance: waiting, done (3), finished
                for (String address : clients(instances.get(Long.parseLong(w[1])).group)) {
                    ClientService node = clientAt(address);
                    print("grid tasks of instance " + w[1] + " at " + address + ": waiting "
                        + node.queryGridTasksCountByJobInstanceId(Long.parseLong(w[1]), 0).getData() + ", done "
                        + node.queryGridTasksCountByJobInstanceId(Long.parseLong(w[1]), 3).getData() + ", "
                        + node.isJobInstanceFinished(Long.parseLong(w[1])).getData());
                }
                break;
            case "log":
                print("getLog: " + client(instances.get(Long.parseLong(w[1])).group).getLog(jobIdOf(Long.parseLong(w[1])),
                    Long.parseLong(w[1]), null, 0));
                break;
            case "exception":
                print("getExceptionInfo: " + client(instances.get(Long.parseLong(w[1])).group)
                    .getExceptionInfo(new com.alibaba.dts.common.domain.JobInstanceInfo(Long.parseLong(w[1]))));
                break;
            case "key":
                addKey(w[1], w[2]);
                break;
            case "group":
                addGroup(w[1], w[2]);
                break;
            case "armory":
                addArmory(w[1], w[2], w[3]);
                break;
            case "token":
                addToken(w[1], w[2]);
                break;
            case "quit":
                return false;
            default:
                print(HELP);
        }
        return true;
    }
}
