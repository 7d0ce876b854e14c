package com.alibaba.dts.common.remoting;

import com.alibaba.dts.common.domain.remoting.RpcRequest;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Client side of the remote calls: a proxy turns each call into an {@link RpcRequest}, the invoker
 * picks the address and sends it, and the reply comes back as the call's result or exception.
 */
public class RpcClient {

    /**
     * Sends one request, already prepared, to wherever the calling thread's context names.
     */
    public interface Invoker {
        Object invoke(RpcRequest request) throws Throwable;
    }

    @SuppressWarnings("unchecked")
    public static <T> T proxyInterface(final Class<T> iface, final Invoker invoker) {
        return (T) Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[] {iface}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return localObjectMethod(iface, proxy, method, args);
            }
            return invoker.invoke(new RpcRequest(iface.getName(), method.getName(), method.getParameterTypes(), args));
        });
    }

    private static Object localObjectMethod(Class<?> iface, Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                return "RpcProxy[" + iface.getName() + "]";
        }
    }

    /**
     * Sends the request to address (host:port) and waits at most timeoutMillis (0: no limit) for
     * the reply; a remote exception is rethrown here.
     */
    public static Object invoke(String address, long timeoutMillis, RpcRequest request) throws Throwable {
        int colon = address.lastIndexOf(':');
        InetSocketAddress target = new InetSocketAddress(address.substring(0, colon),
                Integer.parseInt(address.substring(colon + 1)));
        try (Socket socket = new Socket()) {
            socket.connect(target, (int) timeoutMillis);
            socket.setSoTimeout((int) timeoutMillis);
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            ObjectInputStream in = new ObjectInputStream(socket.getInputStream());
            boolean success = in.readBoolean();
            Object reply = in.readObject();
            if (!success) {
                throw (Throwable) reply;
            }
            return reply;
        }
    }
}
