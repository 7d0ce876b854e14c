/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.common;

import com.alibaba.dts.formats.avro.Record;
import com.alibaba.dts.recordprocessor.OffsetCommitCallback;

import org.apache.kafka.common.TopicPartition;

/**
 * A decoded change record with where it came from, so that the listener can commit it.
 */
public class UserRecord {
    private final TopicPartition topicPartition;
    private final long offset;
    private final Record record;
    private final OffsetCommitCallback callback;

    public UserRecord(final TopicPartition topicPartition, final long offset, final Record record,
            final OffsetCommitCallback callback) {
        this.topicPartition = topicPartition;
        this.offset = offset;
        this.record = record;
        this.callback = callback;
    }

    public Record getRecord() {
        return record;
    }

    /**
     * Marks this record as handled: its offset is committed with the metadata.
     */
    public void commit(final String metadata) {
        callback.commit(topicPartition, record.getSourceTimestamp(), offset, metadata);
    }
}
