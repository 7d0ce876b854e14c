/*
 * Stand-in for the change-subscription SDK, which no registry serves: written from the starter's calls only.
 */
package com.alibaba.dts.common;

/**
 * Receives each change record that the processor decodes.
 */
public interface RecordListener {

    void consume(UserRecord record);
}
