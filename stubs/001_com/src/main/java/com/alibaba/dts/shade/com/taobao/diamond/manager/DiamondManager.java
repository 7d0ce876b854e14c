package com.alibaba.dts.shade.com.taobao.diamond.manager;

/**
 * Stand-in for the config-server client's manager type; only the super-interface of the unused
 * BaseStoneSubManager.
 */
public interface DiamondManager {
}
