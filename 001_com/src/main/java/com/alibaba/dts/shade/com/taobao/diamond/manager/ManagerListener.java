package com.alibaba.dts.shade.com.taobao.diamond.manager;

import java.util.concurrent.Executor;

/**
 * 数据订阅接口
 * 
 */
public interface ManagerListener {
    /**
     * 获取Executor
     * 如果这个方法返回一个Executor,那么这个Executor将会被用来执行后面的receiveConfigInfo,
     * 否则如果没有实现这个方法或者返回null,那么由DiamondClient决定最终由哪个线程执行ReceiveConfigInfo方法。
     * 
     * @return Executor
     */
    Executor getExecutor();

    /**
     * 接收配置信息
     * 
     * @param configInfo
     */
    void receiveConfigInfo(String configInfo);
}
