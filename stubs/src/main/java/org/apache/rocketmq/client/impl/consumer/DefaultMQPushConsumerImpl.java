/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.ArrayList;
import java.util.List;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.filter.FilterAPI;
import org.slf4j.Logger;

/**
 * The push consumer's work: its subscriptions, its listener and consume hooks, start and stop.
 */
public class DefaultMQPushConsumerImpl implements MQConsumerInner {
    private static final Logger log = ClientLogger.getLog();
    private final DefaultMQPushConsumer defaultMQPushConsumer;
    private final List<ConsumeMessageHook> consumeMessageHookList = new ArrayList<ConsumeMessageHook>();
    private final RebalanceImpl rebalanceImpl = new RebalanceImpl();
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    private volatile MessageListener messageListenerInner;
    private MQClientInstance mQClientFactory;

    public DefaultMQPushConsumerImpl(DefaultMQPushConsumer defaultMQPushConsumer) {
        this.defaultMQPushConsumer = defaultMQPushConsumer;
    }

    public synchronized void start() throws MQClientException {
        if (serviceState == ServiceState.RUNNING) {
            return;
        }
        String group = defaultMQPushConsumer.getConsumerGroup();
        if (group == null || group.isEmpty()) {
            throw new MQClientException(-1, "consumerGroup is null");
        }
        if (messageListenerInner == null) {
            throw new MQClientException(-1, "messageListener is null");
        }
        mQClientFactory = MQClientManager.getInstance().getAndCreateMQClientInstance(defaultMQPushConsumer);
        rebalanceImpl.init(group, defaultMQPushConsumer.getMessageModel(), mQClientFactory);
        if (!mQClientFactory.registerConsumer(group, this)) {
            throw new MQClientException(-1, "The consumer group[" + group + "] has been created before");
        }
        mQClientFactory.start();
        serviceState = ServiceState.RUNNING;
    }

    public synchronized void shutdown() {
        if (serviceState == ServiceState.RUNNING) {
            mQClientFactory.unregisterConsumer(defaultMQPushConsumer.getConsumerGroup());
            mQClientFactory.shutdown();
            serviceState = ServiceState.SHUTDOWN_ALREADY;
        }
    }

    public void subscribe(String topic, String subExpression) throws MQClientException {
        try {
            rebalanceImpl.getSubscriptionInner().put(topic,
                    FilterAPI.buildSubscriptionData(defaultMQPushConsumer.getConsumerGroup(), topic, subExpression));
        } catch (Exception e) {
            throw new MQClientException(-1, "subscription exception", e);
        }
    }

    public void unsubscribe(String topic) {
        rebalanceImpl.getSubscriptionInner().remove(topic);
    }

    public void registerMessageListener(MessageListener messageListener) {
        this.messageListenerInner = messageListener;
    }

    public void registerConsumeMessageHook(ConsumeMessageHook hook) {
        consumeMessageHookList.add(hook);
    }

    public boolean hasHook() {
        return !consumeMessageHookList.isEmpty();
    }

    public void executeHookBefore(ConsumeMessageContext context) {
        for (ConsumeMessageHook hook : consumeMessageHookList) {
            try {
                hook.consumeMessageBefore(context);
            } catch (Throwable e) {
                log.warn("consumeMessageHook {} executeHookBefore exception", hook.hookName(), e);
            }
        }
    }

    public void executeHookAfter(ConsumeMessageContext context) {
        for (ConsumeMessageHook hook : consumeMessageHookList) {
            try {
                hook.consumeMessageAfter(context);
            } catch (Throwable e) {
                log.warn("consumeMessageHook {} executeHookAfter exception", hook.hookName(), e);
            }
        }
    }

    @Override
    public String groupName() {
        return defaultMQPushConsumer.getConsumerGroup();
    }

    @Override
    public void doRebalance() {
        rebalanceImpl.doRebalance(messageListenerInner instanceof MessageListenerOrderly);
    }

    public RebalanceImpl getRebalanceImpl() {
        return rebalanceImpl;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public MQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public MessageListener getMessageListenerInner() {
        return messageListenerInner;
    }
}
