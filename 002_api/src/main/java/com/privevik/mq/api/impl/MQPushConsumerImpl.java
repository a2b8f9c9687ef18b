/*
 * Wraps a LightMQPushConsumer and exposes it through the push-consumer interface. Every
 * constructor turns its arguments into Properties, and init copies them into a fresh client
 * through setConsumerConfig, where defaults fill gaps. connect() checks the config, registers an
 * orderly or concurrent listener adapter chosen by consumeOrderly, starts the client,
 * authenticates with the name server and starts the async ack service. The listen methods record
 * each listener by topic or queue name and subscribe the client; queue methods work only in
 * orderly mode and topic methods only in concurrent mode. Acks go to the client, followed by any
 * registered after-hooks.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.hook.ConsumeMessageContext;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.consumer.ConsumeFromWhere;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.heartbeat.MessageModel;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.privevik.mq.api.IMQBDBPushConsumer;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.consumer.LightMQPushConsumer;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;
import com.privevik.mq.api.listener.ConsumeListener;

import io.netty.util.HashedWheelTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MQ push consumer 实现类， 按照接口传入参数，调用相关方法。
 */
public class MQPushConsumerImpl extends MQAbstractConsumer implements IMQBDBPushConsumer {
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
    protected LightMQPushConsumer pushConsumer;           // mq客户端实现
    protected Lock lock = new ReentrantLock();
    /**
     * Listener per topic name, filled by listenTopic/listenTopics; a second put for the same topic
     * replaces the earlier listener.
     */
    protected final ConcurrentHashMap<String, ConsumeListener> subscribeTopic = new ConcurrentHashMap<String, ConsumeListener>();
    /**
     * Listener per queue name, filled by listenQueue/listenQueues under the same
     * replace-on-duplicate rule.
     */
    protected final ConcurrentHashMap<String, ConsumeListener> subscribeQueue = new ConcurrentHashMap<String, ConsumeListener>();

    public MQPushConsumerImpl() {
        this(null, null, null);
    }

    public MQPushConsumerImpl(String groupName) {
        this(null, groupName, null);
    }

    public MQPushConsumerImpl(String namesrvAddr, String groupName) {
        this(namesrvAddr, groupName, null);
    }

    /**
     * Only non-null arguments become properties, so setConsumerConfig applies its defaults to the
     * rest. For example, a null groupName gives the group "defaultConsumerGroupName", and the
     * instance name is then generated from that group.
     */
    public MQPushConsumerImpl(String namesrvAddr, String groupName, String instanceName) {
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

    /**
     * 设置默认 consumer
     *
     * @param consumerProperties consumer配置
     */
    public MQPushConsumerImpl(Properties consumerProperties) {
        init(consumerProperties);
    }

    /**
     * A null Properties is treated as empty, so every default applies. Each call builds a new
     * client, replacing any earlier one.
     */
    private void init(Properties consumerProperties) {
        if (consumerProperties == null) {
            consumerProperties = new Properties();
        }
        pushConsumer = new LightMQPushConsumer();
        setConsumerConfig(pushConsumer, consumerProperties);
    }

    /**
     * Returns 0 on success. The listener adapter is picked here from consumeOrderly, which was
     * fixed when the properties were read. On MQClientException the client is shut down and the
     * error is rethrown as an MQException with the client's response code.
     */
    public int connect() throws MQException {
        if (logger.isDebugEnabled()) {
            logger.debug("消费者配置是：" + pushConsumer);
        }
        checkConfig(pushConsumer);
        if (isConsumeOrderly()) {
            pushConsumer.registerMessageListener(new MessageListenerOrderlyV2Impl(this));
        } else {
            pushConsumer.registerMessageListener(new MessageListenerConcurrentlyV2Impl(this));
        }
        try {
            pushConsumer.start();
            // Authentication runs after start(), once the client factory behind the consumer
            // exists. It uses the authId/authPwd values from the properties or the setters.
            pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getMQClientAPIImpl().namesrvAuth(pushConsumer.getAuthID(), pushConsumer.getAuthPWD());
            setMqClientInstance(pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory());
            // A timer is created only when a consume timeout above zero is configured and no timer
            // exists yet. With a timeout of 0 no timer is made.
            if ((pushConsumer.getConsumeTimeoutInSec() > 0) && (null == getTimer())) {
                setTimer(new HashedWheelTimer());
            }
            asyncAckMessageService.start();
            logger.info("pushConsumer启动成功");
            return 0;
        } catch (MQClientException e) {
            logger.error("pushConsumer启动失败", e);
            pushConsumer.shutdown();
            throw new MQException(e.getResponseCode(), "pushConsumer启动失败, " + e.getMessage(), e);
        }
    }

    /**
     * Fails with code 802. The group always has a default from setConsumerConfig, but
     * setInstanceName("") after construction would make this check fail.
     */
    private void checkConfig(LightMQPushConsumer consumer) throws MQException {
        if (MixUtil.isNullOrEmpty(consumer.getInstanceName())) {
            throw new MQException(802, "instance name is null or empty.");
        }
        if (MixUtil.isNullOrEmpty(consumer.getConsumerGroup())) {
            throw new MQException(802, "consumer group is null or empty.");
        }
    }

    /**
     * Closes the timer first, then shuts down the client, then stops the async ack service.
     */
    public void close() throws MQException {
        closeTimer();
        if (pushConsumer != null) {
            pushConsumer.shutdown();
        }
        asyncAckMessageService.shutdown();
    }

    /**
     * The listener is stored before subscribing. If subscribe throws, the map entry stays while
     * the client has no subscription. subExpression is passed through unchecked.
     */
    public void listenQueue(String queue, String subExpression, final ConsumeListener listener) throws MQException {
        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "该消费者设置了无序消费模式，不可以使用listenQueue接口，请使用listenTopic接口");
        }
        if (queue == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "queue is null");
        }
        if (listener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }
        try {
            subscribeQueue.put(queue, listener);
            pushConsumer.subscribe(queue, subExpression);
        } catch (MQClientException e) {
            logger.error("subscribe queue" + queue + " exception", e);
            throw new MQException(e.getResponseCode(), e.getMessage(), e);
        }
    }

    /**
     * Queues are processed in list order. A client failure stops the loop, so earlier queues stay
     * subscribed. A null element makes ConcurrentHashMap.put throw NullPointerException instead of
     * MQException.
     */
    public void listenQueues(List<String> queues, String subExpression, final ConsumeListener listener) throws MQException {
        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "该消费者设置了无序消费模式，不可以使用listenQueues接口，请使用listenTopics接口");
        }
        if (queues == null || queues.isEmpty()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "queues is null or empty");
        }
        if (listener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }
        for (String queue : queues) {
            try {
                subscribeQueue.put(queue, listener);
                pushConsumer.subscribe(queue, subExpression);
            } catch (MQClientException e) {
                logger.error("subscribe queue" + queue + " exception", e);
                throw new MQException(e.getResponseCode(), e.getMessage(), e);
            }
        }
    }

    /**
     * Unsubscribes only on the client and always returns 0. There is no null check on queue, and
     * the subscribeQueue entry is left in place.
     */
    public int unListenQueue(String queue) throws MQException {
        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "该消费者设置了无序消费模式，不可以使用unListenQueue接口，请使用unListenTopic接口");
        }
        pushConsumer.unsubscribe(queue);
        return 0;
    }

    /**
     * Mirror of listenQueue for concurrent mode. It stores the listener, then subscribes, with the
     * same leftover entry if subscribe fails.
     */
    public void listenTopic(String topic, String subExpression, final ConsumeListener listener) throws MQException {
        if (isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "该消费者设置了有序消费模式，不可以使用listenTopic接口，请使用listenQueue接口");
        }
        if (topic == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic is null");
        }
        if (listener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }
        try {
            subscribeTopic.put(topic, listener);
            pushConsumer.subscribe(topic, subExpression);
        } catch (MQClientException e) {
            logger.error("subscribe topic" + topic + " exception", e);
            throw new MQException(e.getResponseCode(), e.getMessage(), e);
        }
    }

    /**
     * Stops at the first failing topic, and earlier topics stay subscribed. A null element throws
     * NullPointerException from the map.
     */
    public void listenTopics(List<String> topics, String subExpression, final ConsumeListener listener) throws MQException {
        if (isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "该消费者设置了有序消费模式，不可以使用listenTopics接口，请使用listenQueues接口");
        }
        if (topics == null || topics.isEmpty()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topics is null or empty");
        }
        if (listener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }
        for (String topic : topics) {
            try {
                subscribeTopic.put(topic, listener);
                pushConsumer.subscribe(topic, subExpression);
            } catch (MQClientException e) {
                logger.error("subscribe topic" + topic + " exception", e);
                throw new MQException(e.getResponseCode(), e.getMessage(), e);
            }
        }
    }

    /**
     * Only unsubscribes on the client; the subscribeTopic entry remains. Always returns 0.
     */
    public int unListenTopic(String topicName) throws MQException {
        if (isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "该消费者设置了有序消费模式，不可以使用unListenTopic接口，请使用unListenQueue接口");
        }
        pushConsumer.unsubscribe(topicName);
        return 0;
    }

    public int getBatchSize() {
        return pushConsumer.getConsumeMessageBatchMaxSize();
    }

    /**
     * Changes only the consume batch size. The pull batch size copied from it in orderly mode by
     * setConsumerConfig is not updated here.
     */
    public void setBatchSize(int batchSize) {
        pushConsumer.setConsumeMessageBatchMaxSize(batchSize);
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

    /**
     * Runs only when the client has hooks registered. It builds a context for this single message,
     * taking the broker name from the MQResult's message and the topic and queue id from its
     * converted MessageExt. success is true only for CONSUME_SUCCESS, in orderly and concurrent
     * mode alike.
     */
    private void executeHookAfter(MQResult mqResult, ConsumeStatus status, boolean isOrder) {
        if (pushConsumer.getDefaultMQPushConsumerImpl().hasHook()) {
            MessageExt msg = MessageUtils.convertToExt(mqResult.getMessage());
            List<MessageExt> msgs = new ArrayList<MessageExt>();
            msgs.add(msg);
            MessageQueue mq = new MessageQueue();
            mq.setBrokerName(mqResult.getMessage().getBrokerName());
            mq.setTopic(msg.getTopic());
            mq.setQueueId(msg.getQueueId());

            ConsumeMessageContext consumeMessageContext = new ConsumeMessageContext();
            consumeMessageContext.setConsumerGroup(pushConsumer.getConsumerGroup());
            consumeMessageContext.setMq(mq);
            consumeMessageContext.setMsgList(msgs);
            consumeMessageContext.setStatus(status.toString());

            if (isOrder) {
                consumeMessageContext.setSuccess(ConsumeStatus.CONSUME_SUCCESS == status);
            } else {
                consumeMessageContext.setSuccess(ConsumeStatus.CONSUME_SUCCESS == status);
            }

            pushConsumer.getDefaultMQPushConsumerImpl().executeHookAfter(
                    consumeMessageContext);
        }
    }

    @Override
    protected ServiceState getServiceState() {
        return pushConsumer.getDefaultMQPushConsumerImpl().getServiceState();
    }

    /**
     * Acks through the client with the fixed MQCONSUMER_ACK_MESSAGE_TIMEOUT, then fires the
     * after-hooks. If the ack throws, the hooks are skipped.
     */
    @Override
    protected void ackMessage(MQResult mqResult, ConsumeStatus status, long retryInterval, boolean isOrder) throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        pushConsumer.ackMessage(mqResult, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
        executeHookAfter(mqResult, status, isOrder);
    }

    /**
     * With only an ID there is no message to build a hook context from, so no after-hook runs.
     */
    @Override
    protected void ackMessageWithId(String msgID, ConsumeStatus status, long retryInterval, boolean isOrder) throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        pushConsumer.ackMessageWithId(msgID, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
    }

    /**
     * set consumer config from properties
     *
     * @param consumer         mq consumer
     * @param clientProperties mq client properties
     */
    void setConsumerConfig(LightMQPushConsumer consumer, Properties clientProperties) {
        // namesrvAddr has no default and stays null when absent.
        consumer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        consumer.setConsumerGroup(clientProperties.getProperty("consumerGroupName",
                "defaultConsumerGroupName"));
        // Boolean.parseBoolean treats anything other than "true" (any case) as false. This flag
        // later decides the listener type and which listen methods are allowed.
        setConsumeOrderly(Boolean.parseBoolean(clientProperties.getProperty("consumeOrderly",
                "false")));
        // Must follow the group setting above, because the default instance name is generated from
        // consumer.getConsumerGroup().
        consumer.setInstanceName(clientProperties.getProperty("instanceName", generateInstaneName(consumer.getConsumerGroup())));
        consumer.setLightClientVersion(true);
        String clientCallbackExecutorThreads = clientProperties.getProperty(
                "clientCallbackExecutorThreads");
        if (clientCallbackExecutorThreads != null) {
            // Integer.parseInt throws NumberFormatException on a non-numeric value, and that
            // propagates out of the constructor. The same holds for every numeric property below.
            consumer.setClientCallbackExecutorThreads(Integer.parseInt(
                    clientCallbackExecutorThreads));
        }
        String clientWorkerThreads = clientProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null) {
            consumer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }
        // Uses broadcasting unless isClusterConsume() is true, in which case it uses clustering.
        if (!isClusterConsume()) {
            consumer.setMessageModel(MessageModel.BROADCASTING);
        } else {
            consumer.setMessageModel(MessageModel.CLUSTERING);
        }
        String consumerFromWhereConfig = clientProperties.getProperty("consumeFromWhere");
        // ConsumeFromWhere.valueOf throws IllegalArgumentException for a name that is not one of
        // its constants, so an unknown value aborts configuration.
        if ((consumerFromWhereConfig != null) && (ConsumeFromWhere.valueOf(
                consumerFromWhereConfig) != null)) {
            consumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumerFromWhereConfig));
        }
        String consumeThreadMin = clientProperties.getProperty("consumeThreadMin");
        if (consumeThreadMin != null) {
            consumer.setConsumeThreadMin(Integer.parseInt(consumeThreadMin));
        }

        String consumeThreadMax = clientProperties.getProperty("consumeThreadMax");
        if (consumeThreadMax != null) {
            consumer.setConsumeThreadMax(Integer.parseInt(consumeThreadMax));
        }
        String pushThresholdForQueue = clientProperties.getProperty("pushThresholdForQueue");
        if (pushThresholdForQueue != null) {
            // The property "pushThresholdForQueue" feeds the client's pull threshold per queue.
            consumer.setPullThresholdForQueue(Integer.parseInt(pushThresholdForQueue));
        }
        String cacheMsgTotalSizeThresholdForBroker = clientProperties.getProperty("cacheMsgTotalSizeThresholdForBroker");
        if (cacheMsgTotalSizeThresholdForBroker != null) {
            consumer.setCacheMsgTotalSizeThresholdForBroker(Long.parseLong(cacheMsgTotalSizeThresholdForBroker));
        }
        String consumeMessageBatchMaxSize = clientProperties.getProperty("consumeMessageBatchMaxSize");
        if (consumeMessageBatchMaxSize != null) {
            consumer.setConsumeMessageBatchMaxSize(Integer.parseInt(consumeMessageBatchMaxSize));
        }
        // Runs after the batch-size override above, so orderly mode pulls as many messages as it
        // consumes at once. For example, consumeMessageBatchMaxSize=10 gives a pull batch size of
        // 10.
        if (consumeOrderly) {
            consumer.setPullBatchSize(consumer.getConsumeMessageBatchMaxSize());
        }
        // Passes on a timer only if one already exists in the base class at configuration time.
        if (null != getTimer()) {
            consumer.setTimer(getTimer());
        }
        // Read as "ctg.mq.consumeTimeoutInSec". connect() creates the timer when this value is
        // above zero.
        String consumeTimeoutInSec = clientProperties.getProperty("ctg.mq.consumeTimeoutInSec");

        if (consumeTimeoutInSec != null) {
            consumer.setConsumeTimeoutInSec(Integer.parseInt(consumeTimeoutInSec));
        }
        String timeoutStrategyConfig = clientProperties.getProperty("ctg.mq.timeoutStrategy");
        // An unknown strategy name makes MQMessageTimeoutStrategy.valueOf throw
        // IllegalArgumentException.
        if ((timeoutStrategyConfig != null) && (MQMessageTimeoutStrategy.valueOf(timeoutStrategyConfig) != null)) {
            consumer.setTimeoutStrategy(MQMessageTimeoutStrategy.valueOf(timeoutStrategyConfig));
        }
        String authID = clientProperties.getProperty("authId");
        if (authID != null) {
            consumer.setAuthID(authID);
        }
        String authPwd = clientProperties.getProperty("authPwd");
        if (authPwd != null) {
            consumer.setAuthPWD(authPwd);
        }
        // If alarm setup throws MQException, the stack trace is printed and setMQAlarm is skipped.
        // Construction still completes.
        try {
            initAlarm(clientProperties);
            consumer.setMQAlarm(getAlarm());
        } catch (MQException e) {
            e.printStackTrace();
        }
    }

    public MQMessageTimeoutStrategy getTimeoutStrategy() {
        return pushConsumer.getTimeoutStrategy();
    }

    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        pushConsumer.setTimeoutStrategy(timeoutStrategy);
    }

    public String getAuthID() {
        return pushConsumer.getAuthID();
    }

    public void setAuthID(String authID) {
        pushConsumer.setAuthID(authID);
    }

    public String getAuthPWD() {
        return pushConsumer.getAuthPWD();
    }

    public void setAuthPWD(String authPWD) {
        pushConsumer.setAuthPWD(authPWD);
    }

    public long getConsumeTimeoutInSec() {
        return pushConsumer.getConsumeTimeoutInSec();
    }

    /**
     * Takes effect on timer creation only if set before connect(), which checks it once.
     */
    public void setConsumeTimeoutInSec(long consumeTimeoutInSec) {
        pushConsumer.setConsumeTimeoutInSec(consumeTimeoutInSec);
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return pushConsumer.getConsumeFromWhere();
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        pushConsumer.setConsumeFromWhere(consumeFromWhere);
    }

    public void setNameSrvAddr(String nameSrv) {
        pushConsumer.setNamesrvAddr(nameSrv);
    }

    public String getNameSrvAddr() {
        return pushConsumer.getNamesrvAddr();
    }

    public String getInstanceName() {
        return pushConsumer.getInstanceName();
    }

    /**
     * Setting an empty or null name here makes connect() fail checkConfig with 802.
     */
    public void setInstanceName(String instanceName) {
        pushConsumer.setInstanceName(instanceName);
    }

    public long getCacheMsgTotalSizeThresholdForBroker() {
        return pushConsumer.getCacheMsgTotalSizeThresholdForBroker();
    }

    public void setCacheMsgTotalSizeThresholdForBroker(long cacheMsgTotalSizeThresholdForBroker) {
        pushConsumer.setCacheMsgTotalSizeThresholdForBroker(cacheMsgTotalSizeThresholdForBroker);
    }

    public Integer getPullThresholdForQueue() {
        return pushConsumer.getPullThresholdForQueue();
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        pushConsumer.setPullThresholdForQueue(pullThresholdForQueue);
    }
}
