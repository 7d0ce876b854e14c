/*
 * Shares one reply string that marks a request refused for lack of rights.
 */
package com.alibaba.dts.shade.com.taobao.diamond.client;

/**
 * socket返回常见数据
 * 
 */
public interface Constant {

    public static final String NO_RIGHT = "No right";
}
