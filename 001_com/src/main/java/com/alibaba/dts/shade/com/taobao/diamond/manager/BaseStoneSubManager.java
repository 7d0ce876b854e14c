package com.alibaba.dts.shade.com.taobao.diamond.manager;

/**
 * 已过期
 * 
 */
@Deprecated
public interface BaseStoneSubManager extends DiamondManager {
}
