/*
 * Holds the settings of a light push consumer and forwards its lifecycle, subscription and ack
 * calls to the one LightMQPushConsumerImpl created with it. The impl reads the group, message
 * model, listener, flow-control thresholds, pull batch size and consume-from position from here.
 * The consume services read the thread counts, consume batch size, timeout and shared timer. Acks
 * reuse the light pull consumer's static helpers and then release the message from the local
 * caches, which frees room for further pulls of its queue.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.impl.common.transaction.MQConstants;

import io.netty.util.Timer;

import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.consumer.listener.MessageListener;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * 轻量级push消费者：消息由broker推送（轻量级拉取），broker记录每条消息的消费状态，消费者对每条消息进行确认。
 * The work is done by {@link LightMQPushConsumerImpl}.
 */
public class LightMQPushConsumer extends ClientConfig {

    /**
     * Built with this object, so the impl and its consume services read the current settings
     * instead of copies made at start.
     */
    private final LightMQPushConsumerImpl defaultMQPushConsumerImpl = new LightMQPushConsumerImpl(this);

    private String consumerGroup;

    private MessageModel messageModel = MessageModel.CLUSTERING;

    private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_LAST_OFFSET;

    private MessageListener messageListener;

    /**
     * Becomes the core size of the consume pool. Because that pool's queue is unbounded, this sets
     * how many listener calls run at once, and consumeThreadMax only counts when it is higher.
     */
    private int consumeThreadMin = 20;

    private int consumeThreadMax = 64;

    /**
     * 单个队列缓存（未确认）的消息数阈值，超过则暂停拉取
     */
    private int pullThresholdForQueue = MQConstants.MQPUSHCONSUMER_PULL_THRESHOLD_FOR_QUEUE;

    /**
     * 单个broker缓存（未确认）的消息总大小阈值，超过则暂停拉取该broker的队列
     */
    private long cacheMsgTotalSizeThresholdForBroker = MQConstants.cacheMsgTotalSizeThresholdForBroker;

    /**
     * Number of messages per listener call. Both consume services treat values below 1 as 1.
     */
    private int consumeMessageBatchMaxSize = 1;

    /**
     * Number of messages asked for in each light pull of a queue.
     */
    private int pullBatchSize = 32;

    /**
     * Read per batch by the consume services, so a change applies from the next batch, and values
     * of 0 or less arm no timeouts.
     */
    private long consumeTimeoutInSec = MQConstants.MQ_DEFAULT_CONSUME_TIMEOUT_MS;

    private MQMessageTimeoutStrategy timeoutStrategy = MQConstants.MQ_DEFAULT_CONSUME_TIMEOUT_STRATEGY;

    private boolean lightClientVersion = false;

    /**
     * 消费超时定时器，由各consumer共享
     */
    private Timer timer;

    public void start() throws MQClientException {
        defaultMQPushConsumerImpl.start();
    }

    public void shutdown() {
        defaultMQPushConsumerImpl.shutdown();
    }

    public void subscribe(String topic, String subExpression) throws MQClientException {
        defaultMQPushConsumerImpl.subscribe(topic, subExpression);
    }

    public void unsubscribe(String topic) {
        defaultMQPushConsumerImpl.unsubscribe(topic);
    }

    /**
     * Takes a MessageListenerConcurrentlyV2 or a MessageListenerOrderlyV2; start() picks the
     * consume service from it.
     */
    public void registerMessageListener(MessageListener messageListener) {
        // Read only by start(), so a listener registered after the consumer is running does not
        // replace the consume service already in use.
        this.messageListener = messageListener;
    }

    /**
     * Acks by result and releases the message from its process queue.
     */
    public void ackMessage(MQResult mqResult, ConsumeStatus status, boolean isOrder, long retryIntervalMs,
            long timeoutMs) throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        // The ack is sent first. The release below runs only if the ack did not throw, so a failed
        // ack keeps the message cached and counted against flow control.
        LightMQPullConsumer.ackMessage(LightMQPullConsumer.clientFactory(defaultMQPushConsumerImpl.getmQClientFactory()),
                consumerGroup, mqResult, status, retryIntervalMs);
        // Releases under the MQMessageExt's messageID. The pull cached the message under
        // MessageExt.getMsgId(), and an id that matches no entry releases nothing.
        defaultMQPushConsumerImpl.releaseMessage(mqResult.getMessage().getMessageID());
    }

    public void ackMessageWithId(String msgId, ConsumeStatus status, boolean isOrder, long retryIntervalMs,
            long timeoutMs) throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        // The id is decoded to find the broker and the offset, so this works without the message
        // object.
        LightMQPullConsumer.ackMessageWithId(
                LightMQPullConsumer.clientFactory(defaultMQPushConsumerImpl.getmQClientFactory()), consumerGroup, msgId,
                status, retryIntervalMs);
        // Released under the given id, so it frees the cache entry only when it equals the id the
        // pull cached the message under.
        defaultMQPushConsumerImpl.releaseMessage(msgId);
    }

    public LightMQPushConsumerImpl getDefaultMQPushConsumerImpl() {
        return defaultMQPushConsumerImpl;
    }

    public String getConsumerGroup() {
        return consumerGroup;
    }

    public void setConsumerGroup(String consumerGroup) {
        this.consumerGroup = consumerGroup;
    }

    public MessageModel getMessageModel() {
        return messageModel;
    }

    public void setMessageModel(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public ConsumeFromWhere getConsumeFromWhere() {
        return consumeFromWhere;
    }

    public void setConsumeFromWhere(ConsumeFromWhere consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
    }

    public MessageListener getMessageListener() {
        return messageListener;
    }

    public int getConsumeThreadMin() {
        return consumeThreadMin;
    }

    public void setConsumeThreadMin(int consumeThreadMin) {
        this.consumeThreadMin = consumeThreadMin;
    }

    public int getConsumeThreadMax() {
        return consumeThreadMax;
    }

    public void setConsumeThreadMax(int consumeThreadMax) {
        this.consumeThreadMax = consumeThreadMax;
    }

    public int getPullThresholdForQueue() {
        return pullThresholdForQueue;
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        this.pullThresholdForQueue = pullThresholdForQueue;
    }

    public long getCacheMsgTotalSizeThresholdForBroker() {
        return cacheMsgTotalSizeThresholdForBroker;
    }

    public void setCacheMsgTotalSizeThresholdForBroker(long cacheMsgTotalSizeThresholdForBroker) {
        this.cacheMsgTotalSizeThresholdForBroker = cacheMsgTotalSizeThresholdForBroker;
    }

    public int getConsumeMessageBatchMaxSize() {
        return consumeMessageBatchMaxSize;
    }

    public void setConsumeMessageBatchMaxSize(int consumeMessageBatchMaxSize) {
        this.consumeMessageBatchMaxSize = consumeMessageBatchMaxSize;
    }

    public int getPullBatchSize() {
        return pullBatchSize;
    }

    public void setPullBatchSize(int pullBatchSize) {
        this.pullBatchSize = pullBatchSize;
    }

    public long getConsumeTimeoutInSec() {
        return consumeTimeoutInSec;
    }

    public void setConsumeTimeoutInSec(long consumeTimeoutInSec) {
        this.consumeTimeoutInSec = consumeTimeoutInSec;
    }

    public MQMessageTimeoutStrategy getTimeoutStrategy() {
        return timeoutStrategy;
    }

    /**
     * A null strategy is ignored, since the timer tasks switch on it.
     */
    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        if (timeoutStrategy != null) {
            this.timeoutStrategy = timeoutStrategy;
        }
    }

    public void setLightClientVersion(boolean lightClientVersion) {
        this.lightClientVersion = lightClientVersion;
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * Read per batch. With no timer set, no consume timeouts are armed even when
     * consumeTimeoutInSec is positive.
     */
    public void setTimer(Timer timer) {
        this.timer = timer;
    }
}
