/*
 * Wraps a lightweight message-queue pull client behind a simpler API: constructors turn their
 * arguments into Properties, and init maps those onto a new LightMQPullConsumer. connect starts
 * the client, authenticates with the name server and, when a consume timeout is configured,
 * creates a timer for per-message timeouts. Each consumeMessages call validates limits, gets this
 * consumer's sorted share of queues (subscribing on the topic's first use), and pulls from them in
 * turn through a shared cursor. Every returned message gets a scheduled timeout task kept in
 * timeoutMap; acknowledging a message cancels its task, and close cancels all of them before
 * shutting the client down.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.consumer.PullResult;
import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.MQClientManager;
import com.alibaba.rocketmq.client.impl.consumer.RebalanceImpl;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.filter.FilterAPI;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.alibaba.rocketmq.common.protocol.heartbeat.SubscriptionData;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.exception.RemotingTimeoutException;
import com.privevik.mq.api.IMQBDBPullConsumer;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.consumer.LightMQPullConsumer;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pull consumer whose whole configuration lives in the wrapped client; its getters and setters
 * only forward to it.
 */
public class MQPullConsumerImpl extends MQAbstractConsumer implements IMQBDBPullConsumer {
    public final static Logger logger = LoggerFactory.getLogger("CtgMQClient");

    /**
     * Built once in init; every accessor, pull and ack in this class goes through it.
     */
    private LightMQPullConsumer lightMQPullConsumer;
    protected Lock lock = new ReentrantLock();
    /**
     * Round-robin cursor shared by all calls and threads; it only grows, and consumeMessages
     * reduces it modulo the queue count, so each call starts on a different queue.
     */
    protected AtomicLong currMessageQueueIndex = new AtomicLong(0);
    /**
     * Maps message ID to its pending consume-timeout task; filled by addToTimerMgr, emptied by
     * acks and by clearTimerMgr. A second message with the same ID replaces the earlier entry.
     */
    private final ConcurrentHashMap<String, Timeout> timeoutMap = new ConcurrentHashMap<String, Timeout>();

    /**
     * All nulls, so setConsumerConfig falls back to the group "defaultConsumerGroupName" and an
     * instance name generated from that group.
     */
    public MQPullConsumerImpl() {
        this(null, null, null);
    }

    public MQPullConsumerImpl(String groupName) {
        this(null, groupName, null);
    }

    public MQPullConsumerImpl(String namesrvAddr, String groupName) {
        this(namesrvAddr, groupName, null);
    }

    /**
     * Only non-null arguments are stored because Properties, as a Hashtable, throws
     * NullPointerException on a null value.
     */
    public MQPullConsumerImpl(String namesrvAddr, String groupName, String instanceName) {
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

    public MQPullConsumerImpl(Properties consumerProperties) {
        init(consumerProperties);
    }

    /**
     * A null Properties is replaced by an empty one, so every setting then takes its default.
     */
    private void init(Properties consumerProperties) {
        if (consumerProperties == null) {
            consumerProperties = new Properties();
        }
        this.lightMQPullConsumer = new LightMQPullConsumer();
        this.setConsumerConfig(this.lightMQPullConsumer, consumerProperties);
    }

    /**
     * {@inheritDoc}
     *
     * @throws MQException when the config is invalid or the client fails to start.
     */
    @Override
    public int connect() throws MQException {
        // Validated before start so a client with an empty instance name or group is never
        // started.
        checkConfig(lightMQPullConsumer);
        if (logger.isDebugEnabled()) {
            logger.debug("消费者配置是：" + lightMQPullConsumer);
        }
        try {
            // start runs first; the client factory reached through the started client is then used
            // for name-server authentication and stored as the client instance.
            lightMQPullConsumer.start();
            lightMQPullConsumer
                    .getDefaultMQPullConsumerImpl()
                    .getmQClientFactory()
                    .getMQClientAPIImpl()
                    .namesrvAuth(lightMQPullConsumer.getAuthID(), lightMQPullConsumer.getAuthPWD());
            setMqClientInstance(lightMQPullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory());
            // A timer is only made when a positive consume timeout is set and none exists, so a
            // later connect reuses the existing timer.
            if (lightMQPullConsumer.getConsumeTimeoutInSec() > 0 && null == this.getTimer()) {
                this.setTimer(new HashedWheelTimer());
            }
            // The async ack service starts only after every earlier step succeeded.
            asyncAckMessageService.start();
            logger.info("pullConsumer启动成功");
            return 0;
        } catch (MQClientException e) {
            logger.error("pullConsumer启动失败", e);
            // The partly started client is shut down before rethrowing, and the broker's response
            // code is kept in the MQException.
            lightMQPullConsumer.shutdown();
            throw new MQException(e.getResponseCode(), "pullConsumer启动失败," + e.getMessage(), e);
        }
    }

    /**
     * Both checks throw code 802; with the defaults from setConsumerConfig they fail only if a
     * setter later cleared the value.
     */
    private void checkConfig(LightMQPullConsumer consumer) throws MQException {
        if (MixUtil.isNullOrEmpty(consumer.getInstanceName())) {
            throw new MQException(802, "instance name is null or empty.");
        }

        if (MixUtil.isNullOrEmpty(consumer.getConsumerGroup())) {
            throw new MQException(802, "consumer group is null or empty.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws MQException {
        // Pending timeout tasks are cancelled and the timer closed before the client goes down.
        clearTimerMgr();
        if (lightMQPullConsumer != null) {
            lightMQPullConsumer.shutdown();
        }
        asyncAckMessageService.shutdown();
    }

    /**
     * {@inheritDoc}
     *
     * @throws MQException when pull message by queue error
     */
    @Override
    public List<MQResult> consumeMessagesByQueue(String queueName, String subExpression, int maxNum,
                                                 int pullTimeoutInMillisecond) throws MQException {
        // Orderly consumers must pull by queue; this path passes isOrder as true to every pull.
        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT,
                    "该消费者设置了无序消费模式，不可以使用consumeMessagesByQueue接口，请使用consumeMessagesByTopic接口");
        }
        return consumeMessages(queueName, subExpression, maxNum, pullTimeoutInMillisecond, true);
    }

    /**
     * {@inheritDoc}
     *
     * @throws MQException when pull message by queue error
     */
    @Override
    public List<MQResult> consumeMessagesByQueue(String queueName, int maxNum) throws MQException {
        // Uses no subscription expression and a 10000 ms pull budget.
        return consumeMessagesByQueue(queueName, null, maxNum, 10000);
    }

    /**
     * {@inheritDoc}
     *
     * @throws MQException when pull message by topic error
     */
    @Override
    public List<MQResult> consumeMessagesByTopic(String topic, String subExpression, int maxNum,
                                                 int pullTimeoutInMillisecond) throws MQException {
        // Non-orderly consumers must pull by topic; isOrder is passed as false.
        if (isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT,
                    "该消费者设置了有序消费模式，不可以使用consumeMessagesByTopic接口，请使用consumeMessagesByQueue接口");
        }
        return consumeMessages(topic, subExpression, maxNum, pullTimeoutInMillisecond, false);
    }

    /**
     * {@inheritDoc}
     *
     * @throws MQException when pull message by topic error
     */
    @Override
    public List<MQResult> consumeMessagesByTopic(String topic, int maxNum) throws MQException {
        // Same defaults as the by-queue shortcut: no expression and 10000 ms.
        return consumeMessagesByTopic(topic, null, maxNum, 10000);
    }

    /**
     * Loops over at most one pass of the queues, stopping early when maxNum is reached, the time
     * budget is spent, or, in orderly mode, once any queue has returned messages, so an orderly
     * batch comes from one queue.
     */
    private List<MQResult> consumeMessages(String topic, String subExpression, int maxNum, int pullTimeout,
                                           boolean isOrder) throws MQException {
        // The budget is checked against the bounds in MQConstants before any network work.
        if (pullTimeout < MQConstants.CONSUME_MESSAGE_MIN_TIMEOUT_MS || pullTimeout > MQConstants.CONSUME_MESSAGE_MAX_TIMEOUT_MS) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "超时时间范围为1000ms-30000ms");
        }
        if (maxNum <= 0) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "maxNum <= 0");
        }
        // Too large a maxNum is clamped to the cap with a warning rather than rejected.
        if (maxNum > MQConstants.PULL_MESSAGE_MAX_NUM) {
            maxNum = MQConstants.PULL_MESSAGE_MAX_NUM;
            logger.warn("本次最大只能拉取32条数据！");
        }
        // balance is always true here, so only queues assigned to this consumer by rebalancing are
        // used.
        List<MessageQueue> sortedMqs = fetchTopicMessageQueues(topic, subExpression, true);

        List<MQResult> resultList = new ArrayList<MQResult>();

        // Keeps the latest failure; it is thrown only if no queue returned any message.
        MQException exception = null;
        long startTime = System.currentTimeMillis();
        for (int i = 0; i < sortedMqs.size(); i++) {
            if (maxNum - resultList.size() <= 0) {
                break;
            }
            // Elapsed time is measured from the start of the whole call, so every pull gets only
            // what remains of the budget.
            long pullCostTime = System.currentTimeMillis() - startTime;
            if (pullCostTime > pullTimeout) {
                if (null == exception) {
                    exception = new MQException(MQExceptionCode.PULL_TIMEOUT,
                            "pull message timeout, get message num " + resultList.size());
                }
                logger.warn("pull message timeout cost [" + pullCostTime + "]");
                break;
            }
            //当拉取到消息并且是有序消费时，只拉一个队列中的数据
            if (isConsumeOrderly() && resultList.size() > 0) {
                break;
            }

            // Example: with 3 queues and the cursor at 4, this call visits indexes 1, 2, 0 in that
            // order, and the next call starts from the cursor's new value.
            int mqIndex = (int) (currMessageQueueIndex.getAndIncrement() % sortedMqs.size());
            MessageQueue curMq = sortedMqs.get(mqIndex);
            try {
                // Asks for what is still missing within the time left: maxNum 10 with 4 already
                // held and 300 ms spent of 3000 requests 6 messages with a 2700 ms timeout.
                List<MQResult> curResultList = pullMessage(curMq, subExpression, maxNum - resultList.size(),
                        pullTimeout - pullCostTime, isOrder);
                resultList.addAll(curResultList);
            } catch (MQException e) {
                exception = e;
            }
        }

        // Messages win over errors: a partly successful call returns what it got and drops the
        // stored exception, including a pull timeout.
        if (resultList.isEmpty()) {
            if (null != exception) {
                throw exception;
            } else {
                if (logger.isDebugEnabled()) {
                    logger.debug("目前主题[ " + topic + " ]没有消息");
                }
            }
        } else {
            if (resultList.size() < maxNum) {
                if (logger.isDebugEnabled()) {
                    logger.debug("目前主题[ " + topic + " ]只有" + resultList.size() + "条消息");
                }
            }
            // Each returned message gets its consume timer only after the whole batch is
            // collected.
            addToTimerMgr(resultList);
        }
        return resultList;
    }

    /**
     * With balance, returns this consumer's assigned queues; without it, all subscribed queues of
     * the topic; either way sorted, and an error when none exist.
     */
    private List<MessageQueue> fetchTopicMessageQueues(String topic, String subExpression, boolean balance)
            throws MQException {
        Set<MessageQueue> mqs = null;
        if (balance) {
            RebalanceImpl rebalanceImpl = lightMQPullConsumer.getDefaultMQPullConsumerImpl().getRebalanceImpl();
            // Locking the rebalance object makes concurrent first calls for one topic subscribe it
            // only once.
            synchronized (rebalanceImpl) {
                // Only a topic's first use subscribes it, registers a queue listener, refreshes
                // its route, sends a heartbeat to the brokers and rebalances; later calls go
                // straight to the fetch.
                if (!rebalanceImpl.getSubscriptionInner().containsKey(topic)) {
                    try {
                        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(
                                lightMQPullConsumer.getConsumerGroup(), topic, subExpression);
                        rebalanceImpl.getSubscriptionInner().putIfAbsent(topic, subscriptionData);
                        lightMQPullConsumer.registerMessageQueueListener(topic, null);

                    } catch (Exception e) {
                        // Any failure while building the subscription or registering the listener
                        // becomes code 23.
                        throw new MQException(23, "subString split error", e);
                    }

                    MQClientManager.getInstance().getAndCreateMQClientInstance(lightMQPullConsumer)
                            .updateTopicRouteInfoFromNameServer(topic);
                    try {
                        MQClientManager.getInstance().getAndCreateMQClientInstance(lightMQPullConsumer)
                                .sendHeartbeatToAllBrokerWithLockWithException();
                    } catch (RemotingException e) {
                        throw new MQException(MQExceptionCode.REMOTING_ERROR, "Fail to register client for: " + e.getMessage(), e);
                    } catch (MQBrokerException e) {
                        throw new MQException(e.getResponseCode(), "Fail to register client for: " + e.getErrorMessage(), e);
                    } catch (InterruptedException e) {
                        throw new MQException(MQExceptionCode.INTERRUPTED, "Fail to register client for: " + e.getMessage(), e);
                    } catch (MQClientException e) {
                        throw new MQException(e.getResponseCode(), "Fail to register client for: " + e.getMessage(), e);
                    }
                    // Rebalancing now makes the fetch below see this consumer's assignment for the
                    // new topic.
                    rebalanceImpl.doRebalance();
                }
            }

            try {
                mqs = lightMQPullConsumer.fetchMessageQueuesInBalance(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }

        } else {
            try {
                mqs = lightMQPullConsumer.fetchSubscribeMessageQueues(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }
        }

        // A null or empty set both mean no queue and raise FAIL_TO_FETCH_MESSAGE_QUEUE.
        if (mqs == null || mqs.isEmpty()) {
            throw new MQException(MQExceptionCode.FAIL_TO_FETCH_MESSAGE_QUEUE, "no message queue of topic: " + topic);
        }

        List<MessageQueue> sortedMqs = new ArrayList<MessageQueue>();
        for (MessageQueue mq : mqs) {
            sortedMqs.add(mq);
        }
        // Sorting into MessageQueue's natural order keeps list indexes stable between calls, which
        // the round-robin cursor relies on.
        Collections.sort(sortedMqs);
        return sortedMqs;
    }

    /**
     * Pulls once from one queue; only a FOUND status adds results, and every other status returns
     * an empty list. Client, broker, remoting and interrupt failures are each rethrown as
     * MQException with a matching code.
     */
    private List<MQResult> pullMessage(MessageQueue mq, String subExpression, int maxNum, long timeout, boolean isOrder)
            throws MQException {
        List<MQResult> resultPull = new ArrayList<MQResult>();
        try {
            PullResult result;
            try {
                result = lightMQPullConsumer.pullV2(mq, subExpression, maxNum, timeout, isOrder);
                switch (result.getPullStatus()) {
                    case FOUND:
                        List<MQMessageExt> currentExtResult;
                        if (logger.isDebugEnabled()) {
                            logger.debug("接收到的消息集合" + result);
                        }
                        // A FOUND result with a null list adds nothing.
                        if (result.getMsgFoundList() != null) {
                            currentExtResult = MessageUtils.convertToMQExtList(result.getMsgFoundList(), mq);
                            for (MQMessageExt m : currentExtResult) {
                                resultPull.add(new MQResult(m));
                            }
                        }
                        break;
                    case NO_MATCHED_MSG:
                        if (logger.isInfoEnabled()) {
                            logger.info("没有匹配的消息");
                        }
                        break;
                    case OFFSET_ILLEGAL:
                        logger.error("偏移量非法的消息");
                        break;
                    default:
                        break;
                }
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            } catch (RemotingException e) {
                // A remoting timeout maps to PULL_TIMEOUT so callers can tell it from other
                // remoting errors.
                if (e instanceof RemotingTimeoutException) {
                    throw new MQException(MQExceptionCode.PULL_TIMEOUT, e.getMessage(), e);
                } else {
                    throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
                }
            } catch (MQBrokerException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            } catch (InterruptedException e) {
                throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
            }
        } catch (Throwable e) {
            throw e;
        }
        return resultPull;
    }

    /**
     * Does nothing unless timeouts are on; otherwise schedules one ConsumeMessageTimerTask per
     * message after consumeTimeoutInSec seconds, handing it the pulling thread, and records it by
     * message ID.
     */
    private void addToTimerMgr(List<MQResult> resultList) {
        if (!isSetTimeout()) {
            return;
        }
        if (resultList.isEmpty()) {
            return;
        }

        long consumeTimeoutInSec = lightMQPullConsumer.getConsumeTimeoutInSec();
        Timeout timeout = null;
        for (MQResult mqResult : resultList) {
            TimerTask task = new ConsumeMessageTimerTask(this, mqResult, Thread.currentThread());
            timeout = this.getTimer().newTimeout(task, consumeTimeoutInSec, TimeUnit.SECONDS);
            timeoutMap.put(mqResult.getMessage().getMessageID(), timeout);
        }
    }

    /**
     * Cancels and forgets the task for one message; an unknown ID or an already cancelled task
     * leaves the map unchanged.
     */
    private void removeFromTimerMgr(String msgId) {
        if (!this.isSetTimeout()) {
            return;
        }
        Timeout to = timeoutMap.get(msgId);
        if (to != null && !to.isCancelled()) {
            to.cancel();
            this.timeoutMap.remove(msgId);
        }
    }

    /**
     * Cancels every pending task, empties the map and closes the timer; skipped entirely when
     * timeouts are off.
     */
    private void clearTimerMgr() {
        if (!this.isSetTimeout()) {
            return;
        }
        for (Timeout to : this.timeoutMap.values()) {
            if (to != null && !to.isCancelled()) {
                to.cancel();
            }
        }
        this.timeoutMap.clear();
        this.closeTimer();
    }

    @Override
    protected ServiceState getServiceState() {
        // Reports the state of the wrapped client's internal consumer.
        return lightMQPullConsumer.getDefaultMQPullConsumerImpl().getServiceState();
    }

    /**
     * The timer is cancelled before acking so the timeout task does not act on an acknowledged
     * message; a failure to cancel is only logged and the ack still goes ahead.
     */
    @Override
    protected void ackMessage(MQResult mqResult, ConsumeStatus status, long retryInterval, boolean isOrder)
            throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        try {
            removeFromTimerMgr(mqResult.getMessage().getMessageID());
        } catch (Exception e) {
            logger.warn("Fail to cancel timeout when ack message: " + mqResult.getMessage());
        }
        this.lightMQPullConsumer.ackMessage(mqResult, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
    }

    /**
     * Same order as ackMessage, but keyed only by message ID.
     */
    @Override
    protected void ackMessageWithId(String msgID, ConsumeStatus status, long retryInterval, boolean isOrder)
            throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        try {
            removeFromTimerMgr(msgID);
        } catch (Exception e) {
            logger.warn("Fail to cancel timeout when ack message: " + msgID);
        }
        this.lightMQPullConsumer.ackMessageWithId(msgID, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
    }

    /**
     * 判断消息超时功能是否打开
     */
    protected boolean isSetTimeout() {
        // Both conditions are needed: a positive timeout alone is not enough unless connect also
        // created the timer.
        return lightMQPullConsumer.getConsumeTimeoutInSec() > 0 && this.getTimer() != null;
    }

    /**
     * Reads each known key from the Properties; absent keys keep the client's defaults except
     * group, instance name and consumeOrderly, which get fixed fallbacks.
     */
    void setConsumerConfig(LightMQPullConsumer consumer, Properties clientProperties) {
        consumer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        consumer.setConsumerGroup(clientProperties.getProperty("consumerGroupName", "defaultConsumerGroupName"));
        this.setConsumeOrderly(Boolean.parseBoolean(clientProperties.getProperty("consumeOrderly", "false")));
        // The fallback instance name is generated from the group set just above, so the group must
        // be applied first.
        consumer.setInstanceName(clientProperties.getProperty("instanceName", this.generateInstaneName(consumer.getConsumerGroup())));
        consumer.setLightClientVersion(true);
        // Thread counts are parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of the constructor.
        String clientCallbackExecutorThreads = clientProperties.getProperty("clientCallbackExecutorThreads");
        if (clientCallbackExecutorThreads != null) {
            consumer.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
        }
        String clientWorkerThreads = clientProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null) {
            consumer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }
        String clusterConsume = clientProperties.getProperty("clusterConsume");
        if (clusterConsume != null) {
            // The value must match a MessageModel constant name exactly, otherwise valueOf throws
            // IllegalArgumentException.
            consumer.setMessageModel(MessageModel.valueOf(clusterConsume));
        }
        String consumerFromWhereConfig = clientProperties.getProperty("consumeFromWhere");
        if (consumerFromWhereConfig != null) {
            // As with clusterConsume, an unknown name throws IllegalArgumentException rather than
            // being skipped.
            if (ConsumeFromWhere.valueOf(consumerFromWhereConfig) != null) {
                consumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumerFromWhereConfig));
            }
        }
        final String consumeTimeoutInSec = clientProperties.getProperty("ctg.mq.consumeTimeoutInSec");
        if (consumeTimeoutInSec != null) {
            // A positive value here, set before connect, is what makes connect create the timeout
            // timer.
            consumer.setConsumeTimeoutInSec(Integer.parseInt(consumeTimeoutInSec));
        }
        final String authID = clientProperties.getProperty("authId");
        if (authID != null) {
            consumer.setAuthID(authID);
        }
        final String authPwd = clientProperties.getProperty("authPwd");
        if (authPwd != null) {
            consumer.setAuthPWD(authPwd);
        }
        try {
            // An MQException from alarm setup is printed and construction continues.
            initAlarm(clientProperties);
        } catch (MQException e) {
            e.printStackTrace();
        }
    }

    public long getConsumeTimeoutInSec() {
        return lightMQPullConsumer.getConsumeTimeoutInSec();
    }

    /**
     * Raising the timeout after connect does not create a timer, so timeouts stay off until the
     * next connect.
     */
    public void setConsumeTimeoutInSec(long consumeTimeoutInSec) {
        lightMQPullConsumer.setConsumeTimeoutInSec(consumeTimeoutInSec);
    }

    public MQMessageTimeoutStrategy getTimeoutStrategy() {
        return lightMQPullConsumer.getTimeoutStrategy();
    }

    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        lightMQPullConsumer.setTimeoutStrategy(timeoutStrategy);
    }

    public String getAuthID() {
        return lightMQPullConsumer.getAuthID();
    }

    public void setAuthID(String authID) {
        lightMQPullConsumer.setAuthID(authID);
    }

    public String getAuthPWD() {
        return lightMQPullConsumer.getAuthPWD();
    }

    public void setAuthPWD(String authPWD) {
        lightMQPullConsumer.setAuthPWD(authPWD);
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return lightMQPullConsumer.getConsumeFromWhere();
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        lightMQPullConsumer.setConsumeFromWhere(consumeFromWhere);
    }

    public void setNameSrvAddr(String nameSrv) {
        lightMQPullConsumer.setNamesrvAddr(nameSrv);
    }

    public String getNameSrvAddr() {
        return lightMQPullConsumer.getNamesrvAddr();
    }

    public String getInstanceName() {
        return lightMQPullConsumer.getInstanceName();
    }

    /**
     * Setting a null or empty name makes the next connect fail in checkConfig.
     */
    public void setInstanceName(String instanceName) {
        lightMQPullConsumer.setInstanceName(instanceName);
    }

    public String getConsumerGroup() {
        return lightMQPullConsumer.getConsumerGroup();
    }

    /**
     * Setting a null or empty group makes the next connect fail in checkConfig.
     */
    public void setConsumerGroup(String consumerGroup) {
        lightMQPullConsumer.setConsumerGroup(consumerGroup);
    }
}
