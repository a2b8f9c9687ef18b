/*
 * Three timeout strategies; each raises an alarm, and two also retry or skip.
 */
package com.privevik.mq.api.bean;

public enum MQMessageTimeoutStrategy {
    ALARM,
    ALARM_AND_RETRY,
    ALARM_AND_SKIP
}
