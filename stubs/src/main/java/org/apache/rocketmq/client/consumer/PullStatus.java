/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.consumer;

public enum PullStatus {
    FOUND, NO_NEW_MSG, NO_MATCHED_MSG, OFFSET_ILLEGAL
}
