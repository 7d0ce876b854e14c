/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.formats.avro;

/**
 * A column of the changed table: its name and its database type, e.g. {@code BIGINT} or {@code DECIMAL(10,2)}.
 */
public class Field {
    private String name;
    private String dataType;

    public String getName() {
        return name;
    }

    public String getDataType() {
        return dataType;
    }
}
