/*
 * Holds one constant prefix string for marking log lines.
 */
package com.alibaba.dts.shade.com.taobao.diamond.client.impl;

/**
 * 日志常量
 * 
 */
public class LogConstants {
    public final static String PREFFIX = "########## ";
}
