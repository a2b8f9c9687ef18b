/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.consumer.listener;

public enum ConsumeOrderlyStatus {
    SUCCESS, SUSPEND_CURRENT_QUEUE_A_MOMENT
}
