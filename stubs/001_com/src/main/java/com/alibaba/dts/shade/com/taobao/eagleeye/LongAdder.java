package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * Stand-in for the tracing core's own striped counter: hands on to the JDK's LongAdder.
 */
class LongAdder extends java.util.concurrent.atomic.LongAdder {
    private static final long serialVersionUID = 1L;
}
