package com.alibaba.tmq.common.context;

import com.alibaba.tmq.common.domain.remoting.ConnectionChannel;

/**
 * The connection channel that the calling thread's next remote call goes through.
 */
public class InvocationContext {

	private static final ThreadLocal<ConnectionChannel> CONNECTION_CHANNEL = new ThreadLocal<ConnectionChannel>();

	public static void setConnectionChannel(ConnectionChannel connectionChannel) {
		CONNECTION_CHANNEL.set(connectionChannel);
	}

	public static ConnectionChannel getConnectionChannel() {
		return CONNECTION_CHANNEL.get();
	}
}
