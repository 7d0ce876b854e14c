/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.formats.avro;

/**
 * Kind of change of a record.
 */
public enum Operation {
    INSERT,
    UPDATE,
    DELETE
}
