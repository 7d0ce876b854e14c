/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.formats.avro;

import java.util.List;

/**
 * One change record as it travels in the topic. The encoding is this replacement's own: one JSON object per
 * Kafka record, e.g.
 * <pre>
 * {"operation":"UPDATE","objectName":"shop.orders","sourceTimestamp":1718000000,
 *  "fields":[{"name":"id","dataType":"BIGINT"},{"name":"status","dataType":"VARCHAR(16)"}],
 *  "beforeImages":["1","NEW"],"afterImages":["1","PAID"]}
 * </pre>
 * Values are text (or null) in the order of the fields; the source timestamp is in seconds.
 */
public class Record {
    private Operation operation;
    private String objectName;
    private long sourceTimestamp;
    private List<Field> fields;
    private List<Object> beforeImages;
    private List<Object> afterImages;

    public Operation getOperation() {
        return operation;
    }

    public String getObjectName() {
        return objectName;
    }

    public long getSourceTimestamp() {
        return sourceTimestamp;
    }

    public List<Field> getFields() {
        return fields;
    }

    public List<Object> getBeforeImages() {
        return beforeImages;
    }

    public List<Object> getAfterImages() {
        return afterImages;
    }
}
