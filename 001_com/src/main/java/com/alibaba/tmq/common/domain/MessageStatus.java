package com.alibaba.tmq.common.domain;

/**
 * State of a message on the server.
 */
public enum MessageStatus {

	/** waits for its fire time */
	READY_TO_FIRE
}
