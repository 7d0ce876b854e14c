package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * Stand-in for the tracing core's count-and-sum counter.
 */
class StatEntry_countAndSum implements StatEntryFunc {
    private LongAdder count = new LongAdder();
    private LongAdder sum = new LongAdder();

    public void appendTo(StringBuilder appender, char delimiter) {
        appender.append(count.sum()).append(delimiter).append(sum.sum());
    }

    public int getStatType() {
        return 1;
    }

    public void count(long count) {
        this.count.add(count);
    }

    public void countAndSum(long count, long sum) {
        this.count.add(count);
        this.sum.add(sum);
    }

    public void arrayAdd(long... values) {
        throw new IllegalStateException("a count/sum entry cannot take arrayAdd()");
    }

    public void arraySet(long... values) {
        throw new IllegalStateException("a count/sum entry cannot take arraySet()");
    }

    public void minMax(long candidate, String ref) {
        throw new IllegalStateException("a count/sum entry cannot take minMax()");
    }
}
