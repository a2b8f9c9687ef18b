/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.trace.dispatch;

/**
 * Collects trace records and sends them, in the background, as messages to the trace topic.
 */
public interface Dispatcher {
    void start(String instanceName) throws Exception;

    /**
     * Queues a record; false when the queue is full and the record is dropped.
     */
    boolean append(TraceRecord record);

    /**
     * Sends everything queued so far before returning.
     */
    void flush();

    void shutdown();
}
