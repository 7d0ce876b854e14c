package com.alibaba.dts.shade.com.taobao.diamond.client;

/**
 * Stand-in for the config-server client's settings type; only named by the unused DiamondClientSub
 * interface.
 */
public class DiamondConfigure {
}
