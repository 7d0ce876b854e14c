package com.alibaba.tmq.common.domain.remoting;

/**
 * Where a call goes: the server (host:port), the client it is made for (type 0 producer, 1 consumer,
 * and id) and how long to wait for the answer (0: no limit).
 */
public class ConnectionChannel {

	private final String server;
	private final int clientType;
	private final String clientId;
	private long timeout;

	public ConnectionChannel(String server, int clientType, String clientId) {
		this.server = server;
		this.clientType = clientType;
		this.clientId = clientId;
	}

	public String getServer() {
		return server;
	}

	public int getClientType() {
		return clientType;
	}

	public String getClientId() {
		return clientId;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}
}
