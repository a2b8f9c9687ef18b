/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.consumer.store.RemoteBrokerOffsetStore;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.filter.FilterAPI;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.standin.StandinBroker;
import org.slf4j.Logger;

/**
 * The push consumer's work. Its rebalance gives it a share of the queues of every subscribed topic
 * (and, when clustering, of the group's retry topic "%RETRY%group"); one pull thread reads those
 * queues from the group's offsets, keeps at most pullThresholdForQueue messages per queue in the
 * client, and hands what it read to the consume service of the registered listener, which calls
 * the listener with the consume hooks around it and commits the offsets.
 */
public class DefaultMQPushConsumerImpl implements MQConsumerInner {
    private static final Logger log = ClientLogger.getLog();
    private final DefaultMQPushConsumer defaultMQPushConsumer;
    private final List<ConsumeMessageHook> consumeMessageHookList = new ArrayList<ConsumeMessageHook>();
    /** Where the next pull of each held queue begins. */
    private final ConcurrentMap<MessageQueue, Long> pullOffsetTable = new ConcurrentHashMap<MessageQueue, Long>();
    private final RebalanceImpl rebalanceImpl = new RebalanceImpl() {
        @Override
        protected void addMessageQueue(MessageQueue mq, ProcessQueue pq) {
            offsetStore.removeOffset(mq);
            computePullOffset(mq);
        }

        @Override
        protected void removeUnnecessaryMessageQueue(MessageQueue mq, ProcessQueue pq) {
            pullOffsetTable.remove(mq);
            try {
                offsetStore.persistSync(mq);
            } catch (Exception e) {
                log.warn("persist offset of {} failed", mq, e);
            }
            offsetStore.removeOffset(mq);
        }
    };
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    private volatile MessageListener messageListenerInner;
    private MQClientInstance mQClientFactory;
    private RemoteBrokerOffsetStore offsetStore;
    private ConsumeMessageService consumeMessageService;
    private Thread pullThread;

    public DefaultMQPushConsumerImpl(DefaultMQPushConsumer defaultMQPushConsumer) {
        this.defaultMQPushConsumer = defaultMQPushConsumer;
    }

    public synchronized void start() throws MQClientException {
        // A second start while running just returns in this stub, and a start after shutdown runs
        // again; Apache RocketMQ's push consumer throws MQClientException for any state but
        // CREATE_JUST.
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
        if (defaultMQPushConsumer.getMessageModel() == MessageModel.CLUSTERING) {
            subscribe(MixAll.getRetryTopic(group), SubscriptionData.SUB_ALL);
        }
        offsetStore = new RemoteBrokerOffsetStore(mQClientFactory, group);
        if (messageListenerInner instanceof MessageListenerOrderly) {
            consumeMessageService = new ConsumeMessageOrderlyService(this, (MessageListenerOrderly) messageListenerInner);
        } else {
            consumeMessageService = new ConsumeMessageConcurrentlyService(this,
                    (MessageListenerConcurrently) messageListenerInner);
        }
        if (!mQClientFactory.registerConsumer(group, this)) {
            throw new MQClientException(-1, "The consumer group[" + group + "] has been created before");
        }
        consumeMessageService.start();
        mQClientFactory.start();
        serviceState = ServiceState.RUNNING;
        // Each consumer here gets its own pull thread. In Apache RocketMQ, pull requests go to the
        // pull message service that the client instance shares among all its consumers.
        pullThread = new Thread(this::pullLoop, "PullMessageService-" + group);
        pullThread.setDaemon(true);
        pullThread.start();
        rebalanceNow();
    }

    public synchronized void shutdown() {
        if (serviceState == ServiceState.RUNNING) {
            serviceState = ServiceState.SHUTDOWN_ALREADY;
            pullThread.interrupt();
            consumeMessageService.shutdown();
            offsetStore.persistAll();
            mQClientFactory.unregisterConsumer(defaultMQPushConsumer.getConsumerGroup());
            mQClientFactory.shutdown();
        }
    }

    /**
     * Registers with the broker and takes this client's queues at once, instead of at the next tick.
     */
    private void rebalanceNow() {
        try {
            mQClientFactory.sendHeartbeatToAllBrokerWithLockWithException();
        } catch (Exception e) {
            log.warn("heartbeat failed", e);
        }
        doRebalance();
    }

    private void computePullOffset(MessageQueue mq) {
        try {
            long maxOffset = mQClientFactory.getBroker().maxOffset(mq.getTopic(), mq.getQueueId());
            long offset = FirstConsumeComputer.computeFromWhere(mq, defaultMQPushConsumer.getConsumeFromWhere(),
                    offsetStore, maxOffset);
            if (offset >= 0) {
                pullOffsetTable.put(mq, offset);
            }
        } catch (RemotingException e) {
            log.warn("compute pull offset of {} failed", mq, e);
        }
    }

    private void pullLoop() {
        while (serviceState == ServiceState.RUNNING) {
            try {
                boolean read = false;
                for (Map.Entry<MessageQueue, ProcessQueue> entry : rebalanceImpl.getProcessQueueTable().entrySet()) {
                    read |= pullQueue(entry.getKey(), entry.getValue());
                }
                if (!read) {
                    mQClientFactory.getBroker().awaitMessages(100);
                } else if (defaultMQPushConsumer.getPullInterval() > 0) {
                    Thread.sleep(defaultMQPushConsumer.getPullInterval());
                }
            } catch (InterruptedException e) {
                return;
            } catch (Exception e) {
                log.warn("pull message failed, try again later", e);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }
    }

    /**
     * Reads the queue from its pull offset, at most as many messages as the queue may still hold
     * in the client, and hands the ones whose tag matches to the consume service. A range with no
     * match is committed at once when nothing of the queue is pending. True when it read anything.
     */
    private boolean pullQueue(MessageQueue mq, ProcessQueue pq) throws RemotingException {
        if (!pullOffsetTable.containsKey(mq)) {
            computePullOffset(mq);
        }
        Long offset = pullOffsetTable.get(mq);
        SubscriptionData subscription = rebalanceImpl.getSubscriptionInner().get(mq.getTopic());
        int room = Math.min(defaultMQPushConsumer.getPullThresholdForQueue() - pq.getMsgCount(),
                defaultMQPushConsumer.getPullBatchSize());
        if (pq.isDropped() || offset == null || subscription == null || room <= 0) {
            return false;
        }
        StandinBroker broker = mQClientFactory.getBroker();
        List<MessageExt> found = new ArrayList<MessageExt>();
        long next = offset;
        for (MessageExt msg : broker.getMessages(mq.getTopic(), mq.getQueueId(), offset, room)) {
            next = msg.getQueueOffset() + 1;
            if (subscription.matches(msg.getTags())) {
                found.add(msg);
            }
        }
        if (next == offset || pq.isDropped() || !pullOffsetTable.replace(mq, offset, next)) {
            return false;
        }
        if (!found.isEmpty()) {
            pq.putMessage(found);
            consumeMessageService.submitConsumeRequest(found, pq, mq, true);
        } else if (pq.getMsgCount() == 0) {
            updateConsumeOffset(mq, next);
        }
        return true;
    }

    /**
     * Commits the group's offset of the queue (it only moves forward) and writes it to the broker.
     */
    public void updateConsumeOffset(MessageQueue mq, long offset) {
        // This stub writes the offset to the broker at every commit. Apache RocketMQ's push
        // consumer only updates the offset store in memory here and leaves the broker write to the
        // client instance's periodic offset persist task.
        offsetStore.updateOffset(mq, offset, true);
        try {
            offsetStore.persistSync(mq);
        } catch (Exception e) {
            log.warn("persist offset of {} failed", mq, e);
        }
    }

    /**
     * Sends a message back to be consumed again through the group's retry topic; false if that failed.
     */
    public boolean sendMessageBack(MessageExt msg, int delayLevel) {
        // This stub reports a failure by returning false. Apache RocketMQ's sendMessageBack
        // returns nothing, and when the broker call fails it resends a copy to the group's retry
        // topic through the client's internal producer.
        try {
            mQClientFactory.getBroker().sendMessageBack(msg, delayLevel, defaultMQPushConsumer.getConsumerGroup());
            return true;
        } catch (RemotingException e) {
            log.warn("send message back failed, {}", msg, e);
            return false;
        }
    }

    public void subscribe(String topic, String subExpression) throws MQClientException {
        try {
            rebalanceImpl.getSubscriptionInner().put(topic,
                    FilterAPI.buildSubscriptionData(defaultMQPushConsumer.getConsumerGroup(), topic, subExpression));
        } catch (Exception e) {
            throw new MQClientException(-1, "subscription exception", e);
        }
        if (serviceState == ServiceState.RUNNING) {
            rebalanceNow();
        }
    }

    public void unsubscribe(String topic) {
        rebalanceImpl.getSubscriptionInner().remove(topic);
        // This stub rebalances at once, so the topic's queues are dropped now. Apache RocketMQ's
        // unsubscribe only removes the subscription, and its queues go at the next rebalance.
        if (serviceState == ServiceState.RUNNING) {
            doRebalance();
        }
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

    public DefaultMQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }
}
