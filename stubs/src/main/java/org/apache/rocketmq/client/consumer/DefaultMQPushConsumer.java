/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.consumer;

import io.netty.util.Timer;
import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.impl.consumer.DefaultMQPushConsumerImpl;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;

/**
 * A consumer that pulls its group's share of the subscribed topics by itself and hands the
 * messages to the registered listener; the work is done by {@link DefaultMQPushConsumerImpl}.
 * The fork adds a consume timeout: with a timer and consumeTimeoutInSec above 0, a listener call
 * that runs longer is handled by the timeout strategy.
 */
public class DefaultMQPushConsumer extends ClientConfig {
    protected final DefaultMQPushConsumerImpl defaultMQPushConsumerImpl;
    private String consumerGroup;
    private MessageModel messageModel = MessageModel.CLUSTERING;
    private ConsumeFromWhere consumeFromWhere = ConsumeFromWhere.CONSUME_FROM_SUGGEST;
    private int consumeThreadMin = 20;
    private int consumeThreadMax = 64;
    private int pullThresholdForQueue = 1000;
    private long pullInterval = 0;
    private int consumeMessageBatchMaxSize = 1;
    private int pullBatchSize = 32;
    private long consumeTimeoutInSec = 0;
    private MQMessageTimeoutStrategy timeoutStrategy = MQMessageTimeoutStrategy.ALARM_AND_RETRY;
    private Timer timer;

    public DefaultMQPushConsumer() {
        this.defaultMQPushConsumerImpl = new DefaultMQPushConsumerImpl(this);
    }

    public void start() throws MQClientException {
        defaultMQPushConsumerImpl.start();
    }

    public void shutdown() {
        defaultMQPushConsumerImpl.shutdown();
    }

    /**
     * Subscribes the topic with a tag expression ("*", or tags separated by "||").
     */
    public void subscribe(String topic, String subExpression) throws MQClientException {
        defaultMQPushConsumerImpl.subscribe(topic, subExpression);
    }

    public void unsubscribe(String topic) {
        defaultMQPushConsumerImpl.unsubscribe(topic);
    }

    public void registerMessageListener(MessageListenerConcurrently messageListener) {
        defaultMQPushConsumerImpl.registerMessageListener(messageListener);
    }

    public void registerMessageListener(MessageListenerOrderly messageListener) {
        defaultMQPushConsumerImpl.registerMessageListener(messageListener);
    }

    public DefaultMQPushConsumerImpl getDefaultMQPushConsumerImpl() {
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

    /**
     * At most this many messages of one queue are held in the client, pulled and not yet consumed.
     */
    public int getPullThresholdForQueue() {
        return pullThresholdForQueue;
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        this.pullThresholdForQueue = pullThresholdForQueue;
    }

    /**
     * Milliseconds between two pulls that found messages (0: none).
     */
    public long getPullInterval() {
        return pullInterval;
    }

    public void setPullInterval(long pullInterval) {
        this.pullInterval = pullInterval;
    }

    /**
     * At most this many messages go to the listener in one call.
     */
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

    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        this.timeoutStrategy = timeoutStrategy;
    }

    public Timer getTimer() {
        return timer;
    }

    public void setTimer(Timer timer) {
        this.timer = timer;
    }

    @Override
    public String toString() {
        return "DefaultMQPushConsumer [consumerGroup=" + consumerGroup + ", messageModel=" + messageModel
                + ", consumeFromWhere=" + consumeFromWhere + ", " + super.toString() + "]";
    }
}
