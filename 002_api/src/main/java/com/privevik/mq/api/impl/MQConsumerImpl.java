/*
 * Wraps one RocketMQ push consumer and one pull consumer that share the same group, instance name,
 * name server, auth and message model, all read from Properties when the object is constructed.
 * The push path records one listener per topic or per queue in a map, subscribes, registers a
 * dispatcher that looks the listener up by each batch's source topic, and starts the push consumer
 * once. The pull path funnels every consumeMessages* overload into consumeMessagesByTopicImpl,
 * which starts the pull consumer once, picks the message queues and pulls through one
 * MQProcessQueue per queue, cached in processQueueMap. When a consume timeout is set, it also arms
 * a timer task for each message it returns. ackMessage rebuilds the queue key from the message,
 * finds that cached process queue, cancels the message's timer task and acknowledges it there.
 * close stops the timer and shuts down both consumers.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.consumer.DefaultMQPullConsumer;
import com.alibaba.rocketmq.client.consumer.DefaultMQPushConsumer;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import com.alibaba.rocketmq.client.consumer.listener.MessageListenerOrderly;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.MQClientManager;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.filter.FilterAPI;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.alibaba.rocketmq.common.protocol.heartbeat.SubscriptionData;
import com.alibaba.rocketmq.remoting.common.RemotingUtil;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.privevik.mq.api.IMQConsumer;
import com.privevik.mq.api.V1.consumer.impl.MQProcessQueue;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.PropertiesUtil;
import com.privevik.mq.api.listener.ConsumerQueueListener;
import com.privevik.mq.api.listener.ConsumerQueueStatus;
import com.privevik.mq.api.listener.ConsumerTopicListener;
import com.privevik.mq.api.listener.ConsumerTopicStatus;
import com.privevik.mq.api.listener.Listener;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQConsumerImpl extends MQClientImpl implements IMQConsumer {

    /**
     * A named logger rather than a per-class one, so this class logs under the shared
     * "CtgMQClient" name.
     */
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    /**
     * push消费者
     */
    protected DefaultMQPushConsumer pushConsumer = null;
    /**
     * Set only after the push consumer has started and passed name-server auth. Unlocked reads of
     * this flag give startPushConsumer its fast path.
     */
    private AtomicBoolean startedPush = new AtomicBoolean(false);

    /**
     * Maps topic to listener. ConsumerTopicListenerImpl reads it on every delivered batch, and
     * listenQueue refuses to run while it holds any entry.
     */
    protected final ConcurrentHashMap<String, ConsumerTopicListener> subscribeTopic = new ConcurrentHashMap<String, ConsumerTopicListener>();
    /**
     * Maps queue name to listener. ConsumerQueueListenerImpl reads it on every delivered batch,
     * and listenTopic refuses to run while it holds any entry.
     */
    protected final ConcurrentHashMap<String, ConsumerQueueListener> subscribeQueue = new ConcurrentHashMap<String, ConsumerQueueListener>();

    protected int batchSize = 1;

    /**
     * pull消费者
     */
    protected DefaultMQPullConsumer pullConsumer = null;
    /**
     * Set only after the pull consumer has started and passed name-server auth. Every pull, ack
     * and send-back checks it first.
     */
    private AtomicBoolean startedPull = new AtomicBoolean(false);

    private long maxNumNotAck = 1000L;

    private long maxSpanNotAck = 2000L;

    /**
     * Starts as CONSUME_FROM_SUGGEST. setConsumerConfig copies a configured value into both
     * consumers and this field, but setConsumeFromWhere later changes only this field.
     */
    private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_SUGGEST;

    /**
     * 消费的MessageQueue对应的队列列表
     */
    protected ConcurrentHashMap<MessageQueue, MQProcessQueue> processQueueMap = new ConcurrentHashMap<MessageQueue, MQProcessQueue>();

    /**
     * Serializes only the creation path in getAndCreateProcessQueue. Reads go straight to the
     * concurrent map.
     */
    protected Lock processQueuelock = new ReentrantLock();

    /**
     * 当前的MessageQueue下标
     */
    protected AtomicInteger curMessageQueueIndex = new AtomicInteger(0);

    /**
     * 全局的锁
     */
    protected Lock lock = new ReentrantLock();

    /**
     * Set from "ctg.mq.timeoutStrategy" in setConsumerConfig, which is also the only place it is
     * mirrored into the push consumer.
     */
    private MQMessageTimeoutStrategy timeoutStrategy = null;

    /**
     * Exists only if the consume timeout was positive while setConsumerConfig ran. The push
     * consumer gets this same timer, addToTimer schedules pull-side tasks on it, and close stops
     * it.
     */
    private Timer timer = null;

    public MQConsumerImpl() {
        this(null, null, null);
    }

    public MQConsumerImpl(String groupName) {
        this(null, groupName, null);
    }

    public MQConsumerImpl(String namesrvAddr, String groupName) {
        this(namesrvAddr, groupName, null);
    }

    /**
     * Only non-null arguments become properties. A Properties object is always passed on, so the
     * PropertiesUtil fallback in init is never reached from here, and absent keys take
     * setConsumerConfig defaults: for example, no group name gives "defaultConsumerGroupName".
     */
    public MQConsumerImpl(String namesrvAddr, String groupName, String instanceName) {
        Properties consumerProperties = new Properties();
        if (namesrvAddr != null) {
            consumerProperties.put("namesrvAddr", namesrvAddr);
        }
        if (groupName != null) {
            consumerProperties.put("consumerGroupName", groupName);
        }
        if (instanceName != null) {
            consumerProperties.put("instanceName", instanceName);
        }
        init(consumerProperties);
    }

    public MQConsumerImpl(Properties consumerProperties) {
        // Passing null here is the one way to make init load PropertiesUtil.getProperties()
        // instead.
        init(consumerProperties);
    }

    private void init(Properties consumerProperties) {
        // A null argument is replaced by PropertiesUtil.getProperties().
        if (consumerProperties == null) {
            consumerProperties = PropertiesUtil.getProperties();
        }
        // The field initializers leave both consumers null, so a constructor call always creates
        // fresh instances here before configuring them.
        if (pushConsumer == null) {
            pushConsumer = new DefaultMQPushConsumer();
        }

        if (pullConsumer == null) {
            pullConsumer = new DefaultMQPullConsumer();
        }

        setConsumerConfig(consumerProperties);
    }

    private void setConsumerConfig(Properties consumerProperties) {
        // Both consumers get the same group. generateInstanceName reads the group later in this
        // method, so this line must come before the instance-name lookup.
        String consumerGroup =
                consumerProperties.getProperty("consumerGroupName", "defaultConsumerGroupName");
        pullConsumer.setConsumerGroup(consumerGroup);
        pushConsumer.setConsumerGroup(consumerGroup);
        // This threshold and the thread-pool sizes below go only to the push consumer. A
        // non-numeric value throws NumberFormatException out of the constructor.
        String consumerPushThresholdForQueue =
                consumerProperties.getProperty("pushThresholdForQueue");
        if (consumerPushThresholdForQueue != null) {
            pushConsumer.setPullThresholdForQueue(
                    Integer.parseInt(consumerPushThresholdForQueue));
        }

        String consumeThreadMin = consumerProperties.getProperty("consumeThreadMin");
        if (consumeThreadMin != null) {
            pushConsumer.setConsumeThreadMin(Integer.parseInt(consumeThreadMin));
        }
        String consumeThreadMax = consumerProperties.getProperty("consumeThreadMax");
        if (consumeThreadMax != null) {
            pushConsumer.setConsumeThreadMax(Integer.parseInt(consumeThreadMax));
        }

        // The timeout is stored on the push consumer, and getConsumeTimeoutInSec reads it back
        // from there.
        String consumeTimeoutInSec = consumerProperties.getProperty("ctg.mq.consumeTimeoutInSec");
        if (consumeTimeoutInSec != null) {
            setConsumeTimeoutInSec(Long.parseLong(consumeTimeoutInSec));
        }
        // The timer is created only here. For example, "ctg.mq.consumeTimeoutInSec=30" creates a
        // HashedWheelTimer that both the push consumer and addToTimer use. A timeout set later
        // through setConsumeTimeoutInSec finds no timer, so addToTimer schedules nothing.
        if (getConsumeTimeoutInSec() > 0) {
            if (timer == null) {
                timer = new HashedWheelTimer();
                pushConsumer.setTimer(timer);
            }
        }

        String timeoutStrategy = consumerProperties.getProperty("ctg.mq.timeoutStrategy");
        if (timeoutStrategy != null) {
            // valueOf throws IllegalArgumentException for a name that is not a constant of this
            // enum. Each known constant maps to the RocketMQ constant of the same name, and any
            // other constant falls to ALARM_AND_RETRY.
            setTimeoutStrategy(MQMessageTimeoutStrategy.valueOf(timeoutStrategy));
            // 设置到背后的rocketmq的consumer
            switch (getTimeoutStrategy()) {
                case ALARM:
                    pushConsumer.setTimeoutStrategy(com.alibaba.rocketmq.client.consumer.MQMessageTimeoutStrategy.ALARM);
                    break;
                case ALARM_AND_RETRY:
                    pushConsumer.setTimeoutStrategy(com.alibaba.rocketmq.client.consumer.MQMessageTimeoutStrategy.ALARM_AND_RETRY);
                    break;
                case ALARM_AND_SKIP:
                    pushConsumer.setTimeoutStrategy(com.alibaba.rocketmq.client.consumer.MQMessageTimeoutStrategy.ALARM_AND_SKIP);
                    break;
                default:
                    pushConsumer.setTimeoutStrategy(com.alibaba.rocketmq.client.consumer.MQMessageTimeoutStrategy.ALARM_AND_RETRY);
                    break;
            }
        }

        // The default is computed even when the key is present, because it is an argument to
        // getProperty. It depends on the group set above, since getConsumerGroup reads the push
        // consumer while the pull consumer is not running.
        String instanceName =
                consumerProperties.getProperty("instanceName", generateInstanceName());
        if (instanceName != null) {
            pullConsumer.setInstanceName(instanceName);
            pushConsumer.setInstanceName(instanceName);
        }
        // The value must name a MessageModel constant such as CLUSTERING or BROADCASTING; any
        // other text makes valueOf throw out of the constructor.
        String clusterConsume = consumerProperties.getProperty("clusterConsume");
        if (clusterConsume != null) {
            pullConsumer.setMessageModel(MessageModel.valueOf(clusterConsume));
            pushConsumer.setMessageModel(MessageModel.valueOf(clusterConsume));
        }
        String consumerFromWhereConfig =
                consumerProperties.getProperty("consumeFromWhere");
        // An unknown name makes valueOf throw IllegalArgumentException out of the constructor. A
        // valid name is applied to both consumers and kept in the consumeFromWhere field.
        if (consumerFromWhereConfig != null && ConsumeFromWhere.valueOf(consumerFromWhereConfig) != null) {
            pullConsumer.setConsumeFromWhere(
                    ConsumeFromWhere.valueOf(consumerFromWhereConfig));
            pushConsumer.setConsumeFromWhere(
                    ConsumeFromWhere.valueOf(consumerFromWhereConfig));
            this.consumeFromWhere = ConsumeFromWhere.valueOf(consumerFromWhereConfig);
        }

        // Applied even when the key is absent, in which case both consumers receive null.
        pullConsumer.setNamesrvAddr(consumerProperties.getProperty("namesrvAddr"));
        pushConsumer.setNamesrvAddr(consumerProperties.getProperty("namesrvAddr"));

        // These credentials are what startPullConsumer and startPushConsumer pass to namesrvAuth
        // after starting.
        String authID = consumerProperties.getProperty("authId");
        if (authID != null) {
            pullConsumer.setAuthID(authID);
            pushConsumer.setAuthID(authID);
        }

        String authPwd = consumerProperties.getProperty("authPwd");
        if (authPwd != null) {
            pullConsumer.setAuthPWD(authPwd);
            pushConsumer.setAuthPWD(authPwd);
        }

        // Push-only: the largest number of messages handed to a listener in one consumeMessage
        // call.
        String consumeMessageBatchMaxSize =
                consumerProperties.getProperty("consumeMessageBatchMaxSize");
        if (consumeMessageBatchMaxSize != null) {
            pushConsumer.setConsumeMessageBatchMaxSize(Integer
                    .parseInt(consumeMessageBatchMaxSize));
        }

        String clientCallbackExecutorThreads =
                consumerProperties.getProperty("clientCallbackExecutorThreads");
        if (clientCallbackExecutorThreads != null) {
            pullConsumer.setClientCallbackExecutorThreads(Integer
                    .parseInt(clientCallbackExecutorThreads));
            pushConsumer.setClientCallbackExecutorThreads(Integer
                    .parseInt(clientCallbackExecutorThreads));
        }

        String clientWorkerThreads =
                consumerProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null) {
            pullConsumer.setClientWorkerThreads(Integer
                    .parseInt(clientWorkerThreads));
            pushConsumer.setClientWorkerThreads(Integer
                    .parseInt(clientWorkerThreads));
        }

        // An alarm failure is only printed. Construction continues, and setMQAlarm is skipped for
        // that instance.
        try {
            // 初始化报警
            initAlarm(consumerProperties);
            // 传给rocketmq作异常发送
            pushConsumer.setMQAlarm(getAlarm());
        } catch (MQException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int connect() throws MQException {
        if (logger.isDebugEnabled()) {
            logger.debug("pushConsumer消费者配置是：" + pushConsumer);
            logger.debug("pullConsumer消费者配置是：" + pullConsumer);
        }
        return 0;
    }

    @Override
    public void close() throws MQException {
        // Stopping the wheel timer first discards pending per-message timeout tasks before the
        // consumers they act on are shut down.
        if (timer != null) {
            timer.stop();
        }

        // startedPush and startedPull stay true after shutdown, so later listen or pull calls skip
        // the start step and use the stopped consumers.
        if (pushConsumer != null) {
            pushConsumer.shutdown();
        }

        if (pullConsumer != null) {
            pullConsumer.shutdown();
        }

    }

    /**
     * 该方法不支持重复listener
     */
    @Deprecated
    @Override
    public int listenTopic(String topic, Listener listener) throws MQException {
        List<String> topics = new ArrayList<String>();
        topics.add(topic);
        return listenTopics(topics, listener);
    }

    /**
     * 该方法不支持重复listener
     */
    @Deprecated
    @Override
    public int listenTopics(List<String> topics, Listener listener)
            throws MQException {
        // A listener that is not a ConsumerTopicListener fails here with ClassCastException. All
        // listed topics feed this one listener, and registering replaces whichever listener the
        // push consumer held before, including the dispatcher used by listenTopic(String, String,
        // ConsumerTopicListener).
        final ConsumerTopicListener mqListener =
                (ConsumerTopicListener) listener;

        try {
            for (String topic : topics) {
                pushConsumer.subscribe(topic, "*");
            }

            pushConsumer
                    .registerMessageListener(new MessageListenerConcurrently() {

                        @Override
                        public ConsumeConcurrentlyStatus consumeMessage(
                                List<MessageExt> msgs,
                                ConsumeConcurrentlyContext context) {
                            // Only CONSUME_SUCCESS and RECONSUME_LATER are translated. Any other
                            // status reaches the trailing return null.
                            ConsumerTopicStatus status =
                                    mqListener.onMessage(MessageUtils
                                            .convertMsgs(msgs));

                            switch (status) {
                                case CONSUME_SUCCESS:
                                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                                case RECONSUME_LATER:
                                    return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                            }
                            return null;
                        }
                    });
            // The push consumer starts only on the first call. Later calls just add subscriptions
            // to the running consumer.
            startPushConsumer(true);
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        }

        return 0;
    }

    @Override
    public int unListenTopic(String topic) throws MQException {
        // Only the push subscription is dropped. Any subscribeTopic entry remains, so the
        // dispatcher's map and the topic/queue exclusivity check are unchanged.
        pushConsumer.unsubscribe(topic);
        return 0;
    }

    /**
     * 该方法不支持重复listener
     */
    @Deprecated
    @Override
    public int listenQueues(List<String> queues, Listener listener)
            throws MQException {
        // A listener that is not a ConsumerQueueListener fails here with ClassCastException.
        // Registering an orderly listener replaces any concurrent listener registered earlier on
        // the same push consumer.
        final ConsumerQueueListener mqListener =
                (ConsumerQueueListener) listener;

        try {
            for (String topic : queues) {
                pushConsumer.subscribe(topic, "*");
            }

            pushConsumer
                    .registerMessageListener(new MessageListenerOrderly() {

                        @Override
                        public ConsumeOrderlyStatus consumeMessage(
                                List<MessageExt> msgs,
                                ConsumeOrderlyContext context) {
                            // Only SUCCESS and SUSPEND_CURRENT_QUEUE_A_MOMENT are translated. Any
                            // other status reaches the trailing return null.
                            ConsumerQueueStatus status =
                                    mqListener.onMessage(MessageUtils
                                            .convertMsgs(msgs));

                            switch (status) {
                                case SUCCESS:
                                    return ConsumeOrderlyStatus.SUCCESS;
                                case SUSPEND_CURRENT_QUEUE_A_MOMENT:
                                    return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                            }
                            return null;
                        }
                    });
            startPushConsumer(true);
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        }

        return 0;
    }

    /**
     * 该方法不支持重复listener
     */
    @Deprecated
    @Override
    public int listenQueue(String queue, Listener listener) throws MQException {
        List<String> queues = new ArrayList<String>();
        queues.add(queue);
        return listenQueues(queues, listener);
    }

    @Override
    public int unListenQueue(String queue) throws MQException {
        // As with unListenTopic, this does not remove the subscribeQueue entry.
        pushConsumer.unsubscribe(queue);
        return 0;
    }

    @Override
    public List<MQResult> consumeMessagesByQueue(String queueName,
                                                 String subExpression, int num, int timeout)
            throws MQException {
        // Queue variant: sync offset update and balanced queue selection, with isOrder true.
        // Process queues first created here are therefore ordered, and ackMessages refuses them.
        return consumeMessagesByTopicImpl(queueName, subExpression, num,
                timeout, true, true, true);
    }

    @Override
    public List<MQResult> consumeMessagesByTopic(String topic,
                                                 String subExpression, int num, int timeout)
            throws MQException {
        // Topic variant: same as the queue variant but unordered, so its results may be
        // batch-acked.
        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout,
                true, true, false);
    }

    @Deprecated
    @Override
    public MQResult consumeMessageByQueue(String queue,
                                          int timeout) throws MQException {
        // Wraps the one-message pull and returns null instead of an empty list when nothing was
        // found.
        List<MQResult> MQList = consumeMessagesByQueue(queue, 1, timeout);
        if (MQList.size() > 0) {
            return MQList.get(0);
        }
        return null;
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByQueue(String queue, int num,
                                                 int timeout) throws MQException {
        // Defaults syncUpdateOffset to false; the call then goes through the five-argument queue
        // overload, which passes balance false and isOrder true.
        return consumeMessagesByQueue(queue, num, timeout, false);
    }

    @Deprecated
    @Override
    public MQResult consumeMessageByTopic(String topic,
                                          int timeout) throws MQException {
        List<MQResult> MQList = consumeMessagesByTopic(topic, 1, timeout);
        if (MQList.size() > 0) {
            return MQList.get(0);
        }
        return null;
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByTopic(String topic, int num,
                                                 int timeout) throws MQException {
        // Defaults syncUpdateOffset to false. The call then reaches the four-argument overload
        // below, which uses balanced selection.
        return consumeMessagesByTopic(topic, num, timeout, false);
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByQueue(String queue, int num,
                                                 int timeout, boolean syncUpdateOffset) throws MQException {
        return consumeMessagesByQueue(queue, null, num, timeout,
                syncUpdateOffset);
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByTopic(String topic, int num,
                                                 int timeout, boolean syncUpdateOffset) throws MQException {
        // Despite the name, this goes through balanced queue selection with no filter expression.
        return consumeMessagesByTopicImpl(topic, null, num, timeout,
                syncUpdateOffset, true, false);
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByTopicInBalance(String topic,
                                                          int num, int timeout, boolean syncUpdateOffset) throws MQException {
        return consumeMessagesByTopicImpl(topic, null, num, timeout,
                syncUpdateOffset, true, false);
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByTopicInBalance(String topic,
                                                          String subExpression, int num, int timeout,
                                                          boolean syncUpdateOffset) throws MQException {
        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout,
                syncUpdateOffset, true, false);
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByTopic(String topic,
                                                 String subExpression, int num, int timeout,
                                                 boolean syncUpdateOffset) throws MQException {
        // balance false: every queue of the topic is read, whatever the other members of the group
        // hold.
        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout,
                syncUpdateOffset, false, false);
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByQueue(String queueName,
                                                 String subExpression, int num, int timeout,
                                                 boolean syncUpdateOffset) throws MQException {
        // Non-balanced and ordered.
        return consumeMessagesByTopicImpl(queueName, subExpression, num,
                timeout, syncUpdateOffset, false, true);
    }

    @Deprecated
    @Override
    public List<MQResult> consumeMessagesByTopicOrderly(String topic,
                                                        String subExpression, int num, int timeout,
                                                        boolean syncUpdateOffset, boolean orderLy) throws MQException {
        // The orderLy flag becomes isOrder, and queues are read without rebalancing.
        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout,
                syncUpdateOffset, false, orderLy);
    }

    private List<MQResult> consumeMessagesByTopicImpl(String topic,
                                                      String subExpression, int maxNum, int timeout,
                                                      boolean syncUpdateOffset, boolean balance, boolean isOrder)
            throws MQException {
        // Checked before the consumer starts, so a bad timeout or count never triggers startup.
        if (timeout < MQConstants.CONSUME_MESSAGE_MIN_TIMEOUT_MS || timeout > MQConstants.CONSUME_MESSAGE_MAX_TIMEOUT_MS) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "超时时间范围为1s-30s");
        }

        if (maxNum <= 0) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "maxNum <= 0");
        }

        // Taken before startup, so startup and rebalancing time count against the caller's
        // timeout.
        long startTime = System.currentTimeMillis();
        List<MQResult> resultList = new ArrayList<MQResult>();
        // 校验auth
        try {
            startPullConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer启动失败", e);
            throw new MQException(e.getResponseCode(), e.getErrorMessage());
        }

        // Requests above the cap are clipped, not rejected.
        if (maxNum > MQConstants.PULL_MESSAGE_MAX_NUM) {
            maxNum = MQConstants.PULL_MESSAGE_MAX_NUM;
            logger.warn("本次最大只能拉取32条数据！");
        }

        Set<MessageQueue> mqs = null;

        // Balanced mode runs the setup below only on this topic's first call. Synchronizing on the
        // rebalance object means concurrent first calls register the subscription, heartbeat and
        // rebalance once.
        if (balance) {
            synchronized (pullConsumer.getDefaultMQPullConsumerImpl()
                    .getRebalanceImpl()) {
                if (!pullConsumer
                        .getDefaultMQPullConsumerImpl()
                        .getRebalanceImpl().getSubscriptionInner()
                        .containsKey(topic)) {

                    try {
                        // The subscription always uses "*". The caller's subExpression is not used
                        // here and is applied later, per pull, by MQProcessQueue.pullMessage.
                        SubscriptionData subscriptionData =
                                FilterAPI.buildSubscriptionData(
                                        pullConsumer.getConsumerGroup(), topic, "*");
                        pullConsumer
                                .getDefaultMQPullConsumerImpl()
                                .getRebalanceImpl().getSubscriptionInner()
                                .putIfAbsent(topic, subscriptionData);

                    } catch (Exception e) {
                        // Any failure while building the subscription is reported under this fixed
                        // code.
                        throw new MQException(23, "subString split error", e);
                    }

                    // 获取topic路由
                    MQClientManager
                            .getInstance()
                            .getAndCreateMQClientInstance(pullConsumer)
                            .updateTopicRouteInfoFromNameServer(topic);

                    // The heartbeat registers this client under its group on every broker. Each
                    // group member must be known there before rebalancing can share the queues
                    // among them.
                    try {
                        // 注册到broker
                        MQClientManager
                                .getInstance()
                                .getAndCreateMQClientInstance(pullConsumer)
                                .sendHeartbeatToAllBrokerWithLockWithException();
                    } catch (RemotingException e) {
                        throw new MQException(MQExceptionCode.REMOTING_ERROR, "Fail to register client for: "
                                + e.getMessage(), e);
                    } catch (MQBrokerException e) {
                        throw new MQException(e.getResponseCode(),
                                "Fail to register client for: "
                                        + e.getErrorMessage(), e);
                    } catch (InterruptedException e) {
                        throw new MQException(
                                MQExceptionCode.INTERRUPTED,
                                "Fail to register client for: " + e.getMessage(),
                                e);
                    } catch (MQClientException e) {
                        throw new MQException(e.getResponseCode(),
                                "Fail to register client for: " + e.getMessage(),
                                e);
                    }

                    // After this, fetchMessageQueuesInBalance returns only this client's share of
                    // the topic's queues.
                    pullConsumer.getDefaultMQPullConsumerImpl()
                            .getRebalanceImpl().doRebalance();
                }
            }

            try {
                mqs = pullConsumer.fetchMessageQueuesInBalance(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(),
                        e);
            }
        } else {
            try {
                // Non-balanced mode takes every queue the name server reports for the topic.
                mqs = pullConsumer.fetchSubscribeMessageQueues(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(),
                        e);
            }
        }

        if (mqs == null || mqs.isEmpty()) {
            throw new MQException(MQExceptionCode.FAIL_TO_FETCH_MESSAGE_QUEUE, "no message queue of topic: " + topic);
        }
        // Sorting gives every call the same queue order, so the rotating start index actually
        // spreads calls across queues.
        List<MessageQueue> sortedMqs = new ArrayList<MessageQueue>();
        for (MessageQueue mq : mqs) {
            sortedMqs.add(mq);
        }
        Collections.sort(sortedMqs);

        MQException exception = null;

        // Worked example with 4 sorted queues and initIndex 5: the visit order is 5%4=1, then 2,
        // 3, 0. After the counter wraps negative, say to -3, the remainder is -3 and Math.abs
        // turns it into index 3, which is always within range.
        int initIndex = curMessageQueueIndex.getAndIncrement();
        // 遍历MQ
        for (int i = 0; i < sortedMqs.size(); i++) {
            // The timeout check runs only before moving to the next queue. Each pullMessage call
            // still receives the full timeout, not what remains of it.
            long pullTime = System.currentTimeMillis() - startTime;
            if (pullTime > timeout) {
                if (exception == null) {
                    // PULL_TIMEOUT is recorded only if no earlier pull had already failed.
                    exception = new MQException(MQExceptionCode.PULL_TIMEOUT, "");
                }

                logger.warn("pull message timeout cost [" + pullTime + "]");
                break;
            }
            // Each queue is visited at most once per call, whatever its position in the rotation.
            MessageQueue curMq = sortedMqs.get(Math.abs((initIndex + i)
                    % sortedMqs.size()));
            MQProcessQueue curPq = getAndCreateProcessQueue(curMq, isOrder,
                    syncUpdateOffset);
            if (curPq != null) {
                // Asks only for what is still missing. For example, with maxNum 10 and 6 already
                // gathered, this queue is asked for 4.
                int curNum = maxNum - resultList.size();
                try {
                    resultList.addAll(curPq.pullMessage(
                            subExpression, timeout, curNum));
                } catch (MQException e) {
                    // A failing queue does not stop the loop. The last error is kept and thrown
                    // only if nothing at all was gathered.
                    exception = e;
                }

                if (resultList.size() >= maxNum) {
                    break;
                }
            }
        }

        if (resultList.isEmpty()) {
            if (exception != null) {
                throw exception;
            } else {
                // An empty topic is not an error: the caller receives an empty list and nothing is
                // scheduled on the timer.
                logger.warn("目前主题[ " + topic + " ]没有消息");
            }
        } else {
            if (resultList.size() < maxNum) {
                logger.warn("目前主题[ " + topic + " ]只有" + resultList.size() + "条消息");
            }

            // 设置超时监听
            addToTimer(resultList);
        }

        return resultList;
    }

    private MQProcessQueue getAndCreateProcessQueue(MessageQueue curMq,
                                                    boolean isOrder, boolean syncUpdateOffset) {
        if (curMq == null) {
            return null;
        }
        MQProcessQueue pq = processQueueMap.get(curMq);
        if (pq == null) {
            processQueuelock.lock();

            // The second lookup under the lock stops two racing threads from each creating and
            // storing their own process queue for the same MessageQueue.
            pq = processQueueMap.get(curMq);
            if (pq == null) {
                pq = new MQProcessQueue(this, curMq, isOrder, syncUpdateOffset);
                processQueueMap.put(curMq, pq);
            }

            processQueuelock.unlock();
        }

        return pq;
    }

    /**
     * Never creates an entry. It returns null for a queue this instance has not pulled from, which
     * ackMessage reports as not in processing.
     */
    private MQProcessQueue getProcessQueue(MessageQueue curMq) {
        if (curMq == null) {
            return null;
        }

        return processQueueMap.get(curMq);
    }

    @Override
    public void listenTopic(String topic, String subExpression,
                            ConsumerTopicListener topicListener) throws MQException {
        // Unlike the deprecated listenTopics, several topics can each have their own listener
        // here. One dispatcher reads the shared map, so re-registering a fresh dispatcher on each
        // call routes the same way.
        if (topic == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic is null");
        }

        if (topicListener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }

        // The push consumer dispatches through one listener kind, so topics and queues do not mix.
        if (!subscribeQueue.isEmpty()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "consumer already listens to queues");
        }

        try {
            // Calling this again with an existing topic replaces that topic's listener in the map.
            subscribeTopic.put(topic, topicListener);
            pushConsumer.subscribe(topic, subExpression);
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getMessage(), e);
        }

        // The registered dispatcher must be the concurrent kind, which is why queue listeners
        // cannot be mixed in.
        pushConsumer.registerMessageListener(new ConsumerTopicListenerImpl());
        try {
            startPushConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer启动失败", e);
            // Start failures reach the caller as MQAckException.
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }
    }

    @Override
    public void listenQueue(String queue, String subExpression,
                            ConsumerQueueListener queueListener) throws MQException {
        if (queue == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "queue is null");
        }

        if (queueListener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }

        if (!subscribeTopic.isEmpty()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "consumer already listens to topics");
        }

        try {
            // Calling this again with an existing queue replaces that queue's listener in the map.
            subscribeQueue.put(queue, queueListener);
            pushConsumer.subscribe(queue, subExpression);
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getMessage(), e);
        }

        // The registered dispatcher must be the orderly kind, which is why topic listeners cannot
        // be mixed in.
        pushConsumer
                .registerMessageListener(new ConsumerQueueListenerImpl());

        try {
            startPushConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer启动失败", e);
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }
    }

    /**
     * Orderly dispatcher for listenQueue. It picks the listener from the first message's source
     * name and assumes the whole batch comes from that one source.
     */
    class ConsumerQueueListenerImpl implements MessageListenerOrderly {

        @Override
        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs,
                                                   ConsumeOrderlyContext context) {
            List<MQResult> listResult = MessageUtils.convertMsgs(msgs);
            if (listResult.size() > 0) {
                ConsumerQueueListener queueListener = subscribeQueue
                        .get(listResult.get(0).getMessage()
                                .getSourceName());

                // Messages redelivered through the group's "%RETRY%" topic carry that retry topic
                // as their source name. The RETRY_TOPIC property on the first raw message holds
                // the original name, which is the key the listener was stored under.
                if (queueListener == null
                        && listResult.get(0).getMessage().getSourceName()
                        .startsWith("%RETRY%")) {
                    String topic =
                            msgs.get(0).getProperties()
                                    .get("RETRY_TOPIC");
                    queueListener = subscribeQueue.get(topic);
                }

                // With no matching listener, the batch is reported as consumed, so an orphaned
                // message is dropped instead of holding up its ordered queue.
                if (queueListener == null) {
                    logger.error("消息对应的监听器不存在, msgs [" + msgs + "]");
                    return ConsumeOrderlyStatus.SUCCESS;
                }

                ConsumerQueueStatus queueStatus = queueListener
                        .onMessage(listResult);
                if (queueStatus != null) {
                    switch (queueStatus) {
                        case SUCCESS:
                            return ConsumeOrderlyStatus.SUCCESS;
                        case SUSPEND_CURRENT_QUEUE_A_MOMENT:
                            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                        default:
                            break;
                    }
                }
            }

            // An empty batch, or a null or unmapped status, suspends the queue so the batch is
            // delivered again.
            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        }
    }

    /**
     * Concurrent dispatcher for listenTopic. It uses the same lookup rules as the queue
     * dispatcher, including the retry-topic fallback.
     */
    class ConsumerTopicListenerImpl implements MessageListenerConcurrently {

        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                                                        ConsumeConcurrentlyContext context) {
            List<MQResult> listResult = MessageUtils.convertMsgs(msgs);
            if (listResult.size() > 0) {
                ConsumerTopicListener topicListener = subscribeTopic
                        .get(listResult.get(0)
                                .getMessage().getSourceName());
                if (topicListener == null
                        && listResult.get(0).getMessage().getSourceName()
                        .startsWith("%RETRY%")) {
                    String topic =
                            msgs.get(0).getProperties()
                                    .get("RETRY_TOPIC");

                    topicListener = subscribeTopic.get(topic);
                }

                // With no matching listener, the batch is acknowledged, so RocketMQ does not keep
                // redelivering it.
                if (topicListener == null) {
                    logger.error("消息对应的监听器不存在, msgs [" + msgs + "]");
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }

                ConsumerTopicStatus topicStatus = topicListener
                        .onMessage(listResult);

                if (topicStatus != null) {
                    switch (topicStatus) {
                        case CONSUME_SUCCESS:
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        case RECONSUME_LATER:
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        default:
                            break;
                    }
                }
            }

            // An empty batch, or a null or unmapped status, asks RocketMQ to redeliver later.
            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
    }

    /**
     * 启动pullConsumer
     *
     * @throws MQClientException
     */
    protected void startPullConsumer(boolean showLogger) throws MQClientException {
        // Double-checked start: the unlocked read keeps every later call cheap, and the second
        // read under the lock lets only one thread do the start.
        if (!startedPull.get()) {
            lock.lock();

            try {
                if (!startedPull.get()) {
                    // Skips start() if the consumer is already RUNNING, for example when it was
                    // started outside this class through getPullConsumer.
                    if (pullConsumer.getDefaultMQPullConsumerImpl()
                            .getServiceState() != ServiceState.RUNNING) {
                        pullConsumer.start();
                    }
                    // Runs on every first start. If auth throws, startedPull stays false, so the
                    // next call retries both the state check and auth.
                    pullConsumer.getDefaultMQPullConsumerImpl()
                            .getmQClientFactory().getMQClientAPIImpl()
                            .namesrvAuth(pullConsumer.getAuthID(), pullConsumer.getAuthPWD());

                    // Both start methods hand their consumer's client factory to
                    // setMqClientInstance, each right after its own startup.
                    setMqClientInstance(pullConsumer.getDefaultMQPullConsumerImpl()
                            .getmQClientFactory());
                    startedPull.set(true);

                    if (showLogger) {
                        logger.info("消费者启动成功");
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * 启动pushConsumer
     *
     * @throws MQClientException
     */
    protected void startPushConsumer(boolean showLogger) throws MQClientException {
        // Same double-checked pattern as startPullConsumer, under the same shared lock.
        if (!startedPush.get()) {
            lock.lock();

            try {
                if (!startedPush.get()) {
                    if (pushConsumer.getDefaultMQPushConsumerImpl()
                            .getServiceState() != ServiceState.RUNNING) {
                        pushConsumer.start();
                    }

                    pushConsumer
                            .getDefaultMQPushConsumerImpl()
                            .getmQClientFactory()
                            .getMQClientAPIImpl()
                            .namesrvAuth(pushConsumer.getAuthID(),
                                    pushConsumer.getAuthPWD());

                    setMqClientInstance(pushConsumer.getDefaultMQPushConsumerImpl()
                            .getmQClientFactory());
                    startedPush.set(true);

                    if (showLogger) {
                        logger.info("消费者启动成功");
                    }
                }
            } finally {
                lock.unlock();
            }
        }
    }

    @Override
    public void sendMessageBack(MQMessageExt mqMsg) throws MQAckException {
        // 校验auth
        try {
            // Sending back uses the pull consumer, so it is started and authenticated first.
            startPullConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer启动失败", e);
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }

        try {
            // The full message is fetched again by ID because the caller's wrapper lacks the
            // broker-side fields needed to send it back. Delay level 0 with no broker name leaves
            // the broker and the retry delay to RocketMQ.
            MessageExt msg = pullConsumer.viewMessage(mqMsg.getMessageID());
            pullConsumer.sendMessageBack(msg, 0, null);
        } catch (RemotingException e) {
            e.printStackTrace();
            throw new MQAckException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
        } catch (MQClientException e) {
            e.printStackTrace();
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage(),
                    e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        } catch (MQBrokerException e) {
            e.printStackTrace();
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage(),
                    e);
        }
    }

    @Override
    public List<MQResult> consumeSendBackMessage(int num) throws MQException {
        // Pulls from the group's retry topic, where sendMessageBack delivers messages. It uses a
        // fixed 3000 ms timeout, synchronous offset updates and balanced selection.
        return consumeMessagesByTopicImpl(
                "%RETRY%" + pullConsumer.getConsumerGroup(), null,
                num, 3000, true, true, false);
    }

    @Override
    public void ackMessages(List<MQResult> mqResults, ConsumeStatus status)
            throws MQException {
        // A null list is an error, but an empty list is a quiet no-op.
        if (mqResults == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "mqResults is null");
        }

        if (mqResults.isEmpty()) {
            return;
        }

        // The first pass only checks. One ordered message anywhere in the list rejects the whole
        // list before any message is acked.
        for (MQResult result : mqResults) {
            MessageQueue mq = new MessageQueue(result.getMessage().getSourceName(), result.getMessage().getBrokerName(), result.getMessage().getQueueId());
            // 校验是否是顺序消息
            MQProcessQueue pq = getProcessQueue(mq);
            if (pq != null && pq.isOrder()) {
                throw new MQException(MQExceptionCode.BATCH_ACK_ORDER_MSG_NOT_ALLOWED, "Can not batch ack order Messages, please use ackMessage(MQResult, ConsumeStatus)");
            }
        }
        // 逐个确认
        for (MQResult result : mqResults) {
            ackMessage(result, status);
        }
    }

    @Override
    public void ackMessage(MQResult mqResult) throws MQAckException {
        // Shorthand for acking a single message as CONSUME_SUCCESS.
        ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS);
    }

    @Override
    public void ackMessage(MQResult mqResult, ConsumeStatus status)
            throws MQAckException {
        // 校验auth
        try {
            // Starts the pull consumer before the argument checks, so even an invalid call can
            // trigger startup.
            startPullConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer启动失败", e);
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }

        if (mqResult == null) {
            throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage mqResult is null");
        }

        if (mqResult.getMessage() == null) {
            throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage mqResult.getMessage() is null");
        }

        // The key is rebuilt from the message's topic, broker and queue id. It must equal the
        // MessageQueue used when the message was pulled, otherwise no process queue is found.
        MessageQueue mq = new MessageQueue(mqResult.getMessage().getSourceName(), mqResult.getMessage().getBrokerName(), mqResult.getMessage().getQueueId());
        MQProcessQueue pq = getProcessQueue(mq);
        if (pq == null) {
            throw new MQAckException(MQExceptionCode.MESSAGE_QUEUE_NOT_IN_PROCESSING, "队列[" + mq + "]没有在处理，请检查消息");
        }
        // Timer tasks exist only when a consume timeout is set. Cancelling first stops the timeout
        // task from acting on a message that is about to be acknowledged.
        if (getConsumeTimeoutInSec() > 0) {
            // 在设定超时时间的情况下，尝试取消定时任务
            try {
                Timeout to = pq.getTimeout(mqResult);
                if (to != null && !to.isCancelled()) {
                    to.cancel();
                    pq.cancelTimeout(mqResult);
                }
            } catch (Exception e) {
                // A failed cancellation is only logged and the ack still goes ahead.
                logger.warn("Fail to cancel timeout when ack message: " + mqResult.getMessage());
            }
        }
        pq.ackMessage(mqResult, status);
    }

    private void addToTimer(List<MQResult> resultList) {
        // Local copies give every task in this call the same timer and delay.
        final Timer timer = this.timer;
        final long consumeTimeoutInSec = getConsumeTimeoutInSec();
        Timeout timeout = null;

        // Nothing is scheduled unless the timeout is positive and the timer was created during
        // configuration.
        if (getConsumeTimeoutInSec() > 0 && timer != null && !resultList.isEmpty()) {
            for (MQResult r : resultList) {
                List<MQResult> oneList = new ArrayList<MQResult>();
                oneList.add(r);
                // Each message gets its own task over a one-element list, so acking one message
                // cancels only its own task. The calling thread is captured when the task is
                // created.
                TimerTask task = new com.privevik.mq.api.V1.impl.ConsumeMessageTimerTask(this, oneList, Thread.currentThread());
                // For example, with consumeTimeoutInSec 30 the task fires 30 seconds after the
                // pull unless ackMessage cancels it first.
                timeout = timer.newTimeout(task, consumeTimeoutInSec, TimeUnit.SECONDS);
                MessageQueue mq = new MessageQueue(r.getMessage().getSourceName(), r.getMessage().getBrokerName(), r.getMessage().getQueueId());

                MQProcessQueue pq = getProcessQueue(mq);
                if (pq != null) {
                    // Recording the Timeout on the process queue is what lets ackMessage find and
                    // cancel it.
                    pq.recordTimeout(r, timeout);
                }
            }
        }
    }

    /*******配置部分*******/

    private String generateInstanceName() {
        // Builds group|local address|pid|thread id|random UUID. The UUID makes every generated
        // name distinct, even for two consumers built on one thread, so each object gets its own
        // RocketMQ client instance.
        StringBuffer sb = new StringBuffer();
        sb.append(getConsumerGroup());
        sb.append("|").append(RemotingUtil.getLocalAddress());
        sb.append("|").append(UtilAll.getPid());
        sb.append("|").append(Thread.currentThread().getId());
        sb.append("|").append(UUID.randomUUID().toString());
        return sb.toString();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    public boolean isClusterConsume() {
        // Reads only the pull consumer. setClusterConsume and setConsumerConfig always set both
        // consumers alike.
        return pullConsumer.getMessageModel() == MessageModel.CLUSTERING;
    }

    public void setClusterConsume(boolean clusterConsume) {
        if (clusterConsume) {
            pushConsumer.setMessageModel(MessageModel.CLUSTERING);
            pullConsumer.setMessageModel(MessageModel.CLUSTERING);
        } else {
            pushConsumer.setMessageModel(MessageModel.BROADCASTING);
            pullConsumer.setMessageModel(MessageModel.BROADCASTING);
        }
    }

    public Long getConsumeTimeoutInSec() {
        // The value lives on the push consumer. Setting it after construction does not create the
        // timer that addToTimer needs.
        return pushConsumer.getConsumeTimeoutInSec();
    }

    public void setConsumeTimeoutInSec(long consumeTimeoutInSec) {
        pushConsumer.setConsumeTimeoutInSec(consumeTimeoutInSec);
    }

    public MQMessageTimeoutStrategy getTimeoutStrategy() {
        return timeoutStrategy;
    }

    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        // Changes only this field. The push consumer's strategy is set only in setConsumerConfig.
        this.timeoutStrategy = timeoutStrategy;
    }

    public int getConsumeThreadMax() {
        return pushConsumer.getConsumeThreadMax();
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        pushConsumer.setConsumeThreadMax(consumeThreadMax);
    }

    public int getConsumeThreadMin() {
        return pushConsumer.getConsumeThreadMin();
    }

    public void setConsumeThreadMin(int consumeThreadMin) {
        pushConsumer.setConsumeThreadMin(consumeThreadMin);
    }

    public DefaultMQPullConsumer getPullConsumer() {
        return pullConsumer;
    }

    public void setPullConsumer(DefaultMQPullConsumer pullConsumer) {
        // Swaps the reference only: no configuration is copied, and startedPull is not reset, so a
        // replacement set after startup is never started here.
        this.pullConsumer = pullConsumer;
    }

    public long getMaxNumNotAck() {
        return maxNumNotAck;
    }

    public void setMaxNumNotAck(long maxNumNotAck) {
        this.maxNumNotAck = maxNumNotAck;
    }

    public long getMaxSpanNotAck() {
        return maxSpanNotAck;
    }

    public void setMaxSpanNotAck(long maxSpanNotAck) {
        this.maxSpanNotAck = maxSpanNotAck;
    }

    public String getConsumerGroup() {
        // The pull consumer is read once it is running, otherwise the push consumer. The setters
        // keep both consumers equal, so either gives the same group.
        if (pullConsumer.getDefaultMQPullConsumerImpl()
                .getServiceState() == ServiceState.RUNNING) {
            return pullConsumer.getConsumerGroup();
        } else {
            return pushConsumer.getConsumerGroup();
        }
    }

    public void setConsumerGroup(String consumerGroup) {
        pushConsumer.setConsumerGroup(consumerGroup);
        pullConsumer.setConsumerGroup(consumerGroup);
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return consumeFromWhere;
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        // Changes only this field. The consumers keep the value set during configuration.
        this.consumeFromWhere = consumeFromWhere;
    }

    public String getAuthID() {
        return pushConsumer.getAuthID();
    }

    public void setAuthID(String authID) {
        pushConsumer.setAuthID(authID);
        pullConsumer.setAuthID(authID);
    }

    public String getAuthPWD() {
        return pushConsumer.getAuthPWD();
    }

    public void setAuthPWD(String authPWD) {
        pushConsumer.setAuthPWD(authPWD);
        pullConsumer.setAuthPWD(authPWD);
    }

    public void setNameSrvAddr(String nameSrv) {
        pullConsumer.setNamesrvAddr(nameSrv);
        pushConsumer.setNamesrvAddr(nameSrv);
    }

    public String getNameSrvAddr() {
        if (pullConsumer.getDefaultMQPullConsumerImpl()
                .getServiceState() == ServiceState.RUNNING) {
            return pullConsumer.getNamesrvAddr();
        } else {
            return pushConsumer.getNamesrvAddr();
        }
    }

    public String getInstanceName() {
        if (pullConsumer.getDefaultMQPullConsumerImpl()
                .getServiceState() == ServiceState.RUNNING) {
            return pullConsumer.getInstanceName();
        } else {
            return pushConsumer.getInstanceName();
        }
    }

    public void setInstanceName(String instanceName) {
        pullConsumer.setInstanceName(instanceName);
        pushConsumer.setInstanceName(instanceName);
    }

    public Integer getPullThresholdForQueue() {
        // Like its setter below, this applies only to the push consumer.
        return pushConsumer.getPullThresholdForQueue();
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        pushConsumer.setPullThresholdForQueue(pullThresholdForQueue);
    }
}
