package com.alibaba.tmq.client.system.consumer;

import com.alibaba.tmq.client.system.consumer.listener.MessageListener;

/**
 * Receives the due messages of the topics and tags it subscribes to.
 */
public interface Consumer {

	void subscribe(String topic, String tag, MessageListener messageListener);

	void start();

	void shutdown();
}
