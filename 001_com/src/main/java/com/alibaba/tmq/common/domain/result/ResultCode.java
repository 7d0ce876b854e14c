/*
 * Outcome codes, each with a readable text. MessageUtil returns its check failures as Result
 * objects that carry one of these codes; it does not throw them.
 */
package com.alibaba.tmq.common.domain.result;

/**
 * What a check or a server call came to.
 */
public enum ResultCode {

	SUCCESS("success"),

	SERVER_ERROR("no server available"),

	TIMEOUT("no server answered in time"),

	DELETE_MESSAGE_TIMEOUT("delete message timeout"),

	CONNECTION_PRODUCER_IS_NULL_ERROR("the server holds no connection of this producer"),

	MESSAGE_IS_NULL("message is null"),

	MESSAGE_LIST_IS_EMPTY("message list is empty"),

	TOPIC_IS_EMPTY("topic is empty"),

	BODY_IS_EMPTY("body is empty"),

	/**
	 * MessageUtil.checkMessage gives this for any fireTime <= 0, including the unset default of 0.
	 */
	FIRE_TIME_ERROR("fire time is not set"),

	MESSAGE_KEY_IS_EMPTY("message key is empty"),

	MESSAGE_NOT_EXIST("no message with this key");

	private final String information;

	private ResultCode(String information) {
		this.information = information;
	}

	public String getInformation() {
		return information;
	}
}
