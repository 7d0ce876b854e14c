package com.alibaba.dts.shade.com.taobao.diamond.client;

/**
 * Diamond客户端共有方法
 *
 */
public interface DiamondClientSub {

    /**
     * 设置Configure
     *
     * @param configure
     */
    void setDiamondConfigure(DiamondConfigure configure);

    /**
     * 获取Configure
     *
     * @return
     */
    DiamondConfigure getDiamondConfigure();

    /**
     * 启动初始化
     */
    void start();

    /**
     * 进行关闭的一些操作
     */
    void close();
}
