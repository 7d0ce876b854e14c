/*
 * Declares a public class with no fields, methods or state.
 */
package com.alibaba.dts.shade.com.taobao.diamond.utils;

public class RemoteAddrUtils {

}
