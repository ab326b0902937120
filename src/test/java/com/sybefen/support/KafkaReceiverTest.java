/*
 * Tests KafkaReceiver, which builds a consumer from a named config and a group id. The first test
 * checks three things: the consumer is subscribed to the config's comma-separated "topics" with
 * spaces trimmed, it receives records sent to both topics, and it uses the group passed in rather
 * than the config's group.id. The second test shows that building the consumer throws when the
 * config has no zookeeper.connect.
 */
package com.sybefen.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.Consumer;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class KafkaReceiverTest {

    @Test
    void consumerIsSubscribedToTheTrimmedTopicsInTheGivenGroup() throws Exception {
        TestKafka.writeConsumerConfig("kr-config", "kr-other", "zookeeper.connect=unused:2181", "topics=kr-a, kr-b");
        TestKafka.writeProducerConfig("kr-producer");
        KafkaSender sender = new KafkaSender("kr-producer");
        sender.send("kr-a", "one");
        sender.send("kr-b", "two");
        // send() only queues the record; doSend() hands the queue to the producer, and close()
        // flushes it.
        sender.doSend();
        sender.close();

        Consumer<String, String> consumer = new KafkaReceiver("kr-config", "kr-group").getConsumer();
        try {
            assertEquals(Set.of("kr-a", "kr-b"), consumer.subscription());
            Set<String> received = ConcurrentHashMap.newKeySet();
            assertTrue(TestKafka.await(() -> {
                // The poll runs inside the condition on the test thread, because KafkaConsumer
                // must be used from a single thread.
                consumer.poll(Duration.ofMillis(200)).forEach(r -> received.add(r.value()));
                return received.equals(Set.of("one", "two"));
            }, 30), received::toString);
            assertEquals("kr-group", consumer.groupMetadata().groupId());
        } finally {
            consumer.close();
        }
    }

    @Test
    void configWithoutZookeeperConnectBuildsNoConsumer() throws Exception {
        TestKafka.writeConsumerConfig("kr-no-zk", "kr-other", "topics=kr-a, kr-b");

        assertThrows(RuntimeException.class, () -> new KafkaReceiver("kr-no-zk", "kr-group").getConsumer());
    }
}
