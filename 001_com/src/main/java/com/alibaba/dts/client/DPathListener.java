/*
 * Reacts to DPath rule changes by moving the client to the group id that matches the machine's new
 * environment label. onChanged works out the label from the machine group and the local IP, then
 * derives the target group id. It then calls processChangeGroup, which stops remoting and the
 * long-time pool, rewrites the group and client ids in the shared config, and reinitialises
 * remoting. Each of these steps is retried once, and when the retry also fails, sendWarnMsg posts
 * an alert to the console. The stored machine environment changes only after a successful switch,
 * so a later rule change retries a failed one.
 */
package com.alibaba.dts.client;

import com.alibaba.dts.client.executor.job.context.ClientContextImpl;
import com.alibaba.dts.common.constants.Constants;
import com.alibaba.dts.common.exception.InitException;
import com.alibaba.dts.common.logger.SchedulerXLoggerFactory;
import com.alibaba.dts.common.logger.innerlog.Logger;
import com.alibaba.dts.common.util.RemotingUtil;
import com.alibaba.dts.shade.com.ali.dpath.DPath;
import com.alibaba.dts.shade.com.ali.dpath.DPathRuleListener;
import com.alibaba.dts.shade.org.apache.commons.lang.StringUtils;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.UUID;

public class DPathListener implements DPathRuleListener, Constants {

    private final static Logger logger = SchedulerXLoggerFactory.getLogger(DPathListener.class);
    /**
     * Shared with the rest of the client; it supplies the config, remoting, executor and HTTP
     * service that every step here reads or changes.
     */
    private ClientContextImpl clientContext;
    /**
     * Alert template with three MessageFormat slots, filled by sendWarnMsg in order: {0} the
     * machine IP, {1} the environment label, {2} the group id.
     */
    private final static String FAIL_MSG = "机器ip: {0}， 环境标签: {1},  groupId: {2}，在执行蓝绿发布的过程中，schedulerx置换相应分组过程中有异常出现。请手动重启该机器可解决或联系schedulerx值班解决";

    public DPathListener(ClientContextImpl clientContext) {
        this.clientContext = clientContext;
    }

    @Override
    public void onChanged(String ruleName) {
        String clientIp = RemotingUtil.getLocalAddress();
        // Label the DPath rule now assigns to this machine group and IP; it is compared below with
        // the label the config last recorded.
        String curMachineEnv = DPath.envOf(clientContext.getClientConfig().getMachineGroup(), clientIp);
        String groupId = "";
        String orgMachineEnv = clientContext.getClientConfig().getMachineEnv();
        logger.warn("[DPathListener]curMachineEnv: " + curMachineEnv + " orgMachineEnv: " + orgMachineEnv + " ip: "
            + clientIp + " machineGroup: " + clientContext.getClientConfig().getMachineGroup());
        // Nothing happens when either label is blank or both labels match, so repeated events for
        // an unchanged environment do nothing.
        if (StringUtils.isNotBlank(curMachineEnv) && StringUtils.isNotBlank(orgMachineEnv) && !curMachineEnv.equals(
            orgMachineEnv)) {
            // The base label maps straight back to the original group id; any other label needs a
            // derived blue-green group id.
            if (!"DPathBaseEnv".equals(curMachineEnv)) {
                try {
                    groupId = clientContext.getClientConfig().calculateRealGroupIdForDeploy(
                        clientContext.getClientConfig().getOrgGroupId(), curMachineEnv);
                    clientContext.getClientConfig().setBlueGreenGroupId(groupId);
                } catch (InitException e) {
                    logger.warn("[DPathListener]first calculateRealGroupIdForDeploy error. ip: " + clientIp
                        + " machineGroup: " + clientContext.getClientConfig().getMachineGroup() + " env: "
                        + curMachineEnv + " groupId: " + groupId, e);
                    // If both attempts fail, groupId stays empty, so the switch below is skipped
                    // and machineEnv keeps its old value.
                    try {
                        // 重试
                        groupId = clientContext.getClientConfig().calculateRealGroupIdForDeploy(
                            clientContext.getClientConfig().getOrgGroupId(), curMachineEnv);
                        clientContext.getClientConfig().setBlueGreenGroupId(groupId);
                    } catch (InitException e1) {
                        logger.warn(
                            "[DPathListener]retry calculateRealGroupIdForDeploy error. ip: " + clientIp + " env: "
                                + curMachineEnv + " groupId: " + groupId, e1);
                        // 发送告警
                        sendWarnMsg(clientContext.getClientConfig().getOrgGroupId(), curMachineEnv, clientIp);
                    }
                }
            } else {
                groupId = clientContext.getClientConfig().getOrgGroupId();
            }
            // Skips the switch when groupId is empty, which is the state left by a failed
            // calculation.
            if (StringUtils.isNotBlank(groupId)) {
                boolean chageResult = true;
                try {
                    processChangeGroup(groupId);
                } catch (Throwable e) {
                    logger.warn("[DPathListener]first processChangeGroup fail.", e);
                    try {
                        // 重试一次
                        processChangeGroup(groupId);
                    } catch (Throwable e1) {
                        chageResult = false;
                        logger.warn("[DPathListener]retry processChangeGroup fail.", e1);
                    }
                }
                if (!chageResult) {
                    logger.warn(
                        "[DPathListener]processChangeGroup fail, ip: " + clientIp + " env: " + curMachineEnv +
                            " machineGroup: " + clientContext.getClientConfig().getMachineGroup() +
                            " groupId: " + groupId);
                    sendWarnMsg(clientContext.getClientConfig().getOrgGroupId(), curMachineEnv, clientIp);
                } else {
                    // Recorded only on success; after a failure the old label remains, so the next
                    // onChanged sees a difference and tries again.
                    clientContext.getClientConfig().setMachineEnv(curMachineEnv);
                    logger.warn("[DPathListener]processChangeGroup success, orgMachineEnv: " + orgMachineEnv +
                        " curMachineEnv:" + curMachineEnv + " curGroupId: " + groupId + " machineGroup: "
                        + clientContext.getClientConfig().getMachineGroup());
                }
            }
        }
    }

    /**
     * Order matters here. Remoting is stopped first and given six seconds before the long-time
     * pool is stopped. The ids are rewritten only after both have stopped. A false from the pool
     * stop throws before any id changes, leaving remoting stopped for the caller's retry.
     */
    private void processChangeGroup(String groupId) throws Exception {

        clientContext.getClientRemoting().stopService();
        Thread.sleep(6000L);
        boolean stop = clientContext.getExecutor().getLongTimePool().stopService();
        if(!stop) {
            logger.warn("[DPathListener] stop long time fail.");
            throw new Exception("stop long time fail!");
        } else {
            logger.warn("[DPathListener] stop long time success.");
        }
        // Both the client config and the node config are given the new group id.
        clientContext.getClientConfig().setGroupId(groupId);
        clientContext.getNodeConfig().setGroupId(groupId);
        String localAddress = RemotingUtil.getLocalAddress();
        // Fresh identity of the form random UUID, a colon, then the local address, so the
        // restarted client does not reuse its previous client id.
        String clientId = UUID.randomUUID().toString() + ":" + localAddress;
        clientContext.getClientConfig().setClientId(clientId);//产生新的clientId
        // Restarts remoting with the new group and client ids already in place.
        clientContext.getClientRemoting().init();

    }

    /**
     * Both callers pass the original group id, not the derived one, so the alert names the group
     * the machine started in.
     */
    private void sendWarnMsg(String groupId, String machineEnv, String clientIp) {
        String message = MessageFormat.format(FAIL_MSG, clientIp, machineEnv, groupId);
        // Query-string URL on the configured domain, carrying the encoded message, the group id
        // and source=bluegreen.
        String dtsConsoleUrl = "http://" + clientContext.getClientConfig().getDomainName()
            + "/dts-console/apiManager.do?action=ApiAction&event_submit_do_send_warn_msg=1&message="
            + URLEncoder.encode(message) + "&groupId=" + groupId + "&source=bluegreen";
        String response = (String)clientContext.getHttpService().request(dtsConsoleUrl).getValue();
        logger.info("[DPathListener]sendWarnMsg, response: " + response);
        // A null response is only logged at info. Otherwise the body is parsed as JSON: a success
        // field that is absent or not "true" is logged as an error, while a null parse result goes
        // to the success branch.
        if (response != null) {
            JSONObject result = JSON.parseObject(response);
            if (result != null && !Boolean.parseBoolean(result.getString("success"))) {
                logger.warn("[DPathListener] sendWarnMsg error, groupId: " + groupId + " message:" + message);
            } else {
                logger.warn("[DPathListener] sendWarnMsg success, groupId: " + groupId + " message:" + message);
            }
        }
    }
}
