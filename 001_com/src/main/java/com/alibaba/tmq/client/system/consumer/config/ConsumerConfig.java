package com.alibaba.tmq.client.system.consumer.config;

/**
 * Who a consumer is: its id and the name of this instance of it.
 */
public class ConsumerConfig {

	private final String consumerId;
	private final String instanceName;

	public ConsumerConfig(String consumerId, String instanceName) {
		this.consumerId = consumerId;
		this.instanceName = instanceName;
	}

	public String getConsumerId() {
		return consumerId;
	}

	public String getInstanceName() {
		return instanceName;
	}

	@Override
	public String toString() {
		return "ConsumerConfig [consumerId=" + consumerId + ", instanceName=" + instanceName + "]";
	}
}
