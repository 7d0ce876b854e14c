package com.alibaba.dts.common.context;

import com.alibaba.dts.common.domain.remoting.RemoteMachine;

/**
 * The remote machine of the calling thread: the caller while a remote call is served, the target
 * while this thread calls out.
 */
public class InvocationContext {

    private static final ThreadLocal<RemoteMachine> REMOTE_MACHINE = new ThreadLocal<RemoteMachine>();

    public static void setRemoteMachine(RemoteMachine remoteMachine) {
        REMOTE_MACHINE.set(remoteMachine);
    }

    /**
     * Never null: outside a call it gives a machine without address or request.
     */
    public static RemoteMachine acquireRemoteMachine() {
        RemoteMachine remoteMachine = REMOTE_MACHINE.get();
        return remoteMachine != null ? remoteMachine : new RemoteMachine(null);
    }

    public static void clean() {
        REMOTE_MACHINE.remove();
    }
}
