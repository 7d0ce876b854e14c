package com.alibaba.tmq.common.constants;

/**
 * Names and defaults shared by the message-queue client and its server.
 */
public interface Constants {

	/** System property: the servers, host:port[,host:port...] */
	String PROPERTY_DOMAIN_NAME = "tmq.domainName";

	/** System property: the backup servers, used instead of the others when set */
	String PROPERTY_BACKUP_DOMAIN_NAME = "tmq.backupDomainName";

	String PROPERTY_CLUSTER_ID = "tmq.clusterId";

	String PROPERTY_BACKUP_CLUSTER_ID = "tmq.backupClusterId";

	/** System property: milliseconds a producer waits for a server's answer */
	String PROPERTY_PRODUCE_TIMEOUT = "tmq.produceTimeout";

	long DEFAULT_PRODUCE_TIMEOUT = 3000L;

	/** Milliseconds between two pulls of due messages by a consumer */
	long PULL_INTERVAL = 100L;

	/** Request attachments naming the client that a call travels for */
	String ATTACHMENT_CLIENT_TYPE = "tmq.clientType";

	String ATTACHMENT_CLIENT_ID = "tmq.clientId";
}
