/*
 * Abstract orderly listener whose RocketMQ callback returns null and does nothing. Subclasses
 * implement consumeMessageV2, which receives the V2 orderly context.
 */
package com.privevik.mq.api.consumer.listener;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.privevik.mq.api.impl.consumer.listener.ConsumeOrderlyContextV2;

import java.util.List;

/**
 * MessageListenerOrderlyV2内进行修改，旧版本接口不执行
 */
public abstract class MessageListenerOrderlyV2 implements MessageListenerOrderly {

	@Override
	public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs,
			ConsumeOrderlyContext context) {
		// A null status, with no consumption done here.
		return null;
	}
	
    /**
     * Returns nothing, so no ConsumeOrderlyStatus comes back from the subclass.
     */
    public abstract void consumeMessageV2(final List<MessageExt> msgs,
                                          final ConsumeOrderlyContextV2 context);
}
