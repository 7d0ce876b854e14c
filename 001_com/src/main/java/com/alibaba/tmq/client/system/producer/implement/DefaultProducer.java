/*
 * Client-side producer that reads, updates and deletes messages already held by a message server,
 * over a remote ServerService proxy. start() prepares the inherited client and its connection and
 * then marks the shared ProducerExecuter as started; every single-message call checks that flag
 * first. Each operation stamps the message with a cluster id, validates it, derives its message
 * key and asks clientRemoting for the server that owns the key. If that call fails, it retries
 * across the producer server list. Private helpers turn any Throwable into a null result, and the
 * public methods read null as "this server failed, try the next one".
 */
package com.alibaba.tmq.client.system.producer.implement;

import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.SplitEnvUtil;
import com.alibaba.tmq.client.context.ClientContext;
import com.alibaba.tmq.client.system.producer.Producer;
import com.alibaba.tmq.client.system.producer.config.ProducerConfig;
import com.alibaba.tmq.client.system.producer.executer.ProducerExecuter;
import com.alibaba.tmq.client.util.StringUtil;
import com.alibaba.tmq.common.constants.Constants;
import com.alibaba.tmq.common.context.InvocationContext;
import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.remoting.ConnectionChannel;
import com.alibaba.tmq.common.domain.result.DeleteResult;
import com.alibaba.tmq.common.domain.result.Result;
import com.alibaba.tmq.common.domain.result.ResultCode;
import com.alibaba.tmq.common.domain.result.UpdateResult;
import com.alibaba.tmq.common.exception.TMQClientException;
import com.alibaba.tmq.common.exception.TMQException;
import com.alibaba.tmq.common.exception.TMQServerException;
import com.alibaba.tmq.common.service.ServerService;
import com.alibaba.tmq.common.util.IdAndKeyUtil;
import com.alibaba.tmq.common.util.ListUtil;
import com.alibaba.tmq.common.util.LoggerUtil;
import com.alibaba.tmq.common.util.MessageUtil;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Inherits clientRemoting and clientConfig from ClientContext; both are used here without being
 * assigned in this class.
 */
public class DefaultProducer extends ClientContext implements Producer, Constants {

	private static final Log logger = LogFactory.getLog(DefaultProducer.class);
	/**
	 * Remote proxy with no server parameter; each call's target is supplied through
	 * InvocationContext just before the call.
	 */
	private final ServerService serverService;
	private final ProducerConfig producerConfig;
	/**
	 * Holds the started flag that start() sets and that get, update and delete(Message) read, so
	 * it may be shared with whoever created this producer.
	 */
	private final ProducerExecuter producerExecuter;

	public DefaultProducer(final ProducerConfig producerConfig, ProducerExecuter producerExecuter) {
		// Reads the inherited clientRemoting before start() has run initClient, so ClientContext
		// must already supply it at construction time.
		this.serverService = clientRemoting.proxyInterface(ServerService.class);
		this.producerConfig = producerConfig;
		this.producerExecuter = producerExecuter;
	}

	@Override
	public void start() {

		// When this returns false, start() exits quietly. The started flag stays false, so later
		// get, update and delete(Message) calls throw "not start".
		if (!SplitEnvUtil.needStartDTS()) {
			logger.error("[DefaultProducer]: start error, because of isolation environment");
			return;
		}

		try {
			// Any failure here aborts start with a RuntimeException, and the started flag is never
			// set.
			this.initClient();
		} catch (Throwable e) {
			throw new RuntimeException(
					"[DefaultProducer]: start initClient error, clientConfig:" + clientConfig + ", producerConfig:"
							+ this.producerConfig, e);
		}

		try {
			// Unlike the initClient failure, this one is also logged before being rethrown.
			clientRemoting.initConnection(producerConfig.getInstanceName(), 0,
					producerConfig.getProducerId(), "NULL", "NULL");
		} catch (Throwable e) {
			logger.error("[DefaultProducer]: start initConnection error, clientConfig:" + clientConfig
					+ ", producerConfig:" + this.producerConfig, e);
			throw new RuntimeException(
					"[DefaultProducer]: start initConnection error, clientConfig:" + clientConfig + ", producerConfig:"
							+ this.producerConfig, e);
		}

		// Set only after both init steps succeed, so a producer whose connection setup threw is
		// never treated as started.
		this.producerExecuter.setStart(true);
	}

	@Override
	public List<Message> get(Message message) throws TMQException {
		// Checked before touching the message, so an unstarted producer never changes its
		// argument.
		if (!this.producerExecuter.isStart()) {
			throw new TMQClientException("producer has just create, not start");
		}

		try {
			// A non-blank backup domain name switches the stamp to the backup cluster id. The same
			// condition later selects the backup server list, so cluster and servers stay
			// consistent.
			if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
				MessageUtil.reset(message, clientConfig.getBackupClusterId());
			} else {
				MessageUtil.reset(message, clientConfig.getClusterId());
			}
		} catch (Throwable e) {
			throw new TMQClientException(e);
		}

		Result<Boolean> checkResult = null;
		try {
			checkResult = MessageUtil.check4Get(message);
		} catch (Throwable e) {
			throw new TMQClientException(e);
		}

		// A failed check is not an error here: the caller gets an empty list, not an exception.
		if (!checkResult.getData()) {
			return new ArrayList<>();
		}

		// Must run before acquireFireServer, which picks the server from the key this call fills
		// in.
		IdAndKeyUtil.renderingMessageKey(this.producerConfig.getProducerId(), message);

		// A blank server means no owner could be resolved. That is an immediate SERVER_ERROR with
		// no fallback attempt.
		String server = this.clientRemoting.acquireFireServer(message.getMessageKey());
		if (StringUtil.isBlank(server)) {
			throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
		}
		//首先send给指定server
		List<Message> messageList = this.get(message, server);

		//发送给指定server,如果发送成功直接返回，不成功依次尝试其他server，直到成功
		if (null == messageList) {
			// The normal list is always fetched first and then replaced when a backup domain is
			// set. The list is not filtered, so the server already tried may be called again.
			List<String> serverList = this.clientRemoting.getServerListForProducer();

			if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
				serverList = this.clientRemoting.getbackupServerListForProducer();
			}

			if (ListUtil.isEmpty(serverList)) {
				throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
			}

			// Example: servers [A, B, C] with key owner B. B throws, so its result is null; A also
			// fails; B is tried again and fails; C returns a list and the loop stops. If C also
			// failed, messageList would stay null.
			for (String otherServer : serverList) {
				messageList = this.get(message, otherServer);
				if (null != messageList) {
					break;
				}
			}
		}

		// Reached only when the owner and every listed server failed. It is reported as TIMEOUT
		// even if the cause was another exception.
		if (null == messageList) {
			throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
		}

		return messageList;
	}

	/**
	 * Returns null both when the call throws and when the server itself returns null. The caller
	 * cannot tell these apart and retries in both cases.
	 */
	private List<Message> get(Message message, String server) {
		List<Message> messageList = null;
		try {
			// The channel must be set immediately before the proxy call, because that call carries
			// no server argument. Port 0 and the producer id go with the server address.
			InvocationContext.setConnectionChannel(
					new ConnectionChannel(server, 0, this.producerConfig.getProducerId()));
			messageList = this.serverService.get(message);
		} catch (Throwable e) {
			logger.error("[DefaultProducer]: get message error, message:" + message, e);
		}
		return messageList;

	}

	@Override
	public UpdateResult update(Message message) throws TMQException {
		if (!this.producerExecuter.isStart()) {
			throw new TMQClientException("producer has just create, not start");
		}
		// Start time used by every LoggerUtil.info call below, whether the path ends in a return
		// or a throw.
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

		Result<Boolean> checkResult = null;
		try {
			checkResult = MessageUtil.check4UpdateSingle(message);
		} catch (Throwable e) {
			throw new TMQClientException(e);
		}
		// Validation failure is returned as an UpdateResult built from the check result, not
		// thrown, and nothing is sent.
		if (!checkResult.getData()) {
			LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-update-single-check-failed", startTime,
					clientConfig.getLocalAddress());
			return new UpdateResult(checkResult);
		}

		IdAndKeyUtil.renderingMessageKey(this.producerConfig.getProducerId(), message);

		String server = this.clientRemoting.acquireFireServer(message.getMessageKey());

		if (StringUtil.isBlank(server)) {
			LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-update-single-server-failed", startTime,
					clientConfig.getLocalAddress());
			throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
		}

		Result<Boolean> updateResult = this.update(message, server);

		//发送给指定server,如果发送成功直接返回，不成功依次尝试其他server，直到成功
		if (null == updateResult) {
			List<String> serverList = this.clientRemoting.getServerListForProducer();

			if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
				serverList = this.clientRemoting.getbackupServerListForProducer();
			}

			if (ListUtil.isEmpty(serverList)) {
				LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-update-single-server-empty", startTime,
						clientConfig.getLocalAddress());
				throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
			}

			for (String otherServer : serverList) {
				updateResult = this.update(message, otherServer);
				if (null != updateResult) {
					break;
				}
			}
		}

		if (updateResult == null) {
			LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-update-single-result-failed", startTime,
					clientConfig.getLocalAddress());
			throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
		}

		// Logged before the result code is inspected, so the CONNECTION_PRODUCER_IS_NULL_ERROR
		// case below is still recorded.
		LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-update-single-" + updateResult, startTime,
				clientConfig.getLocalAddress());

		// A server reply with this code is turned into an exception instead of an UpdateResult, so
		// callers see it as a server-side failure.
		if (ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.equals(updateResult.getResultCode())) {
			throw new TMQServerException(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation());
		}

		return new UpdateResult(updateResult);
	}

	/**
	 * Same null-on-failure contract as the get helper, feeding the same fallback loop in update.
	 */
	private Result<Boolean> update(Message message, String server) {
		Result<Boolean> updateResult = null;
		try {
			InvocationContext.setConnectionChannel(
					new ConnectionChannel(server, 0, this.producerConfig.getProducerId()));
			updateResult = this.serverService.update(message);
		} catch (Throwable e) {
			logger.error("[DefaultProducer]: update message error, message:" + message, e);
		}
		return updateResult;
	}

	/**
	 * Routes the whole batch to one server, chosen by the key of the first message. The list must
	 * be non-empty, or get(0) throws IndexOutOfBoundsException. Keys are read as they already are,
	 * since this method does not stamp, check or render them.
	 */
	public UpdateResult updateMessageList(List<Message> messageList) throws TMQException {
		long startTime = System.currentTimeMillis();

		String server = this.clientRemoting.acquireFireServer(messageList.get(0).getMessageKey());

		if (StringUtil.isBlank(server)) {
			LoggerUtil.info(messageList, "[TMQ-CLIENT-PRODUCER]-update-mulit-server-failed", startTime,
					clientConfig.getLocalAddress());
			throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
		}

		// On failure the whole list is resent to each fallback server in turn; a batch is never
		// split across servers.
		Result<Boolean> updateResult = this.update(messageList, server);

		//发送给指定server,如果发送成功直接返回，不成功依次尝试其他server，直到成功
		if (null == updateResult) {
			List<String> serverList = this.clientRemoting.getServerListForProducer();

			if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
				serverList = this.clientRemoting.getbackupServerListForProducer();
			}

			if (ListUtil.isEmpty(serverList)) {
				LoggerUtil.info(messageList, "[TMQ-CLIENT-PRODUCER]-update-mulit-server-empty", startTime,
						clientConfig.getLocalAddress());
				throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
			}

			for (String otherServer : serverList) {
				updateResult = this.update(messageList, otherServer);
				if (null != updateResult) {
					break;
				}
			}
		}

		if (null == updateResult) {
			throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
		}

		return new UpdateResult(updateResult);
	}

	/**
	 * Batch counterpart of the single update helper; the list goes to the server in one proxy
	 * call.
	 */
	private Result<Boolean> update(List<Message> messageList, String server) {
		Result<Boolean> updateResult = null;
		try {
			InvocationContext.setConnectionChannel(
					new ConnectionChannel(server, 0, this.producerConfig.getProducerId()));
			updateResult = this.serverService.update(messageList);
		} catch (Throwable e) {
			logger.error("[DefaultProducer]: update messageList error, messageList:" + messageList, e);
		}
		return updateResult;
	}

	/**
	 * Same stamp, check, key, route and fallback sequence as update(Message), with delete checks
	 * and log tags.
	 */
	@Override
	public DeleteResult delete(Message message) throws TMQException {
		if (!this.producerExecuter.isStart()) {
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

		Result<Boolean> checkResult = null;
		try {
			checkResult = MessageUtil.check4Delete(message);
		} catch (Throwable e) {
			throw new TMQClientException(e);
		}

		if (!checkResult.getData()) {
			LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-delete-single-check-failed", startTime,
					clientConfig.getLocalAddress());
			return new DeleteResult(checkResult);
		}

		IdAndKeyUtil.renderingMessageKey(this.producerConfig.getProducerId(), message);

		String server = this.clientRemoting.acquireFireServer(message.getMessageKey());

		if (StringUtil.isBlank(server)) {
			LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-delete-single-server-failed", startTime,
					clientConfig.getLocalAddress());
			throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
		}

		Result<Boolean> deleteResult = this.delete(message, server);

		// Here too the fallback loop stops at the first non-null result, even if that result
		// reports a failed delete.
		if (null == deleteResult) {
			List<String> serverList = this.clientRemoting.getServerListForProducer();

			if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
				serverList = this.clientRemoting.getbackupServerListForProducer();
			}

			if (ListUtil.isEmpty(serverList)) {
				LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-delete-single-server-empty", startTime,
						clientConfig.getLocalAddress());
				throw new TMQServerException(ResultCode.SERVER_ERROR.getInformation());
			}

			for (String otherServer : serverList) {
				deleteResult = this.delete(message, otherServer);
				if (null != deleteResult) {
					break;
				}
			}
		}

		if (null == deleteResult) {
			LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-delete-single-result-failed", startTime,
					clientConfig.getLocalAddress());
			throw new TMQClientException(ResultCode.TIMEOUT.getInformation());
		}
		LoggerUtil.info(message, "[TMQ-CLIENT-PRODUCER]-delete-single-" + deleteResult, startTime,
				clientConfig.getLocalAddress());

		// As in update, this code becomes a TMQServerException after being logged.
		if (ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.equals(deleteResult.getResultCode())) {
			throw new TMQServerException(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation());
		}

		return new DeleteResult(deleteResult);
	}

	private Result<Boolean> delete(Message message, String server) {
		Result<Boolean> deleteResult = null;
		try {
			InvocationContext.setConnectionChannel(
					new ConnectionChannel(server, 0, this.producerConfig.getProducerId()));
			deleteResult = this.serverService.delete(message);
		} catch (Throwable e) {
			logger.error("[DefaultProducer]: delete message error, message:" + message, e);
		}
		return deleteResult;
	}

	/**
	 * Batch delete with no started check and no fallback. Failures of reset and check propagate
	 * unwrapped, while routing and remote failures come back as a DeleteResult with false.
	 */
	public DeleteResult delete(List<Message> messageList) throws TMQException {

		if (StringUtil.isNotBlank(clientConfig.getBackupDomainName())) {
			MessageUtil.reset(messageList, clientConfig.getBackupClusterId());
		} else {
			MessageUtil.reset(messageList, clientConfig.getClusterId());
		}

		// One failing message fails the whole batch check, and then no message in the list is
		// sent.
		Result<Boolean> checkResult = MessageUtil.check4Delete(messageList);
		if (!checkResult.getData()) {
			return new DeleteResult(checkResult);
		}

		// Keys are rendered for every message, but only the first message's key chooses the
		// server, as in updateMessageList.
		IdAndKeyUtil.renderingMessageKey(this.producerConfig.getProducerId(), messageList);

		String server = this.clientRemoting.acquireFireServer(messageList.get(0).getMessageKey());

		if (StringUtil.isBlank(server)) {
			// Returned rather than thrown, unlike delete(Message), which throws TMQServerException
			// in this case.
			return new DeleteResult(false, ResultCode.SERVER_ERROR);
		}

		Result<Boolean> deleteResult = null;
		try {
			InvocationContext.setConnectionChannel(
					new ConnectionChannel(server, 0, this.producerConfig.getProducerId()));
			deleteResult = this.serverService.delete(messageList);
		} catch (Throwable e) {
			logger.error("[DefaultProducer]: delete message error, messageList:" + messageList, e);
		}

		// Null covers both a thrown call and a null reply; both map to DELETE_MESSAGE_TIMEOUT.
		if (null == deleteResult) {
			return new DeleteResult(false, ResultCode.DELETE_MESSAGE_TIMEOUT);
		}

		return new DeleteResult(deleteResult);
	}

	/**
	 * Returns without closing the connection or clearing the started flag, so calls made after
	 * shutdown still pass the started check.
	 */
	@Override
	public void shutdown() {
		return;
	}

}
