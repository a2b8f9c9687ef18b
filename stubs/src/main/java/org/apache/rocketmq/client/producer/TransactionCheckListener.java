/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.producer;

import org.apache.rocketmq.common.message.MessageExt;

/**
 * Answers the broker when it asks again about a half message whose transaction is undecided.
 */
public interface TransactionCheckListener {
    LocalTransactionState checkLocalTransactionState(MessageExt msg);
}
