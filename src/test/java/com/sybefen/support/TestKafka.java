/*
 * Test helper that lazily starts one combined broker-and-controller node in process. It writes
 * key=value config files into a temporary directory exposed as the CONFIG_PATH system property.
 * Every config writer first calls bootstrapServers(), so the broker and the directory exist before
 * any file is written. Start and stop are synchronized on the shared static cluster. count() sums
 * a topic's end offsets, and await() polls a condition until a deadline.
 */
package com.sybefen.support;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import kafka.testkit.KafkaClusterTestKit;
import kafka.testkit.TestKitNodes;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * 测试用: 进程内启动单节点kafka, 并在CONFIG_PATH目录下写配置文件
 */
final class TestKafka {
    /**
     * Null until the first bootstrapServers() call, and null again after stop().
     */
    private static KafkaClusterTestKit cluster;
    /**
     * Directory for config files, created together with the cluster.
     */
    private static Path configPath;

    private TestKafka() {
    }

    static synchronized String bootstrapServers() throws Exception {
        if (cluster == null) {
            // CONFIG_PATH is read once per JVM, so it is set before the first config is asked for.
            configPath = Files.createTempDirectory("kafka-support-config");
            System.setProperty("CONFIG_PATH", configPath.toString());
            // The offsets topic uses replication factor 1 because there is a single broker. A zero
            // rebalance delay lets a new group get its partitions at once instead of after the
            // default wait.
            cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                    .setCombined(true)
                    .setNumBrokerNodes(1)
                    .setNumControllerNodes(1)
                    .build())
                    .setConfigProp("offsets.topic.replication.factor", "1")
                    .setConfigProp("group.initial.rebalance.delay.ms", "0")
                    .build();
            cluster.format();
            cluster.startup();
            // Blocks until the broker is ready, so the returned address is usable right away.
            cluster.waitForReadyBrokers();
        }
        return cluster.bootstrapServers();
    }

    static synchronized void stop() throws Exception {
        if (cluster != null) {
            cluster.close();
            cluster = null;
        }
    }

    /**
     * Writes a config file of the given name, one key=value a line.
     */
    static void writeConfig(String name, String... lines) throws Exception {
        // Called only for its side effect of starting the cluster and setting configPath.
        bootstrapServers();
        Path file = configPath.resolve(name);
        if (Files.exists(file)) {
            // autoconf ignores a change of a file within a second of the one before
            Thread.sleep(1100);
        }
        // Lines are joined with newlines, and an existing file is overwritten.
        Files.write(file, String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    static void writeProducerConfig(String name) throws Exception {
        writeConfig(name, "bootstrap.servers=" + bootstrapServers());
    }

    static void writeConsumerConfig(String name, String groupId, String... moreLines) throws Exception {
        List<String> lines = new ArrayList<>(List.of(
                "bootstrap.servers=" + bootstrapServers(),
                "group.id=" + groupId,
                "auto.offset.reset=earliest",
                "key.deserializer=" + StringDeserializer.class.getName(),
                "value.deserializer=" + StringDeserializer.class.getName()));
        // Extra lines follow the defaults, for example "topics=..." or "zookeeper.connect=...".
        lines.addAll(List.of(moreLines));
        writeConfig(name, lines.toArray(new String[0]));
    }

    /**
     * How many records the topic holds: the sum of its partitions' end offsets.
     */
    static long count(String topic) throws Exception {
        Properties props = new Properties();
        props.put("bootstrap.servers", bootstrapServers());
        try (KafkaConsumer<String, String> consumer =
                     new KafkaConsumer<>(props, new StringDeserializer(), new StringDeserializer())) {
            // An end offset is the next offset to be written, so for an untrimmed partition it
            // equals the records appended: a partition holding offsets 0 to 4 has end offset 5.
            return consumer.endOffsets(consumer.partitionsFor(topic).stream()
                    .map(p -> new TopicPartition(topic, p.partition()))
                    .collect(Collectors.toList()))
                    .values().stream().mapToLong(Long::longValue).sum();
        }
    }

    static boolean await(BooleanSupplier condition, long seconds) throws InterruptedException {
        // Wall-clock deadline in milliseconds. With seconds=30 and a 50 ms sleep, the condition is
        // checked about 600 times.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (!condition.getAsBoolean()) {
            // Returns false only once the deadline has passed with the condition still false; the
            // check before it means a condition met at the last moment still wins.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(50);
        }
        return true;
    }
}
