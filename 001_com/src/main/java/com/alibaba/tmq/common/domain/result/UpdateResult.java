package com.alibaba.tmq.common.domain.result;

import com.alibaba.tmq.common.domain.KeyValuePair;
import com.alibaba.tmq.common.domain.Message;

import java.util.List;

/**
 * Result of updating one message or a list; a list update also gives the key of each message.
 */
public class UpdateResult extends Result<Boolean> {

	private static final long serialVersionUID = 1L;

	private List<KeyValuePair<String, Message>> messageKeyValueList;

	public UpdateResult(Result<Boolean> result) {
		super(result.getData(), result.getResultCode());
	}

	public List<KeyValuePair<String, Message>> getMessageKeyValueList() {
		return messageKeyValueList;
	}

	public void setMessageKeyValueList(List<KeyValuePair<String, Message>> messageKeyValueList) {
		this.messageKeyValueList = messageKeyValueList;
	}
}
