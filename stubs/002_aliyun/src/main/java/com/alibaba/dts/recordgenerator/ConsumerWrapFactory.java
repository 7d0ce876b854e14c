/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.recordgenerator;

import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Creates the consumer that reads the subscription topic.
 */
public interface ConsumerWrapFactory {

    Consumer<byte[], byte[]> getConsumerWrap(Properties kafkaProperties);

    /**
     * Reads the topic with kafka-clients.
     */
    class KafkaConsumerWrapFactory implements ConsumerWrapFactory {

        @Override
        public Consumer<byte[], byte[]> getConsumerWrap(final Properties kafkaProperties) {
            return new KafkaConsumer<byte[], byte[]>(kafkaProperties, new ByteArrayDeserializer(),
                    new ByteArrayDeserializer());
        }
    }
}
