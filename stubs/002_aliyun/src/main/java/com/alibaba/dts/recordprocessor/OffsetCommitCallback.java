/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.recordprocessor;

import org.apache.kafka.common.TopicPartition;

/**
 * Takes the position of each record that a listener commits.
 */
public interface OffsetCommitCallback {

    void commit(TopicPartition topicPartition, long timestamp, long offset, String metadata);
}
