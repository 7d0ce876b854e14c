package com.alibaba.tmq.common.service;

import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.result.Result;

import java.util.List;

/**
 * What the message-queue server does for its clients. Messages are kept by message key; a
 * producer's calls need its connection (made by initConnection) on that server.
 */
public interface ServerService {

	/** keeps the message, due at once */
	Result<Boolean> send(Message message);

	Result<Boolean> send(List<Message> messageList);

	/** keeps the message, due at its fire time */
	Result<Boolean> submit(Message message);

	Result<Boolean> submit(List<? extends Message> messageList);

	/** replaces the message kept under the same key */
	Result<Boolean> update(Message message);

	Result<Boolean> update(List<Message> messageList);

	/** the messages kept under the message's key */
	List<Message> get(Message message);

	Result<Boolean> delete(Message message);

	Result<Boolean> delete(List<Message> messageList);

	/** clientType 0 producer (topic and tag "NULL"), 1 consumer of topic and tag */
	void initConnection(String instanceName, int clientType, String clientId, String topic, String tag);

	void removeConnection(String instanceName, int clientType, String clientId, String topic, String tag);

	/** takes the due messages of topic and tag for a connected consumer; each is handed out once */
	List<Message> pull(String instanceName, String consumerId, String topic, String tag);
}
