/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.common.admin;

/**
 * A queue's offsets for a group: the broker's max offset and the group's committed offset.
 */
public class OffsetWrapper {
    private long brokerOffset;
    private long consumerOffset;

    public OffsetWrapper(long brokerOffset, long consumerOffset) {
        this.brokerOffset = brokerOffset;
        this.consumerOffset = consumerOffset;
    }

    public long getBrokerOffset() {
        return brokerOffset;
    }

    public long getConsumerOffset() {
        return consumerOffset;
    }
}
