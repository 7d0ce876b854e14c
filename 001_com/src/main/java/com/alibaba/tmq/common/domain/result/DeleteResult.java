package com.alibaba.tmq.common.domain.result;

/**
 * Result of deleting one message or a list.
 */
public class DeleteResult extends Result<Boolean> {

	private static final long serialVersionUID = 1L;

	public DeleteResult(Result<Boolean> result) {
		this(result.getData(), result.getResultCode());
	}

	public DeleteResult(boolean data, ResultCode resultCode) {
		super(data, resultCode);
	}
}
