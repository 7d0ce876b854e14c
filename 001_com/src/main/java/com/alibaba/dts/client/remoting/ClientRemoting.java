package com.alibaba.dts.client.remoting;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.client.service.ClientServiceImpl;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.remoting.RpcServer;
import com.alibaba.dts.common.service.ClientService;

import java.io.IOException;

/**
 * Serves the servers' calls (ClientServiceImpl) on the system listen port and registers this
 * client in ZooKeeper, where the servers find it. In the SchedulerX environment the console checks
 * the access key first.
 */
public class ClientRemoting {

    private final ClientContextImpl clientContext;

    private RpcServer rpcServer;

    public ClientRemoting(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    public synchronized void init() throws InitException {
        if ("SchedulerX".equals(clientContext.getClientConfig().getEnvironment())) {
            clientContext.getSecurityCheck().doSecurityCheck();
        }
        if (rpcServer == null) {
            RpcServer server = new RpcServer(clientContext.getNodeConfig().getSystemListenPort(),
                clientContext.getClientConfig().getRemotingThreads());
            server.register(ClientService.class, new ClientServiceImpl(clientContext));
            try {
                server.start();
            } catch (IOException e) {
                throw new InitException("[ClientRemoting]: listen error, systemListenPort:"
                    + clientContext.getNodeConfig().getSystemListenPort(), e);
            }
            // a free port taken for 0 is kept, and registered below
            clientContext.getNodeConfig().setSystemListenPort(server.getPort());
            rpcServer = server;
        }
        clientContext.getZookeeper().register();
    }

    /** Leaves ZooKeeper and stops serving. */
    public synchronized void stopService() {
        clientContext.getZookeeper().unregister();
        if (rpcServer != null) {
            rpcServer.stop();
            rpcServer = null;
        }
    }
}
