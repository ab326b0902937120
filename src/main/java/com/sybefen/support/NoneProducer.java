/*
 * Implements Kafka's Producer with methods that do nothing, so code holding a producer can keep
 * running when no broker is configured. Transaction calls, flush and both close overloads return
 * at once. Send completes immediately with a null RecordMetadata and never invokes the callback.
 * Lookups return empty collections or null.
 */
package com.sybefen.support;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;

/**
 * 空producer: 配置中没有bootstrap.servers时使用, 不发送任何消息, 也不报错
 */
class NoneProducer<K, V> implements Producer<K, V> {

    @Override
    public void initTransactions() {
    }

    @Override
    public void beginTransaction() {
    }

    @Override
    public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets, String consumerGroupId) {
    }

    @Override
    public void sendOffsetsToTransaction(Map<TopicPartition, OffsetAndMetadata> offsets,
                                         ConsumerGroupMetadata groupMetadata) {
    }

    @Override
    public void commitTransaction() {
    }

    @Override
    public void abortTransaction() {
    }

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record) {
        // Delegates with no callback, so both send overloads behave the same.
        return send(record, null);
    }

    @Override
    public Future<RecordMetadata> send(ProducerRecord<K, V> record, Callback callback) {
        // A future that is already done with a null result: get() never blocks, but callers must
        // not dereference the metadata, and the record itself is dropped.
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void flush() {
    }

    @Override
    public List<PartitionInfo> partitionsFor(String topic) {
        // Returns an empty list rather than null, so callers can iterate partitions without a
        // check.
        return Collections.emptyList();
    }

    @Override
    public Map<MetricName, ? extends Metric> metrics() {
        return Collections.emptyMap();
    }

    @Override
    public Uuid clientInstanceId(Duration timeout) {
        // A producer that never connects has no client instance id to report.
        return null;
    }

    @Override
    public void close() {
    }

    @Override
    public void close(Duration timeout) {
    }
}
