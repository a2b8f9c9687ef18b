/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.consumer.store;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * Offsets cached in the client and written to the broker's offset table for the group.
 */
public class RemoteBrokerOffsetStore implements OffsetStore {
    private final MQClientInstance mQClientFactory;
    private final String groupName;
    private final ConcurrentMap<MessageQueue, Long> offsetTable = new ConcurrentHashMap<MessageQueue, Long>();

    public RemoteBrokerOffsetStore(MQClientInstance mQClientFactory, String groupName) {
        this.mQClientFactory = mQClientFactory;
        this.groupName = groupName;
    }

    @Override
    public synchronized void updateOffset(MessageQueue mq, long offset, boolean increaseOnly) {
        Long current = offsetTable.get(mq);
        if (current == null || !increaseOnly || offset > current) {
            offsetTable.put(mq, offset);
        }
    }

    @Override
    public long readOffset(MessageQueue mq, int readType) {
        Long cached = offsetTable.get(mq);
        if (readType == READ_FROM_MEMORY || (readType != READ_FROM_STORE && cached != null)) {
            return cached == null ? -1 : cached;
        }
        try {
            long offset = mQClientFactory.getBroker().queryOffset(groupName, mq.getTopic(), mq.getQueueId());
            if (offset >= 0) {
                offsetTable.put(mq, offset);
            }
            return offset;
        } catch (RemotingException e) {
            // Any remoting failure gives -1, the same as no offset on the broker; RocketMQ's
            // RemoteBrokerOffsetStore gives -2 for failures other than a broker refusal.
            return -1;
        }
    }

    @Override
    public void persistSync(MessageQueue mq) throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        Long offset = offsetTable.get(mq);
        if (offset != null) {
            mQClientFactory.getBroker().commitOffset(groupName, mq.getTopic(), mq.getQueueId(), offset);
        }
    }

    /**
     * Writes every cached offset to the broker; failures are left for the next time.
     */
    public void persistAll() {
        for (Map.Entry<MessageQueue, Long> entry : offsetTable.entrySet()) {
            try {
                persistSync(entry.getKey());
            } catch (Exception e) {
                // Stops at the first failure, leaving later queues unwritten; RocketMQ logs each
                // failure and goes on.
                return;
            }
        }
    }

    public void removeOffset(MessageQueue mq) {
        offsetTable.remove(mq);
    }
}
