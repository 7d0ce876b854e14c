/*
 * Value object for one subscription. Equality and hash cover the id, topic and tag, and they
 * accept nulls through Objects, so the key works in the consumer's listener table.
 */
package com.alibaba.tmq.common.domain;

import java.util.Objects;

/**
 * One subscription of a consumer: its id, the topic and the tag.
 */
public class ConsumerKey {

	private final String consumerId;
	private final String topic;
	private final String tag;

	public ConsumerKey(String consumerId, String topic, String tag) {
		this.consumerId = consumerId;
		this.topic = topic;
		this.tag = tag;
	}

	public String getTopic() {
		return topic;
	}

	public String getTag() {
		return tag;
	}

	@Override
	public boolean equals(Object o) {
		// instanceof also turns away null, and an instance of a subclass can compare equal.
		if (!(o instanceof ConsumerKey)) {
			return false;
		}
		ConsumerKey other = (ConsumerKey) o;
		return Objects.equals(consumerId, other.consumerId) && Objects.equals(topic, other.topic)
				&& Objects.equals(tag, other.tag);
	}

	@Override
	public int hashCode() {
		return Objects.hash(consumerId, topic, tag);
	}

	@Override
	public String toString() {
		return "ConsumerKey [consumerId=" + consumerId + ", topic=" + topic + ", tag=" + tag + "]";
	}
}
