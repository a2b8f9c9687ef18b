/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.rocketmq.common.message.MessageQueue;

/**
 * One lock object per queue, so that an ordered consumer works a queue on one thread at a time.
 */
public class MessageQueueLock {
    private final ConcurrentMap<MessageQueue, Object> mqLockTable = new ConcurrentHashMap<MessageQueue, Object>();

    public Object fetchLockObject(MessageQueue mq) {
        Object lock = mqLockTable.get(mq);
        if (lock == null) {
            lock = new Object();
            Object prev = mqLockTable.putIfAbsent(mq, lock);
            if (prev != null) {
                lock = prev;
            }
        }
        return lock;
    }

    /**
     * Replaces the queue's lock object, so that a thread stuck while holding it no longer blocks the queue.
     */
    public void resetLockObject(MessageQueue mq) {
        mqLockTable.put(mq, new Object());
    }
}
