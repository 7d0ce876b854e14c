package com.alibaba.dts.shade.com.taobao.eagleeye;

/**
 * StatEntry factory.
 */
enum StatEntryFuncFactory {
    /**
     * count and sum statistics.
     */
    COUNT_SUM {
        @Override
        StatEntryFunc create() {
            return new StatEntry_countAndSum();
        }
    },
    /**
     * standard deviation statistics.
     */
    STD {
        @Override
        StatEntryFunc create() {
            return new StatEntry_std();
        }
    },
    /**
     * array statistics.
     */
    ARRAY {
        @Override
        StatEntryFunc create() {
            return new StatEntry_array();
        }
    },
    /**
     * min and max value statistics.
     */
    MIN_MAX {
        @Override
        StatEntryFunc create() {
            return new StatEntry_minMax();
        }
    };

    abstract StatEntryFunc create();
}
