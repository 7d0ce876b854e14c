/*
 * Accumulates a count, a sum and a sum of squares in LongAdders, so standard deviation can be
 * derived from them. appendTo prints the three totals in that order. The array and min/max
 * operations always throw.
 */
package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * standard deviation statistics.
 */
class StatEntry_std implements StatEntryFunc {
    private LongAdder count = new LongAdder();
    private LongAdder sum = new LongAdder();
    private LongAdder power2 = new LongAdder();

    public void appendTo(StringBuilder appender, char delimiter) {
        appender.append(count.sum()).append(delimiter).append(sum.sum()).append(delimiter).append(
            power2.sum());
    }

    public int getStatType() {
        return 2;
    }

    public void count(long count) {
        // Only the count moves here, and sum and power2 stay unchanged.
        this.count.add(count);
    }

    public void countAndSum(long count, long sum) {
        this.count.add(count);
        this.sum.add(sum);
        // Each call squares its own sum argument, so countAndSum(1, 3) adds 9. A batched call with
        // count 2 and sum 6 adds 36, not the squares of the separate values.
        this.power2.add(sum * sum);
    }

    public void arrayAdd(long... values) {
        throw new IllegalStateException("已经调用 std() 的统计项不能再调用 arrayAdd()");
    }

    public void arraySet(long... values) {
        throw new IllegalStateException("已经调用 std() 的统计项不能再调用 arraySet()");
    }

    public void minMax(long candidate, String ref) {
        throw new IllegalStateException("已经调用 std() 的统计项不能再调用 minMax()");
    }
}
