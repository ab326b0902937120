/*
 * Integration tests of the consumers against the in-process broker from TestKafka. Each test
 * writes a producer config and a consumer config, sends through SenderManager, and collects what a
 * RecordHandler receives. The shared helper drives KConsumer and SingleThreadConsumer through the
 * same scenario: a record arrives, rewriting the consumer config with a new group makes it arrive
 * a second time, and after close() a later record is not received. A third test checks that a
 * handler whose pause() returns true is handed nothing until pause() returns false.
 */
package com.sybefen.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.junit.jupiter.api.Test;

class ConsumerTest {

    private static void send(String topic, String value) {
        // Looks the sender up by config name on each call, so the producer config must have been
        // written first.
        SenderManager.getSender("consumer-test-producer").send(topic, value);
    }

    /**
     * Consumes a record, consumes it again under the group of a changed config, then stops on
     * close(). The topic has the config's name.
     */
    private static void consumesAgainAfterConfigChangeAndStopsOnClose(
            String name, Function<RecordHandler, AutoCloseable> start) throws Exception {
        TestKafka.writeProducerConfig("consumer-test-producer");
        TestKafka.writeConsumerConfig(name, name + "-1");
        List<String> received = new CopyOnWriteArrayList<>();
        // CopyOnWriteArrayList because the handler runs on the consumer's thread while the test
        // thread reads the list.
        AutoCloseable consumer = start.apply(records -> records.forEach(r -> received.add(r.value())));

        send(name, "one");
        assertTrue(TestKafka.await(() -> received.equals(List.of("one")), 30), received::toString);

        // A new group id has no committed offsets, so with auto.offset.reset=earliest the rebuilt
        // consumer reads "one" again from the start of the topic.
        TestKafka.writeConsumerConfig(name, name + "-2");
        assertTrue(TestKafka.await(() -> received.equals(List.of("one", "one")), 30), received::toString);

        consumer.close();
        send(name, "two");
        // Three seconds gives a consumer that is still running time to pick up "two"; the list
        // must be unchanged afterwards.
        Thread.sleep(3000);
        assertEquals(List.of("one", "one"), received);
    }

    @Test
    void kConsumerIsRebuiltOnConfigChangeAndStopsOnClose() throws Exception {
        consumesAgainAfterConfigChangeAndStopsOnClose("kc-change", handler -> {
            KConsumer consumer = KConsumer.getConsumer("kc-change").bind("kc-change", handler);
            consumer.start();
            return consumer;
        });
    }

    @Test
    void singleThreadConsumerIsRestartedOnConfigChangeAndStopsOnClose() throws Exception {
        // SingleThreadConsumer is configured through setters and started by init(), unlike
        // KConsumer, which uses bind() and then start().
        consumesAgainAfterConfigChangeAndStopsOnClose("stc-change", handler -> {
            SingleThreadConsumer consumer = new SingleThreadConsumer();
            consumer.setTopics(List.of("stc-change"));
            consumer.setRecordHandler(handler);
            consumer.setConfigId("stc-change");
            consumer.init();
            return consumer;
        });
    }

    @Test
    void pausedHandlerIsGivenNoRecordsUntilItResumes() throws Exception {
        TestKafka.writeProducerConfig("consumer-test-producer");
        TestKafka.writeConsumerConfig("pause", "pause-group");
        AtomicBoolean paused = new AtomicBoolean(true);
        AtomicInteger handled = new AtomicInteger();
        List<String> received = new CopyOnWriteArrayList<>();
        KConsumer consumer = KConsumer.getConsumer("pause").bind("pause", new RecordHandler() {
            @Override
            public boolean pause() {
                return paused.get();
            }

            @Override
            public void handle(ConsumerRecords<String, String> records) {
                handled.incrementAndGet();
                records.forEach(r -> received.add(r.value()));
            }
        });
        consumer.start();
        try {
            send("pause", "one");
            // Four seconds for the record to be polled; while pause() returns true, handle() must
            // not be called at all.
            Thread.sleep(4000);
            assertEquals(0, handled.get());

            paused.set(false);
            assertTrue(TestKafka.await(() -> received.equals(List.of("one")), 30), received::toString);
        } finally {
            consumer.close();
        }
    }
}
