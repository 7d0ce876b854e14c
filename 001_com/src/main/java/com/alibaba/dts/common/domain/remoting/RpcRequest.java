/*
 * Describes one call by interface name, method name and parameter types, which together pick one
 * exact overload, plus the argument values. Those four fields are fixed at construction.
 * Attachments can still be added afterwards, before or while the request is handled.
 */
package com.alibaba.dts.common.domain.remoting;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * One remote call: the interface and method to invoke, its arguments, and attachments that travel
 * beside them (the trace ids of EagleEyeUtil).
 */
public class RpcRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String interfaceName;
    private final String methodName;
    private final Class<?>[] parameterTypes;
    private final Object[] arguments;
    /**
     * A plain HashMap without synchronization, so concurrent addAttachment calls need outside
     * locking. A repeated key replaces the earlier value, and getAttachment returns null for a key
     * that was never added.
     */
    private final Map<String, String> attachments = new HashMap<String, String>();

    public RpcRequest(String interfaceName, String methodName, Class<?>[] parameterTypes, Object[] arguments) {
        this.interfaceName = interfaceName;
        this.methodName = methodName;
        this.parameterTypes = parameterTypes;
        this.arguments = arguments;
    }

    public String getInterfaceName() {
        return interfaceName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Class<?>[] getParameterTypes() {
        return parameterTypes;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void addAttachment(String key, String value) {
        attachments.put(key, value);
    }

    public String getAttachment(String key) {
        return attachments.get(key);
    }

    @Override
    public String toString() {
        // Shows no arguments or parameter types, so argument values never appear in logs made from
        // this string.
        return "RpcRequest [" + interfaceName + "." + methodName + ", attachments=" + attachments + "]";
    }
}
