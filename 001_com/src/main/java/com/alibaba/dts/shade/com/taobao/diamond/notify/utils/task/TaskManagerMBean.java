/*
 * Management interface exposing task information as one string over JMX.
 */
package com.alibaba.dts.shade.com.taobao.diamond.notify.utils.task;

public interface TaskManagerMBean {

    public String getTaskInfos();
}
