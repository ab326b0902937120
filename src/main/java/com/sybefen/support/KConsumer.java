/*
 * Consumes several topic strings, each bound to its own RecordHandler, with one KafkaConsumer and
 * one runner thread per binding. Callers chain bind() calls and then call start(), which registers
 * a config callback. Each time the named config is delivered, its entries become the consumer
 * properties, and consume() closes every running consumer and rebuilds them from the current
 * bindings. Bindings added after a delivery take effect only at the next one. close() signals the
 * runners and waits up to 10 seconds for their threads.
 */
package com.sybefen.support;

import com.github.autoconf.ConfigFactory;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import lombok.AllArgsConstructor;
import lombok.NonNull;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * kafka consumer封装, 可绑定多个topic和对应的处理逻辑
 *
 */
public class KConsumer implements AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(KConsumer.class);

    private String configName;
    private String threadPrefix = "kafka-consumer";

    /**
     * Kept across reloads; on every config delivery each entry gets a new consumer and thread.
     */
    private List<TopicHandler> topicHandlerList = Lists.newArrayList();
    private Properties properties;
    private ExecutorService executor;
    /**
     * Holds only the runners of the latest delivery and is emptied whenever they are closed.
     */
    private List<ConsumerRunner> consumerRunners = Lists.newArrayList();

    public KConsumer(String configName, String threadPrefix) {
        this.configName = configName;
        if (!Strings.isNullOrEmpty(threadPrefix)) {
            this.threadPrefix = threadPrefix;
        }
    }

    /**
     * 构造kafka consumer实例
     *
     * @param configName 配置文件,参考配置格式
     */
    public static KConsumer getConsumer(@NonNull String configName) {
        return getConsumer(configName, null);
    }

    /**
     * 构造kafka consumer实例
     *
     * @param configName   配置文件,参考配置格式
     * @param threadPrefix 消费线程前缀，方便定位
     */
    public static KConsumer getConsumer(@NonNull String configName, String threadPrefix) {
        return new KConsumer(configName, threadPrefix);
    }

    /**
     * 绑定topic 和 消息处理逻辑
     *
     * @param topic   消费topic
     * @param handler 消息处理逻辑
     */
    public KConsumer bind(String topic, RecordHandler handler) {
        topicHandlerList.add(new TopicHandler(topic, handler));
        return this;
    }

    public void start() {
        loadConfigAndConsume();
    }

    private void loadConfigAndConsume() {
        // The callback runs for the first config and again on each change, so one start() can
        // rebuild the consumers many times.
        ConfigFactory.getInstance().getConfig(configName, config -> {
            // A fresh Properties is built each time and then replaces the field, so every consumer
            // created afterwards gets exactly the latest entries.
            Map<String, String> map = Maps.newHashMap(config.getAll());
            Properties newConsumerProperties = new Properties();
            map.forEach(newConsumerProperties::put);
            properties = newConsumerProperties;

            log.info("load consumer configs:{}.", newConsumerProperties);

            consume();
        });
    }

    /**
     * Closes the previous generation first, waiting up to 10 seconds for its threads, then creates
     * a new cached daemon pool, so a shut-down executor is never submitted to.
     */
    private void consume() {
        //关闭老的consumer
        close();

        consumerRunners.clear();

        // 创建消费线程池
        executor = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setDaemon(true)
                .setNameFormat(threadPrefix + "-%d")
                .build());

        // One consumer and thread per binding: two binds on the same topic string give two
        // consumers.
        topicHandlerList.forEach(topicHandler -> {
            start(topicHandler.topic, topicHandler.handler);
        });
    }

    @Override
    public void close() {
        // Each runner is only signalled here; its own thread closes its KafkaConsumer when its
        // loop exits.
        consumerRunners.forEach(consumerRunner -> {
            if (consumerRunner != null) {
                consumerRunner.close();
                log.info("Topic:{} consumer close ...", consumerRunner.getTopic());
            }
        });
        consumerRunners.clear();

        if (executor != null) {
            executor.shutdown();
        }

        if (executor != null) {
            try {
                // If the runners have not finished within 10 seconds, shutdownNow interrupts them;
                // an interrupt during the wait is only logged.
                if (!executor.awaitTermination(10, TimeUnit.SECONDS)) {
                    executor.shutdownNow();
                }
            } catch (InterruptedException e) {
                log.error("shutdown executor error", e);
            }
        }
    }

    private void start(String topic, RecordHandler handler) {
        // Uses the properties of the latest delivery; the topic string "a, b,,c" subscribes to a,
        // b and c.
        KafkaConsumer<String, String> consumer = new KafkaConsumer<>(properties);

        // topic分隔符为逗号，可传多个topic
        consumer.subscribe(Splitter.on(',').trimResults().omitEmptyStrings().splitToList(topic));

        ConsumerRunner consumerRunner = new ConsumerRunner(consumer, handler, topic);
        consumerRunners.add(consumerRunner);
        executor.submit(consumerRunner);

        log.info("Topic:{} consumer running ...", topic);
    }

    /**
     * Pairs one topic string with its handler until the next rebuild uses them.
     */
    @AllArgsConstructor
    private class TopicHandler {
        private String topic;
        private RecordHandler handler;
    }

}
