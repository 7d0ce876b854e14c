/*
 * Generic wrapper that pairs a payload with a ResultCode. Either part may stay null depending on
 * the constructor used. For example, new Result<T>(ResultCode.FAILURE) has null data, and new
 * Result<T>(data) has a null code.
 */
package com.alibaba.dts.common.domain.result;

import java.io.Serializable;

public class Result<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private T data;

    private ResultCode resultCode;

    public Result() {
    }

    public Result(T data) {
        this.data = data;
    }

    public Result(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    public Result(T data, ResultCode resultCode) {
        this.data = data;
        this.resultCode = resultCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public ResultCode getResultCode() {
        return resultCode;
    }

    public void setResultCode(ResultCode resultCode) {
        this.resultCode = resultCode;
    }

    @Override
    public String toString() {
        return "Result [data=" + data + ", resultCode=" + resultCode + "]";
    }
}
