/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.stat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.slf4j.Logger;

/**
 * Counts each send's outcome per (code, topic, producer group); code 0 is a success. Once a
 * producer is registered, the counts are logged every report period.
 */
public class ProducerStatsManager {
    private static final Logger log = ClientLogger.getLog();
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<String, AtomicLong>();
    private ScheduledExecutorService reporter;

    public synchronized void registerProducer(DefaultMQProducer producer, Long statsPeriod, Long reportPeriod) {
        if (reporter == null && reportPeriod != null && reportPeriod > 0) {
            final String group = producer.getProducerGroup();
            reporter = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "ProducerStatsReporter");
                t.setDaemon(true);
                return t;
            });
            reporter.scheduleAtFixedRate(() -> log.info("producer {} send stats (code@topic@group=count): {}", group, counts),
                    reportPeriod, reportPeriod, TimeUnit.MILLISECONDS);
        }
    }

    public void incProducerTPS(int code, String topic, String producerGroup, int count) {
        counts.computeIfAbsent(code + "@" + topic + "@" + producerGroup, k -> new AtomicLong()).addAndGet(count);
    }

    /**
     * The count so far for one (code, topic, group).
     */
    public long getCount(int code, String topic, String producerGroup) {
        AtomicLong count = counts.get(code + "@" + topic + "@" + producerGroup);
        return count == null ? 0 : count.get();
    }

    public synchronized void shutdown() {
        if (reporter != null) {
            reporter.shutdown();
        }
    }
}
