package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * Stand-in for the tracing core's min/max counter: keeps the smallest and the largest candidate,
 * each with its reference. Appends min, min reference, max, max reference once a value came.
 */
class StatEntry_minMax implements StatEntryFunc {
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private String minRef;
    private String maxRef;

    public synchronized void appendTo(StringBuilder appender, char delimiter) {
        if (min <= max) {
            appender.append(min).append(delimiter).append(minRef).append(delimiter)
                    .append(max).append(delimiter).append(maxRef);
        }
    }

    public int getStatType() {
        return 4;
    }

    public void count(long count) {
        throw new IllegalStateException("a min/max entry cannot take count()");
    }

    public void countAndSum(long count, long sum) {
        throw new IllegalStateException("a min/max entry cannot take countAndSum()");
    }

    public void arrayAdd(long... values) {
        throw new IllegalStateException("a min/max entry cannot take arrayAdd()");
    }

    public void arraySet(long... values) {
        throw new IllegalStateException("a min/max entry cannot take arraySet()");
    }

    public synchronized void minMax(long candidate, String ref) {
        if (candidate < min) {
            min = candidate;
            minRef = ref;
        }
        if (candidate > max) {
            max = candidate;
            maxRef = ref;
        }
    }
}
