/*
 * Adapts an orderly V2 listener callback to the API's per-queue listeners. Each batch first runs
 * the consumer's before-hooks. It is then converted to MQResult objects and passed to the listener
 * found in the push consumer's subscribeQueue map. The consumer and its implementation are
 * resolved once in the constructor from the shared MQPushConsumerImpl.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.consumer.listener.MessageListenerOrderlyV2;
import com.privevik.mq.api.impl.consumer.LightMQPushConsumer;
import com.privevik.mq.api.impl.consumer.LightMQPushConsumerImpl;
import com.privevik.mq.api.impl.consumer.listener.ConsumeOrderlyContextV2;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.listener.ConsumeListener;

import java.util.List;

import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageListenerOrderlyV2Impl extends MessageListenerOrderlyV2 {

    private static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    private final MQPushConsumerImpl mqPushConsumerImpl;

    private final LightMQPushConsumer consumer;

    private final LightMQPushConsumerImpl consumerImpl;

    public MessageListenerOrderlyV2Impl(MQPushConsumerImpl mqPushConsumerImpl) {
        this.mqPushConsumerImpl = mqPushConsumerImpl;
        consumer = mqPushConsumerImpl.pushConsumer;
        consumerImpl = consumer.getDefaultMQPushConsumerImpl();
    }

    /**
     * A hook context is created only when hooks are registered, with success preset to false
     * because consumption has not happened yet.
     */
    private void executeHookBefore(List<MessageExt> msgs, ConsumeOrderlyContextV2 context) {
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

    private void doConsumeMessage(List<MessageExt> msgs, ConsumeOrderlyContextV2 context) {
        if (null != msgs && !msgs.isEmpty()) {
            List<MQResult> listResult = MessageUtils.convertMsgsAndQueue(msgs, context.getMessageQueue());
            // Looks the listener up in subscribeQueue, not subscribeTopic, but still uses the
            // first message's source name as the key.
            ConsumeListener queueListener = mqPushConsumerImpl.subscribeQueue.get(listResult.get(0).getMessage().getSourceName());
            // A missing listener drops the batch after logging it, and nothing is passed to
            // onMessage.
            if (null == queueListener) {
                logger.error("queue listener not exits, msgs [" + msgs + "]");
                return;
            }
            // The wrapper carries this batch's orderly context together with the push consumer.
            queueListener.onMessage(listResult,
                    new MQPushConsumerImplWrapper(mqPushConsumerImpl, context));
        }else{
            logger.warn("no message");
        }
    }


    @Override
    public void consumeMessageV2(List<MessageExt> msgs, ConsumeOrderlyContextV2 context) {
        // Hooks run before the empty check, so they also see null or empty batches.
        executeHookBefore(msgs, context);
        doConsumeMessage(msgs, context);
    }

}
