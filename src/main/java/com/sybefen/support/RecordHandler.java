/*
 * Callback that processes each polled batch and can ask the poll loop to pause.
 */
package com.sybefen.support;

import org.apache.kafka.clients.consumer.ConsumerRecords;

//KafkaConsumer 消息处理
public interface RecordHandler {

    /**
     * 默认false: 不暂停浸入消息处理
     */
    default boolean pause() {
        return false;
    }

    void handle(final ConsumerRecords<String, String> records);
}
