package com.taobao.vipserver.client.core;

/**
 * Stand-in for the service-discovery client's host record (here only its node group).
 */
public class Host {
    private final String nodeGroup;

    public Host(String nodeGroup) {
        this.nodeGroup = nodeGroup;
    }

    public String getNodeGroup() {
        return nodeGroup;
    }
}
