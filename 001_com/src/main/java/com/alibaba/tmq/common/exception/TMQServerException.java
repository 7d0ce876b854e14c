package com.alibaba.tmq.common.exception;

/**
 * No server could take the call, or the server refused it.
 */
public class TMQServerException extends TMQException {

	private static final long serialVersionUID = 1L;

	public TMQServerException(String message) {
		super(message);
	}
}
