package com.alibaba.tmq.common.domain;

/**
 * Kind of a message.
 */
public enum MessageType {

	/** fires once, at its fire time */
	NORMAL_ONCE
}
