package com.alibaba.tmq.client.context;

import com.alibaba.tmq.client.config.ClientConfig;
import com.alibaba.tmq.client.remoting.ClientRemoting;

import java.net.InetAddress;

/**
 * What every producer and consumer holds: its settings and its way to the servers.
 */
public class ClientContext {

	protected final ClientConfig clientConfig = new ClientConfig();

	protected final ClientRemoting clientRemoting = new ClientRemoting(clientConfig);

	/** takes this machine's address and the server lists */
	public void initClient() throws Exception {
		clientConfig.setLocalAddress(InetAddress.getLocalHost().getHostAddress());
		clientRemoting.init();
	}

	public ClientRemoting getClientRemoting() {
		return clientRemoting;
	}
}
