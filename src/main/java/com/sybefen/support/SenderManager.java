/*
 * Keeps one KafkaSender per config name for the whole process. A single daemon thread flushes
 * every sender's queue every 100 ms. It also closes the producer of any sender with no successful
 * send for over 2 minutes. Closed senders stay registered and rebuild their producer on the next
 * flush that has records. A shutdown hook closes all senders and stops the thread.
 */
package com.sybefen.support;

import com.sybefen.common.CloseUtil;
import com.google.common.collect.Maps;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * 1.定时检查每个KafkaSender, 将消息发送到消息队列
 * 2.超过2分钟没有发送消息的KafkaSender, 就关闭
 */
public class SenderManager implements AutoCloseable {
    private static final SenderManager instance = new SenderManager();
    private final ConcurrentMap<String, KafkaSender> senders = Maps.newConcurrentMap();
    private final ScheduledExecutorService schedule;

    private SenderManager() {
        ThreadFactory tf = new ThreadFactoryBuilder().setDaemon(true).setNameFormat("kafka-manager-%d").build();
        schedule = Executors.newSingleThreadScheduledExecutor(tf);
        schedule.scheduleAtFixedRate(this::sendToKafka, 100, 100, TimeUnit.MILLISECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread(this::close));
    }

    public static KafkaSender getSender(String configName) {
        return instance.get(configName);
    }

    private KafkaSender get(String configName) {
        KafkaSender kafka = senders.get(configName);
        if (kafka == null) {
            kafka = new KafkaSender(configName);
            // When two callers race, putIfAbsent keeps the first instance and the other is
            // discarded, so all callers share one sender per name.
            KafkaSender absent = senders.putIfAbsent(configName, kafka);
            if (absent != null) {
                kafka = absent;
            }
        }
        return kafka;
    }

    private void sendToKafka() {
        long now = System.currentTimeMillis();
        long elapse = TimeUnit.MINUTES.toMillis(2); // 消息没有发送，2分钟后自动回收
        senders.values().forEach(sender -> {
            sender.doSend();
            // A sender that never enqueued has a stamp of 0 and is closed on the first tick; with
            // no producer yet, close does nothing.
            if (now - sender.getLastSendStamp() > elapse) {
                CloseUtil.closeQuietly(sender);
            }
        });
    }

    @Override
    public void close() {
        senders.values().forEach(CloseUtil::closeQuietly);
        schedule.shutdownNow();
    }
}
