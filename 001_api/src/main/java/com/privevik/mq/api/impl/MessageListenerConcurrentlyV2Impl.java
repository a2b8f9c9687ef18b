/*
 * Adapts a concurrent V2 listener callback to the API's per-topic listeners. Each batch first runs
 * the consumer's before-hooks. It is then converted to MQResult objects and handed to the
 * ConsumeListener registered for the first message's topic in the push consumer's subscribeTopic
 * map. The consumer and its implementation are resolved once in the constructor from the shared
 * MQPushConsumerImpl.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.consumer.listener.MessageListenerConcurrentlyV2;
import com.privevik.mq.api.impl.consumer.LightMQPushConsumer;
import com.privevik.mq.api.impl.consumer.LightMQPushConsumerImpl;
import com.privevik.mq.api.impl.consumer.listener.ConsumeConcurrentlyContextV2;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.listener.ConsumeListener;

import java.util.List;

import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageListenerConcurrentlyV2Impl extends MessageListenerConcurrentlyV2 {

    private static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    private final MQPushConsumerImpl mqPushConsumerImpl;

    private final LightMQPushConsumer consumer;

    private final LightMQPushConsumerImpl consumerImpl;

    public MessageListenerConcurrentlyV2Impl(MQPushConsumerImpl mqPushConsumerImpl) {
        this.mqPushConsumerImpl = mqPushConsumerImpl;
        consumer = mqPushConsumerImpl.pushConsumer;
        consumerImpl = consumer.getDefaultMQPushConsumerImpl();
    }

    /**
     * A hook context is built only when hooks are registered. Success is preset to false because
     * consumption has not run yet.
     */
    private void executeHookBefore(List<MessageExt> msgs, ConsumeConcurrentlyContextV2 context) {
        ConsumeMessageContext consumeMessageContext = null;
        if (consumerImpl.hasHook()) {
            consumeMessageContext = new ConsumeMessageContext();
            consumeMessageContext.setConsumerGroup(consumer.getConsumerGroup());
            consumeMessageContext.setMq(context.getMessageQueue());
            consumeMessageContext.setMsgList(msgs);
            consumeMessageContext.setSuccess(false);
            consumerImpl.executeHookBefore(consumeMessageContext);
        }
    }

    private void doConsumeMessage(List<MessageExt> msgs, ConsumeConcurrentlyContextV2 context) {
        if (null != msgs && !msgs.isEmpty()) {
            List<MQResult> listResult = MessageUtils.convertMsgsAndQueue(msgs, context.getMessageQueue());
            // The listener is chosen by the first message's topic alone, so the whole batch goes
            // to that one listener.
            String msgTopic = listResult.get(0).getMessage().getSourceName();
            ConsumeListener topicListener = mqPushConsumerImpl.subscribeTopic.get(msgTopic);
            // With no listener for the topic, the batch is logged and onMessage is never called.
            if (null == topicListener) {
                logger.error("topic listener not exits, msgs [" + msgs + "]");
                return;
            }
            // The wrapper pairs the push consumer with this batch's context for the listener's
            // use.
            topicListener.onMessage(listResult,
                    new MQPushConsumerImplWrapper(mqPushConsumerImpl, context));
        }else{
            logger.warn("no message");
        }
    }

    @Override
    public void consumeMessageV2(List<MessageExt> msgs, ConsumeConcurrentlyContextV2 context) {
        // Hooks run even for a null or empty batch, before doConsumeMessage logs it as no message.
        executeHookBefore(msgs, context);
        doConsumeMessage(msgs, context);
    }
}
