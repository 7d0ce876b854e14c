/*
 * Filled in one of three ways: a bare copy of another Result, a single key pair, or a list of
 * pairs. Whichever key field the chosen constructor leaves out stays null.
 */
package com.alibaba.tmq.common.domain.result;

import com.alibaba.tmq.common.domain.KeyValuePair;
import com.alibaba.tmq.common.domain.Message;

import java.util.List;

/**
 * Result of sending one message or a list, with the key under which each message was sent.
 */
public class SendResult extends Result<Boolean> {

	private static final long serialVersionUID = 1L;

	private KeyValuePair<String, Message> messageKeyValue;
	private List<KeyValuePair<String, Message>> messageKeyValueList;

	/**
	 * Copies only the data and the code, so both key fields are null. Check the code before
	 * reading the keys.
	 */
	public SendResult(Result<Boolean> result) {
		super(result.getData(), result.getResultCode());
	}

	public SendResult(Boolean data, ResultCode resultCode, KeyValuePair<String, Message> messageKeyValue) {
		super(data, resultCode);
		this.messageKeyValue = messageKeyValue;
	}

	public SendResult(Boolean data, ResultCode resultCode, List<KeyValuePair<String, Message>> messageKeyValueList) {
		super(data, resultCode);
		this.messageKeyValueList = messageKeyValueList;
	}

	public KeyValuePair<String, Message> getMessageKeyValue() {
		return messageKeyValue;
	}

	public List<KeyValuePair<String, Message>> getMessageKeyValueList() {
		return messageKeyValueList;
	}
}
