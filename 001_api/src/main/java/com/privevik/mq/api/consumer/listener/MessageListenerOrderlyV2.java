/*
 * Abstract orderly listener that meets RocketMQ's MessageListenerOrderly with a stub returning
 * null and asks subclasses for consumeMessageV2. That method takes the orderly V2 context and
 * returns nothing.
 */
package com.privevik.mq.api.consumer.listener;

import com.privevik.mq.api.impl.consumer.listener.ConsumeOrderlyContextV2;

import java.util.List;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * 自定义Listener
 *
 */
public abstract class MessageListenerOrderlyV2 implements MessageListenerOrderly {
    /**
     * Returns null for every call as written, with no status.
     */
    public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs,
                                               ConsumeOrderlyContext context){
        return null;
    }

    public abstract void consumeMessageV2(List<MessageExt> msgs,
                                                     ConsumeOrderlyContextV2 context);
}
