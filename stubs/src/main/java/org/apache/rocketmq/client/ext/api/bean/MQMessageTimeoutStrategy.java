/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.ext.api.bean;

/**
 * What happens to a message whose consumer did not ack it in time: only an alarm, an alarm and a
 * retry, or an alarm and a skip (acked as consumed).
 */
public enum MQMessageTimeoutStrategy {
    ALARM, ALARM_AND_RETRY, ALARM_AND_SKIP
}
