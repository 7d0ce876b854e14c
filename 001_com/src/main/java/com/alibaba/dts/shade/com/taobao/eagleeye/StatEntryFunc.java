package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * User-defined counter's interface.
 */
interface StatEntryFunc {
    /**
     * append the values to the builder, separated by delimiter.
     */
    void appendTo(StringBuilder appender, char delimiter);

    /**
     * get type of counter.
     */
    int getStatType();

    /**
     * add to count number.
     */
    void count(long count);

    /**
     * add to count and sum number.
     */
    void countAndSum(long count, long sum);

    /**
     * add values to the array element by element.
     */
    void arrayAdd(long... values);

    /**
     * set array values.
     */
    void arraySet(long... values);

    /**
     * update min and max number with a candidate and its reference.
     */
    void minMax(long candidate, String ref);
}
