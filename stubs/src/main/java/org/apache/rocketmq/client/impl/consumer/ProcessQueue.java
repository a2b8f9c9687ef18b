/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * The messages a push consumer pulled from one queue and has not finished, by queue offset. An
 * ordered consumer takes them in order under the consume lock.
 */
public class ProcessQueue {
    private final TreeMap<Long, MessageExt> msgTreeMap = new TreeMap<Long, MessageExt>();
    /** Messages taken by an ordered consumer and not yet committed. */
    private final TreeMap<Long, MessageExt> consumingMsgOrderlyTreeMap = new TreeMap<Long, MessageExt>();
    private volatile Lock lockConsume = new ReentrantLock();
    private long msgSize = 0;
    private long queueOffsetMax = -1;
    private volatile boolean dropped = false;
    private volatile boolean locked = false;

    public synchronized void putMessage(List<MessageExt> msgs) {
        for (MessageExt msg : msgs) {
            queueOffsetMax = Math.max(queueOffsetMax, msg.getQueueOffset());
            if (msgTreeMap.put(msg.getQueueOffset(), msg) == null && msg.getBody() != null) {
                msgSize += msg.getBody().length;
            }
        }
    }

    /**
     * Removes the messages and returns the offset from which the queue may be committed: the
     * lowest offset still held, or one past the highest ever held when none is left.
     */
    public synchronized long removeMessage(List<MessageExt> msgs) {
        long next = msgTreeMap.isEmpty() ? -1 : queueOffsetMax + 1;
        for (MessageExt msg : msgs) {
            MessageExt removed = msgTreeMap.remove(msg.getQueueOffset());
            if (removed != null && removed.getBody() != null) {
                msgSize -= removed.getBody().length;
            }
        }
        return msgTreeMap.isEmpty() ? next : msgTreeMap.firstKey();
    }

    /**
     * Takes up to batchSize of the first messages for an ordered consumer.
     */
    public synchronized List<MessageExt> takeMessags(int batchSize) {
        List<MessageExt> result = new ArrayList<MessageExt>();
        while (result.size() < batchSize && !msgTreeMap.isEmpty()) {
            MessageExt msg = msgTreeMap.pollFirstEntry().getValue();
            consumingMsgOrderlyTreeMap.put(msg.getQueueOffset(), msg);
            result.add(msg);
        }
        return result;
    }

    /**
     * Ends the taken batch: returns the offset to commit, one past the last taken message, or -1.
     */
    public synchronized long commit() {
        long offset = consumingMsgOrderlyTreeMap.isEmpty() ? -1 : consumingMsgOrderlyTreeMap.lastKey() + 1;
        for (MessageExt msg : consumingMsgOrderlyTreeMap.values()) {
            if (msg.getBody() != null) {
                msgSize -= msg.getBody().length;
            }
        }
        consumingMsgOrderlyTreeMap.clear();
        return offset;
    }

    /**
     * Puts the taken messages back to be offered again, in order.
     */
    public synchronized void makeMessageToConsumeAgain(List<MessageExt> msgs) {
        for (MessageExt msg : msgs) {
            consumingMsgOrderlyTreeMap.remove(msg.getQueueOffset());
            msgTreeMap.put(msg.getQueueOffset(), msg);
        }
    }

    public synchronized int getMsgCount() {
        return msgTreeMap.size() + consumingMsgOrderlyTreeMap.size();
    }

    public synchronized long getMsgSize() {
        return msgSize;
    }

    public Lock getLockConsume() {
        return lockConsume;
    }

    /**
     * Gives the queue a new consume lock, so that a thread stuck in a listener no longer blocks it.
     */
    public void resetLockConsume() {
        lockConsume = new ReentrantLock();
    }

    public boolean isDropped() {
        return dropped;
    }

    public void setDropped(boolean dropped) {
        this.dropped = dropped;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
