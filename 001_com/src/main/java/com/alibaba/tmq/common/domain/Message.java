/*
 * A mutable bean that goes from the producer through ServerService to consumer listeners. Before a
 * call, MessageUtil sets clusterId, messageKey, status and type on it. A fireTime of 0 means
 * unset, and the submit check turns that away.
 */
package com.alibaba.tmq.common.domain;

import java.io.Serializable;

/**
 * A timed message: a body for the consumers of its topic and tag, due at its fire time (millis),
 * stored on the server under its message key.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	private String topic;
	private String tag;
	private String body;
	private long fireTime;
	private String messageKey;
	private String clusterId;
	private MessageStatus status;
	private MessageType type;
	/** stress-test traffic flag */
	private String tb_eagleeyex_t;

	/**
	 * Leaves every reference field null and fireTime at 0.
	 */
	public Message() {
	}

	/**
	 * Key, fire time, status and type stay unset. MessageUtil.renderingMessage fills in the key,
	 * status and type, and a submit still needs a positive fire time.
	 */
	public Message(String topic, String tag, String body) {
		this.topic = topic;
		this.tag = tag;
		this.body = body;
	}

	public String getTopic() {
		return topic;
	}

	public void setTopic(String topic) {
		this.topic = topic;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public long getFireTime() {
		return fireTime;
	}

	public void setFireTime(long fireTime) {
		this.fireTime = fireTime;
	}

	public String getMessageKey() {
		return messageKey;
	}

	public void setMessageKey(String messageKey) {
		this.messageKey = messageKey;
	}

	public String getClusterId() {
		return clusterId;
	}

	public void setClusterId(String clusterId) {
		this.clusterId = clusterId;
	}

	public MessageStatus getStatus() {
		return status;
	}

	public void setStatus(MessageStatus status) {
		this.status = status;
	}

	public MessageType getType() {
		return type;
	}

	public void setType(MessageType type) {
		this.type = type;
	}

	public String getTb_eagleeyex_t() {
		return tb_eagleeyex_t;
	}

	public void setTb_eagleeyex_t(String tb_eagleeyex_t) {
		this.tb_eagleeyex_t = tb_eagleeyex_t;
	}

	/**
	 * The stress-test flag is left out of the text.
	 */
	@Override
	public String toString() {
		return "Message [messageKey=" + messageKey + ", topic=" + topic + ", tag=" + tag + ", body=" + body
				+ ", fireTime=" + fireTime + ", clusterId=" + clusterId + ", status=" + status + ", type=" + type
				+ "]";
	}
}
