/*
 * Holds the queue a concurrently consumed batch came from, set once in the constructor and only
 * read after; any other context state comes from the parent class.
 */
package com.privevik.mq.api.impl.consumer.listener;

import org.apache.rocketmq.common.message.MessageQueue;

/**
 * 轻量级push消费者的并发消费上下文：一批消息所在的队列，以及这批消息的消费超时定时器。
 */
public class ConsumeConcurrentlyContextV2 extends MQAbstractConsumerContext {

    private final MessageQueue messageQueue;

    public ConsumeConcurrentlyContextV2(MessageQueue messageQueue) {
        this.messageQueue = messageQueue;
    }

    public MessageQueue getMessageQueue() {
        return messageQueue;
    }
}
