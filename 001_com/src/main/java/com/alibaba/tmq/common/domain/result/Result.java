package com.alibaba.tmq.common.domain.result;

import java.io.Serializable;

/**
 * The data a check or a server call gives back, with its result code.
 */
public class Result<T> implements Serializable {

	private static final long serialVersionUID = 1L;

	private final T data;
	private final ResultCode resultCode;

	public Result(T data, ResultCode resultCode) {
		this.data = data;
		this.resultCode = resultCode;
	}

	public T getData() {
		return data;
	}

	public ResultCode getResultCode() {
		return resultCode;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [data=" + data + ", resultCode=" + resultCode + "]";
	}
}
