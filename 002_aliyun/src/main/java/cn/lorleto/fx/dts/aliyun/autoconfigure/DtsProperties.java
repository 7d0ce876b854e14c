package cn.lorleto.fx.dts.aliyun.autoconfigure;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Settings of the starter, prefix {@code dts}
 */
@ConfigurationProperties(prefix = "dts")
public class DtsProperties {
    /** account of the subscription instance */
    private String account;
    /** password of the subscription instance */
    private String password;
    /** group id (sid) of the subscription instance */
    private String groupId;
    /** consumer group */
    private String group;
    /** subscribe mode: subscribe or assign */
    private String subscribeMode;
    /** where to start: a timestamp in seconds, or offset@timestamp */
    private String checkpoint;
    /** database type, e.g. mysql */
    private String dbType;
    /** regular expression looked for in "database.table" */
    private String filter;
    private Kafka kafka = new Kafka();

    public String getAccount() {
        return account;
    }

    public void setAccount(final String account) {
        this.account = account;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(final String password) {
        this.password = password;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(final String groupId) {
        this.groupId = groupId;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(final String group) {
        this.group = group;
    }

    public String getSubscribeMode() {
        return subscribeMode;
    }

    public void setSubscribeMode(final String subscribeMode) {
        this.subscribeMode = subscribeMode;
    }

    public String getCheckpoint() {
        return checkpoint;
    }

    public void setCheckpoint(final String checkpoint) {
        this.checkpoint = checkpoint;
    }

    public String getDbType() {
        return dbType;
    }

    public void setDbType(final String dbType) {
        this.dbType = dbType;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(final String filter) {
        this.filter = filter;
    }

    public Kafka getKafka() {
        return kafka;
    }

    public void setKafka(final Kafka kafka) {
        this.kafka = kafka;
    }

    /**
     * The subscription channel
     */
    public static class Kafka {
        /** topic */
        private String topic;
        /** broker address, host:port */
        private String broker;

        public String getTopic() {
            return topic;
        }

        public void setTopic(final String topic) {
            this.topic = topic;
        }

        public String getBroker() {
            return broker;
        }

        public void setBroker(final String broker) {
            this.broker = broker;
        }
    }
}
