package com.alibaba.tmq;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.dts.shade.com.taobao.common.fulllinkstresstesting.SplitEnvUtil;
import com.alibaba.dts.shade.com.taobao.diamond.client.DiamondFiles;
import com.alibaba.tmq.client.TMQFactory;
import com.alibaba.tmq.client.context.ClientContext;
import com.alibaba.tmq.client.system.consumer.Consumer;
import com.alibaba.tmq.client.system.consumer.config.ConsumerConfig;
import com.alibaba.tmq.client.system.producer.NormalProducer;
import com.alibaba.tmq.client.system.producer.config.ProducerConfig;
import com.alibaba.tmq.client.system.producer.implement.DefaultProducer;
import com.alibaba.tmq.common.domain.Message;
import com.alibaba.tmq.common.domain.result.Result;
import com.alibaba.tmq.common.domain.result.ResultCode;
import com.alibaba.tmq.common.domain.result.SendResult;
import com.alibaba.tmq.common.exception.IsolationException;
import com.alibaba.tmq.common.exception.TMQClientException;
import com.alibaba.tmq.common.exception.TMQServerException;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.tmq.TmqServer;

class TmqClientTest {

	private static TmqServer server;
	private static String address;

	@BeforeAll
	static void startServer() throws Exception {
		// Port 0 lets the OS choose a free port; getPort gives the one actually bound.
		server = new TmqServer(0);
		server.start();
		address = "127.0.0.1:" + server.getPort();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@AfterEach
	void resetDomain() {
		System.clearProperty("tmq.domainName");
	}

	/** a producer of the servers in domainName, started */
	private static NormalProducer producer(String producerId, String domainName) {
		// The domain is set before the factory call, which is where the client reads its server
		// list.
		System.setProperty("tmq.domainName", domainName);
		NormalProducer producer = TMQFactory.createNormalProducer(new ProducerConfig(producerId, "test"));
		producer.start();
		return producer;
	}

	private static Message message(String body) {
		return new Message("orders", "paid", body);
	}

	/**
	 * A message that carries only a key, used for get and delete lookups.
	 */
	private static Message keyed(String key) {
		Message message = new Message();
		message.setMessageKey(key);
		return message;
	}

	private static void assertFailed(ResultCode resultCode, Result<Boolean> result) {
		assertFalse(result.getData());
		assertEquals(resultCode, result.getResultCode());
	}

	@Test
	void producerConnectsOnStartAndLeavesOnShutdown() throws Exception {
		System.setProperty("tmq.domainName", address);
		NormalProducer producer = TMQFactory.createNormalProducer(new ProducerConfig("p-life", "test"));
		// A created but unstarted producer refuses send and get with TMQClientException.
		TMQClientException notStarted = assertThrows(TMQClientException.class, () -> producer.send(message("x")));
		assertEquals("producer has just create, not start", notStarted.getMessage());
		assertThrows(TMQClientException.class, () -> producer.get(keyed("k")));

		producer.start();
		// A producer registers as "producer id group" with topic and tag NULL.
		assertTrue(server.connections().contains("producer p-life test NULL NULL"));
		// While started, the factory returns the same instance for the same config; after shutdown
		// it builds a new one.
		assertSame(producer, TMQFactory.createNormalProducer(new ProducerConfig("p-life", "test")));

		producer.shutdown();
		assertFalse(server.connections().contains("producer p-life test NULL NULL"));
		assertNotSame(producer, TMQFactory.createNormalProducer(new ProducerConfig("p-life", "test")));
		assertThrows(TMQClientException.class, () -> producer.send(message("x")));
	}

	@Test
	void isolatedEnvironmentRefusesStartAndCalls() throws Exception {
		NormalProducer started = producer("p-isolated", address);
		// Switches the environment to yace through config and waits for SplitEnvUtil to see it.
		// Together with unStartDTS_yace, calls are refused and a new producer never connects.
		DiamondFiles.write("DEFAULT_GROUP", "com.taobao.moses.env_yace", "1");
		DiamondFiles.await(SplitEnvUtil::isYaceEnv);
		System.setProperty("unStartDTS_yace", "1");
		try {
			assertThrows(IsolationException.class, () -> started.send(message("x")));
			NormalProducer refused = producer("p-refused", address);
			assertFalse(server.connections().contains("producer p-refused test NULL NULL"));
			assertThrows(IsolationException.class, () -> refused.submit(Arrays.asList(message("x"))));
		} finally {
			// Restores the environment even when an assertion fails, so later tests are not
			// isolated. Afterwards the producer started earlier works again.
			System.clearProperty("unStartDTS_yace");
			DiamondFiles.write("DEFAULT_GROUP", "com.taobao.moses.env_yace", "0");
			DiamondFiles.await(() -> !SplitEnvUtil.isYaceEnv());
		}
		assertTrue(started.send(message("x")).getData());
		started.shutdown();
	}

	@Test
	void sendKeepsDueNowAndSubmitDueAtItsTime() throws Exception {
		NormalProducer producer = producer("p-send", address);
		long before = System.currentTimeMillis();
		SendResult sent = producer.send(message("now"));
		assertTrue(sent.getData());
		// Keys are generated as the producer id plus "-", and send sets the fire time to at least
		// the moment of sending.
		String key = sent.getMessageKeyValue().getKey();
		assertTrue(key.startsWith("p-send-"));
		Message kept = producer.get(keyed(key)).get(0);
		assertEquals("now", kept.getBody());
		assertTrue(kept.getFireTime() >= before);

		Message later = message("later");
		// submit keeps the caller's fire time exactly.
		later.setFireTime(before + 60000L);
		assertTrue(producer.submit(later).getData());
		assertEquals(before + 60000L, producer.get(keyed(later.getMessageKey())).get(0).getFireTime());

		List<Message> list = Arrays.asList(message("a"), message("b"));
		assertEquals(2, producer.send(list).getMessageKeyValueList().size());
		Message laterToo = message("c");
		laterToo.setFireTime(before + 60000L);
		assertTrue(producer.submit(Arrays.asList(laterToo)).getData());
		for (Message message : Arrays.asList(list.get(0), list.get(1), laterToo)) {
			assertEquals(message.getBody(), producer.get(keyed(message.getMessageKey())).get(0).getBody());
		}
		producer.shutdown();
	}

	@Test
	void checkFailsWithoutCallAndNoServerIsServerError() throws Exception {
		// An empty server list still lets local validation fail first with a result code, without
		// any call. A blank topic, a null body in a list, submit with no fire time, an empty list
		// and a null message each fail this way. Only a valid message reaches the missing server
		// and throws.
		NormalProducer producer = producer("p-none", "");
		assertFailed(ResultCode.TOPIC_IS_EMPTY, producer.send(new Message(" ", "paid", "x")));
		assertFailed(ResultCode.BODY_IS_EMPTY, producer.send(Arrays.asList(message("x"), message(null))));
		assertFailed(ResultCode.FIRE_TIME_ERROR, producer.submit(message("x")));
		assertFailed(ResultCode.MESSAGE_LIST_IS_EMPTY, producer.submit(Arrays.<Message>asList()));
		assertFailed(ResultCode.MESSAGE_IS_NULL, producer.send((Message) null));
		assertThrows(TMQServerException.class, () -> producer.send(message("x")));
		producer.shutdown();
	}

	@Test
	void deadFirstServerMakesTheProducerTryTheOthers() throws Exception {
		String dead;
		// Binding and then closing a socket leaves a port on which nothing listens.
		try (ServerSocket socket = new ServerSocket(0)) {
			dead = "127.0.0.1:" + socket.getLocalPort();
		}
		NormalProducer producer = producer("p-failover", dead + "," + address);
		int i = 0;
		// The fire server is chosen from the key, so the loop searches for a key that maps to the
		// dead server; sending it still succeeds, which shows the producer tries the others.
		while (!dead.equals(((ClientContext) producer).getClientRemoting().acquireFireServer("key" + i))) {
			i++;
		}
		Message message = message("failover");
		message.setMessageKey("key" + i);
		assertTrue(producer.send(message).getData());
		assertEquals("failover", producer.get(keyed("key" + i)).get(0).getBody());

		// With the server down, sends throw TMQClientException. The restart reuses the port, but
		// the producer has no connection again, so the next send fails with
		// CONNECTION_PRODUCER_IS_NULL_ERROR.
		server.stop();
		try {
			assertThrows(TMQClientException.class, () -> producer.send(message("no answer")));
		} finally {
			server = new TmqServer(server.getPort());
			server.start();
		}
		TMQServerException notConnected = assertThrows(TMQServerException.class, () -> producer.send(message("x")));
		assertEquals(ResultCode.CONNECTION_PRODUCER_IS_NULL_ERROR.getInformation(), notConnected.getMessage());
	}

	@Test
	void updateGetAndDeleteByKey() throws Exception {
		NormalProducer producer = producer("p-keys", address);
		Message first = message("one");
		Message second = message("two");
		producer.send(Arrays.asList(first, second));

		Message changed = message("one changed");
		// update finds the stored message by key and replaces its body; an unknown key fails with
		// MESSAGE_NOT_EXIST.
		changed.setMessageKey(first.getMessageKey());
		assertTrue(producer.update(changed).getData());
		assertEquals("one changed", producer.get(keyed(first.getMessageKey())).get(0).getBody());
		second.setBody("two changed");
		assertTrue(producer.update(Arrays.asList(second)).getData());
		assertEquals("two changed", producer.get(keyed(second.getMessageKey())).get(0).getBody());
		assertFailed(ResultCode.MESSAGE_NOT_EXIST, producer.update(Arrays.asList(message("unknown"))));

		// A delete removes the message, so get returns an empty list and a second delete fails.
		// The list form of delete is reached through DefaultProducer.
		assertTrue(producer.delete(keyed(first.getMessageKey())).getData());
		assertTrue(producer.get(keyed(first.getMessageKey())).isEmpty());
		assertFailed(ResultCode.MESSAGE_NOT_EXIST, producer.delete(keyed(first.getMessageKey())));
		assertTrue(((DefaultProducer) producer).delete(Arrays.asList(keyed(second.getMessageKey()))).getData());
		assertTrue(producer.get(keyed(second.getMessageKey())).isEmpty());

		// A blank key gets an empty list, while update and delete with no key, or delete of an
		// empty list, fail with a result code.
		assertTrue(producer.get(keyed(" ")).isEmpty());
		assertFailed(ResultCode.MESSAGE_KEY_IS_EMPTY, producer.update(message("no key")));
		assertFailed(ResultCode.MESSAGE_KEY_IS_EMPTY, producer.delete(message("no key")));
		assertFailed(ResultCode.MESSAGE_LIST_IS_EMPTY, ((DefaultProducer) producer).delete(Arrays.<Message>asList()));
		producer.shutdown();
	}

	@Test
	void consumerReceivesEachDueMessageOfItsTopicAndTagOnce() throws Exception {
		System.setProperty("tmq.domainName", address);
		Consumer consumer = TMQFactory.createConsumer(new ConsumerConfig("c-payments", "test"));
		List<String> received = new CopyOnWriteArrayList<String>();
		// A blank topic, a null listener, or start with no subscription each throw.
		assertThrows(RuntimeException.class, () -> consumer.subscribe(" ", "paid", m -> received.add(m.getBody())));
		assertThrows(RuntimeException.class, () -> consumer.subscribe("payments", "paid", null));
		assertThrows(RuntimeException.class, consumer::start);
		consumer.subscribe("payments", "paid", m -> received.add(m.getBody()));
		consumer.start();
		// A consumer registers with its topic and tag in place of the producer's NULLs.
		assertTrue(server.connections().contains("consumer c-payments test payments paid"));

		NormalProducer producer = producer("p-payments", address);
		// Only the two due "paid" messages and the "later" one, due 300 ms ahead, should arrive;
		// "refunded" has another tag.
		producer.send(Arrays.asList(new Message("payments", "paid", "first"), new Message("payments", "paid", "second")));
		producer.send(new Message("payments", "refunded", "other tag"));
		Message later = new Message("payments", "paid", "later");
		later.setFireTime(System.currentTimeMillis() + 300L);
		producer.submit(later);

		long deadline = System.currentTimeMillis() + 5000L;
		while (received.size() < 3 && System.currentTimeMillis() < deadline) {
			Thread.sleep(20L);
		}
		// The extra 300 ms wait after three messages arrive would let a duplicate show up before
		// the exact-list check, which proves each message comes once.
		Thread.sleep(300L);
		assertEquals(Arrays.asList("first", "second", "later"), received);

		consumer.shutdown();
		assertFalse(server.connections().contains("consumer c-payments test payments paid"));
		producer.shutdown();
	}
}
