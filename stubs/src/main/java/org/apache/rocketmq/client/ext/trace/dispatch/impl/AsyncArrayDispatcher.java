/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.trace.dispatch.impl;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.apache.rocketmq.client.ext.trace.dispatch.Dispatcher;
import org.apache.rocketmq.client.ext.trace.dispatch.TraceRecord;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.slf4j.Logger;

/**
 * Queues trace records (at most ContextQueueSize) and sends them from one thread with a producer
 * of its own, to {@value #TRACE_TOPIC} on NAMESRV_ADDR: up to MaxBatchNum records, or MaxMsgSize
 * bytes, per message, the traced msgIds as the message's keys.
 */
public class AsyncArrayDispatcher implements Dispatcher {
    public static final String TRACE_TOPIC = "RMQ_SYS_TRACE_TOPIC";
    private static final Logger log = ClientLogger.getLog();

    private final Properties properties;
    private final BlockingQueue<TraceRecord> queue;
    private final int maxBatchNum;
    private final int maxMsgSize;
    private DefaultMQProducer traceProducer;
    private Thread worker;
    private volatile boolean stopped = false;
    private int inFlight = 0;

    public AsyncArrayDispatcher(Properties properties) {
        this.properties = properties;
        this.queue = new ArrayBlockingQueue<TraceRecord>(Integer.parseInt(properties.getProperty("ContextQueueSize", "2048")));
        this.maxBatchNum = Integer.parseInt(properties.getProperty("MaxBatchNum", "100"));
        this.maxMsgSize = Integer.parseInt(properties.getProperty("MaxMsgSize", "128000"));
    }

    @Override
    public void start(String instanceName) throws Exception {
        traceProducer = new DefaultMQProducer();
        traceProducer.setProducerGroup("_INNER_TRACE_PRODUCER");
        traceProducer.setNamesrvAddr(properties.getProperty("NAMESRV_ADDR"));
        traceProducer.setInstanceName(properties.getProperty("InstanceName", instanceName));
        traceProducer.start();
        worker = new Thread(this::sendLoop, "MQTraceSendThread");
        worker.setDaemon(true);
        worker.start();
    }

    @Override
    public boolean append(TraceRecord record) {
        return queue.offer(record);
    }

    private void sendLoop() {
        while (!stopped || !queue.isEmpty()) {
            List<TraceRecord> batch = new ArrayList<TraceRecord>();
            try {
                TraceRecord first = queue.poll(100, TimeUnit.MILLISECONDS);
                if (first == null) {
                    continue;
                }
                synchronized (this) {
                    inFlight++;
                }
                batch.add(first);
                queue.drainTo(batch, maxBatchNum - 1);
                send(batch);
            } catch (InterruptedException e) {
                return;
            } finally {
                if (!batch.isEmpty()) {
                    synchronized (this) {
                        inFlight--;
                        notifyAll();
                    }
                }
            }
        }
    }

    private void send(List<TraceRecord> batch) {
        StringBuilder body = new StringBuilder();
        StringBuilder keys = new StringBuilder();
        for (TraceRecord record : batch) {
            if (body.length() > 0 && body.length() + record.getText().length() > maxMsgSize) {
                sendOne(body, keys);
            }
            body.append(record.getText()).append('\n');
            keys.append(record.getMsgIds()).append(' ');
        }
        sendOne(body, keys);
    }

    private void sendOne(StringBuilder body, StringBuilder keys) {
        try {
            traceProducer.send(new Message(TRACE_TOPIC, null, keys.toString().trim(),
                    body.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            log.warn("send trace data failed", e);
        }
        body.setLength(0);
        keys.setLength(0);
    }

    @Override
    public void flush() {
        synchronized (this) {
            long deadline = System.currentTimeMillis() + 5000;
            while ((!queue.isEmpty() || inFlight > 0) && System.currentTimeMillis() < deadline) {
                try {
                    wait(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    @Override
    public void shutdown() {
        flush();
        stopped = true;
        if (traceProducer != null) {
            traceProducer.shutdown();
        }
    }
}
