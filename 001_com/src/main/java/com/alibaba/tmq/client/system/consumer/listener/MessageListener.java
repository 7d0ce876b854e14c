package com.alibaba.tmq.client.system.consumer.listener;

import com.alibaba.tmq.common.domain.Message;

/**
 * Receives the messages of a subscription, each due message once.
 */
public interface MessageListener {

	void consume(Message message);
}
