/*
 * Starts the subscription starter inside a non-web Spring Boot context built from a property map,
 * points it at the broker that SubscriptionStandIn opens, and checks what reaches a RecordListener
 * bean. Each test writes JSON change records to a topic with feed(), starts a context from
 * settings(), and reads deliveries from the Listener's queue with take(), which waits up to 20 s
 * for each one. The broker is opened once for all tests. Each test uses its own consumer group
 * (start, delivery, checkpoint), so offsets committed in one test do not carry into another.
 */
package cn.lorleto.fx.dts.aliyun.autoconfigure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lorleto.fx.dts.domain.Method;
import cn.lorleto.fx.dts.domain.Record;
import cn.lorleto.fx.dts.service.RecordListener;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.NestedExceptionUtils;

import standin.dts.SubscriptionStandIn;

/**
 * The starter as a Spring Boot application loads it, against the subscription stand-in's broker.
 */
class DtsConfigurationTest {
    /**
     * Column list shared by every fed record, id first and then status, so an image array such as
     * ["7","NEW"] is expected back as id 7 and status NEW.
     */
    private static final String FIELDS = "\"fields\":[{\"name\":\"id\",\"dataType\":\"BIGINT\"},"
            + "{\"name\":\"status\",\"dataType\":\"VARCHAR(8)\"}]";

    private static SubscriptionStandIn standIn;

    @BeforeAll
    static void startBroker() {
        standIn = new SubscriptionStandIn(0, "delivery", "checkpoint");
    }

    @AfterAll
    static void stopBroker() {
        standIn.close();
    }

    @Test
    void startStopsWithTheStartersMessageWhenASettingIsMissing() {
        // Maps each required property to the message the starter must fail with when only that
        // property is absent; dts.group, dts.db-type and dts.filter are not checked here.
        final Map<String, String> messages = Map.of("dts.account", "account should supplied",
                "dts.password", "password should supplied", "dts.group-id", "group id should supplied",
                "dts.kafka.topic", "kafka topic should supplied", "dts.kafka.broker", "kafka broker should supplied",
                "dts.subscribe-mode", "subscribe mode should supplied");
        for (final Map.Entry<String, String> missing : messages.entrySet()) {
            // A fresh map is built on each pass, so exactly one key is missing at a time.
            final Map<String, Object> settings = settings("delivery", "start");
            settings.remove(missing.getKey());
            // The starter's check fails context startup with a BeanCreationException;
            // getMostSpecificCause walks to the innermost cause, whose message is compared.
            final BeanCreationException failure = assertThrows(BeanCreationException.class, () -> start(settings));
            assertEquals(missing.getValue(), NestedExceptionUtils.getMostSpecificCause(failure).getMessage());
        }
    }

    @Test
    void deliversTheChangesOfTheFilteredTableAndCommitsEachRecord() throws Exception {
        // Three records for shop.orders and one for shop.audit, which the filter ^shop\.orders$
        // from settings() must drop; the UPDATE's after image carries a JSON null for status.
        feed("delivery", record("INSERT", "shop.orders", 1718000000, null, "[\"7\",\"NEW\"]"),
                record("INSERT", "shop.audit", 1718000001, null, "[\"8\",\"NEW\"]"),
                record("UPDATE", "shop.orders", 1718000002, "[\"7\",\"NEW\"]", "[\"7\",null]"),
                record("DELETE", "shop.orders", 1718000003, "[\"7\",\"PAID\"]", null));
        try (ConfigurableApplicationContext context = start(settings("delivery", "delivery"))) {
            final BlockingQueue<Received> received = context.getBean(Listener.class).received;
            final Received insert = take(received);
            assertEquals(Method.INSERT, insert.method);
            assertEquals(1, insert.records.length);
            // sourceTimestamp is fed in seconds and expected back in milliseconds, so 1718000000
            // must become 1718000000000.
            assertRow(insert.records[0], "NEW", 1718000000000L);
            final Received update = take(received);
            assertEquals(Method.UPDATE, update.method);
            assertEquals(2, update.records.length);
            // records[0] is the before image and records[1] the after image; both carry the same
            // timestamp as their change.
            assertRow(update.records[0], "NEW", 1718000002000L);
            assertRow(update.records[1], null, 1718000002000L);
            // get("status") gives null whether the column is missing or null, so toString is
            // checked to prove the column was delivered.
            assertTrue(update.records[1].toString().contains("status=null"), "the NULL column is delivered");
            final Received delete = take(received);
            assertEquals(Method.DELETE, delete.method);
            assertEquals(1, delete.records.length);
            assertRow(delete.records[0], "PAID", 1718000003000L);
            // Checked right after the three shop.orders deliveries: the shop.audit insert must not
            // have been queued.
            assertTrue(received.isEmpty(), "nothing for shop.audit");
            // All four fed records must be committed, the filtered shop.audit one included; a
            // committed offset is the next one to read, so offsets 0 to 3 give 4.
            assertEquals(4, committedOffset("delivery"));
        }
    }

    @Test
    void restartBeginsAtTheConfiguredCheckpoint() throws Exception {
        // Three inserts at sourceTimestamp 1000, 2000 and 3000 with ids 1, 2 and 3, so the id
        // shows which record a delivery came from.
        feed("checkpoint", record("INSERT", "shop.orders", 1000, null, "[\"1\",\"A\"]"),
                record("INSERT", "shop.orders", 2000, null, "[\"2\",\"B\"]"),
                record("INSERT", "shop.orders", 3000, null, "[\"3\",\"C\"]"));
        final Map<String, Object> settings = settings("checkpoint", "checkpoint");
        // The checkpoint equals the second record's timestamp, and the first delivery is expected
        // to be id 2, so the record at the checkpoint itself is included.
        settings.put("dts.checkpoint", "2000");
        try (ConfigurableApplicationContext context = start(settings)) {
            final BlockingQueue<Received> received = context.getBean(Listener.class).received;
            // 2L rather than 2, because getId returns a Long and assertEquals(Object, Object)
            // would compare it with a boxed Integer and fail.
            assertEquals(2L, take(received).records[0].getId());
            assertEquals(3L, take(received).records[0].getId());
        }
        // The first context is closed by the try block before this one starts on the same group;
        // with checkpoint 2@1000 the first delivery must be id 3.
        settings.put("dts.checkpoint", "2@1000");
        try (ConfigurableApplicationContext context = start(settings)) {
            assertEquals(3L, take(context.getBean(Listener.class).received).records[0].getId());
        }
    }

    /**
     * Every row these assertions check is id 7 of shop.orders; only status and execute time differ
     * between calls.
     */
    private static void assertRow(final Record row, final String status, final long executeTime) {
        assertEquals("shop", row.getDatabase());
        assertEquals("orders", row.getTable());
        assertEquals(7L, row.getId());
        assertEquals(status, row.get("status"));
        assertEquals(executeTime, row.getExecuteTime());
    }

    /**
     * Builds one JSON change line; a null before or after leaves that key out entirely rather than
     * writing a JSON null, so a DELETE has no afterImages key and an INSERT no beforeImages key.
     */
    private static String record(final String operation, final String table, final long time, final String before,
            final String after) {
        return "{\"operation\":\"" + operation + "\",\"objectName\":\"" + table + "\",\"sourceTimestamp\":" + time
                + "," + FIELDS + (before == null ? "" : ",\"beforeImages\":" + before)
                + (after == null ? "" : ",\"afterImages\":" + after) + "}";
    }

    private static void feed(final String topic, final String... records) throws Exception {
        // The records are joined with newlines, so the reader holds one JSON record per line.
        standIn.feed(topic, new BufferedReader(new StringReader(String.join("\n", records))));
    }

    /**
     * Returns a mutable HashMap with every property the starter needs, so callers can remove one
     * key or put dts.checkpoint before starting.
     */
    private static Map<String, Object> settings(final String topic, final String group) {
        final Map<String, Object> settings = new HashMap<String, Object>();
        settings.put("dts.account", "account");
        settings.put("dts.password", "password");
        settings.put("dts.group-id", "sid");
        settings.put("dts.group", group);
        settings.put("dts.subscribe-mode", "assign");
        settings.put("dts.db-type", "mysql");
        settings.put("dts.filter", "^shop\\.orders$");
        settings.put("dts.kafka.topic", topic);
        settings.put("dts.kafka.broker", standIn.getBroker());
        return settings;
    }

    private static ConfigurableApplicationContext start(final Map<String, Object> settings) {
        // WebApplicationType.NONE keeps a web server from starting; a failure during startup is
        // thrown from run(), which the missing-setting test relies on.
        return new SpringApplicationBuilder(App.class).web(WebApplicationType.NONE).properties(settings).run();
    }

    private static Received take(final BlockingQueue<Received> received) throws InterruptedException {
        // poll gives null after 20 s without a delivery, and assertNotNull turns that into a test
        // failure instead of a hang.
        final Received next = received.poll(20, TimeUnit.SECONDS);
        assertNotNull(next, "a record within 20 s");
        return next;
    }

    /**
     * Polls the group's committed offset every 50 ms until it reads 4 or 10 s have passed, then
     * returns the last offset seen, or -1 if nothing was committed. The partition is looked up
     * under the group's name as the topic name, so the result is meaningful only where group and
     * topic are named alike, as in the delivery test.
     */
    private static long committedOffset(final String group) throws Exception {
        try (Admin admin = Admin.create(Map.<String, Object>of(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG,
                standIn.getBroker()))) {
            final long deadline = System.currentTimeMillis() + 10_000;
            while (true) {
                final OffsetAndMetadata committed = admin.listConsumerGroupOffsets(group)
                        .partitionsToOffsetAndMetadata().get().get(new TopicPartition(group, 0));
                // && binds tighter than ||, so the loop ends either on offset 4 or once the
                // deadline has passed, whichever comes first.
                if (committed != null && committed.offset() == 4 || System.currentTimeMillis() > deadline) {
                    return committed == null ? -1 : committed.offset();
                }
                Thread.sleep(50);
            }
        }
    }

    /**
     * Auto-configuration loads the starter; the Listener is the only bean declared here, and the
     * tests read every delivery through it.
     */
    @Configuration
    @EnableAutoConfiguration
    static class App {

        @Bean
        Listener listener() {
            return new Listener();
        }
    }

    static class Listener implements RecordListener {
        /**
         * Unbounded queue, so add() never blocks the delivering thread, and the test thread takes
         * items in the order they arrived.
         */
        final BlockingQueue<Received> received = new LinkedBlockingQueue<Received>();

        @Override
        public void receive(final Method method, final Record... records) {
            received.add(new Received(method, records));
        }
    }

    record Received(Method method, Record[] records) {
    }
}
