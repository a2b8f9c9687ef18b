/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.producer;

/**
 * Result of an asynchronous send.
 */
public interface SendCallback {
    void onSuccess(SendResult sendResult);

    void onException(Throwable e);
}
