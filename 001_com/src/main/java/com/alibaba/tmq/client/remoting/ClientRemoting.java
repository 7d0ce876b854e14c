package com.alibaba.tmq.client.remoting;

import com.alibaba.dts.common.remoting.RpcClient;
import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.SplitEnvUtil;
import com.alibaba.tmq.client.config.ClientConfig;
import com.alibaba.tmq.client.util.StringUtil;
import com.alibaba.tmq.common.constants.Constants;
import com.alibaba.tmq.common.context.InvocationContext;
import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.remoting.ConnectionChannel;
import com.alibaba.tmq.common.service.ServerService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A client's way to the message-queue servers: the server lists taken from the configured domains,
 * the server that fires a message key, the connections of producers and consumers on every server,
 * and proxies whose calls go to the server that the calling thread's connection channel names.
 */
public class ClientRemoting implements Constants {

	private static final Log logger = LogFactory.getLog(ClientRemoting.class);

	private final ClientConfig clientConfig;
	private final ServerService serverService;
	private volatile List<String> serverList = Collections.emptyList();
	private volatile List<String> backupServerList = Collections.emptyList();

	public ClientRemoting(ClientConfig clientConfig) {
		this.clientConfig = clientConfig;
		this.serverService = proxyInterface(ServerService.class);
	}

	/** a domain name is the list of its servers, host:port[,host:port...] */
	public void init() {
		serverList = parse(clientConfig.getDomainName());
		backupServerList = parse(clientConfig.getBackupDomainName());
	}

	private static List<String> parse(String domainName) {
		List<String> servers = new ArrayList<String>();
		if (StringUtil.isNotBlank(domainName)) {
			for (String server : domainName.split(",")) {
				if (StringUtil.isNotBlank(server)) {
					servers.add(server.trim());
				}
			}
		}
		return Collections.unmodifiableList(servers);
	}

	public <T> T proxyInterface(Class<T> iface) {
		return RpcClient.proxyInterface(iface, request -> {
			ConnectionChannel connectionChannel = InvocationContext.getConnectionChannel();
			request.addAttachment(ATTACHMENT_CLIENT_TYPE, String.valueOf(connectionChannel.getClientType()));
			request.addAttachment(ATTACHMENT_CLIENT_ID, connectionChannel.getClientId());
			return RpcClient.invoke(connectionChannel.getServer(), connectionChannel.getTimeout(), request);
		});
	}

	public List<String> getServerListForProducer() {
		return serverList;
	}

	public List<String> getbackupServerListForProducer() {
		return backupServerList;
	}

	/** the servers in use: the backup ones when a backup domain is set */
	private List<String> servers() {
		return StringUtil.isNotBlank(clientConfig.getBackupDomainName()) ? backupServerList : serverList;
	}

	/** the server that keeps the messages of this key; null when there is none */
	public String acquireFireServer(String messageKey) {
		List<String> servers = servers();
		if (servers.isEmpty()) {
			return null;
		}
		return servers.get(Math.floorMod(messageKey.hashCode(), servers.size()));
	}

	/** true in the isolated environment, where the client must make no calls */
	public boolean isIsolated() {
		return !SplitEnvUtil.needStartDTS();
	}

	/**
	 * Opens the client's connection on every server; fails when there are servers and none took it.
	 */
	public void initConnection(String instanceName, int clientType, String clientId, String topic, String tag)
			throws Exception {
		Exception lastError = null;
		int connected = 0;
		for (String server : servers()) {
			try {
				setChannel(server, clientType, clientId);
				serverService.initConnection(instanceName, clientType, clientId, topic, tag);
				connected++;
			} catch (Exception e) {
				logger.error("[ClientRemoting]: initConnection error, server:" + server + ", clientId:" + clientId, e);
				lastError = e;
			}
		}
		if (connected == 0 && lastError != null) {
			throw lastError;
		}
	}

	/** Closes the client's connection on every server it can reach. */
	public void removeConnection(String instanceName, int clientType, String clientId, String topic, String tag) {
		for (String server : servers()) {
			try {
				setChannel(server, clientType, clientId);
				serverService.removeConnection(instanceName, clientType, clientId, topic, tag);
			} catch (Exception e) {
				logger.error("[ClientRemoting]: removeConnection error, server:" + server + ", clientId:" + clientId, e);
			}
		}
	}

	/** Takes the due messages of topic and tag from every server. */
	public List<Message> pull(String instanceName, String consumerId, String topic, String tag) {
		List<Message> messageList = new ArrayList<Message>();
		for (String server : servers()) {
			try {
				setChannel(server, 1, consumerId);
				messageList.addAll(serverService.pull(instanceName, consumerId, topic, tag));
			} catch (Exception e) {
				logger.error("[ClientRemoting]: pull error, server:" + server + ", consumerId:" + consumerId, e);
			}
		}
		return messageList;
	}

	private void setChannel(String server, int clientType, String clientId) {
		ConnectionChannel connectionChannel = new ConnectionChannel(server, clientType, clientId);
		connectionChannel.setTimeout(clientConfig.getProduceTimeout());
		InvocationContext.setConnectionChannel(connectionChannel);
	}
}
