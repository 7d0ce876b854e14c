/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.common;

import org.apache.kafka.common.TopicPartition;

/**
 * A position in the subscription topic.
 */
public class Checkpoint {
    private final TopicPartition topicPartition;
    private final long timestamp;
    private final long offset;
    private final String info;

    /**
     * @param topicPartition the partition, null for a start position that holds for every partition
     * @param timestamp      source timestamp in seconds
     * @param offset         offset in the partition, -1 when the timestamp alone gives the position
     * @param info           metadata committed with the offset
     */
    public Checkpoint(final TopicPartition topicPartition, final long timestamp, final long offset,
            final String info) {
        this.topicPartition = topicPartition;
        this.timestamp = timestamp;
        this.offset = offset;
        this.info = info;
    }

    public TopicPartition getTopicPartition() {
        return topicPartition;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getOffset() {
        return offset;
    }

    public String getInfo() {
        return info;
    }
}
