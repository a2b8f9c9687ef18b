/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.MessageQueueListener;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.consumer.store.OffsetStore;
import org.apache.rocketmq.client.consumer.store.RemoteBrokerOffsetStore;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.MQClientAPIImpl;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.filter.FilterAPI;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.standin.StandinBroker;

/**
 * The pull consumer's work: start and stop, pulls filtered by tag, offsets through the
 * {@link OffsetStore} and this client's share of queues through the {@link RebalanceImpl}.
 */
public class DefaultMQPullConsumerImpl implements MQConsumerInner {
    private final DefaultMQPullConsumer defaultMQPullConsumer;
    private final ConcurrentMap<String, MessageQueueListener> messageQueueListeners = new ConcurrentHashMap<String, MessageQueueListener>();
    private final RebalanceImpl rebalanceImpl = new RebalanceImpl() {
        @Override
        protected void messageQueueChanged(String topic, Set<MessageQueue> mqAll, Set<MessageQueue> mqDivided) {
            MessageQueueListener listener = messageQueueListeners.get(topic);
            if (listener != null) {
                listener.messageQueueChanged(topic, mqAll, mqDivided);
            }
        }
    };
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    private MQClientInstance mQClientFactory;
    private RemoteBrokerOffsetStore offsetStore;

    public DefaultMQPullConsumerImpl(DefaultMQPullConsumer defaultMQPullConsumer) {
        this.defaultMQPullConsumer = defaultMQPullConsumer;
    }

    public synchronized void start() throws MQClientException {
        // A second start while running returns quietly, and a start after shutdown starts again.
        // The RocketMQ client throws an MQClientException for any start outside the just-created
        // state.
        if (serviceState == ServiceState.RUNNING) {
            return;
        }
        String group = defaultMQPullConsumer.getConsumerGroup();
        if (group == null || group.isEmpty()) {
            throw new MQClientException(-1, "consumerGroup is null");
        }
        mQClientFactory = MQClientManager.getInstance().getAndCreateMQClientInstance(defaultMQPullConsumer);
        rebalanceImpl.init(group, defaultMQPullConsumer.getMessageModel(), mQClientFactory);
        offsetStore = new RemoteBrokerOffsetStore(mQClientFactory, group);
        if (!mQClientFactory.registerConsumer(group, this)) {
            throw new MQClientException(-1, "The consumer group[" + group + "] has been created before");
        }
        mQClientFactory.start();
        serviceState = ServiceState.RUNNING;
    }

    public synchronized void shutdown() {
        if (serviceState == ServiceState.RUNNING) {
            offsetStore.persistAll();
            mQClientFactory.unregisterConsumer(defaultMQPullConsumer.getConsumerGroup());
            mQClientFactory.shutdown();
            serviceState = ServiceState.SHUTDOWN_ALREADY;
        }
    }

    private void makeSureStateOK() throws MQClientException {
        if (serviceState != ServiceState.RUNNING) {
            throw new MQClientException(-1, "The consumer service state not OK, " + serviceState);
        }
    }

    /**
     * Up to maxNums messages from offset on whose tag matches subExpression. FOUND gives the
     * messages and the offset after the last one read; NO_MATCHED_MSG skips to the end of the queue;
     * NO_NEW_MSG at the end; OFFSET_ILLEGAL outside the queue.
     */
    public PullResult pull(MessageQueue mq, String subExpression, long offset, int maxNums)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        makeSureStateOK();
        SubscriptionData subscriptionData;
        try {
            subscriptionData = FilterAPI.buildSubscriptionData(defaultMQPullConsumer.getConsumerGroup(), mq.getTopic(),
                    subExpression);
        } catch (Exception e) {
            throw new MQClientException(-1, "parse subscription error", e);
        }
        StandinBroker broker = mQClientFactory.getBroker();
        if (!broker.topicExists(mq.getTopic())) {
            throw new MQClientException(MQClientAPIImpl.TOPIC_NOT_EXIST, "topic[" + mq.getTopic() + "] not exist");
        }
        long maxOffset = broker.maxOffset(mq.getTopic(), mq.getQueueId());
        // A negative offset gives OFFSET_ILLEGAL with next offset 0 here. The RocketMQ client
        // throws an MQClientException for it before sending any request.
        if (offset < 0 || offset > maxOffset) {
            return new PullResult(PullStatus.OFFSET_ILLEGAL, offset < 0 ? 0 : maxOffset, 0, maxOffset, null);
        }
        if (offset == maxOffset) {
            return new PullResult(PullStatus.NO_NEW_MSG, offset, 0, maxOffset, null);
        }
        List<MessageExt> found = new ArrayList<MessageExt>();
        long next = offset;
        for (MessageExt msg : broker.getMessages(mq.getTopic(), mq.getQueueId(), offset, Integer.MAX_VALUE)) {
            // A maxNums of 0 or below breaks here at once and yields NO_MATCHED_MSG at the same
            // offset. The RocketMQ client throws an MQClientException for it.
            if (found.size() >= maxNums) {
                break;
            }
            next = msg.getQueueOffset() + 1;
            if (subscriptionData.matches(msg.getTags())) {
                found.add(msg);
            }
        }
        if (found.isEmpty()) {
            return new PullResult(PullStatus.NO_MATCHED_MSG, next, 0, maxOffset, null);
        }
        return new PullResult(PullStatus.FOUND, next, 0, maxOffset, found);
    }

    public Set<MessageQueue> fetchSubscribeMessageQueues(String topic) throws MQClientException {
        makeSureStateOK();
        return mQClientFactory.topicQueues(topic);
    }

    public Set<MessageQueue> fetchMessageQueuesInBalance(String topic) throws MQClientException {
        makeSureStateOK();
        return rebalanceImpl.getAssignedQueues(topic);
    }

    public void registerMessageQueueListener(String topic, MessageQueueListener listener) {
        // Each topic keeps its own listener, and a null listener changes nothing. The RocketMQ
        // client registers the topic for rebalancing even without a listener and holds a single
        // listener for all topics.
        if (listener != null) {
            messageQueueListeners.put(topic, listener);
        }
    }

    public void updateConsumeOffset(MessageQueue mq, long offset) throws MQClientException {
        makeSureStateOK();
        offsetStore.updateOffset(mq, offset, false);
    }

    public long fetchConsumeOffset(MessageQueue mq, boolean fromStore) throws MQClientException {
        makeSureStateOK();
        // Without fromStore only memory is read. The RocketMQ client reads memory first and falls
        // back to the broker's stored offset.
        return offsetStore.readOffset(mq, fromStore ? OffsetStore.READ_FROM_STORE : OffsetStore.READ_FROM_MEMORY);
    }

    public long maxOffset(MessageQueue mq) throws MQClientException {
        makeSureStateOK();
        try {
            return mQClientFactory.getBroker().maxOffset(mq.getTopic(), mq.getQueueId());
        } catch (RemotingException e) {
            throw new MQClientException(-1, "Invoke Broker exception", e);
        }
    }

    public MessageExt viewMessage(String msgId)
            throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        makeSureStateOK();
        return mQClientFactory.getMQAdminImpl().viewMessage(msgId);
    }

    /**
     * Sends a consumed message back to the broker, which redelivers it to the group through its
     * retry topic after the delay level (0: the broker picks it). brokerName is not needed here:
     * the stand-in has one broker.
     */
    public void sendMessageBack(MessageExt msg, int delayLevel, String brokerName)
            throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        makeSureStateOK();
        mQClientFactory.getBroker().sendMessageBack(msg, delayLevel, defaultMQPullConsumer.getConsumerGroup());
    }

    @Override
    public String groupName() {
        return defaultMQPullConsumer.getConsumerGroup();
    }

    @Override
    public void doRebalance() {
        rebalanceImpl.doRebalance(false);
    }

    public OffsetStore getOffsetStore() {
        return offsetStore;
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
}
