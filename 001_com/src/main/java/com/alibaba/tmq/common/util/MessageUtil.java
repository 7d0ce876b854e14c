/*
 * Every check returns a Result whose code names the first rule that failed, or the shared PASSED
 * result; none of them throws. A list check applies a single-message check to each element in
 * order and stops at the first failure. Rendering fills in the message key through IdAndKeyUtil,
 * then the status and type, and changes the caller's objects in place.
 */
package com.alibaba.tmq.common.util;

import com.alibaba.tmq.client.util.StringUtil;
import com.alibaba.tmq.common.domain.KeyValuePair;
import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.MessageStatus;
import com.alibaba.tmq.common.domain.MessageType;
import com.alibaba.tmq.common.domain.result.Result;
import com.alibaba.tmq.common.domain.result.ResultCode;

import java.util.ArrayList;
import java.util.List;

/**
 * Checks a message before a producer sends it anywhere, and prepares it for the server: its
 * cluster, its key, its status and type.
 */
public class MessageUtil {

	/**
	 * Lets checkEach apply any single-message rule, given as a lambda or a method reference.
	 */
	private interface Check {
		Result<Boolean> check(Message message);
	}

	/**
	 * A single instance returned by every check that passes; Result has only final fields.
	 */
	private static final Result<Boolean> PASSED = new Result<Boolean>(true, ResultCode.SUCCESS);

	public static void reset(Message message, String clusterId) {
		if (null != message) {
			message.setClusterId(clusterId);
		}
	}

	public static void reset(List<? extends Message> messageList, String clusterId) {
		if (null != messageList) {
			for (Message message : messageList) {
				reset(message, clusterId);
			}
		}
	}

	/** a message to submit: topic, body and fire time */
	public static Result<Boolean> checkMessage(MessageUtil messageUtil, Message message) {
		// The send rules run first, so a message with no topic reports TOPIC_IS_EMPTY even when
		// its fire time is missing too.
		Result<Boolean> result = check4Send(message);
		// Data is true only for PASSED, so the fire time is checked only after topic and body
		// pass. A fireTime of 0 or less fails.
		if (result.getData() && message.getFireTime() <= 0) {
			return failed(ResultCode.FIRE_TIME_ERROR);
		}
		return result;
	}

	public static Result<Boolean> checkMessage(MessageUtil messageUtil, List<? extends Message> messageList) {
		return checkEach(messageList, message -> checkMessage(messageUtil, message));
	}

	/** a message to send: topic and body */
	public static Result<Boolean> check4Send(Message message) {
		if (null == message) {
			return failed(ResultCode.MESSAGE_IS_NULL);
		}
		if (StringUtil.isBlank(message.getTopic())) {
			return failed(ResultCode.TOPIC_IS_EMPTY);
		}
		if (StringUtil.isBlank(message.getBody())) {
			return failed(ResultCode.BODY_IS_EMPTY);
		}
		return PASSED;
	}

	public static Result<Boolean> check4Send(List<Message> messageList) {
		return checkEach(messageList, MessageUtil::check4Send);
	}

	/** a message to update: its key, and what a sent message needs */
	public static Result<Boolean> check4UpdateSingle(Message message) {
		// The key is checked first, so a message with neither key nor body reports
		// MESSAGE_KEY_IS_EMPTY.
		Result<Boolean> result = check4Get(message);
		return result.getData() ? check4Send(message) : result;
	}

	/** a message to look up: its key */
	public static Result<Boolean> check4Get(Message message) {
		if (null == message) {
			return failed(ResultCode.MESSAGE_IS_NULL);
		}
		if (StringUtil.isBlank(message.getMessageKey())) {
			return failed(ResultCode.MESSAGE_KEY_IS_EMPTY);
		}
		return PASSED;
	}

	public static Result<Boolean> check4Delete(Message message) {
		return check4Get(message);
	}

	public static Result<Boolean> check4Delete(List<Message> messageList) {
		return checkEach(messageList, MessageUtil::check4Delete);
	}

	private static Result<Boolean> checkEach(List<? extends Message> messageList, Check check) {
		// A null or empty list fails before any element is looked at.
		if (ListUtil.isEmpty(messageList)) {
			return failed(ResultCode.MESSAGE_LIST_IS_EMPTY);
		}
		for (Message message : messageList) {
			Result<Boolean> result = check.check(message);
			if (!result.getData()) {
				// Returns the failing element's own result, which keeps its code but does not say
				// which element it was.
				return result;
			}
		}
		return PASSED;
	}

	private static Result<Boolean> failed(ResultCode resultCode) {
		return new Result<Boolean>(false, resultCode);
	}

	/** gives the message its key, status and type; returns the key with the message */
	public static KeyValuePair<String, Message> renderingMessage(String producerId, Message message,
			MessageStatus status, MessageType type) {
		// A message that already has a key keeps it, so sending a message again reuses its key.
		IdAndKeyUtil.renderingMessageKey(producerId, message);
		message.setStatus(status);
		message.setType(type);
		// The pair holds the same message object, so later changes to the message show through the
		// pair.
		return new KeyValuePair<String, Message>(message.getMessageKey(), message);
	}

	public static List<KeyValuePair<String, Message>> renderingMessage(String producerId, List<Message> messageList,
			MessageStatus status, MessageType type) {
		return rendering(producerId, messageList, status, type);
	}

	/**
	 * Takes List<? extends Message>, so submit lists of Message subtypes can be rendered, and
	 * renderingMessage(List) delegates here. There is no null check here, so a null list throws a
	 * NullPointerException in the for-each.
	 */
	public static List<KeyValuePair<String, Message>> rendering(String producerId,
			List<? extends Message> messageList, MessageStatus status, MessageType type) {
		List<KeyValuePair<String, Message>> messageKeyValueList = new ArrayList<KeyValuePair<String, Message>>();
		for (Message message : messageList) {
			messageKeyValueList.add(renderingMessage(producerId, message, status, type));
		}
		return messageKeyValueList;
	}
}
