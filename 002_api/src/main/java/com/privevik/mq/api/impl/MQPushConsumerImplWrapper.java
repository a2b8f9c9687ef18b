/*
 * Adapts an MQPushConsumerImpl to the ack-handler interface while keeping a consumer context
 * informed. Each synchronous ack forwards to the consumer and, only if that returns without
 * throwing, passes the message ID to the context's noticeAcked. The async variants only forward
 * and never notify the context.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.IMQAckHandler;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.impl.consumer.listener.MQAbstractConsumerContext;

/**
 * MQPushConsumerImpl wrap performs callback, notify consumerContext
 */
public class MQPushConsumerImplWrapper implements IMQAckHandler {

    private final MQPushConsumerImpl consumer;
    private final MQAbstractConsumerContext context;

    public MQPushConsumerImplWrapper(MQPushConsumerImpl consumer, MQAbstractConsumerContext context) {
        this.consumer = consumer;
        this.context = context;
    }

    /**
     * The ID reported to the context is taken from the MQResult's message.
     */
    public void ackMessageSuccess(MQResult mqResult) throws MQAckException {
        consumer.ackMessageSuccess(mqResult);
        context.noticeAcked(mqResult.getMessage().getMessageID());
    }

    @Override
    public void ackMessageSuccess(String msgID) throws MQAckException {
        consumer.ackMessageSuccess(msgID);
        context.noticeAcked(msgID);
    }

    public void ackMessageRetry(MQResult mqResult, MessageDelayLevel msgDelayLevel) throws MQAckException {
        consumer.ackMessageRetry(mqResult, msgDelayLevel);
        context.noticeAcked(mqResult.getMessage().getMessageID());
    }

    @Override
    public void ackMessageRetry(String msgID, MessageDelayLevel msgDelayLevel) throws MQAckException {
        consumer.ackMessageRetry(msgID, msgDelayLevel);
        context.noticeAcked(msgID);
    }

    public void ackMessage(String msgID, ConsumeStatus status) throws MQAckException {
        consumer.ackMessage(msgID, status);
        context.noticeAcked(msgID);
    }

    public void ackMessage(MQResult mqResult) throws MQAckException {
        consumer.ackMessage(mqResult);
        context.noticeAcked(mqResult.getMessage().getMessageID());
    }

    public void ackMessage(MQResult mqResult, ConsumeStatus status) throws MQAckException {
        consumer.ackMessage(mqResult, status);
        context.noticeAcked(mqResult.getMessage().getMessageID());
    }

    /**
     * Retries with DELAY_AUTO through the two-argument overload, so the context is notified
     * exactly once.
     */
    public void ackMessageRetry(MQResult mqResult) throws MQAckException {
        ackMessageRetry(mqResult, MessageDelayLevel.DELAY_AUTO);
    }

    public void ackMessageRetry(String msgID) throws MQAckException {
        ackMessageRetry(msgID, MessageDelayLevel.DELAY_AUTO);
    }

    /**
     * Forwards only; the context is not told about async acks.
     */
    public void ackMessageSuccessAsync(MQResult mqResult) {
        consumer.ackMessageSuccessAsync(mqResult);
    }

    public void ackMessageSuccessAsync(String msgID) {
        consumer.ackMessageSuccessAsync(msgID);
    }

    public void ackMessageRetryAsync(MQResult mqResult, MessageDelayLevel msgDelayLevel) {
        consumer.ackMessageRetryAsync(mqResult, msgDelayLevel);
    }

    public void ackMessageRetryAsync(MQResult mqResult) {
        consumer.ackMessageRetryAsync(mqResult);
    }

    public void ackMessageRetryAsync(String msgID, MessageDelayLevel msgDelayLevel) {
        consumer.ackMessageRetryAsync(msgID, msgDelayLevel);
    }

    public void ackMessageRetryAsync(String msgID) {
        consumer.ackMessageRetryAsync(msgID);
    }
}
