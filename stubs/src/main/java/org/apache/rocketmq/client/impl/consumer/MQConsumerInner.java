/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

/**
 * A consumer as its client instance sees it: its group, for heartbeats, and its rebalance.
 */
public interface MQConsumerInner {
    String groupName();

    void doRebalance();
}
