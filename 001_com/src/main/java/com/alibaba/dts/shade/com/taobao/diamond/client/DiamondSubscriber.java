package com.alibaba.dts.shade.com.taobao.diamond.client;

import java.util.List;
import java.util.Set;

/**
 * 定义数据订阅器
 * 
 */
@Deprecated
public interface DiamondSubscriber extends DiamondClientSub {

    /**
     * 获取订阅数据Ids
     * 
     * @return
     */
    public Set<String> getDataIds();

    /**
     * 同步方式获取配置信息
     * 
     * @param dataId
     * @param group
     * @param timeout 超时时间
     * @return
     */
    public String getConfigureInfomation(String dataId, String group, long timeout);

    /**
     * 获取可用配置信息,如果超时timeout，那么返回服务端的快照数据
     * 
     * @param dataId
     * @param group
     * @param timeout
     * @return
     */
    public String getAvailableConfigureInfomation(String dataId, String group, long timeout);

    /**
     * 获取服务器地址
     * 
     * @return
     */
    public List<String> getServerList();
}
