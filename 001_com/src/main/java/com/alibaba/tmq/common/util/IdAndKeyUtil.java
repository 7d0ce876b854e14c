package com.alibaba.tmq.common.util;

import com.alibaba.tmq.client.util.StringUtil;
import com.alibaba.tmq.common.domain.Message;

import java.util.List;
import java.util.UUID;

/**
 * Gives a message without a key a new one, made of the producer's id and a unique part; a message
 * that has a key keeps it.
 */
public class IdAndKeyUtil {

	public static void renderingMessageKey(String producerId, Message message) {
		if (StringUtil.isBlank(message.getMessageKey())) {
			message.setMessageKey(producerId + "-" + UUID.randomUUID());
		}
	}

	public static void renderingMessageKey(String producerId, List<Message> messageList) {
		for (Message message : messageList) {
			renderingMessageKey(producerId, message);
		}
	}
}
