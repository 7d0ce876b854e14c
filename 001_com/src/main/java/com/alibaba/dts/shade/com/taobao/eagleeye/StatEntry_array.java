/*
 * Keeps a growable long array under a lock. arrayAdd adds into it element by element, arraySet
 * overwrites it, and appendTo prints it joined by the delimiter. The count, sum and min/max
 * operations always throw, so an entry holds only array statistics.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

import java.util.Arrays;
import java.util.concurrent.locks.ReentrantLock;

/**
 * array statistics.
 */
class StatEntry_array implements StatEntryFunc {
    private ReentrantLock lock = new ReentrantLock();
    private static final long[] EMPTY_VALUES = new long[0];
    /**
     * Starting from the shared empty array means appendTo writes nothing until the first add or
     * set.
     */
    private long values[] = EMPTY_VALUES;

    public void appendTo(StringBuilder appender, char delimiter) {
        // The lock makes the printed values a consistent snapshot while arrayAdd or arraySet may
        // be replacing the array.
        lock.lock();
        try {
            final int len = values.length;
            if (len > 0) {
                appender.append(values[0]);
                for (int i = 1; i < len; i++) {
                    appender.append(delimiter).append(values[i]);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    public int getStatType() {
        return 3;
    }

    public void count(long count) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 count()");
    }

    public void countAndSum(long count, long sum) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用  countAndSum()");
    }

    public void arrayAdd(long... valuesToAdd) {
        lock.lock();
        try {
            long[] values = this.values;
            final int len = valuesToAdd.length;
            // The array grows only when the input is longer, and copyOf keeps old totals. For
            // example, [1,2] plus (5,5,5) becomes [1,2,0], then [6,7,5]. Shorter input, such as
            // [1,2,3] plus (1), gives [2,2,3].
            if (values.length < len) {
                if (values.length == 0) {
                    this.values = values = new long[len];
                } else {
                    this.values = values = Arrays.copyOf(values, len);
                }
            }

            for (int i = 0; i < len; i++) {
                values[i] += valuesToAdd[i];
            }
        } finally {
            lock.unlock();
        }
    }

    public void arraySet(long... valuesToSet) {
        lock.lock();
        try {
            long[] values = this.values;
            final int len = valuesToSet.length;
            // A longer input gets a fresh zeroed array and discards the old values. A shorter
            // input overwrites only its prefix: [1,2,3] set to (9) gives [9,2,3].
            if (values.length < len) {
                this.values = values = new long[len];
            }

            for (int i = 0; i < len; i++) {
                values[i] = valuesToSet[i];
            }
        } finally {
            lock.unlock();
        }
    }

    public void minMax(long candidate, String ref) {
        throw new IllegalStateException("已经调用 arrayAdd/Set() 的统计项不能再调用 minMax()");
    }
}
