package com.alibaba.dts.common.domain.remoting;

import java.io.Serializable;

/**
 * The other end of a remote call: its address (host:port) and, while a call from it is served,
 * the request it sent.
 */
public class RemoteMachine implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String remoteAddress;
    private final RpcRequest rpcRequest;

    public RemoteMachine(String remoteAddress) {
        this(remoteAddress, null);
    }

    public RemoteMachine(String remoteAddress, RpcRequest rpcRequest) {
        this.remoteAddress = remoteAddress;
        this.rpcRequest = rpcRequest;
    }

    public String getRemoteAddress() {
        return remoteAddress;
    }

    public RpcRequest getRpcRequest() {
        return rpcRequest;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RemoteMachine && String.valueOf(remoteAddress).equals(String.valueOf(((RemoteMachine) o).remoteAddress));
    }

    @Override
    public int hashCode() {
        return String.valueOf(remoteAddress).hashCode();
    }

    @Override
    public String toString() {
        return "RemoteMachine [" + remoteAddress + "]";
    }
}
