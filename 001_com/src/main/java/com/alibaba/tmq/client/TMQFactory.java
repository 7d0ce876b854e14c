/*
 * Caches producers and consumers in two static concurrent maps keyed by id#instanceName.
 * computeIfAbsent builds at most one object per key, even when calls come at the same time. A
 * later call with the same key returns the cached object and ignores any other settings in its
 * config. The remove methods only drop the map entry, so the next create builds a new object; they
 * shut nothing down.
 */
package com.alibaba.tmq.client;

import com.alibaba.tmq.client.system.consumer.Consumer;
import com.alibaba.tmq.client.system.consumer.config.ConsumerConfig;
import com.alibaba.tmq.client.system.consumer.executer.ConsumerExecuter;
import com.alibaba.tmq.client.system.consumer.implement.DefaultConsumer;
import com.alibaba.tmq.client.system.producer.NormalProducer;
import com.alibaba.tmq.client.system.producer.config.ProducerConfig;
import com.alibaba.tmq.client.system.producer.executer.ProducerExecuter;
import com.alibaba.tmq.client.system.producer.implement.DefaultNormalProducer;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Creates producers and consumers and keeps each by id and instance name until it shuts down: asked
 * again for the same id and instance name, it gives the one it keeps.
 */
public class TMQFactory {

	private static final ConcurrentHashMap<String, NormalProducer> normalProducerTable = new ConcurrentHashMap<String, NormalProducer>();

	private static final ConcurrentHashMap<String, Consumer> consumerTable = new ConcurrentHashMap<String, Consumer>();

	public static NormalProducer createNormalProducer(ProducerConfig producerConfig) {
		return normalProducerTable.computeIfAbsent(key(producerConfig.getProducerId(), producerConfig.getInstanceName()),
				key -> new DefaultNormalProducer(producerConfig, new ProducerExecuter()));
	}

	public static Consumer createConsumer(ConsumerConfig consumerConfig) {
		return consumerTable.computeIfAbsent(key(consumerConfig.getConsumerId(), consumerConfig.getInstanceName()),
				key -> {
					// The executer is built before the consumer, because the consumer is
					// constructed from it. The consumer's remoting is passed back to the executer
					// afterwards. A later create with the same key skips this wiring entirely.
					ConsumerExecuter consumerExecuter = new ConsumerExecuter(consumerConfig);
					DefaultConsumer consumer = new DefaultConsumer(consumerExecuter, consumerConfig);
					consumerExecuter.setClientRemoting(consumer.getClientRemoting());
					return consumer;
				});
	}

	public static void removeNormalProducer(String producerId, String instanceName) {
		normalProducerTable.remove(key(producerId, instanceName));
	}

	public static void removeConsumer(String consumerId, String instanceName) {
		consumerTable.remove(key(consumerId, instanceName));
	}

	private static String key(String id, String instanceName) {
		// A null id or instance name becomes the text null in the key, so ("P1", null) gives
		// P1#null.
		return id + "#" + instanceName;
	}
}
