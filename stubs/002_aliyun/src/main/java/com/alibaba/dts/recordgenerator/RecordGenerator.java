/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.recordgenerator;

import com.alibaba.dts.common.Checkpoint;
import com.alibaba.dts.common.Context;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;

/**
 * Reads the subscription topic ({@code broker}, {@code kafkaTopic}, consumer group {@code group}) and hands each
 * record on to the context's processor; commits the checkpoints that the listeners commit. It starts at the
 * configured checkpoint when {@code useConfigCheckpoint} is set, else at the group's committed offset, else at the
 * start of the topic. {@code subscribeMode} {@code subscribe} joins the group's partition assignment; any other mode
 * reads all partitions of the topic. {@link #run()} reads until {@link #close()}; a closed generator stays closed.
 * The stand-in broker has no sign-in, so {@code user}, {@code password} and {@code sid} are not sent.
 */
public class RecordGenerator {
    private static final Duration POLL_TIMEOUT = Duration.ofMillis(100);
    private static final long HAND_ON_TIMEOUT_MILLIS = 100;
    private static final long CLOSE_TIMEOUT_MILLIS = 10_000;

    private final Properties properties;
    private final Context context;
    private final Checkpoint initialCheckpoint;
    private final ConsumerWrapFactory consumerWrapFactory;
    private final Map<TopicPartition, Checkpoint> toCommit = new HashMap<TopicPartition, Checkpoint>();
    private volatile Consumer<byte[], byte[]> consumer;
    private volatile boolean closed;
    private boolean running;

    public RecordGenerator(final Properties properties, final Context context, final Checkpoint initialCheckpoint,
            final ConsumerWrapFactory consumerWrapFactory) {
        this.properties = properties;
        this.context = context;
        this.initialCheckpoint = initialCheckpoint;
        this.consumerWrapFactory = consumerWrapFactory;
    }

    public void run() throws InterruptedException {
        synchronized (this) {
            if (closed) {
                return;
            }
            running = true;
        }
        final Properties kafkaProperties = new Properties();
        kafkaProperties.setProperty(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, properties.getProperty("broker"));
        kafkaProperties.setProperty(ConsumerConfig.GROUP_ID_CONFIG, properties.getProperty("group"));
        kafkaProperties.setProperty(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        kafkaProperties.setProperty(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        final Consumer<byte[], byte[]> consumer = consumerWrapFactory.getConsumerWrap(kafkaProperties);
        this.consumer = consumer;
        try {
            subscribe(consumer, properties.getProperty("kafkaTopic"));
            while (!closed) {
                for (final ConsumerRecord<byte[], byte[]> record : consumer.poll(POLL_TIMEOUT)) {
                    while (!closed && !context.getRecordProcessor().offer(record, HAND_ON_TIMEOUT_MILLIS)) {
                        commit(consumer);
                    }
                }
                commit(consumer);
            }
        } catch (final WakeupException e) {
            // close() woke the consumer up
            if (!closed) {
                throw e;
            }
        } finally {
            consumer.close();
            synchronized (this) {
                running = false;
                notifyAll();
            }
        }
    }

    private void subscribe(final Consumer<byte[], byte[]> consumer, final String topic) {
        if ("subscribe".equals(properties.getProperty("subscribeMode"))) {
            consumer.subscribe(List.of(topic), new ConsumerRebalanceListener() {
                @Override
                public void onPartitionsRevoked(final Collection<TopicPartition> partitions) {
                    commit(consumer);
                }

                @Override
                public void onPartitionsAssigned(final Collection<TopicPartition> partitions) {
                    seekToStart(consumer, partitions);
                }
            });
            return;
        }
        final List<TopicPartition> partitions = new ArrayList<TopicPartition>();
        for (final PartitionInfo partition : consumer.partitionsFor(topic)) {
            partitions.add(new TopicPartition(topic, partition.partition()));
        }
        consumer.assign(partitions);
        seekToStart(consumer, partitions);
    }

    private void seekToStart(final Consumer<byte[], byte[]> consumer, final Collection<TopicPartition> partitions) {
        if (!Boolean.parseBoolean(properties.getProperty("useConfigCheckpoint"))) {
            return;
        }
        if (initialCheckpoint.getOffset() >= 0) {
            for (final TopicPartition partition : partitions) {
                consumer.seek(partition, initialCheckpoint.getOffset());
            }
            return;
        }
        final Map<TopicPartition, Long> times = new HashMap<TopicPartition, Long>();
        for (final TopicPartition partition : partitions) {
            times.put(partition, initialCheckpoint.getTimestamp() * 1000);
        }
        for (final Map.Entry<TopicPartition, OffsetAndTimestamp> found : consumer.offsetsForTimes(times).entrySet()) {
            if (found.getValue() == null) {
                consumer.seekToEnd(List.of(found.getKey()));
            } else {
                consumer.seek(found.getKey(), found.getValue().offset());
            }
        }
    }

    /**
     * Called by the commit callback: the checkpoint's record is handled, its offset is committed on the next turn.
     */
    public void setToCommitCheckpoint(final Checkpoint checkpoint) {
        synchronized (toCommit) {
            toCommit.put(checkpoint.getTopicPartition(), checkpoint);
        }
    }

    private void commit(final Consumer<byte[], byte[]> consumer) {
        final Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<TopicPartition, OffsetAndMetadata>();
        synchronized (toCommit) {
            for (final Checkpoint checkpoint : toCommit.values()) {
                offsets.put(checkpoint.getTopicPartition(),
                        new OffsetAndMetadata(checkpoint.getOffset() + 1, checkpoint.getInfo()));
            }
            toCommit.clear();
        }
        if (!offsets.isEmpty()) {
            consumer.commitSync(offsets);
        }
    }

    /**
     * Stops reading and waits a while for the consumer to be closed, so that it leaves its group.
     */
    public void close() {
        closed = true;
        final Consumer<byte[], byte[]> current = consumer;
        if (current != null) {
            current.wakeup();
        }
        final long deadline = System.currentTimeMillis() + CLOSE_TIMEOUT_MILLIS;
        synchronized (this) {
            try {
                while (running && System.currentTimeMillis() < deadline) {
                    wait(Math.max(1, deadline - System.currentTimeMillis()));
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
