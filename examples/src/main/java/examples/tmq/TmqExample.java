package examples.tmq;

import com.alibaba.tmq.client.TMQFactory;
import com.alibaba.tmq.client.system.consumer.Consumer;
import com.alibaba.tmq.client.system.consumer.config.ConsumerConfig;
import com.alibaba.tmq.client.system.producer.NormalProducer;
import com.alibaba.tmq.client.system.producer.config.ProducerConfig;
import com.alibaba.tmq.common.domain.Message;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a consumer of topic "orders", tag "paid", and a producer, against the message-queue server
 * that -Dtmq.domainName names (host:port); sends one message, sends a list of two, submits one due
 * two seconds later, and prints what the consumer receives.
 */
public class TmqExample {

	public static void main(String[] args) throws Exception {
		final long startTime = System.currentTimeMillis();
		final CountDownLatch received = new CountDownLatch(4);

		Consumer consumer = TMQFactory.createConsumer(new ConsumerConfig("example-consumer", "example"));
		consumer.subscribe("orders", "paid", message -> {
			System.out.println("consumer received after " + (System.currentTimeMillis() - startTime) + " ms: "
					+ message.getBody() + " [" + message.getMessageKey() + "]");
			received.countDown();
		});
		consumer.start();

		NormalProducer producer = TMQFactory.createNormalProducer(new ProducerConfig("example-producer", "example"));
		producer.start();

		System.out.println("send: " + producer.send(new Message("orders", "paid", "order 1 paid")));
		System.out.println("send list: " + producer.send(Arrays.asList(new Message("orders", "paid", "order 2 paid"),
				new Message("orders", "paid", "order 3 paid"))));
		Message later = new Message("orders", "paid", "order 4 paid, due 2 s later");
		later.setFireTime(System.currentTimeMillis() + 2000L);
		System.out.println("submit: " + producer.submit(later) + " key " + later.getMessageKey());

		System.out.println("all received: " + received.await(10, TimeUnit.SECONDS));
		producer.shutdown();
		consumer.shutdown();
	}
}
