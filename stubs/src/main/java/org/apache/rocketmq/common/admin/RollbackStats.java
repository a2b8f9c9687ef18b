/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.admin;

/**
 * What a reset by timestamp did on one queue: the queue's max offset, the group's offset before,
 * the offset of the first message at or after the timestamp and the group's offset after.
 */
public class RollbackStats {
    private String brokerName;
    private long queueId;
    private long brokerOffset;
    private long consumerOffset;
    private long timestampOffset;
    private long rollbackOffset;

    public RollbackStats(String brokerName, long queueId, long brokerOffset, long consumerOffset,
            long timestampOffset, long rollbackOffset) {
        this.brokerName = brokerName;
        this.queueId = queueId;
        this.brokerOffset = brokerOffset;
        this.consumerOffset = consumerOffset;
        this.timestampOffset = timestampOffset;
        this.rollbackOffset = rollbackOffset;
    }

    public String getBrokerName() {
        return brokerName;
    }

    public long getQueueId() {
        return queueId;
    }

    public long getBrokerOffset() {
        return brokerOffset;
    }

    public long getConsumerOffset() {
        return consumerOffset;
    }

    public long getTimestampOffset() {
        return timestampOffset;
    }

    public long getRollbackOffset() {
        return rollbackOffset;
    }

    @Override
    public String toString() {
        return "RollbackStats [brokerName=" + brokerName + ", queueId=" + queueId + ", brokerOffset=" + brokerOffset
                + ", consumerOffset=" + consumerOffset + ", timestampOffset=" + timestampOffset
                + ", rollbackOffset=" + rollbackOffset + "]";
    }
}
