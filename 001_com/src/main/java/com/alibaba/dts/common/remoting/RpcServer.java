/*
 * A blocking socket server that takes one request per connection. start binds the port, creates a
 * fixed pool and launches a daemon thread that hands each accepted socket to the pool. A worker
 * reads one RpcRequest, invokes the method on the implementation registered under the interface
 * name, and writes back a success flag followed by the result or the thrown exception. stop closes
 * the listening socket, which ends the accept loop, and interrupts the workers.
 */
package com.alibaba.dts.common.remoting;

import com.alibaba.dts.common.context.InvocationContext;
import com.alibaba.dts.common.domain.remoting.RemoteMachine;
import com.alibaba.dts.common.domain.remoting.RpcRequest;
import com.alibaba.dts.common.util.NamedThreadFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Server side of the remote calls: listens on a port and invokes the registered implementation of
 * each request's interface on one of its threads, with the caller in the thread's
 * {@link InvocationContext} while the call runs.
 */
public class RpcServer {

    /**
     * Keyed by the interface's binary name, the same string RpcClient puts in each request.
     * Registering the same interface again replaces the earlier implementation, and a request that
     * comes before registration fails with IllegalStateException.
     */
    private final Map<String, Object> services = new ConcurrentHashMap<String, Object>();
    private final int port;
    private final int threads;
    private ServerSocket serverSocket;
    private ExecutorService pool;

    public RpcServer(int port, int threads) {
        this.port = port;
        this.threads = threads;
    }

    public <T> void register(Class<T> iface, T implementation) {
        services.put(iface.getName(), implementation);
    }

    public synchronized void start() throws IOException {
        serverSocket = new ServerSocket();
        serverSocket.setReuseAddress(true);
        serverSocket.bind(new InetSocketAddress(port));
        // getPort is read after bind, so with port 0 the thread names carry the port the system
        // chose, for example RpcServer-40123-1.
        pool = Executors.newFixedThreadPool(threads, new NamedThreadFactory("RpcServer-" + getPort()));
        Thread acceptor = new NamedThreadFactory("RpcServer-accept-" + getPort()).newThread(this::accept);
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** The bound port (the chosen one when started with port 0). */
    public int getPort() {
        return serverSocket != null ? serverSocket.getLocalPort() : port;
    }

    public synchronized void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException ignored) {
            // closing anyway
        }
        if (pool != null) {
            pool.shutdownNow();
        }
    }

    private void accept() {
        // Kept in a local so the loop goes on watching the socket it started with, even if the
        // field is later replaced.
        ServerSocket listening = serverSocket;
        while (!listening.isClosed()) {
            try {
                Socket socket = listening.accept();
                pool.execute(() -> serve(socket));
            } catch (Exception e) {
                // closed by stop(), or one connection failed: go on while the socket is open
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            RpcRequest request = (RpcRequest) new ObjectInputStream(s.getInputStream()).readObject();
            String caller = s.getInetAddress().getHostAddress() + ":" + s.getPort();
            // Set before invoke so the service can read who called. It is cleared in finally so
            // that a pooled thread does not carry it into its next request.
            InvocationContext.setRemoteMachine(new RemoteMachine(caller, request));
            boolean success = true;
            Object reply;
            try {
                reply = invoke(request);
            } catch (Throwable t) {
                success = false;
                reply = t;
            } finally {
                InvocationContext.clean();
            }
            // The reply is written only after the context is cleared. A failure while writing is
            // swallowed below, because no one is left to answer.
            write(s.getOutputStream(), success, reply);
        } catch (Exception e) {
            // the caller went away: nothing to answer
        }
    }

    private Object invoke(RpcRequest request) throws Throwable {
        Object service = services.get(request.getInterfaceName());
        if (service == null) {
            throw new IllegalStateException("no service registered for " + request.getInterfaceName());
        }
        // The interface is resolved through the implementation's class loader. getMethod needs the
        // request's parameter types to match the declared ones exactly.
        Method method = Class.forName(request.getInterfaceName(), true, service.getClass().getClassLoader())
                .getMethod(request.getMethodName(), request.getParameterTypes());
        try {
            return method.invoke(service, request.getArguments());
        } catch (InvocationTargetException e) {
            // Unwrapping means the caller receives the service's own exception, not the reflection
            // wrapper.
            throw e.getCause();
        }
    }

    private static void write(OutputStream out, boolean success, Object reply) throws IOException {
        // The reply is serialized into memory first, so a reply that cannot be serialized leaves
        // nothing half-written on the socket.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            serialize(bytes, success, reply);
        } catch (IOException notSerializable) {
            // reset drops the partial bytes. The reply is then replaced by a failure that carries
            // its String.valueOf text, so the client gets a RuntimeException and not a broken
            // stream.
            bytes.reset();
            serialize(bytes, false, new RuntimeException(String.valueOf(reply)));
        }
        bytes.writeTo(out);
        out.flush();
    }

    private static void serialize(ByteArrayOutputStream bytes, boolean success, Object reply) throws IOException {
        // Each attempt uses a new stream, so the stream header comes first, before the boolean,
        // where the client's new ObjectInputStream expects it.
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        out.writeBoolean(success);
        out.writeObject(reply);
        out.flush();
    }
}
