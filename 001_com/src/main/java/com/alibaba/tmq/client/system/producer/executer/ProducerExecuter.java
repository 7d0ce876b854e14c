/*
 * A started flag, volatile so that a change made on one thread is seen by others without locking.
 */
package com.alibaba.tmq.client.system.producer.executer;

/**
 * Whether a producer is started.
 */
public class ProducerExecuter {

	private volatile boolean start;

	public boolean isStart() {
		return start;
	}

	public void setStart(boolean start) {
		this.start = start;
	}
}
