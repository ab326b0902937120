package com.sybefen.support;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KafkaSenderTest {

    @Test
    void queueKeepsItsBoundAfterAFlush() throws Exception {
        TestKafka.writeProducerConfig("ks-bound");
        KafkaSender sender = new KafkaSender("ks-bound");
        sender.send("ks-bound", "first");
        sender.doSend();

        for (int i = 0; i < 5001; i++) {
            sender.send("ks-bound", "v" + i);
        }
        sender.doSend();
        // close() flushes the producer
        sender.close();

        assertEquals(1 + 5000, TestKafka.count("ks-bound"));
    }
}
