/*
 * Adds to Producer's key-based calls the ones that put new messages on the server: send and
 * submit, each for one message or a list, plus a list update. The results give the key under which
 * each message was stored. IsolationException is a TMQException and stands for the isolated
 * environment, where the client makes no calls.
 */
package com.alibaba.tmq.client.system.producer;

import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.result.SendResult;
import com.alibaba.tmq.common.domain.result.SubmitResult;
import com.alibaba.tmq.common.domain.result.UpdateResult;
import com.alibaba.tmq.common.exception.IsolationException;
import com.alibaba.tmq.common.exception.TMQException;

import java.util.List;

/**
 * Puts messages on the server: send fires them at once, submit at their fire time.
 */
public interface NormalProducer extends Producer {

	SendResult send(Message message) throws TMQException, IsolationException;

	SendResult send(List<Message> messageList) throws TMQException, IsolationException;

	SubmitResult submit(Message message) throws TMQException, IsolationException;

	SubmitResult submit(List<? extends Message> messageList) throws TMQException, IsolationException;

	UpdateResult update(List<Message> messageList) throws TMQException, IsolationException;
}
