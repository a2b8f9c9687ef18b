/*
 * Drives a light push consumer. start() picks an orderly or a concurrent consume service from the
 * listener, registers with the shared client instance and rebalances at once. Each queue that
 * rebalance adds starts a pull loop on one daemon scheduler thread: each run pulls unless flow
 * control holds it back, caches found messages in the process queue and in an id map, hands them
 * to the consume service and schedules the next run. Acks made through LightMQPushConsumer call
 * releaseMessage, which removes the message from both caches. A dropped queue or a stopped
 * consumer ends the loop at its next run.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.consumer.listener.MessageListenerConcurrentlyV2;
import com.privevik.mq.api.consumer.listener.MessageListenerOrderlyV2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.consumer.ConsumeMessageService;
import org.apache.rocketmq.client.impl.consumer.MQConsumerInner;
import org.apache.rocketmq.client.impl.consumer.ProcessQueue;
import org.apache.rocketmq.client.impl.consumer.PullResultExt;
import org.apache.rocketmq.client.impl.consumer.RebalanceImpl;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.filter.FilterAPI;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.slf4j.Logger;

/**
 * 轻量级push消费者的实现：对分到的每个队列循环进行轻量级拉取（不带消费位点），把消息交给消费服务，
 * 消息在确认之后才从本地缓存中释放。No offsets are committed: the broker keeps each message's state.
 * Hooks are run by the V2 listeners (before) and by the ack (after), not here.
 */
public class LightMQPushConsumerImpl implements MQConsumerInner {

    private static final Logger log = ClientLogger.getLog();

    /** Pause before the next pull of a queue that had nothing to hand out, or failed. */
    private static final long PULL_IDLE_DELAY_MS = 100;

    /** Pause before the next pull of a queue held back by flow control. */
    private static final long PULL_FLOW_CONTROL_DELAY_MS = 50;

    private final LightMQPushConsumer defaultMQPushConsumer;

    /**
     * The hooks are run only when executeHookBefore or executeHookAfter is called from outside
     * this class.
     */
    private final List<ConsumeMessageHook> consumeMessageHookList = new ArrayList<ConsumeMessageHook>();

    /**
     * 已拉取、未确认的消息，按消息ID
     */
    private final ConcurrentMap<String, MessageExt> unackedMessages = new ConcurrentHashMap<String, MessageExt>();

    /**
     * Each queue passed to addMessageQueue starts its pull loop here with no delay.
     */
    private final RebalanceImpl rebalanceImpl = new RebalanceImpl() {
        @Override
        protected void addMessageQueue(MessageQueue mq, ProcessQueue pq) {
            // The pull runs on pullExecutor, so start must have created that executor before any
            // rebalance adds a queue; start sets RUNNING only after creating it.
            pullLater(mq, pq, 0);
        }
    };

    /**
     * Volatile because the pull thread reads it without the lock that start and shutdown hold.
     */
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;

    private MQClientInstance mQClientFactory;

    private ConsumeMessageService consumeMessageService;

    /**
     * Passed to every light pull and to rebalance, so both sides know whether the queue is
     * consumed in order.
     */
    private boolean consumeOrderly = false;

    /**
     * A single thread runs the pull tasks of every queue in turn.
     */
    private ScheduledExecutorService pullExecutor;

    public LightMQPushConsumerImpl(LightMQPushConsumer defaultMQPushConsumer) {
        this.defaultMQPushConsumer = defaultMQPushConsumer;
    }

    /**
     * Picks the consume service from the registered listener, registers with the client instance and
     * rebalances at once; each queue this client gets is then pulled in a loop.
     */
    public synchronized void start() throws MQClientException {
        // A second start while running does nothing. After shutdown the state is SHUTDOWN_ALREADY,
        // so start goes through every step again.
        if (serviceState == ServiceState.RUNNING) {
            return;
        }
        String group = defaultMQPushConsumer.getConsumerGroup();
        if (group == null || group.isEmpty()) {
            throw new MQClientException(-1, "consumerGroup is null");
        }
        MessageListener listener = defaultMQPushConsumer.getMessageListener();
        // The orderly interface is checked first, so a listener that implements both consumes in
        // order.
        if (listener instanceof MessageListenerOrderlyV2) {
            consumeOrderly = true;
            consumeMessageService = new LightConsumeMessageOrderlyService(this, (MessageListenerOrderlyV2) listener);
        } else if (listener instanceof MessageListenerConcurrentlyV2) {
            consumeOrderly = false;
            consumeMessageService = new LightConsumeMessageConcurrentlyService(this,
                    (MessageListenerConcurrentlyV2) listener);
        } else {
            throw new MQClientException(-1, "messageListener must be a MessageListenerOrderlyV2 or MessageListenerConcurrentlyV2");
        }
        mQClientFactory = MQClientManager.getInstance().getAndCreateMQClientInstance(defaultMQPushConsumer);
        rebalanceImpl.init(group, defaultMQPushConsumer.getMessageModel(), mQClientFactory);
        // The client instance accepts a group only once. A duplicate makes start throw, with the
        // state still CREATE_JUST.
        if (!mQClientFactory.registerConsumer(group, this)) {
            throw new MQClientException(-1, "The consumer group[" + group + "] has been created before");
        }
        consumeMessageService.start();
        pullExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LightPullMessageService-" + group);
            t.setDaemon(true);
            return t;
        });
        mQClientFactory.start();
        // Set before rebalanceNow, because rebalanceNow and doRebalance do nothing in any other
        // state.
        serviceState = ServiceState.RUNNING;
        rebalanceNow();
    }

    public synchronized void shutdown() {
        if (serviceState == ServiceState.RUNNING) {
            serviceState = ServiceState.SHUTDOWN_ALREADY;
            // shutdownNow drops the waiting pull tasks. Any task that still runs returns at its
            // state check, and pullLater ignores the executor's rejection of later schedules.
            pullExecutor.shutdownNow();
            consumeMessageService.shutdown();
            mQClientFactory.unregisterConsumer(defaultMQPushConsumer.getConsumerGroup());
            mQClientFactory.shutdown();
        }
    }

    public void subscribe(String topic, String subExpression) throws MQClientException {
        try {
            // Replaces any earlier subscription of the topic. Before start the rebalance below
            // does nothing, and start rebalances anyway.
            rebalanceImpl.getSubscriptionInner().put(topic,
                    FilterAPI.buildSubscriptionData(defaultMQPushConsumer.getConsumerGroup(), topic, subExpression));
        } catch (Exception e) {
            throw new MQClientException(-1, "subscription exception", e);
        }
        rebalanceNow();
    }

    /**
     * Drops the topic's queues, which ends their pull loops.
     */
    public void unsubscribe(String topic) {
        // Entries are removed through the iterator, so the table can change while it is walked. A
        // pull already scheduled for a dropped queue returns at its isDropped check.
        rebalanceImpl.getSubscriptionInner().remove(topic);
        for (Iterator<Map.Entry<MessageQueue, ProcessQueue>> it = rebalanceImpl.getProcessQueueTable().entrySet()
                .iterator(); it.hasNext(); ) {
            Map.Entry<MessageQueue, ProcessQueue> entry = it.next();
            if (entry.getKey().getTopic().equals(topic)) {
                entry.getValue().setDropped(true);
                it.remove();
            }
        }
    }

    private void rebalanceNow() {
        if (serviceState != ServiceState.RUNNING) {
            return;
        }
        try {
            // A failed heartbeat does not stop the rebalance that follows.
            mQClientFactory.sendHeartbeatToAllBrokerWithLockWithException();
        } catch (Exception e) {
            log.warn("heartbeat failed, the next rebalance tick tries again: {}", e.toString());
        }
        doRebalance();
    }

    /**
     * Every path through pullMessage ends in this call, apart from a drop or a stop, so it keeps
     * the queue's loop going.
     */
    private void pullLater(MessageQueue mq, ProcessQueue pq, long delayMs) {
        try {
            pullExecutor.schedule(() -> pullMessage(mq, pq), delayMs, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // shut down
        }
    }

    /**
     * One light pull of a queue, unless its cached unacked messages pass pullThresholdForQueue or
     * those of its broker pass cacheMsgTotalSizeThresholdForBroker; then the next one is scheduled.
     */
    private void pullMessage(MessageQueue mq, ProcessQueue pq) {
        // Checked first, so a dropped queue or a consumer that is not running ends the loop
        // without scheduling again.
        if (pq.isDropped() || serviceState != ServiceState.RUNNING) {
            return;
        }
        // For example, with a queue threshold of 1000 and 1000 messages cached, the queue waits
        // PULL_FLOW_CONTROL_DELAY_MS and checks again. The broker check adds up the cached sizes
        // of all queues on that broker.
        if (pq.getMsgCount() >= defaultMQPushConsumer.getPullThresholdForQueue()
                || cachedMsgSize(mq.getBrokerName()) >= defaultMQPushConsumer.getCacheMsgTotalSizeThresholdForBroker()) {
            pullLater(mq, pq, PULL_FLOW_CONTROL_DELAY_MS);
            return;
        }
        // A queue whose topic has no subscription left is pulled with a null expression.
        SubscriptionData subscription = rebalanceImpl.getSubscriptionInner().get(mq.getTopic());
        long delay = PULL_IDLE_DELAY_MS;
        try {
            PullResult result = LightMQPullConsumer.pullV2(mQClientFactory, defaultMQPushConsumer.getConsumerGroup(), mq,
                    subscription == null ? null : subscription.getSubString(), defaultMQPushConsumer.getPullBatchSize(),
                    consumeOrderly, defaultMQPushConsumer.getConsumeFromWhere());
            if (result.getPullStatus() == PullStatus.FOUND) {
                // pullV2 is documented to return a PullResultExt. Retry counts are keyed by queue
                // offset, and a message without an entry keeps its own reconsume times.
                Map<Long, Integer> retryTimes = ((PullResultExt) result).getRetryTimes();
                for (MessageExt msg : result.getMsgFoundList()) {
                    if (retryTimes.containsKey(msg.getQueueOffset())) {
                        msg.setReconsumeTimes(retryTimes.get(msg.getQueueOffset()));
                    }
                    // Cached under getMsgId, the key releaseMessage looks up after the ack.
                    unackedMessages.put(msg.getMsgId(), msg);
                }
                // Put into the process queue before the submission, because the orderly service
                // drains messages from there and flow control counts them there.
                pq.putMessage(result.getMsgFoundList());
                consumeMessageService.submitConsumeRequest(result.getMsgFoundList(), pq, mq, true);
                // A hit pulls again at once. Any other status, or an exception logged below, waits
                // PULL_IDLE_DELAY_MS: FOUND gives 0 ms, NO_NEW_MSG gives 100 ms.
                delay = 0;
            }
        } catch (Exception e) {
            log.debug("pull {} failed: {}", mq, e.toString());
        }
        pullLater(mq, pq, delay);
    }

    /**
     * Walks every process queue on each call, so the cost grows with the number of assigned
     * queues. Only queues of the named broker add their cached size.
     */
    private long cachedMsgSize(String brokerName) {
        long size = 0;
        for (Map.Entry<MessageQueue, ProcessQueue> entry : rebalanceImpl.getProcessQueueTable().entrySet()) {
            if (entry.getKey().getBrokerName().equals(brokerName)) {
                size += entry.getValue().getMsgSize();
            }
        }
        return size;
    }

    /**
     * After its ack a message no longer counts against the flow control of its queue.
     */
    void releaseMessage(String msgId) {
        // The message leaves the id map first, so a second release of the same id finds nothing
        // and does nothing.
        MessageExt msg = unackedMessages.remove(msgId);
        if (msg != null) {
            // The queue key is rebuilt from the message's topic, broker and queue id. If rebalance
            // has since removed that queue, the message only leaves the id map.
            ProcessQueue pq = rebalanceImpl.getProcessQueueTable()
                    .get(new MessageQueue(msg.getTopic(), msg.getBrokerName(), msg.getQueueId()));
            if (pq != null) {
                pq.removeMessage(Collections.singletonList(msg));
            }
        }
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
                // A hook that throws is logged, and the remaining hooks still run;
                // executeHookAfter does the same.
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
        // Does nothing unless running, so rebalance calls before start or after shutdown are
        // ignored.
        if (serviceState == ServiceState.RUNNING) {
            rebalanceImpl.doRebalance(consumeOrderly);
        }
    }

    public LightMQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }

    public MQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public RebalanceImpl getRebalanceImpl() {
        return rebalanceImpl;
    }
}
