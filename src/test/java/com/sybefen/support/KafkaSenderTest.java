/*
 * Tests KafkaSender against the in-process broker, judging what arrived by counting a topic's end
 * offsets. The tests cover the bound on the send queue and the swap between the no-op NoneProducer
 * and a real KafkaProducer as the config changes or after close(). They also cover which config
 * keys are passed on to the producer.
 */
package com.sybefen.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.junit.jupiter.api.Test;

class KafkaSenderTest {

    @Test
    void queueKeepsItsBoundAfterAFlush() throws Exception {
        TestKafka.writeProducerConfig("ks-bound");
        KafkaSender sender = new KafkaSender("ks-bound");
        sender.send("ks-bound", "first");
        sender.doSend();

        // Sends 5001 values after an earlier doSend(). The assertion expects only 5000 of them to
        // arrive, so the queue's bound of 5000 still holds after it has been emptied once.
        for (int i = 0; i < 5001; i++) {
            sender.send("ks-bound", "v" + i);
        }
        sender.doSend();
        // close() flushes the producer
        sender.close();

        assertEquals(1 + 5000, TestKafka.count("ks-bound"));
    }

    @Test
    void producerIsNoneWithoutBootstrapServersAndIsRebuiltOnConfigChangeAndAfterClose() throws Exception {
        TestKafka.writeConfig("ks-rebuild", "acks=1");
        KafkaSender sender = new KafkaSender("ks-rebuild");
        // Without bootstrap.servers this record goes to a NoneProducer and is lost, which is why
        // the final count is 2 and not 3.
        sender.send("ks-rebuild", "dropped");
        sender.doSend();
        assertInstanceOf(NoneProducer.class, sender.getSender());

        TestKafka.writeProducerConfig("ks-rebuild");
        // The sender swaps producers by itself once the config file changes; await() polls for up
        // to 10 seconds.
        assertTrue(TestKafka.await(() -> sender.getSender() instanceof KafkaProducer, 10));
        Producer<String, String> first = sender.getSender();
        sender.send("ks-rebuild", "one");
        sender.doSend();

        // what SenderManager does to an idle sender
        sender.close();
        // Sending after close() builds a new producer, so getSender() returns a different
        // instance.
        sender.send("ks-rebuild", "two");
        sender.doSend();
        assertNotSame(first, sender.getSender());
        sender.close();

        assertEquals(2, TestKafka.count("ks-rebuild"));
    }

    @Test
    void onlyTheListedProducerKeysWithAValueAreCopied() throws Exception {
        // The key list mixes commas, semicolons and spaces, and all of them must split it for
        // bootstrap.servers to be found. acks has an empty value, so it is left out.
        TestKafka.writeConfig("ks-keys",
                "kafka.producer.configs=acks, retries;bootstrap.servers linger.ms",
                "bootstrap.servers=" + TestKafka.bootstrapServers(),
                "acks=",
                "retries=3",
                "linger.ms=1",
                // not listed: copied over, it would refuse every record
                "max.request.size=10");
        KafkaSender sender = new KafkaSender("ks-keys");
        sender.send("ks-keys", "value");
        sender.doSend();
        sender.close();

        // Exactly one record arriving shows that max.request.size=10 was not applied.
        assertEquals(1, TestKafka.count("ks-keys"));
    }
}
