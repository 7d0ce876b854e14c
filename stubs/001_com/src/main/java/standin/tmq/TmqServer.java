/*
 * Stand-in for the timed message-queue server that the message-queue client (com.alibaba.tmq) talks
 * to. Not the real server: a plain program with in-memory state. It keeps messages by key (send: due
 * at once; submit: due at the message's fire time), updates, gets and deletes them by key, keeps the
 * connections that clients open, and hands each due message once to a connected consumer of its topic
 * and tag that pulls. It prints every call it receives.
 *
 * Start: java standin.tmq.TmqServer [port]   (or -Dtmq.port=...; 0 or none: a free port)
 * Commands on standard input: messages | connections | quit
 */
package standin.tmq;

import com.alibaba.dts.common.context.InvocationContext;
import com.alibaba.dts.common.domain.remoting.RpcRequest;
import com.alibaba.dts.common.remoting.RpcServer;
import com.alibaba.tmq.common.constants.Constants;
import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.result.Result;
import com.alibaba.tmq.common.domain.result.ResultCode;
import com.alibaba.tmq.common.service.ServerService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class TmqServer implements ServerService, Constants {

	private final Map<String, Message> messages = new LinkedHashMap<String, Message>();
	private final Set<String> connections = new LinkedHashSet<String>();
	private final RpcServer rpcServer;

	public TmqServer(int port) {
		rpcServer = new RpcServer(port, 4);
		rpcServer.register(ServerService.class, this);
	}

	public void start() throws IOException {
		rpcServer.start();
	}

	public int getPort() {
		return rpcServer.getPort();
	}

	public void stop() {
		rpcServer.stop();
	}

	/** the open connections, one line each: type id instanceName topic tag */
	public synchronized Set<String> connections() {
		return new LinkedHashSet<String>(connections);
	}

	public synchronized List<Message> messages() {
		return new ArrayList<Message>(messages.values());
	}

	private static String connection(String instanceName, int clientType, String clientId, String topic, String tag) {
		return (clientType == 0 ? "producer " : "consumer ") + clientId + " " + instanceName + " " + topic + " " + tag;
	}

	private static void print(String text) {
		System.out.println("[tmq-server] " + text);
	}

	/** whether the producer that the call travels for has a connection here */
	private boolean producerConnected() {
		RpcRequest request = InvocationContext.acquireRemoteMachine().getRpcRequest();
		String prefix = "producer " + request.getAttachment(ATTACHMENT_CLIENT_ID) + " ";
		for (String connection : connections) {
			if (connection.startsWith(prefix)) {
				return true;
			}
		}
		return false;
	}

	private Result<Boolean> store(String call, List<? extends Message> messageList, boolean dueNow) {
		if (!producerConnected()) {
			print(call + " refused, producer not connected: " + messageList);
			return new Result<Boolean>(false, ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR);
		}
		boolean all = true;
		for (Message message : messageList) {
			if (call.equals("update") && !messages.containsKey(message.getMessageKey())) {
				all = false;
				print(call + " no such key: " + message.getMessageKey());
				continue;
			}
			if (dueNow) {
				message.setFireTime(System.currentTimeMillis());
			}
			messages.put(message.getMessageKey(), message);
			print(call + " " + message);
		}
		return new Result<Boolean>(all, all ? ResultCode.SUCCESS : ResultCode.MESSAGE_NOT_EXIST);
	}

	@Override
	public synchronized Result<Boolean> send(Message message) {
		return store("send", List.of(message), true);
	}

	@Override
	public synchronized Result<Boolean> send(List<Message> messageList) {
		return store("send", messageList, true);
	}

	@Override
	public synchronized Result<Boolean> submit(Message message) {
		return store("submit", List.of(message), false);
	}

	@Override
	public synchronized Result<Boolean> submit(List<? extends Message> messageList) {
		return store("submit", messageList, false);
	}

	@Override
	public synchronized Result<Boolean> update(Message message) {
		return store("update", List.of(message), false);
	}

	@Override
	public synchronized Result<Boolean> update(List<Message> messageList) {
		return store("update", messageList, false);
	}

	@Override
	public synchronized List<Message> get(Message message) {
		Message kept = messages.get(message.getMessageKey());
		print("get " + message.getMessageKey() + ": " + kept);
		return null == kept ? new ArrayList<Message>() : List.of(kept);
	}

	@Override
	public synchronized Result<Boolean> delete(Message message) {
		return delete(List.of(message));
	}

	@Override
	public synchronized Result<Boolean> delete(List<Message> messageList) {
		if (!producerConnected()) {
			print("delete refused, producer not connected: " + messageList);
			return new Result<Boolean>(false, ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR);
		}
		boolean all = true;
		for (Message message : messageList) {
			all &= null != messages.remove(message.getMessageKey());
			print("delete " + message.getMessageKey());
		}
		return new Result<Boolean>(all, all ? ResultCode.SUCCESS : ResultCode.MESSAGE_NOT_EXIST);
	}

	@Override
	public synchronized void initConnection(String instanceName, int clientType, String clientId, String topic,
			String tag) {
		String connection = connection(instanceName, clientType, clientId, topic, tag);
		connections.add(connection);
		print("connect " + connection);
	}

	@Override
	public synchronized void removeConnection(String instanceName, int clientType, String clientId, String topic,
			String tag) {
		String connection = connection(instanceName, clientType, clientId, topic, tag);
		connections.remove(connection);
		print("disconnect " + connection);
	}

	@Override
	public synchronized List<Message> pull(String instanceName, String consumerId, String topic, String tag) {
		List<Message> due = new ArrayList<Message>();
		if (!connections.contains(connection(instanceName, 1, consumerId, topic, tag))) {
			return due;
		}
		long now = System.currentTimeMillis();
		for (Iterator<Message> iterator = messages.values().iterator(); iterator.hasNext();) {
			Message message = iterator.next();
			if (message.getFireTime() <= now && Objects.equals(topic, message.getTopic())
					&& Objects.equals(tag, message.getTag())) {
				iterator.remove();
				due.add(message);
				print("deliver " + message.getMessageKey() + " to " + consumerId + " " + instanceName);
			}
		}
		return due;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("tmq.port", 0);
		TmqServer server = new TmqServer(port);
		server.start();
		print("listening on port " + server.getPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while (null != (line = in.readLine()) && !line.trim().equals("quit")) {
			if (line.trim().equals("messages")) {
				for (Message message : server.messages()) {
					print(message.toString());
				}
			} else if (line.trim().equals("connections")) {
				for (String connection : server.connections()) {
					print(connection);
				}
			} else if (!line.trim().isEmpty()) {
				print("commands: messages | connections | quit");
			}
		}
		server.stop();
		print("stopped");
	}
}
