package com.alibaba.tmq.common.domain.result;

import com.alibaba.tmq.common.domain.KeyValuePair;
import com.alibaba.tmq.common.domain.Message;

import java.util.List;

/**
 * Result of submitting one message or a list, with the key under which each message was submitted.
 */
public class SubmitResult extends SendResult {

	private static final long serialVersionUID = 1L;

	public SubmitResult(Result<Boolean> result) {
		super(result);
	}

	public SubmitResult(Boolean data, ResultCode resultCode, KeyValuePair<String, Message> messageKeyValue) {
		super(data, resultCode, messageKeyValue);
	}

	public SubmitResult(Boolean data, ResultCode resultCode, List<KeyValuePair<String, Message>> messageKeyValueList) {
		super(data, resultCode, messageKeyValueList);
	}
}
