/*
 * Lazily builds a single subscribed KafkaConsumer from a named config. The first getConsumer()
 * call loads the config, whose callback copies all entries, adds the given group.id, requires
 * zookeeper.connect and reads the topics list. The consumer is then created once and returned on
 * later calls. Later config deliveries replace properties and topicList but do not rebuild a
 * consumer that already exists.
 */
package com.sybefen.support;

import com.github.autoconf.ConfigFactory;
import com.github.autoconf.api.IChangeableConfig;
import com.github.autoconf.api.IConfig;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;

import java.util.List;
import java.util.Properties;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class KafkaReceiver {
    private final Logger log = LoggerFactory.getLogger(KafkaReceiver.class);
    private final String configName;
    private Consumer<String, String> consumer;
    private volatile Properties properties;
    private List<String> topicList;
    private String groupId;

    public KafkaReceiver(String configName, String groupId) {
        this.configName = configName;
        this.groupId = groupId;
    }

    public Consumer<String, String> getConsumer() {
        // Unlocked check for the common case; doCreate repeats it under the lock so only one
        // consumer is built.
        if (consumer == null) {
            doCreate();
        }
        return consumer;
    }

    private synchronized void doCreate() {
        if (consumer == null) {
            if (properties == null) {
                loadConfig();
            }

            // Depends on the reload callback having set properties; an empty config leaves
            // consumer null, so getConsumer() then returns null.
            if (properties.size() > 0) {
                consumer = new KafkaConsumer<>(properties);
                consumer.subscribe(topicList);
            } else {
                log.error("The properties content is invalid!");
            }
        }
    }

    private IChangeableConfig loadConfig() {
        return ConfigFactory.getInstance().getConfig(configName, this::reload);
    }

    private void reload(IConfig config) {
        Preconditions.checkNotNull(config.get("zookeeper.connect"));

        Properties kafkaProperties = new Properties();
        kafkaProperties.putAll(config.getAll());
        kafkaProperties.put("group.id", groupId);

        // Trimmed: "a, b" yields "a" and "b". A missing topics key throws.
        topicList = Splitter.on(",").trimResults().splitToList(config.get("topics"));
        properties = kafkaProperties;
    }

}
