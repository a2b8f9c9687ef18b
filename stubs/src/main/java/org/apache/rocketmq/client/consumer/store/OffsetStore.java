/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.consumer.store;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * A group's consume offsets: cached in the client, kept by the broker.
 */
public interface OffsetStore {
    /** Read from the client cache only. */
    int READ_FROM_MEMORY = 0;
    /** Read from the broker. */
    int READ_FROM_STORE = 1;

    void updateOffset(MessageQueue mq, long offset, boolean increaseOnly);

    /**
     * The offset, or -1 when the group has none on the queue.
     */
    long readOffset(MessageQueue mq, int readType);

    /**
     * Writes the cached offset of the queue to the broker now.
     */
    void persistSync(MessageQueue mq) throws RemotingException, MQBrokerException, InterruptedException, MQClientException;
}
