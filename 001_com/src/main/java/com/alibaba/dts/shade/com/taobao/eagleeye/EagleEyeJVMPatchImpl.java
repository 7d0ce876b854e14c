/*
 * Bridges the JVM patch's IEagleEye hook to EagleEye's RPC context. One eagerly built instance is
 * published into EagleEyeHolder by setupInstance. Each method forwards export, import or clear to
 * the matching static EagleEye call.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

import jvm.EagleEyeHolder;
import jvm.IEagleEye;

/**
 * 实现JVMPatch中定义的IEagleEye
 * 
 *
 */
final class EagleEyeJVMPatchImpl implements IEagleEye {
    
    private static final EagleEyeJVMPatchImpl instance = new EagleEyeJVMPatchImpl();
    
    private EagleEyeJVMPatchImpl() {}
    
    public static IEagleEye setupInstance() {
        //将instance设置成EagleEyeHolder.instance属性
        EagleEyeHolder.instance = instance;
        return instance;
    }

    @Override
    public Object exportRpcContext() {
        //返回EagleEye.currentRpcContext
        return EagleEye.currentRpcContext();
    }

    @Override
    public void importRpcContext(Object ctx) {
        //设置EagleEye.setRpcContext
        EagleEye.setRpcContext(ctx);
    }

    @Override
    public void clearRpcContext() {
        //清除EagleEye
        EagleEye.clearRpcContext();
    }
}
