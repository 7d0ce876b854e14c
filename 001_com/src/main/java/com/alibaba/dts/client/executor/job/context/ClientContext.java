package com.alibaba.dts.client.executor.job.context;

/**
 * The context of a scheduling client, as the client hands it out.
 */
public interface ClientContext {
}
