/*
 * Abstract concurrent listener that meets RocketMQ's MessageListenerConcurrently with a stub
 * returning null and asks subclasses for consumeMessageV2 instead. That method takes the V2
 * context and returns no status.
 */
package com.privevik.mq.api.consumer.listener;

import com.privevik.mq.api.impl.consumer.listener.ConsumeConcurrentlyContextV2;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.common.message.MessageExt;

/**
 *
 * 自定义Listener
 *
 */
public abstract class MessageListenerConcurrentlyV2 implements MessageListenerConcurrently {

    /**
     * The inherited callback is not overridden further here, so it returns null as shown.
     */
    @Override
    public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                    ConsumeConcurrentlyContext context) {
        return null;
    }

    /**
     * Subclasses put their consuming logic here. It reports no result by return value.
     */
    public abstract void consumeMessageV2(List<MessageExt> msgs,
                                                     ConsumeConcurrentlyContextV2 context);
}
