package com.alibaba.tmq.client.config;

import com.alibaba.tmq.common.constants.Constants;

/**
 * Settings of a message-queue client, read from system properties when the client is created: the
 * servers (domain name, and the backup domain name that replaces it when set), the cluster ids put
 * on the messages, and the produce timeout.
 */
public class ClientConfig implements Constants {

	private final String domainName = System.getProperty(PROPERTY_DOMAIN_NAME);
	private final String backupDomainName = System.getProperty(PROPERTY_BACKUP_DOMAIN_NAME);
	private final String clusterId = System.getProperty(PROPERTY_CLUSTER_ID);
	private final String backupClusterId = System.getProperty(PROPERTY_BACKUP_CLUSTER_ID);
	private final long produceTimeout = Long.getLong(PROPERTY_PRODUCE_TIMEOUT, DEFAULT_PRODUCE_TIMEOUT);
	private String localAddress;

	public String getDomainName() {
		return domainName;
	}

	public String getBackupDomainName() {
		return backupDomainName;
	}

	public String getClusterId() {
		return clusterId;
	}

	public String getBackupClusterId() {
		return backupClusterId;
	}

	public long getProduceTimeout() {
		return produceTimeout;
	}

	public String getLocalAddress() {
		return localAddress;
	}

	public void setLocalAddress(String localAddress) {
		this.localAddress = localAddress;
	}

	@Override
	public String toString() {
		return "ClientConfig [domainName=" + domainName + ", backupDomainName=" + backupDomainName + ", clusterId="
				+ clusterId + ", backupClusterId=" + backupClusterId + ", produceTimeout=" + produceTimeout
				+ ", localAddress=" + localAddress + "]";
	}
}
