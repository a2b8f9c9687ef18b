/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.consumer.listener;

/**
 * A push consumer's listener.
 */
public interface MessageListener {
}
