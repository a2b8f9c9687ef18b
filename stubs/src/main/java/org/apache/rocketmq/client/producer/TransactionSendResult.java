/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.producer;

/**
 * The send result of a transaction's half message; its transactionId is the message's unique id.
 */
public class TransactionSendResult extends SendResult {
}
