/*
 * Keeps one ZooKeeper session for the client and uses it both to publish this node and to look
 * others up. init opens the session and blocks until it is connected. register writes this node's
 * address as an ephemeral child of its group path, and unregister removes it again. getServer and
 * getGroupNodes read the children under the namespace through the same session. Every method uses
 * the zooKeeper field that init sets, so init has to run first. registeredPath links register,
 * unregister and isRegistered; the first two are synchronized so they never interleave while
 * changing it.
 */
package com.alibaba.dts.client.zookeeper;

import com.alibaba.dts.client.config.ClientConfig;
import com.alibaba.dts.client.config.NodeConfig;
import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Discovery through ZooKeeper. Servers register as /namespace/servers/host:port; this client
 * registers as /namespace/groups/groupId/clientId (ephemeral), with "host:systemListenPort:listenPort"
 * as data.
 */
public class Zookeeper {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(Zookeeper.class);

    private final ClientContextImpl clientContext;

    /**
     * Volatile so that threads calling the other methods see the session object that init
     * assigned.
     */
    private volatile ZooKeeper zooKeeper;

    /**
     * Path last written by register; null before any registration and after unregister. Volatile
     * because isRegistered reads it without taking the lock.
     */
    private volatile String registeredPath;

    public Zookeeper(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    /** Connects to zkHosts, waiting at most zkConnectionTimeout. */
    public void init() throws InitException {
        ClientConfig clientConfig = clientContext.getClientConfig();
        // The ZooKeeper constructor returns before the session is connected, so this latch makes
        // init wait until the watcher sees SyncConnected.
        final CountDownLatch connected = new CountDownLatch(1);
        try {
            zooKeeper = new ZooKeeper(clientConfig.getZkHosts(), clientConfig.getZkSessionTimeout(), new Watcher() {
                @Override
                public void process(WatchedEvent event) {
                    // This watcher stays the session's default watcher and also receives later
                    // events; countDown on a latch already at zero does nothing, so reconnects
                    // have no effect here.
                    if (event.getState() == Event.KeeperState.SyncConnected) {
                        connected.countDown();
                    }
                }
            });
            // await returns false when the timeout runs out; closing the half-open client first
            // stops its threads before the failure is reported.
            if (!connected.await(clientConfig.getZkConnectionTimeout(), TimeUnit.MILLISECONDS)) {
                close();
                throw new InitException("[Zookeeper]: connect timeout, zkHosts:" + clientConfig.getZkHosts());
            }
        } catch (IOException e) {
            throw new InitException("[Zookeeper]: connect error, zkHosts:" + clientConfig.getZkHosts(), e);
        } catch (InterruptedException e) {
            throw new InitException("[Zookeeper]: connect interrupted, zkHosts:" + clientConfig.getZkHosts(), e);
        }
    }

    public void close() {
        try {
            if (zooKeeper != null) {
                zooKeeper.close();
            }
        } catch (InterruptedException e) {
            // The interrupt is swallowed here, so the thread's interrupt flag is set again for
            // callers further up.
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Registers this client in its group, or updates its data; a registration under a former group
     * or client id is removed.
     */
    public synchronized void register() throws InitException {
        ClientConfig clientConfig = clientContext.getClientConfig();
        NodeConfig nodeConfig = clientContext.getNodeConfig();
        // For example, namespace "ns", group "g1" and client "c7" give groupPath "/ns/groups/g1"
        // and path "/ns/groups/g1/c7", with data such as "host1:8000:9000".
        String groupPath = "/" + clientConfig.getNamespace() + "/groups/" + clientConfig.getGroupId();
        String path = groupPath + "/" + clientConfig.getClientId();
        byte[] data = (nodeConfig.getLocalAddress() + ":" + nodeConfig.getSystemListenPort() + ":"
            + nodeConfig.getListenPort()).getBytes(StandardCharsets.UTF_8);
        try {
            // When the group or client id has changed since the last call, the old node is deleted
            // first, so this client is not listed under two paths at once.
            if (registeredPath != null && !registeredPath.equals(path)) {
                unregister();
            }
            // create fails when the parent node is missing, so each persistent ancestor is made
            // first.
            createParents(groupPath);
            try {
                // The node is ephemeral, so ZooKeeper deletes it when this session ends. If it
                // already exists, its data is overwritten instead; version -1 matches any version.
                zooKeeper.create(path, data, ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.EPHEMERAL);
            } catch (KeeperException.NodeExistsException e) {
                zooKeeper.setData(path, data, -1);
            }
            // Set only after create or setData has succeeded. On an exception it keeps its earlier
            // value, or stays null if the old path was removed above.
            registeredPath = path;
            logger.info("[Zookeeper]: registered " + path + " = " + new String(data, StandardCharsets.UTF_8));
        } catch (KeeperException e) {
            throw new InitException("[Zookeeper]: register error, path:" + path, e);
        } catch (InterruptedException e) {
            throw new InitException("[Zookeeper]: register interrupted, path:" + path, e);
        }
    }

    public synchronized void unregister() {
        // Cleared before the delete, so a failed delete still leaves isRegistered returning null
        // and a later register does not try to remove this path again.
        String path = registeredPath;
        registeredPath = null;
        if (path == null) {
            return;
        }
        try {
            // Version -1 deletes the node whatever its current version. Errors other than a
            // missing node are only logged.
            zooKeeper.delete(path, -1);
        } catch (KeeperException.NoNodeException e) {
            // already gone
        } catch (Exception e) {
            logger.error("[Zookeeper]: unregister error, path:" + path, e);
        }
    }

    /** Whether this client has registered; null when it has not tried yet. */
    public Boolean isRegistered() {
        // Read into a local variable once, because unregister may clear the field while this
        // method runs.
        String path = registeredPath;
        if (path == null) {
            return null;
        }
        try {
            // Any error, such as a lost connection, gives false, which is kept apart from null (no
            // registration recorded).
            return zooKeeper.exists(path, false) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /** host:port of one of the registered servers, chosen at random. */
    public String getServer() throws KeeperException, InterruptedException {
        // No watch is set, so each call reads the current children. A missing servers node makes
        // getChildren throw a KeeperException, which the caller receives.
        List<String> servers = zooKeeper.getChildren("/" + clientContext.getClientConfig().getNamespace() + "/servers", false);
        if (servers.isEmpty()) {
            throw new IllegalStateException("[Zookeeper]: no server registered in namespace "
                + clientContext.getClientConfig().getNamespace());
        }
        // Picks the server at random, for example an index from 0 to 2 when three servers are
        // registered.
        return servers.get(ThreadLocalRandom.current().nextInt(servers.size()));
    }

    /** The data of every client registered in the group: "host:systemListenPort:listenPort". */
    public List<String> getGroupNodes(String groupId) throws KeeperException, InterruptedException {
        // Returns an empty list when the group node does not exist. A child that vanishes between
        // listing and reading is skipped, so the list can be shorter than the child count.
        String groupPath = "/" + clientContext.getClientConfig().getNamespace() + "/groups/" + groupId;
        List<String> nodes = new ArrayList<String>();
        try {
            for (String child : zooKeeper.getChildren(groupPath, false)) {
                try {
                    nodes.add(new String(zooKeeper.getData(groupPath + "/" + child, false, null), StandardCharsets.UTF_8));
                } catch (KeeperException.NoNodeException e) {
                    // left meanwhile
                }
            }
        } catch (KeeperException.NoNodeException e) {
            // no client registered yet
        }
        return nodes;
    }

    /**
     * For "/ns/groups/g1", substring(1) drops the leading slash so split gives "ns", "groups" and
     * "g1", and /ns, /ns/groups and /ns/groups/g1 are created in that order. The path must start
     * with "/". Catching NodeExistsException covers another client creating the same node between
     * exists and create.
     */
    private void createParents(String path) throws KeeperException, InterruptedException {
        StringBuilder parent = new StringBuilder();
        for (String segment : path.substring(1).split("/")) {
            parent.append('/').append(segment);
            if (zooKeeper.exists(parent.toString(), false) == null) {
                try {
                    zooKeeper.create(parent.toString(), new byte[0], ZooDefs.Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
                } catch (KeeperException.NodeExistsException e) {
                    // created meanwhile
                }
            }
        }
    }
}
