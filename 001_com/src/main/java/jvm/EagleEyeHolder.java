/*
 * Static holder that forwards RPC-context export, import and clear to the IEagleEye set in
 * instance; while it is null, each call does nothing and export returns null.
 */
package jvm;

/**
 * 持有EagleEye实例的真正入口. EagleEye的实例装配、配置、启动不在此类中
 */
public final class EagleEyeHolder {
    public static volatile IEagleEye instance = null;

    public static Object exportRpcContext() {
        // Reading the volatile field once keeps the null check and the call on the same object if
        // another thread swaps it.
        IEagleEye eagleeye = instance;
        return eagleeye != null ? eagleeye.exportRpcContext() : null;
    }

    public static void importRpcContext(Object ctx) {
        IEagleEye eagleeye = instance;
        if (eagleeye != null) {
            eagleeye.importRpcContext(ctx);
        }
    }

    public static void clearRpcContext() {
        IEagleEye eagleeye = instance;
        if (eagleeye != null) {
            eagleeye.clearRpcContext();
        }
    }
}
