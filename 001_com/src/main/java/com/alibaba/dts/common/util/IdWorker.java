package com.alibaba.dts.common.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ids for the tasks this client stores: the start time in milliseconds shifted left by 20 bits,
 * then counted up, so ids keep growing across restarts.
 */
public class IdWorker {

    private final AtomicLong lastId = new AtomicLong(System.currentTimeMillis() << 20);

    public long nextId() {
        return lastId.incrementAndGet();
    }
}
