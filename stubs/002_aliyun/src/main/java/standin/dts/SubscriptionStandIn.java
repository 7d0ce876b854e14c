/*
 * Stand-in for the change-subscription service: a Kafka broker (KRaft, started in this process by
 * spring-kafka-test) holding the subscription topic, and a feeder that writes change records to it in the
 * encoding of the SDK replacement (see com.alibaba.dts.formats.avro.Record).
 */
package standin.dts;

import com.alibaba.dts.formats.avro.Record;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.Logger;

/**
 * {@code SubscriptionStandIn [port [topic [file]]]} starts the broker on the port (default 9092; 0 takes a free
 * one) with the topic (default {@code dts}, one partition), feeds the file if one is named, then each line typed on
 * standard input, and serves until it is stopped. Each line is one change record in the JSON encoding; it is
 * written with the record's source time as its Kafka timestamp, so that a checkpoint timestamp finds it.
 */
public class SubscriptionStandIn implements AutoCloseable {
    private final EmbeddedKafkaKraftBroker broker;
    private final KafkaProducer<byte[], byte[]> producer;
    private final Gson gson = new Gson();

    public SubscriptionStandIn(final int port, final String... topics) {
        broker = new EmbeddedKafkaKraftBroker(1, 1, topics);
        broker.brokerProperty("listeners", "EXTERNAL://localhost:" + port + ",CONTROLLER://localhost:0");
        // records carry their source time, which may be long past: keep them whatever their age
        broker.brokerProperty("log.retention.ms", "-1");
        broker.afterPropertiesSet();
        final Properties properties = new Properties();
        properties.setProperty(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, getBroker());
        producer = new KafkaProducer<byte[], byte[]>(properties, new ByteArraySerializer(), new ByteArraySerializer());
    }

    public String getBroker() {
        return broker.getBrokersAsString();
    }

    /**
     * Writes each change record of the lines to the topic; blank lines are skipped, others that are no change
     * record are reported and skipped.
     */
    public void feed(final String topic, final BufferedReader lines)
            throws IOException, ExecutionException, InterruptedException {
        for (String line = lines.readLine(); line != null; line = lines.readLine()) {
            if (line.isBlank()) {
                continue;
            }
            final Record record;
            try {
                record = gson.fromJson(line, Record.class);
            } catch (final JsonParseException e) {
                System.out.println("not a change record: " + e.getMessage());
                continue;
            }
            if (record.getOperation() == null || record.getObjectName() == null) {
                System.out.println("not a change record (operation INSERT, UPDATE or DELETE and objectName needed)");
                continue;
            }
            final RecordMetadata sent = producer.send(new ProducerRecord<byte[], byte[]>(topic, null,
                    record.getSourceTimestamp() * 1000, null, line.trim().getBytes(StandardCharsets.UTF_8))).get();
            System.out.println("fed " + record.getOperation() + " " + record.getObjectName() + " to " + topic
                    + " at offset " + sent.offset());
        }
    }

    @Override
    public void close() {
        producer.close();
        broker.destroy();
    }

    public static void main(final String[] args) throws Exception {
        ((Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(Level.WARN);
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 9092;
        final String topic = args.length > 1 ? args[1] : "dts";
        final SubscriptionStandIn standIn = new SubscriptionStandIn(port, topic);
        System.out.println("broker " + standIn.getBroker() + ", topic " + topic);
        if (args.length > 2) {
            try (BufferedReader file = Files.newBufferedReader(Paths.get(args[2]), StandardCharsets.UTF_8)) {
                standIn.feed(topic, file);
            }
        }
        standIn.feed(topic, new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        // end of input: keep serving the topic
        Thread.currentThread().join();
    }
}
