/*
 * Adapts the library's concurrent push callback to this API's per-topic listeners. For each
 * delivered batch it first runs the consumer's registered before-consume hooks, then converts the
 * raw messages together with their queue into MQResult objects. These go to the ConsumeListener
 * registered in the owning MQPushConsumerImpl's subscribeTopic map, along with a wrapper that
 * pairs the owner with the delivery context.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.hook.ConsumeMessageContext;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.consumer.LightMQPushConsumer;
import com.privevik.mq.api.consumer.listener.MessageListenerConcurrentlyV2;
import com.privevik.mq.api.impl.consumer.LightMQPushConsumerImpl;
import com.privevik.mq.api.impl.consumer.listener.ConsumeConcurrentlyContextV2;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.listener.ConsumeListener;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageListenerConcurrentlyV2Impl extends MessageListenerConcurrentlyV2{
	private static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
	
	/**
	 * Owner whose pushConsumer and subscribeTopic map this class reads; the two fields below are
	 * taken from it once, in the constructor.
	 */
	private final MQPushConsumerImpl mqPushConsumerImpl;
	private final LightMQPushConsumer consumer; 
	private final LightMQPushConsumerImpl consumerImpl;
	
    public MessageListenerConcurrentlyV2Impl(MQPushConsumerImpl mqPushConsumerImpl) {
    	this.mqPushConsumerImpl = mqPushConsumerImpl;
    	consumer = mqPushConsumerImpl.pushConsumer;
    	consumerImpl = consumer.getDefaultMQPushConsumerImpl();
    }
    
    private void executeHookBefore(List<MessageExt> msgs,
    		ConsumeConcurrentlyContextV2 context){
    	ConsumeMessageContext consumeMessageContext = null;
        // A hook context is built only when hooks are registered, and success starts false because
        // the messages have not been consumed yet.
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
    		ConsumeConcurrentlyContextV2 context){
        // A null or empty batch only logs a warning and invokes no listener.
        if (null != msgs && !msgs.isEmpty()) {
        	List< MQResult> listResult = 
        			MessageUtils.convertMsgsAndQueue(msgs, context.getMessageQueue());
        	String msgTopic = listResult.get(0).getMessage().getSourceName();  // the first message's topic selects the listener
            ConsumeListener topicListener = mqPushConsumerImpl.subscribeTopic.get(msgTopic);
            // With no listener for the topic the batch is logged and the method returns normally,
            // without throwing.
            if (null == topicListener) {
                logger.error("消息对应的监听器不存在, msgs [" + msgs + "]");
                return;
            }
            topicListener.onMessage(listResult, 
            		new MQPushConsumerImplWrapper(mqPushConsumerImpl, context));
        } else {
            logger.warn("没有消息");
        }
    }
    
	@Override
	public void consumeMessageV2(List<MessageExt> msgs,
			ConsumeConcurrentlyContextV2 context) {
		// Hooks run before dispatch, so they see the raw message list before conversion.
		executeHookBefore(msgs, context);
		doConsumeMessage(msgs, context);
	}

}
