package com.alibaba.dts.client.remoting;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.common.domain.remoting.RemoteMachine;
import com.alibaba.dts.common.domain.remoting.RpcRequest;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.remoting.RpcClient;
import com.alibaba.dts.common.remoting.RpcServer;
import com.alibaba.dts.common.service.NodeServerService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Serves the other nodes' calls (NodeServerServiceLocal) on the listen port, and finds and calls
 * the nodes of a group.
 */
public class NodeRemoting {

    private static final Logger logger = SchedulerXLoggerFactory.getLogger(NodeRemoting.class);

    private final ClientContextImpl clientContext;

    public NodeRemoting(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public synchronized void init() throws InitException {
        RpcServer server = new RpcServer(clientContext.getNodeConfig().getListenPort(),
            clientContext.getNodeConfig().getRemotingThreads());
        server.register(NodeServerService.class, clientContext.getNodeServerServiceLocal());
        try {
            server.start();
        } catch (IOException e) {
            throw new InitException("[NodeRemoting]: listen error, listenPort:" + clientContext.getNodeConfig().getListenPort(), e);
        }
        clientContext.getNodeConfig().setListenPort(server.getPort());
        // the registration now carries the listen port too
        clientContext.getZookeeper().register();
    }

    /**
     * The nodes registered in the group, as host:listenPort; an empty list when they cannot be read.
     */
    public List<RemoteMachine> getNodes(String groupId, long jobId, int jobType) {
        List<RemoteMachine> nodes = new ArrayList<RemoteMachine>();
        try {
            for (String data : clientContext.getZookeeper().getGroupNodes(groupId)) {
                String[] parts = data.split(":");
                nodes.add(new RemoteMachine(parts[0] + ":" + parts[2]));
            }
        } catch (Exception e) {
            logger.error("[NodeRemoting]: getNodes error, groupId:" + groupId + ", jobId:" + jobId, e);
        }
        return nodes;
    }

    /** This node as the other nodes find it: host:listenPort. */
    public String getLocalNode() {
        return clientContext.getNodeConfig().getLocalAddress() + ":" + clientContext.getNodeConfig().getListenPort();
    }

    /** The node service of the node at host:port. */
    public NodeServerService getNodeServerService(final String address) {
        return RpcClient.proxyInterface(NodeServerService.class, new RpcClient.Invoker() {
            @Override
            public Object invoke(RpcRequest request) throws Throwable {
                return RpcClient.invoke(address, clientContext.getNodeConfig().getConnectTimeout(), request);
            }
        });
    }
}
