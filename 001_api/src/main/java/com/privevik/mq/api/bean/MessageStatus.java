/*
 * Three stages of a message: consumed, being consumed, waiting.
 */
package com.privevik.mq.api.bean;

public enum MessageStatus {
    /**
     * 消息已经消费
     */
    CONSUMED,
    /**
     * 消息正在消费
     */
    CONSUMING,
    /**
     * 消息待消费
     */
    TO_CONSUME
}
