/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.recordprocessor;

import com.alibaba.dts.common.Context;
import com.alibaba.dts.common.RecordListener;
import com.alibaba.dts.common.UserRecord;
import com.alibaba.dts.formats.avro.Record;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;

/**
 * Decodes the records that the generator hands on (see {@link Record} for the encoding) and gives each, as a
 * {@link UserRecord}, to every registered listener; a listener's commit goes to the commit callback.
 * {@link #run()} works until {@link #close()}; a closed processor stays closed.
 */
public class EtlRecordProcessor {
    private static final long POLL_TIMEOUT_MILLIS = 100;
    private static final int QUEUE_SIZE = 512;

    private final OffsetCommitCallback offsetCommitCallback;
    private final BlockingQueue<ConsumerRecord<byte[], byte[]>> records =
            new ArrayBlockingQueue<ConsumerRecord<byte[], byte[]>>(QUEUE_SIZE);
    private final Map<String, RecordListener> recordListeners = new LinkedHashMap<String, RecordListener>();
    private final Gson gson = new Gson();
    private volatile boolean closed;

    /**
     * @param context the subscription's context, where the generator finds this processor once it is set there
     */
    public EtlRecordProcessor(final OffsetCommitCallback offsetCommitCallback, final Context context) {
        this.offsetCommitCallback = offsetCommitCallback;
    }

    public void registerRecordListener(final String name, final RecordListener recordListener) {
        recordListeners.put(name, recordListener);
    }

    /**
     * Takes a record from the generator, waiting up to the timeout for room; false when there was none.
     */
    public boolean offer(final ConsumerRecord<byte[], byte[]> record, final long timeoutMillis)
            throws InterruptedException {
        return records.offer(record, timeoutMillis, TimeUnit.MILLISECONDS);
    }

    public void run() throws InterruptedException {
        while (!closed) {
            final ConsumerRecord<byte[], byte[]> consumerRecord = records.poll(POLL_TIMEOUT_MILLIS,
                    TimeUnit.MILLISECONDS);
            if (consumerRecord == null) {
                continue;
            }
            final Record record = gson.fromJson(new String(consumerRecord.value(), StandardCharsets.UTF_8),
                    Record.class);
            final UserRecord userRecord = new UserRecord(
                    new TopicPartition(consumerRecord.topic(), consumerRecord.partition()), consumerRecord.offset(),
                    record, offsetCommitCallback);
            for (final RecordListener recordListener : recordListeners.values()) {
                recordListener.consume(userRecord);
            }
        }
    }

    public void close() {
        closed = true;
    }
}
