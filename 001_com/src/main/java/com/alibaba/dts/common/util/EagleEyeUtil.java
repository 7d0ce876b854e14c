/*
 * Wraps EagleEye tracing for job firing and remote calls. startTrace opens a trace for a fired
 * task and attaches a job summary, and endTrace closes it. On the client side, prepareRpc opens an
 * RPC span and copies the trace id, RPC id and exported user data into the request under the three
 * attachment keys. On the server side, buildContextFromRpcRequest reads those same keys back to
 * restore the context, and endRpc records the server send, so both sides must share the key
 * constants.
 */
package com.alibaba.dts.common.util;

import com.alibaba.dts.common.context.InvocationContext;
import com.alibaba.dts.common.domain.ExecutableTask;
import com.alibaba.dts.common.domain.remoting.RemoteMachine;
import com.alibaba.dts.common.domain.remoting.RpcRequest;
import com.alibaba.dts.common.domain.store.Job;
import com.alibaba.dts.common.domain.store.JobInstanceSnapshot;
import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;

import java.util.HashMap;
import java.util.Map;

public class EagleEyeUtil {

    public static final String RPC_NAME = "ScheduerX";
    private static final String TRACE_NAME_FIRE_JOB = "Fire_Job";

    /**
     * Codes passed to EagleEye as the rpcType argument; within this class only RPC_TYPE_SERVER is
     * used, in endRpc, while callers pass a code to endTrace.
     */
    public static final int RPC_TYPE_ENTER = 90;
    public static final int RPC_TYPE_CLIENT = 91;
    public static final int RPC_TYPE_SERVER = 92;

    /**
     * Attachment keys written by prepareRpc and read by buildContextFromRpcRequest; renaming one
     * side breaks trace propagation.
     */
    public static final String EAGLEEYE_TRACE_ID = "EagleEyeTraceId";
    public static final String EAGLEEYE_RPC_ID = "EagleEyeRpcId";
    public static final String EAGLEEYE_USER_DATA = "EagleEyeUserData";

    /**
     * Starts a trace named Fire_Job and adds one jobInfo attribute, a comma-separated string built
     * from the job and its instance snapshot, for example id=7, jobProcessor=...,
     * jobInstanceId=...
     */
    public static void startTrace(String traceId, ExecutableTask executableTask) {
        EagleEye.startTrace(traceId, TRACE_NAME_FIRE_JOB);

        Job job = executableTask.getJob();
        JobInstanceSnapshot jobInstanceSnapshot = executableTask.getJobInstanceSnapshot();

        String jobInfo = "id=" + job.getId() + ", jobProcessor=" + job.getJobProcessor()
                + ", firePolicy=" + job.getMaxInstanceAmount() + ", cronExpression="
                + job.getCronExpression() + ", jobInstanceId=" + jobInstanceSnapshot.getId()
                + ", fireTime=" + jobInstanceSnapshot.getFireTime() + ", description=" + job.getDescription();
        EagleEye.attribute("jobInfo", jobInfo);
    }

    public static void endTrace(String resultCode, int rpcType) {
        EagleEye.endTrace(resultCode, rpcType);
    }

    public static void executeTask() {

    }

    /**
     * The RPC span is started and marked as sent before the ids are read, so the attachments carry
     * the trace state as it stands after those calls.
     */
    public static void prepareRpc(RpcRequest rpcRequest, String fireServer, String remoteIp, String serviceName,
            String methodName, int reqSize) {
        EagleEye.startRpc(serviceName, methodName);
        EagleEye.requestSize(reqSize);
        EagleEye.remoteIp(remoteIp);
        EagleEye.attribute("fireServer", fireServer);
        EagleEye.attribute("client", remoteIp);
        EagleEye.rpcClientSend();

        rpcRequest.addAttachment(EAGLEEYE_TRACE_ID, EagleEye.getTraceId());
        rpcRequest.addAttachment(EAGLEEYE_RPC_ID, EagleEye.getRpcId());
        rpcRequest.addAttachment(EAGLEEYE_USER_DATA, EagleEye.exportUserData());
    }

    /**
     * Closes the server side opened by buildContextFromRpcRequest with result code "00" and
     * RPC_TYPE_SERVER.
     */
    public static void endRpc() {
        EagleEye.attribute("rpcName", "RPC");
        EagleEye.rpcServerSend("00", RPC_TYPE_SERVER);
    }

    /**
     * The request comes from InvocationContext's current remote machine, not from the argument,
     * which only supplies the remote address. Absent attachments become null values in the context
     * map.
     */
    public static void buildContextFromRpcRequest(RemoteMachine remoteMachine, String serviceName, String methodName) {
        RpcRequest rpcRequest = InvocationContext.acquireRemoteMachine().getRpcRequest();
        String traceId = rpcRequest.getAttachment(EAGLEEYE_TRACE_ID);
        String rpcId = rpcRequest.getAttachment(EAGLEEYE_RPC_ID);
        String userData = rpcRequest.getAttachment(EAGLEEYE_USER_DATA);

        Map<String, String> context = new HashMap<String, String>();
        context.put("traceId", traceId);
        context.put("rpcId", rpcId);
        context.put("eagleEyeUserData", userData);
        EagleEye.setRpcContext(context);
        EagleEye.rpcServerRecv(serviceName, methodName);
        EagleEye.remoteIp(remoteMachine.getRemoteAddress());
    }
}
