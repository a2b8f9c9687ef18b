/*
 * Adapts the library's orderly push callback to this API's listeners, looking them up in the
 * owning MQPushConsumerImpl's subscribeQueue map. Each batch first goes through the consumer's
 * registered before-consume hooks, then is converted with its message queue into MQResult objects.
 * These are passed to the listener together with a wrapper that holds the owner and the orderly
 * context.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.hook.ConsumeMessageContext;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.consumer.LightMQPushConsumer;
import com.privevik.mq.api.consumer.listener.MessageListenerOrderlyV2;
import com.privevik.mq.api.impl.consumer.LightMQPushConsumerImpl;
import com.privevik.mq.api.impl.consumer.listener.ConsumeOrderlyContextV2;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.listener.ConsumeListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageListenerOrderlyV2Impl extends MessageListenerOrderlyV2{
	private static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
	
	/**
	 * Owner whose pushConsumer and subscribeQueue map this class reads; the two fields below are
	 * taken from it once, in the constructor.
	 */
	private final MQPushConsumerImpl mqPushConsumerImpl;
	private final LightMQPushConsumer consumer; 
	private final LightMQPushConsumerImpl consumerImpl;
	
    public MessageListenerOrderlyV2Impl(MQPushConsumerImpl mqPushConsumerImpl) {
    	this.mqPushConsumerImpl = mqPushConsumerImpl;
    	consumer = mqPushConsumerImpl.pushConsumer;
    	consumerImpl = consumer.getDefaultMQPushConsumerImpl();
    }
    
    private void executeHookBefore(List<MessageExt> msgs,
    		ConsumeOrderlyContextV2 context){
    	ConsumeMessageContext consumeMessageContext = null;
        // A hook context is built only when hooks are registered, and success starts false because
        // consumption has not happened yet.
        if (consumerImpl.hasHook()) {
            consumeMessageContext = new ConsumeMessageContext();
            consumeMessageContext.setConsumerGroup(consumer.getConsumerGroup());
            consumeMessageContext.setMq(context.getMessageQueue());
            consumeMessageContext.setMsgList(msgs);
            consumeMessageContext.setSuccess(false);
            consumerImpl.executeHookBefore(consumeMessageContext);
        }
    }
    
    private void doConsumeMessage(List<MessageExt> msgs,
    		ConsumeOrderlyContextV2 context){
        // A null or empty batch only logs a warning and invokes no listener.
        if (null != msgs && !msgs.isEmpty()) {
        	List< MQResult> listResult = 
        			MessageUtils.convertMsgsAndQueue(msgs, context.getMessageQueue());
            // The first message's source name is the key into subscribeQueue, and the whole batch
            // goes to that one listener.
            ConsumeListener queueListener = 
            		mqPushConsumerImpl.subscribeQueue.get(listResult.get(0).getMessage().getSourceName());
            // With no matching listener the batch is logged and the method returns normally,
            // without throwing.
            if (null == queueListener) {
                logger.error("消息对应的监听器不存在, msgs [" + msgs + "]");
                return;
            }
            queueListener.onMessage(listResult, 
            		new MQPushConsumerImplWrapper(mqPushConsumerImpl, context));
        } else {
            logger.warn("没有消息");
        }
    }
    
	@Override
	public void consumeMessageV2(List<MessageExt> msgs,
			ConsumeOrderlyContextV2 context) {
		// Hooks run before dispatch, so they see the raw message list before conversion.
		executeHookBefore(msgs, context);
		doConsumeMessage(msgs, context);
	}

}
