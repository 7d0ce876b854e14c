package com.alibaba.tmq.client.system.producer.config;

/**
 * Who a producer is: its id and the name of this instance of it.
 */
public class ProducerConfig {

	private final String producerId;
	private final String instanceName;

	public ProducerConfig(String producerId, String instanceName) {
		this.producerId = producerId;
		this.instanceName = instanceName;
	}

	public String getProducerId() {
		return producerId;
	}

	public String getInstanceName() {
		return instanceName;
	}

	@Override
	public String toString() {
		return "ProducerConfig [producerId=" + producerId + ", instanceName=" + instanceName + "]";
	}
}
