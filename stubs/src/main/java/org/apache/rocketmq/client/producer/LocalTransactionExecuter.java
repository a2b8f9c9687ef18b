/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.producer;

import org.apache.rocketmq.common.message.Message;

/**
 * Runs the local transaction of a half message that the broker has stored.
 */
public interface LocalTransactionExecuter {
    LocalTransactionState executeLocalTransactionBranch(Message msg, Object arg);
}
