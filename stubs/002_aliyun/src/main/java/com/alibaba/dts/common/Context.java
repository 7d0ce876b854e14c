/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.common;

import com.alibaba.dts.recordgenerator.RecordGenerator;
import com.alibaba.dts.recordprocessor.EtlRecordProcessor;

/**
 * Joins the two halves of a subscription: the generator hands what it reads to the processor.
 */
public class Context {
    private volatile RecordGenerator streamSource;
    private volatile EtlRecordProcessor recordProcessor;

    public void setStreamSource(final RecordGenerator streamSource) {
        this.streamSource = streamSource;
    }

    public EtlRecordProcessor getRecordProcessor() {
        return recordProcessor;
    }

    public void setRecordProcessor(final EtlRecordProcessor recordProcessor) {
        this.recordProcessor = recordProcessor;
    }
}
