package com.taobao.vipserver.client.ipms;

import com.taobao.vipserver.client.core.Host;

/**
 * Stand-in for the service-discovery client's ip registry: the node group of an ip is the system
 * property "vipserver.nodegroup.<ip>"; an unknown ip has a null group.
 */
public class IPManager {

    public static Host getHostByIpSynchronously(String ip) {
        return new Host(System.getProperty("vipserver.nodegroup." + ip));
    }
}
