/*
 * Buffers records in a bounded queue and hands them in batches to a lazily built producer. send()
 * only enqueues, and an outside scheduler calls doSend(), which swaps the queue out and sends the
 * old one. The producer is built from a named config on first use. Each config delivery replaces
 * the properties and closes the current producer, so the next doSend() with records builds a new
 * one. A config without bootstrap.servers yields empty properties and a NoneProducer instead of a
 * KafkaProducer.
 */
package com.sybefen.support;

import com.github.autoconf.ConfigFactory;
import com.github.autoconf.api.IChangeableConfig;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Queues;

import java.util.Properties;
import java.util.Queue;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaSender implements AutoCloseable {
    private final Logger log = LoggerFactory.getLogger(KafkaSender.class);
    private final String configName;
    private Producer<String, String> sender;
    /**
     * Holds at most 5000 records; once full, send() drops its record with a warning until the next
     * doSend() swaps in an empty queue.
     */
    private Queue<ProducerRecord<String, String>> queue = Queues.newLinkedBlockingQueue(5000);
    // Held to offer to the queue and to swap it, so no record is added to a queue already flushed.
    private final Object queueLock = new Object();
    private volatile Properties properties;

    /**
     * Updated only on a successful enqueue, so dropped records do not count as activity.
     */
    private long lastSendStamp;

    public KafkaSender(String configName) {
        this.configName = configName;
    }

    public long getLastSendStamp() {
        return lastSendStamp;
    }

    public void send(String topic, String value) {
        synchronized (queueLock) {
            if (queue.offer(new ProducerRecord<>(topic, value))) {
                lastSendStamp = System.currentTimeMillis();
            } else {
                log.warn("send kafka offer fail topic={}, value={}", topic, value);
            }
        }
    }

    synchronized void doSend() {
        // Checked without the queue lock as a quick exit; a record added just after this is picked
        // up by the next call.
        if (queue.isEmpty()) {
            return;
        }
        // Swapping in a new queue lets send() keep adding while the old records are handed to the
        // producer. Synchronized with close(), so a config change does not close the producer
        // while it sends.
        Queue<ProducerRecord<String, String>> old;
        synchronized (queueLock) {
            old = queue;
            queue = Queues.newLinkedBlockingQueue(5000);
        }

        Producer<String, String> sender = getSender();
        try {
            if (sender != null) {
                // Each record goes to the producer's asynchronous send; the old queue is cleared
                // even if a send throws, so those records are not retried.
                old.forEach(sender::send);
            }
        } finally {
            old.clear();
        }
    }

    @VisibleForTesting
    Producer<String, String> getSender() {
        // Not locked itself; doCreate checks again under the instance lock.
        if (sender == null) {
            doCreate();
        }
        return sender;
    }

    private synchronized void doCreate() {
        if (sender == null) {
            if (properties == null) {
                loadConfig();
            }

            // Empty when the config lacked bootstrap.servers, since the callback then publishes an
            // empty Properties.
            if (properties.size() > 0) {
                sender = new KafkaProducer<>(properties);
            } else {
                sender = new NoneProducer<>();
            }
        }
    }

    private IChangeableConfig loadConfig() {
        return ConfigFactory.getInstance().getConfig(configName, config -> {
            Properties props = new Properties();

            if (!config.has("bootstrap.servers")) {
                log.error("cannot find configFile '{}'", configName);
            } else {
                String defaultVal = "bootstrap.servers" +
                        ",acks" +
                        ",retries" +
                        ",batch.size" +
                        ",linger.ms" +
                        ",buffer.memory";
                // The list of keys to copy can be overridden by kafka.producer.configs. Separators
                // are comma, space or semicolon, so "acks; retries" copies acks and retries; keys
                // with null or empty values are skipped.
                String stringKeys = config.get("kafka.producer.configs", defaultVal);

                Splitter splitter = Splitter.on(CharMatcher.anyOf(", ;")).omitEmptyStrings().trimResults();
                for (String key : splitter.split(stringKeys)) {
                    String val = config.get(key);
                    if (!Strings.isNullOrEmpty(val)) {
                        props.put(key, val);
                    }
                }

                // 定义key, value为string
                props.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
                props.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            }

            // Closing after publishing the new properties makes the next getSender() build a
            // producer from them.
            properties = props;
            close();
        });
    }

    @Override
    public synchronized void close() {
        if (sender != null) {
            sender.close();
            // Nulling the field lets getSender() recreate the producer on demand, which is how
            // idle and reconfigured senders resume.
            sender = null;
        }
    }

}
