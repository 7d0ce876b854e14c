/*
 * Wires the DTS subscription client into Spring: a shared Context, a RecordGenerator built from
 * DtsProperties, and an EtlRecordProcessor whose commit callback passes checkpoints back to that
 * generator. It also builds a FieldConverter for the configured database type, plus the
 * HandleRecordListener and DtsServiceImpl that drive them. The generator and processor each
 * register themselves on the one Context bean, so both must be created from it. A missing required
 * property stops startup with a NullPointerException naming that property.
 */
package cn.lorleto.fx.dts.aliyun.autoconfigure;

import cn.lorleto.fx.common.lang.util.StringUtils;
import cn.lorleto.fx.dts.aliyun.service.DtsServiceImpl;
import cn.lorleto.fx.dts.aliyun.service.HandleRecordListener;
import cn.lorleto.fx.dts.service.RecordService;

import com.alibaba.dts.common.Checkpoint;
import com.alibaba.dts.common.Context;
import com.alibaba.dts.common.Util;
import com.alibaba.dts.recordgenerator.ConsumerWrapFactory;
import com.alibaba.dts.recordgenerator.RecordGenerator;
import com.alibaba.dts.recordprocessor.EtlRecordProcessor;
import com.alibaba.dts.recordprocessor.FieldConverter;

import java.util.List;
import java.util.Objects;
import java.util.Properties;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * DTS配置
 */
@Configuration
@EnableConfigurationProperties(DtsProperties.class)
public class DtsConfiguration {

    /**
     * Separator between the offset and the timestamp in a configured checkpoint string, as read by
     * parseCheckpoint.
     */
    private static final String CHECKPOINT_SPLIT = "@";

    @Bean
    Context context() {
        return new Context();
    }

    /**
     * Starts from the parsed configured checkpoint when one is set and passes null when it is
     * blank. toProperties sets useConfigCheckpoint from the same isNotBlank test, so the two
     * decisions always agree.
     */
    @Bean
    RecordGenerator recordGenerator(final Context context, final DtsProperties dtsProperties) {
        final RecordGenerator recordGenerator = new RecordGenerator(
                toProperties(dtsProperties), context,
                StringUtils.isNotBlank(dtsProperties.getCheckpoint()) ? parseCheckpoint(
                        dtsProperties.getCheckpoint()) : null,
                new ConsumerWrapFactory.KafkaConsumerWrapFactory());
        // The generator becomes the Context's stream source; recordProcessor below registers the
        // processor on the same Context.
        context.setStreamSource(recordGenerator);
        return recordGenerator;
    }

    /**
     * Builds the key/value settings the RecordGenerator reads. Account, password, group id, Kafka
     * topic, Kafka broker and subscribe mode go through requireNonNull, so a missing one aborts
     * bean creation with its message.
     */
    private static Properties toProperties(final DtsProperties dtsProperties) {
        final Properties properties = new Properties();
        //接入DTS订阅实例的用户名
        properties.setProperty("user", Objects.requireNonNull(dtsProperties.getAccount(), "account should supplied"));
        //接入DTS订阅实例的密码
        properties.setProperty("password",
                Objects.requireNonNull(dtsProperties.getPassword(), "password should supplied"));
        //接入DTS订阅实例的group id.
        properties.setProperty("sid", Objects.requireNonNull(dtsProperties.getGroupId(), "group id should supplied"));
        /*
         * DTS Subscribe需要的配置选项
         */
        //consumer group
        properties.setProperty("group", dtsProperties.getGroup());

        //从DTS中获取到的kafkaTopic
        properties.setProperty("kafkaTopic",
                Objects.requireNonNull(dtsProperties.getKafka().getTopic(), "kafka topic should supplied"));

        properties.setProperty("broker",
                Objects.requireNonNull(dtsProperties.getKafka().getBroker(), "kafka broker should supplied"));

        //订阅模式
        properties.setProperty("subscribeMode",
                Objects.requireNonNull(dtsProperties.getSubscribeMode(), "subscribe mode should supplied"));
        final boolean useCheckpoint = StringUtils.isNotBlank(dtsProperties.getCheckpoint());
        properties.setProperty("useConfigCheckpoint", Boolean.toString(useCheckpoint));
        if (useCheckpoint) {
            // 使用配置的位点
            properties.setProperty("checkpoint", dtsProperties.getCheckpoint());
        }
        return properties;
    }

    /**
     * 根据传入的指定的checkpointvalue,返回该对象
     */
    private static Checkpoint parseCheckpoint(final String rawCheckpointValue) {
        Util.require(null != rawCheckpointValue, "checkpoint should not be null");

        Checkpoint streamCheckpoint = null;
        // With @, the value is read as offset@timestamp: the part before goes in Checkpoint's
        // offset position and the part after in its timestamp position, the same order the commit
        // callback in recordProcessor uses. For example, 42@1700 gives offset 42 and timestamp
        // 1700. Without @, the whole value is the timestamp and the offset is -1. A non-numeric
        // part throws NumberFormatException during startup.
        if (rawCheckpointValue.contains(CHECKPOINT_SPLIT)) {
            final String[] offsetAndTimestamp = rawCheckpointValue.split(CHECKPOINT_SPLIT);
            streamCheckpoint = new Checkpoint(null, Long.parseLong(offsetAndTimestamp[1]),
                    Long.parseLong(offsetAndTimestamp[0]), "");
        } else {
            streamCheckpoint = new Checkpoint(null, Long.parseLong(rawCheckpointValue), -1, "");
        }
        return streamCheckpoint;
    }

    /**
     * Each time the processor reports a position to commit, the callback wraps it in a Checkpoint
     * and hands it to the generator through setToCommitCheckpoint, so the generator, not the
     * processor, is told what to commit.
     */
    @Bean
    EtlRecordProcessor recordProcessor(final Context context, final RecordGenerator recordGenerator) {
        // 处理record，并通过回调提交位点
        final EtlRecordProcessor recordProcessor = new EtlRecordProcessor(
                (tp, timestamp, offset, metadata) -> recordGenerator.setToCommitCheckpoint(
                        new Checkpoint(tp, timestamp, offset, metadata)), context);
        context.setRecordProcessor(recordProcessor);
        return recordProcessor;
    }

    @Bean
    RecordService recordService(final RecordGenerator recordGenerator, final EtlRecordProcessor recordProcessor,
            final HandleRecordListener handleRecordListener) {
        return new DtsServiceImpl(recordGenerator, recordProcessor, handleRecordListener);
    }

    /**
     * Receives every cn.lorleto.fx.dts.service.RecordListener bean in the context;
     * HandleRecordListener passes each change to all of them.
     */
    @Bean
    HandleRecordListener handleRecordListener(final DtsProperties properties,
            final List<cn.lorleto.fx.dts.service.RecordListener> recordListeners,
            final FieldConverter fieldConverter) {
        return new HandleRecordListener(properties, recordListeners, fieldConverter);
    }

    /**
     * The database type must be set, because it selects which converter
     * FieldConverter.getConverter returns.
     */
    @Bean
    FieldConverter fieldConverter(final DtsProperties dtsProperties) {
        Util.require(null != dtsProperties.getDbType(), "db type should not be null");
        return FieldConverter.getConverter(dtsProperties.getDbType(), null);
    }

}
