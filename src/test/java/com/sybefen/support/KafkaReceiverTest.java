package com.sybefen.support;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.junit.jupiter.api.Test;

@SuppressWarnings("deprecation")
class KafkaReceiverTest {

    private static void writeReceiverConfig(String name, String zookeeperLine) throws Exception {
        TestKafka.writeConfig(name,
                "bootstrap.servers=" + TestKafka.bootstrapServers(),
                "key.deserializer=" + StringDeserializer.class.getName(),
                "value.deserializer=" + StringDeserializer.class.getName(),
                "auto.offset.reset=earliest",
                "group.id=kr-other",
                zookeeperLine,
                "topics=kr-a, kr-b");
    }

    @Test
    void consumerIsSubscribedToTheTrimmedTopicsInTheGivenGroup() throws Exception {
        writeReceiverConfig("kr-config", "zookeeper.connect=unused:2181");
        TestKafka.writeProducerConfig("kr-producer");
        KafkaSender sender = new KafkaSender("kr-producer");
        sender.send("kr-a", "one");
        sender.send("kr-b", "two");
        sender.doSend();
        sender.close();

        Consumer<String, String> consumer = new KafkaReceiver("kr-config", "kr-group").getConsumer();
        try {
            assertEquals(Set.of("kr-a", "kr-b"), consumer.subscription());
            Set<String> received = ConcurrentHashMap.newKeySet();
            assertTrue(TestKafka.await(() -> {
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
        writeReceiverConfig("kr-no-zk", "");

        assertThrows(RuntimeException.class, () -> new KafkaReceiver("kr-no-zk", "kr-group").getConsumer());
    }
}
