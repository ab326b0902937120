/*
 * Runnable demo that writes configs for the in-process broker and sends each program argument to
 * topic "example". It waits up to 30 seconds for the consumer to count down a latch once per
 * record. It then closes the consumer, the sender and the broker, and fails if the wait timed out.
 */
package com.sybefen.support;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 示例: 启动本地单节点kafka, 用SenderManager发送程序参数, 由KConsumer打印收到的每条消息
 */
public class Example {

    public static void main(String[] args) throws Exception {
        TestKafka.writeProducerConfig("example-producer");
        TestKafka.writeConsumerConfig("example-consumer", "example-group");

        // With no arguments the count is zero, so await() returns true at once.
        CountDownLatch latch = new CountDownLatch(args.length);
        KConsumer consumer = KConsumer.getConsumer("example-consumer").bind("example", records -> records.forEach(r -> {
            System.out.println("received: " + r.value());
            latch.countDown();
        }));
        consumer.start();

        for (String value : args) {
            SenderManager.getSender("example-producer").send("example", value);
        }
        boolean all = latch.await(30, TimeUnit.SECONDS);

        consumer.close();
        SenderManager.getSender("example-producer").close();
        TestKafka.stop();
        if (!all) {
            throw new IllegalStateException("not all values were received");
        }
    }
}
