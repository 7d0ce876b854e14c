/*
 * Lets listeners implement only receiveConfigInfo; getExecutor returns null, leaving the thread
 * choice to the client.
 */
package com.alibaba.dts.shade.com.taobao.diamond.manager;

import java.util.concurrent.Executor;

/**
 * 数据订阅适配器
 * 
 */
public abstract class ManagerListenerAdapter implements ManagerListener {

    @Override
    public Executor getExecutor() {
        return null;
    }

}
