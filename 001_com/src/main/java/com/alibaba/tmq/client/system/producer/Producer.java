package com.alibaba.tmq.client.system.producer;

import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.result.DeleteResult;
import com.alibaba.tmq.common.domain.result.UpdateResult;
import com.alibaba.tmq.common.exception.TMQException;

import java.util.List;

/**
 * Works on the messages that the server keeps, by message key.
 */
public interface Producer {

	void start();

	List<Message> get(Message message) throws TMQException;

	UpdateResult update(Message message) throws TMQException;

	DeleteResult delete(Message message) throws TMQException;

	void shutdown();
}
