/*
 * Checks that values sent through SenderManager to two topics both reach one KConsumer bound to
 * "sm-a, sm-b". Each received value is tagged with its topic so the set can tell the two apart.
 * The consumer is closed even when the wait fails.
 */
package com.sybefen.support;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

class SenderManagerTest {

    @Test
    void sentValuesReachAConsumerBoundToBothTopics() throws Exception {
        TestKafka.writeProducerConfig("sm-producer");
        TestKafka.writeConsumerConfig("sm-consumer", "sm-group");
        Set<String> received = ConcurrentHashMap.newKeySet();

        KConsumer consumer = KConsumer.getConsumer("sm-consumer", "sm-test")
                .bind("sm-a, sm-b", records -> records.forEach(r -> received.add(r.topic() + ":" + r.value())));
        consumer.start();
        try {
            SenderManager.getSender("sm-producer").send("sm-a", "one");
            SenderManager.getSender("sm-producer").send("sm-b", "two");

            assertTrue(TestKafka.await(() -> received.equals(Set.of("sm-a:one", "sm-b:two")), 30), received::toString);
        } finally {
            consumer.close();
        }
    }
}
