/*
 * Keeps a table of subscriptions, each a ConsumerKey mapped to its listener, and while started
 * runs one named scheduled thread. Each round walks the table, asks ClientRemoting for every
 * subscription's due messages and hands each message to that subscription's listener. The table is
 * filled from outside through getListenerTable. setClientRemoting has to be called before
 * setStart(true), because every round goes through clientRemoting.
 */
package com.alibaba.tmq.client.system.consumer.executer;

import com.alibaba.dts.common.util.NamedThreadFactory;
import com.alibaba.tmq.client.remoting.ClientRemoting;
import com.alibaba.tmq.client.system.consumer.config.ConsumerConfig;
import com.alibaba.tmq.client.system.consumer.listener.MessageListener;
import com.alibaba.tmq.common.constants.Constants;
import com.alibaba.tmq.common.domain.ConsumerKey;
import com.alibaba.tmq.common.domain.Message;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Runs a consumer: while started, pulls the due messages of each subscription from the servers and
 * hands each to the subscription's listener.
 */
public class ConsumerExecuter implements Constants {

	private static final Log logger = LogFactory.getLog(ConsumerExecuter.class);

	/**
	 * Concurrent because other threads add subscriptions while the puller thread iterates. The
	 * keys compare by value, so there is one listener for each id, topic and tag.
	 */
	private final ConcurrentHashMap<ConsumerKey, MessageListener> listenerTable = new ConcurrentHashMap<ConsumerKey, MessageListener>();
	private final ConsumerConfig consumerConfig;
	private ClientRemoting clientRemoting;
	/**
	 * Null while stopped. Only the synchronized setStart reads or writes it.
	 */
	private ScheduledExecutorService puller;

	public ConsumerExecuter(ConsumerConfig consumerConfig) {
		this.consumerConfig = consumerConfig;
	}

	/** the consumer's way to the servers */
	public void setClientRemoting(ClientRemoting clientRemoting) {
		this.clientRemoting = clientRemoting;
	}

	public ConcurrentHashMap<ConsumerKey, MessageListener> getListenerTable() {
		return listenerTable;
	}

	/**
	 * Starting twice, or stopping while stopped, does nothing. With initial delay 0 the first
	 * round runs at once. Each later round starts PULL_INTERVAL (100 ms) after the previous one
	 * ends, so a slow round delays the next instead of overlapping it.
	 */
	public synchronized void setStart(boolean start) {
		if (start && null == puller) {
			puller = Executors.newSingleThreadScheduledExecutor(
					new NamedThreadFactory("TMQ-Consumer-" + consumerConfig.getConsumerId()));
			puller.scheduleWithFixedDelay(this::pull, 0L, PULL_INTERVAL, TimeUnit.MILLISECONDS);
		} else if (!start && null != puller) {
			puller.shutdownNow();
			puller = null;
		}
	}

	private void pull() {
		for (Map.Entry<ConsumerKey, MessageListener> entry : listenerTable.entrySet()) {
			ConsumerKey consumerKey = entry.getKey();
			// ClientRemoting.pull logs failures per server and returns what the other servers
			// gave.
			for (Message message : clientRemoting.pull(consumerConfig.getInstanceName(),
					consumerConfig.getConsumerId(), consumerKey.getTopic(), consumerKey.getTag())) {
				// Catching Throwable per message keeps one failing listener from ending the round.
				// An exception that escapes a scheduleWithFixedDelay task cancels all of its later
				// runs.
				try {
					entry.getValue().consume(message);
				} catch (Throwable e) {
					logger.error("[ConsumerExecuter]: consume error, consumerKey:" + consumerKey + ", message:"
							+ message, e);
				}
			}
		}
	}
}
