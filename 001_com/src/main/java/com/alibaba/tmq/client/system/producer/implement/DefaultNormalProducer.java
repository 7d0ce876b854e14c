/*
 * Sends normal one-shot messages to TMQ servers, singly or in batches, through submit or send, and
 * updates batches. Each public method runs the same steps. It rejects the call if the client is
 * isolated or the executer is not started, then resets the messages with a cluster id: the backup
 * one when a backup domain name is set. It then validates, renders key/message pairs with
 * READY_TO_FIRE and NORMAL_ONCE, and picks a server from a message key. The call goes through the
 * shared server proxy via a private helper. A null from a helper triggers one pass over the
 * producer server list, and a null after that ends in a TIMEOUT exception.
 */
package com.alibaba.tmq.client.system.producer.implement;

import com.alibaba.dts.shade.com.taobao.eagleeye.EagleEye;
import com.alibaba.tmq.client.TMQFactory;
import com.alibaba.tmq.client.system.producer.NormalProducer;
import com.alibaba.tmq.client.system.producer.config.ProducerConfig;
import com.alibaba.tmq.client.system.producer.executer.ProducerExecuter;
import com.alibaba.tmq.client.util.StringUtil;
import com.alibaba.tmq.common.constants.Constants;
import com.alibaba.tmq.common.context.InvocationContext;
import com.alibaba.tmq.common.domain.KeyValuePair;
import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.MessageStatus;
import com.alibaba.tmq.common.domain.MessageType;
import com.alibaba.tmq.common.domain.remoting.ConnectionChannel;
import com.alibaba.tmq.common.domain.result.Result;
import com.alibaba.tmq.common.domain.result.ResultCode;
import com.alibaba.tmq.common.domain.result.SendResult;
import com.alibaba.tmq.common.domain.result.SubmitResult;
import com.alibaba.tmq.common.domain.result.UpdateResult;
import com.alibaba.tmq.common.exception.IsolationException;
import com.alibaba.tmq.common.exception.TMQClientException;
import com.alibaba.tmq.common.exception.TMQException;
import com.alibaba.tmq.common.exception.TMQServerException;
import com.alibaba.tmq.common.service.ServerService;
import com.alibaba.tmq.common.util.ListUtil;
import com.alibaba.tmq.common.util.LoggerUtil;
import com.alibaba.tmq.common.util.MessageUtil;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 普通消息生产者实现类
 *
 * */
public class DefaultNormalProducer extends DefaultProducer implements NormalProducer,Constants{
    /**
     * LOG
     * */
    private final static Log logger = LogFactory.getLog(DefaultNormalProducer.class);

    /**服务service*/
    private final ServerService serverService;

    /**生产者配置*/
    private final ProducerConfig producerConfig;

    /**生产者执行器*/
    private final ProducerExecuter producerExecuter;

    /**
     * Calls the superclass constructor first because clientRemoting and clientConfig, used here
     * and in every method below, are inherited fields. The server proxy is built once from
     * clientRemoting and shared by every submit and send call.
     */
    public DefaultNormalProducer(ProducerConfig producerConfig,ProducerExecuter producerExecuter){
        super(producerConfig,producerExecuter);
        this.serverService = clientRemoting.proxyInterface(ServerService.class);
        this.producerConfig = producerConfig;
        this.producerExecuter = producerExecuter;
    }

    /**提交单条消息*/
    @Override
    public SubmitResult submit(Message message)
            throws TMQException, IsolationException {
        //检查客户端是否被隔离
        if (clientRemoting.isIsolated()) {
            // Isolation is checked before the start flag, so an isolated producer reports
            // IsolationException even if it was never started.
            throw new IsolationException("producer has been isolated!!!");
        }
        if(!producerExecuter.isStart()){
            // shutdown clears this start flag, so any call made after shutdown also fails here
            // with TMQClientException.
            throw new TMQClientException("producer has just create, not start");
        }



        // The start time is passed to each outcome log below, whichever branch ends the call.
        long startTime = System.currentTimeMillis();
        /*用集群ID重置消息*/
        try {
            // A non-blank backup domain name switches both the cluster id used here and the server
            // list used for retries, so both follow the same choice.
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                MessageUtil.reset(message, clientConfig.getBackupClusterId());
            } else {
                MessageUtil.reset(message, clientConfig.getClusterId());
            }
        } catch (Throwable e) {
            // Any Throwable from reset, unchecked ones included, is wrapped, so this step only
            // surfaces as TMQClientException.
            throw new TMQClientException(e);
        }

        /**检查*/
        Result<Boolean> checkResult = null;
        try {
            // Submit validates with checkMessage, while the send paths validate with check4Send.
            checkResult = MessageUtil.checkMessage(new MessageUtil(),message);
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**检查不通过*/
        if (!checkResult.getData()) {
            // A failed check does not throw: the check result itself is returned inside
            // SubmitResult, so callers must inspect it.
            LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-submit-single-check-failed", startTime, clientConfig.getLocalAddress());
            return new SubmitResult(checkResult);
        }

        /**渲染*/
        KeyValuePair<String, Message> messageKeyValue = MessageUtil.renderingMessage(producerConfig
                .getProducerId(), message, MessageStatus.READY_TO_FIRE, MessageType.NORMAL_ONCE);

        /**获取发送信息的服务端*/
        String server = clientRemoting.acquireFireServer(message.getMessageKey());
        // The first server is asked for using the message's key after rendering. A blank answer
        // throws SERVER_ERROR at once, without trying the fallback list.
        if (StringUtil.isBlank(server)) {
            LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-submit-single-server-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
        }

        /**singleSubmit*/
        Result<Boolean> result = submit(message, server);
        // Null means the helper caught an error or the proxy returned nothing; only then is the
        // fallback list walked. Example: the first server throws and the list is [A, B]; A also
        // throws, B returns a result, so the loop stops and B's result is used.
        if (null == result) {
            /**获取可用的服务端*/
            List<String> serverList = clientRemoting.getServerListForProducer();
            // The normal list is fetched first and replaced when a backup domain is configured,
            // matching the cluster id chosen during reset.
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                serverList = clientRemoting.getbackupServerListForProducer();
            }
            // An empty list throws SERVER_ERROR rather than TIMEOUT, so callers can tell "no
            // server" apart from "every attempt failed".
            if (ListUtil.isEmpty(serverList)) {
                LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-submit-single-server-empty", startTime, clientConfig.getLocalAddress());
                throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
            }

            /**遍历重复调用*/
            for (String otherServer : serverList) {
                result = submit(message, otherServer);
                if (result != null) {
                    break;
                }
            }
        }

        // Reached with null only when every listed server also failed. It is reported as TIMEOUT
        // whatever the real cause was; the detail is only in the error log written by the helper.
        if (null == result) {
            LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-submit-single-result-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
        }

        // The result's string form is appended to the log tag, so the outcome is logged before its
        // code is examined.
        LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-submit-single-" + result, startTime, clientConfig.getLocalAddress());
        // Only CONNECTION_PRODUCER_IS_NULL_ERROR becomes an exception. Every other code, success
        // or not, is handed back together with the rendered key/message pair.
        if (ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.equals(result.getResultCode())) {
            throw new TMQServerException(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation());
        }
        return new SubmitResult(result.getData(), result.getResultCode(), messageKeyValue);
    }

    /**
     * Makes one attempt against one server. It builds a channel for the given server with the
     * producer id and the configured produce timeout, and puts it in the invocation context just
     * before the proxy call. Any Throwable becomes a logged error and a null return, which the
     * caller reads as "try another server".
     */
    private Result<Boolean> submit(Message message,String server){
        Result<Boolean> result = null;
        try {
            ConnectionChannel connectionChannel = new ConnectionChannel(
                    server, 0, producerConfig.getProducerId());
            connectionChannel.setTimeout(clientConfig.getProduceTimeout());
            // The channel is replaced before every attempt, so each try in the retry loop is bound
            // to its own server.
            InvocationContext.setConnectionChannel(connectionChannel);
            result = serverService.submit(message);
        } catch (Throwable e) {
            logger.error("[DefaultNormalProducer]: submit message error, message:"
                    + message + ", server:" + server, e);
        }

        return result;
    }

    /**发送单条消息*/
    @Override
    public SendResult send(Message message)
            throws TMQException, IsolationException {
        //检查客户端是否被隔离
        if (clientRemoting.isIsolated()) {
            throw new IsolationException("producer has been isolated!!!");
        }
        if(!producerExecuter.isStart()){
            throw new TMQClientException("producer has just create, not start");
        }



        long startTime = System.currentTimeMillis();
        try {
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                MessageUtil.reset(message, clientConfig.getBackupClusterId());
            } else {
                MessageUtil.reset(message, clientConfig.getClusterId());
            }
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**检查*/
        Result<Boolean> checkResult = null;
        try {
            // Send uses check4Send here, where the single submit uses checkMessage.
            checkResult = MessageUtil.check4Send(message);
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**不通过检查*/
        if (!checkResult.getData()) {
            LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-send-single-check-failed", startTime, clientConfig.getLocalAddress());
            // As in submit, a failed check returns the check result inside SendResult instead of
            // throwing.
            return new SendResult(checkResult);
        }



        /**渲染*/
        KeyValuePair<String, Message> messageKeyValue = MessageUtil
                .renderingMessage(producerConfig.getProducerId(), message,
                        MessageStatus.READY_TO_FIRE, MessageType.NORMAL_ONCE);


        /**获取正常的服务端*/
        String server = clientRemoting.acquireFireServer(message.getMessageKey());
        if (StringUtil.isBlank(server)) {
            LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-send-single-server-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
        }

        /**标识流量*/
        String flag = "1";
        // Only the single-message send copies this trace mark. When EagleEye user data under "t"
        // equals "1", the message is marked before the first attempt, so every retry carries the
        // mark.
        if (EagleEye.getUserData("t") != null && EagleEye.getUserData("t").equals(flag)) {
            message.setTb_eagleeyex_t(flag);
            logger.warn("[DefaultNormalProducer]: set tb_eagleeyex_t, message:" + message);
        }

        /**singleSend 发送消息*/
        Result<Boolean> result = send(message, server);

        /**重试*/
        if (null == result) {
            /**获取可用的服务端*/
            List<String> serverList = clientRemoting.getServerListForProducer();

            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                serverList = clientRemoting.getbackupServerListForProducer();
            }

            if (ListUtil.isEmpty(serverList)) {
                LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-send-single-server-empty", startTime, clientConfig.getLocalAddress());
                throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
            }

            /**遍历服务端重试*/
            for (String otherServer : serverList) {
                // Same retry rule as submit: the first non-null result wins, and later servers in
                // the list are not contacted.
                result = send(message, otherServer);
                if (result != null) {
                    break;
                }
            }
        }

        if (null == result) {
            //无结果，按超时处理
            LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-send-single-result-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
        }

        LoggerUtil.info(message,"[TMQ-CLIENT-PRODUCER]-send-single-" + result, startTime, clientConfig.getLocalAddress());
        if (ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.equals(result.getResultCode())) {
            throw new TMQServerException(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation());
        }
        // The rendered pair is returned even when the server's data or code reports a failure.
        return new SendResult(result.getData(), result.getResultCode(), messageKeyValue);
    }

    /**
     * Same single-attempt pattern as the private submit helper, but it calls serverService.send. A
     * caught error is logged with the message only, not the server.
     */
    private Result<Boolean> send(Message message,String server){
        Result<Boolean> result = null;
        try {
            ConnectionChannel connectionChannel = new ConnectionChannel(
                    server, 0, producerConfig.getProducerId());
            connectionChannel.setTimeout(clientConfig.getProduceTimeout());
            InvocationContext.setConnectionChannel(connectionChannel);
            result = serverService.send(message);
        } catch (Throwable e) {
            logger.error("[DefaultNormalProducer]: send message error, message:"
                    + message, e);
        }

        return result;
    }

    /**
     * Batch submit resets, checks and renders the whole list together and sends it in one proxy
     * call, so one server answers for every message in it.
     */
    @Override
    public SubmitResult submit(List<? extends Message> messageList)
            throws TMQException, IsolationException {
        //检查客户端是否被隔离
        if (clientRemoting.isIsolated()) {
            throw new IsolationException("producer has been isolated!!!");
        }
        if(!producerExecuter.isStart()){
            throw new TMQClientException("producer has just create, not start");
        }


        long startTime = System.currentTimeMillis();
        try {
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                MessageUtil.reset(messageList, clientConfig.getBackupClusterId());
            } else {
                MessageUtil.reset(messageList, clientConfig.getClusterId());
            }
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**检查*/
        Result<Boolean> checkResult = null;
        try {
            checkResult = MessageUtil.checkMessage(new MessageUtil(), messageList);
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**不通过检查*/
        if (!checkResult.getData()) {
            LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-submit-mulit-check-failed", startTime, clientConfig.getLocalAddress());
            return new SubmitResult(checkResult);
        }

        /**渲染*/
        List<KeyValuePair<String, Message>> messageKeyValueList = MessageUtil
                .rendering(producerConfig.getProducerId(), messageList,
                        MessageStatus.READY_TO_FIRE, MessageType.NORMAL_ONCE);


        /**获取发送信息正确的服务端*/
        String server = clientRemoting.acquireFireServer(messageList.get(0).getMessageKey());
        // The server is chosen from the first message's key alone, and the whole batch goes to
        // that server or to the fallbacks.
        if (StringUtil.isBlank(server)) {
            LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-submit-mulit-server-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
        }

        /**批量提交*/
        Result<Boolean> result = submit(messageList, server);

        /**重试*/
        if (null == result) {
            /**获取可用的服务端*/
            List<String> serverList = clientRemoting.getServerListForProducer();
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                serverList = clientRemoting.getbackupServerListForProducer();
            }

            if (ListUtil.isEmpty(serverList)) {
                LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-submit-mulit-server-empty", startTime, clientConfig.getLocalAddress());
                throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
            }

            /**遍历服务端*/
            for (String otherServer : serverList) {
                result = submit(messageList, otherServer);
                if (result != null) {
                    break;
                }
            }
        }

        if (null == result) {
            LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-submit-mulit-result-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
        }

        LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-submit-mulit-" + result, startTime,  clientConfig.getLocalAddress());
        if (ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.equals(result.getResultCode())) {
            throw new TMQServerException(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation());
        }
        // The SubmitResult carries the list of rendered key/message pairs built before any server
        // call, alongside the single server result.
        return new SubmitResult(result.getData(), result.getResultCode(), messageKeyValueList);
    }


    /**
     * Unlike the other helpers this one is public, so it can be called with an explicit server. It
     * has no isolation, start or check steps, and returns null on any caught error.
     */
    public Result<Boolean> submit(List<? extends Message> messageList,
                                  String server) {

        Result<Boolean> result = null;
        try {
            ConnectionChannel connectionChannel = new ConnectionChannel(
                    server, 0, producerConfig.getProducerId());
            connectionChannel.setTimeout(clientConfig.getProduceTimeout());
            InvocationContext.setConnectionChannel(connectionChannel);
            result = serverService.submit(messageList);
        } catch (Throwable e) {
            logger.error("[DefaultNormalProducer]: submit messageList error, messageList:"
                    + messageList + ", server:" + server, e);
        }

        return result;
    }

    /**
     * Batch send follows batch submit but validates with check4Send and renders with
     * renderingMessage instead of rendering.
     */
    @Override
    public SendResult send(List<Message> messageList)
            throws TMQException, IsolationException {
        //检查客户端是否被隔离
        if (clientRemoting.isIsolated()) {
            throw new IsolationException("producer has been isolated!!!");
        }
        if(!producerExecuter.isStart()){
            throw new TMQClientException("producer has just create, not start");
        }



        long startTime = System.currentTimeMillis();
        try {
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                MessageUtil.reset(messageList, clientConfig.getBackupClusterId());
            } else {
                MessageUtil.reset(messageList, clientConfig.getClusterId());
            }
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**检查*/
        Result<Boolean> checkResult = null;
        try {
            checkResult = MessageUtil.check4Send(messageList);
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**不通过检查*/
        if (!checkResult.getData()) {
            LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-send-mulit-check-failed", startTime, clientConfig.getLocalAddress());
            return new SendResult(checkResult);
        }

        /**渲染*/
        List<KeyValuePair<String, Message>> messageKeyValueList = MessageUtil
                .renderingMessage(producerConfig.getProducerId(), messageList,
                        MessageStatus.READY_TO_FIRE, MessageType.NORMAL_ONCE);


        /**获取正确的发送信息的服务端*/
        String server = clientRemoting.acquireFireServer(messageList.get(0).getMessageKey());
        if (StringUtil.isBlank(server)) {
            LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-send-mulit-server-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
        }

        /**批量发送消息*/
        Result<Boolean> result = send(messageList, server);

        /**重试*/
        if (null == result) {
            /**获取可用的服务端*/
            List<String> serverList = clientRemoting.getServerListForProducer();
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                serverList = clientRemoting.getbackupServerListForProducer();
            }

            if (ListUtil.isEmpty(serverList)) {
                LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-send-mulit-server-empty", startTime, clientConfig.getLocalAddress());
                throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
            }

            /**遍历服务端*/
            for (String otherServer : serverList) {
                result = send(messageList, otherServer);
                if (result != null) {
                    break;
                }
            }
        }

        if (null == result) {
            LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-send-mulit-result-failed", startTime, clientConfig.getLocalAddress());
            throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
        }

        LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-send-mulit-" + result, startTime, clientConfig.getLocalAddress());
        if (ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.equals(result.getResultCode())) {
            throw new TMQServerException(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation());
        }
        return new SendResult(result.getData(), result.getResultCode(), messageKeyValueList);
    }


    /**
     * Batch send attempt: channel and timeout are set as in the other helpers, then
     * serverService.send gets the whole list. It returns null on any caught error.
     */
    private Result<Boolean> send(List<Message> messageList,
                                 String server) {

        Result<Boolean> result = null;
        try {
            ConnectionChannel connectionChannel = new ConnectionChannel(
                    server, 0, producerConfig.getProducerId());
            connectionChannel.setTimeout(clientConfig.getProduceTimeout());
            InvocationContext.setConnectionChannel(connectionChannel);
            result = serverService.send(messageList);
        } catch (Throwable e) {
            logger.error("[DefaultNormalProducer]: send messageList error, messageList:"
                    + messageList, e);
        }

        return result;
    }

    /**
     * Runs the same isolation, start, reset, check4Send and rendering steps as batch send. It
     * picks no server and does no retry here: the update goes through the superclass's
     * updateMessageList, and the rendered pairs are attached to its result afterwards.
     */
    @Override
    public UpdateResult update(List<Message> messageList)
            throws TMQException, IsolationException {
        //检查客户端是否被隔离
        if (clientRemoting.isIsolated()) {
            throw new IsolationException("producer has been isolated!!!");
        }
        if(!producerExecuter.isStart()){
            throw new TMQClientException("producer has just create, not start");
        }



        long startTime = System.currentTimeMillis();
        try {
            if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
                MessageUtil.reset(messageList, clientConfig.getBackupClusterId());
            } else {
                MessageUtil.reset(messageList, clientConfig.getClusterId());
            }
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**检查*/
        Result<Boolean> checkResult = null;
        try {
            checkResult = MessageUtil.check4Send(messageList);
        } catch (Throwable e) {
            throw new TMQClientException(e);
        }

        /**不通过检查*/
        if (!checkResult.getData()) {
            LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-update-mulit-check-failed", startTime, clientConfig.getLocalAddress());
            return new UpdateResult(checkResult);
        }

        /**渲染*/
        List<KeyValuePair<String, Message>> messageKeyValueList = MessageUtil
                .renderingMessage(producerConfig.getProducerId(), messageList,
                        MessageStatus.READY_TO_FIRE, MessageType.NORMAL_ONCE);

        /**更新消息*/
        UpdateResult updateResult = super.updateMessageList(messageList);

        /**设置渲染结果*/
        updateResult.setMessageKeyValueList(messageKeyValueList);

        // As in the other paths, only CONNECTION_PRODUCER_IS_NULL_ERROR is raised; other codes
        // come back inside the UpdateResult.
        LoggerUtil.info(messageList,"[TMQ-CLIENT-PRODUCER]-update-mulit-" + updateResult, startTime, clientConfig.getLocalAddress());
        if (ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.equals(updateResult
                .getResultCode())) {
            throw new TMQServerException(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation());
        }
        return updateResult;
    }

    /**
     * Marks the executer stopped first, so any call entering a public method afterwards fails the
     * start check. It then removes this producer from the TMQFactory registry by producer id and
     * instance name, and last removes the remote connection. A failure in that last step is logged
     * and swallowed rather than thrown.
     */
    @Override
    public void shutdown() {
        //标记producer已停止
        producerExecuter.setStart(false);

        //客户端工厂移除producer
        TMQFactory.removeNormalProducer(producerConfig.getProducerId(), producerConfig.getInstanceName());

        //清除链接
        try {
            clientRemoting.removeConnection(producerConfig.getInstanceName(), 0, producerConfig.getProducerId(), "NULL", "NULL");
        } catch (Throwable e) {
            logger.error("[DefaultNormalProducer]: shutdown removeConnection error, clientConfig:"
                    + clientConfig + ", producerConfig:" + producerConfig, e);
        }
    }



}
