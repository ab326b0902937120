/*
 * Runs one KafkaConsumer's poll loop on the thread that calls run(), and hands each polled batch
 * to a RecordHandler. close() may be called from any other thread. It sets the shared closed flag
 * and wakes the consumer, so a blocked poll throws WakeupException and the loop ends. The finally
 * block then closes the consumer on the polling thread itself.
 */
package com.sybefen.support;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * KafkaConsumer poll实现并处理逻辑
 *
 */
class ConsumerRunner implements Runnable, AutoCloseable {
    private static final Logger log = LoggerFactory.getLogger(ConsumerRunner.class);
    private final KafkaConsumer<String, String> kafkaConsumer;
    private final RecordHandler recordHandler;
    /**
     * Read by the loop on each pass and set by close() from another thread; being atomic, that
     * write is seen by the loop.
     */
    private AtomicBoolean closed = new AtomicBoolean(false);
    private String topic;

    ConsumerRunner(final KafkaConsumer<String, String> kafkaConsumer,
                   final RecordHandler recordHandler) {
        this.kafkaConsumer = kafkaConsumer;
        this.recordHandler = recordHandler;
    }

    ConsumerRunner(final KafkaConsumer<String, String> kafkaConsumer,
                   final RecordHandler recordHandler,
                   final String topic) {
        this.kafkaConsumer = kafkaConsumer;
        this.recordHandler = recordHandler;
        this.topic = topic;
    }

    String getTopic() {
        return topic;
    }

    @Override
    public void run() {
        try {
            while (!closed.get()) {
                // While the handler asks to pause, nothing is polled and the flag is checked again
                // every 3 seconds, so a close during a pause ends the loop within about that time.
                if (recordHandler.pause()) {
                    // 短暂休眠
                    Uninterruptibles.sleepUninterruptibly(3, TimeUnit.SECONDS);
                } else {
                    // Waits up to 3000 ms; an empty batch is still passed to the handler.
                    ConsumerRecords<String, String> records = kafkaConsumer.poll(3000);
                    recordHandler.handle(records);
                }
            }
        } catch (WakeupException e) {
            log.warn("consumer wake up", e);
        } catch (Exception e) {
            log.error("consumer kafka error", e);
        } finally {
            log.warn("consumer closed");
            kafkaConsumer.close();
        }
    }

    @Override
    public void close() {
        try {
            closed.set(true);
            if (null != kafkaConsumer) {
                // 中断consumer
                kafkaConsumer.wakeup();

                log.warn("kafkaConsumer shutdown...");
            }
        } catch (Exception e) {
        }
    }
}
