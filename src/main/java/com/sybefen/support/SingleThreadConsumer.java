/*
 * Consumes a fixed topic list with one RecordHandler on a single daemon thread, configured through
 * setters that must be called before init(). init() registers a config callback. On each delivery
 * the entries become consumer properties, and restartConsumer() stops the previous runner and
 * executor. It then starts a fresh KafkaConsumer and ConsumerRunner on a new single-thread
 * executor. close() performs only the stopping half.
 */
package com.sybefen.support;

import com.github.autoconf.ConfigFactory;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
单线程消费者 如果单线程处理速度跟不上,请使用KConsumer
 */
public class SingleThreadConsumer implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(SingleThreadConsumer.class);
    private String thread_prefix = "kafka-consumer";
    private List<String> topics;
    private RecordHandler recordHandler;
    private String configId;

    private ExecutorService executor;
    private Properties consumerProperties;
    private ConsumerRunner consumerRunner;

    public void init() {
        ConfigFactory.getInstance().getConfig(configId, iConfig -> {
            Properties newConsumerProperties = new Properties();
            // A fresh Properties per delivery, so the new consumer gets exactly the latest
            // entries.
            iConfig.getAll().forEach((k, v) -> newConsumerProperties.put(k, v));
            log.info("load kafka consumer properties:\n" + newConsumerProperties.toString());
            consumerProperties = newConsumerProperties;
            restartConsumer();
        });

    }


    private void restartConsumer() {
        // Stops the old runner and waits up to 10 seconds for it before a new consumer is created.
        shutDown();

        KafkaConsumer<String, String> kafkaConsumer = new KafkaConsumer<>(consumerProperties);
        kafkaConsumer.subscribe(topics);

        // Uses the two-argument constructor, so the runner's topic stays null.
        consumerRunner = new ConsumerRunner(kafkaConsumer, recordHandler);

        ThreadFactory tf = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(thread_prefix + "-%d").build();
        executor = Executors.newSingleThreadExecutor(tf);

        executor.submit(consumerRunner);
    }

    private void shutDown() {
        if (null != consumerRunner) {
            // Only signals the runner; its thread closes the KafkaConsumer when its loop exits.
            consumerRunner.close();
        }

        if (executor != null) {
            executor.shutdown();
        }

        if (executor != null) {
            try {
                // After 10 seconds shutdownNow interrupts the thread; an interrupt during the wait
                // is only logged.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                log.error("shutdown executor error", e);
            }
        }
    }

    @Override
    public void close() throws Exception {
        shutDown();
    }

    /**
     * Applies only to executors created at the next config delivery.
     */
    public void setThread_prefix(String thread_prefix) {
        this.thread_prefix = thread_prefix;
    }

    public void setTopics(List<String> topics) {
        this.topics = topics;
    }

    public void setRecordHandler(RecordHandler recordHandler) {
        this.recordHandler = recordHandler;
    }

    public void setConfigId(String configId) {
        this.configId = configId;
    }
}
