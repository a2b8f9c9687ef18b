/*
 * Abstract concurrent listener that satisfies the RocketMQ callback with a body that returns null
 * and does no work. Subclasses supply consumeMessageV2, which takes the V2 context in place of the
 * library one.
 */
package com.privevik.mq.api.consumer.listener;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.privevik.mq.api.impl.consumer.listener.ConsumeConcurrentlyContextV2;

import java.util.List;

/**
 * 旧版本的方法不执行
 */
public abstract class MessageListenerConcurrentlyV2 implements MessageListenerConcurrently {
	
	@Override
	public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
			ConsumeConcurrentlyContext context) {
		return null; //旧版本的方法不执行
	}
	
    /**
     * Has no return value, unlike consumeMessage, so the outcome cannot be given as a status.
     */
    public abstract void consumeMessageV2(final List<MessageExt> msgs,
                                          final ConsumeConcurrentlyContextV2 context);

}
