/*
 * Runs a message consumer's lifecycle around the listener table owned by the shared
 * ConsumerExecuter. subscribe adds a listener under a key of consumer id, topic and tag. start
 * then requires at least one entry, initialises the client, and opens one server connection per
 * key. Only after all of that does start mark the executor started. shutdown clears that flag,
 * drops the consumer from the TMQFactory cache and removes each key's server connection. Since
 * subscribe never connects, keys added after start get no connection from this class, so
 * subscriptions must come first.
 */
package com.alibaba.tmq.client.system.consumer.implement;

import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.SplitEnvUtil;
import com.alibaba.tmq.client.TMQFactory;
import com.alibaba.tmq.client.context.ClientContext;
import com.alibaba.tmq.client.system.consumer.Consumer;
import com.alibaba.tmq.client.system.consumer.config.ConsumerConfig;
import com.alibaba.tmq.client.system.consumer.executer.ConsumerExecuter;
import com.alibaba.tmq.client.system.consumer.listener.MessageListener;
import com.alibaba.tmq.client.util.StringUtil;
import com.alibaba.tmq.common.constants.Constants;
import com.alibaba.tmq.common.domain.ConsumerKey;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 默认消费者
 * 
 * 
 */
public class DefaultConsumer extends ClientContext implements Consumer, Constants {

	private static final Log logger = LogFactory.getLog(DefaultConsumer.class);
	private final ConsumerExecuter consumerExecuter;
	private final ConsumerConfig consumerConfig;

	public DefaultConsumer(ConsumerExecuter consumerExecuter, ConsumerConfig consumerConfig) {
		this.consumerExecuter = consumerExecuter;
		this.consumerConfig = consumerConfig;
	}

	@Override
	public void start() {

		// When this environment check fails, start logs and returns without an exception, leaving
		// the client uninitialised and the started flag untouched.
		if (!SplitEnvUtil.needStartDTS()) {
			logger.error("[DefaultConsumer]: start error, because of isolation environment");
			return;
		}

		ConcurrentHashMap<ConsumerKey, MessageListener> listenerTable = consumerExecuter.getListenerTable();
		// An empty table means subscribe was never called; failing here keeps the client from
		// being initialised with nothing to consume.
		if (listenerTable.isEmpty()) {
			throw new RuntimeException("[DefaultConsumer]: start error, there is no any messageListener");
		}

		// 初始化客户端
		try {
			// The client must be initialised before the connection loop, which uses
			// clientRemoting; any failure is rethrown with both configs attached.
			initClient();
		} catch (Throwable e) {
			throw new RuntimeException("[DefaultConsumer]: start initClient error, " + "clientConfig:" + clientConfig
					+ ", consumerConfig:" + consumerConfig, e);
		}

		// 初始化服务端连接
		Iterator<Map.Entry<ConsumerKey, MessageListener>> iterator = listenerTable.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ConsumerKey, MessageListener> entry = iterator.next();
			ConsumerKey consumerKey = entry.getKey();
			try {
				// The same literal 1 is passed to removeConnection in shutdown, so a connection is
				// opened and removed with matching arguments.
				clientRemoting.initConnection(consumerConfig.getInstanceName(), 1,
						consumerConfig.getConsumerId(), consumerKey.getTopic(), consumerKey.getTag());
				logger.warn("[DefaultConsumer]: start initConnection, clientConfig:" + clientConfig
						+ ", consumerConfig:" + consumerConfig + ", consumerKey:" + consumerKey);
			} catch (Throwable e) {
				logger.error("[DefaultConsumer]: start initConnection error, clientConfig:" + clientConfig
						+ ", consumerConfig:" + consumerConfig + ", consumerKey:" + consumerKey, e);
				// The first failing key aborts start: connections opened for earlier keys stay
				// open and the started flag is never set.
				throw new RuntimeException("[DefaultConsumer]: start initConnection error, clientConfig:" + clientConfig
						+ ", consumerConfig:" + consumerConfig, e);
			}
		}

		// 设置消费者执行器状态
		consumerExecuter.setStart(true);
	}

	@Override
	public void subscribe(String topic, String tag, MessageListener messageListener) {

		if (StringUtil.isBlank(topic)) {
			throw new RuntimeException("[DefaultConsumer]: subscribe error, topic is empty");
		}

		if (null == messageListener) {
			throw new RuntimeException("[DefaultConsumer]: subscribe error, messageListener is null");
		}

		ConcurrentHashMap<ConsumerKey, MessageListener> listenerTable = consumerExecuter.getListenerTable();
		// The table is rendered before the put so the log shows its state before and after;
		// ConcurrentHashMap.put replaces any listener already stored under an equal key.
		String beforeListenerTable = listenerTable.toString();
		// The consumer id comes from the config, so one consumer can hold several topic and tag
		// pairs, each with its own listener.
		listenerTable.put(new ConsumerKey(consumerConfig.getConsumerId(), topic, tag), messageListener);

		logger.warn("[DefaultConsumer]: subscribe, consumerId:" + consumerConfig.getConsumerId() + ", instanceName:"
				+ consumerConfig.getInstanceName() + ", topic:" + topic + ", tag:" + tag + ", beforeListenerTable:"
				+ beforeListenerTable + ", afterListenerTable" + listenerTable);
	}

	@Override
	public void shutdown() {
		// 设置消费者执行器状态
		consumerExecuter.setStart(false);

		// 移除本地消费者缓存
		TMQFactory.removeConsumer(consumerConfig.getConsumerId(), consumerConfig.getInstanceName());

		// 删除服务端连接
		ConcurrentHashMap<ConsumerKey, MessageListener> listenerTable = consumerExecuter.getListenerTable();
		// The flag and the factory entry are already cleared at this point, so even a consumer
		// that never subscribed leaves the cache.
		if (listenerTable.isEmpty()) {
			// 如果从没订阅过任何主题，直接返回
			return;
		}

		Iterator<Map.Entry<ConsumerKey, MessageListener>> iterator = listenerTable.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<ConsumerKey, MessageListener> entry = iterator.next();
			ConsumerKey consumerKey = entry.getKey();
			// Removal failures are only logged, so one failing key doesn't stop the remaining
			// connections from being removed; the table itself is left as it was.
			try {
				clientRemoting.removeConnection(consumerConfig.getInstanceName(), 1,
						consumerConfig.getConsumerId(), consumerKey.getTopic(), consumerKey.getTag());
				logger.warn("[DefaultConsumer]: shutdown removeConnection, clientConfig:" + clientConfig
						+ ", consumerConfig:" + consumerConfig + ", consumerKey:" + consumerKey);
			} catch (Throwable e) {
				logger.error("[DefaultConsumer]: shutdown removeConnection error, clientConfig:" + clientConfig
						+ ", consumerConfig:" + consumerConfig + ", consumerKey:" + consumerKey, e);
			}
		}
	}
}
