/*
 * Acknowledges messages through an MQPushConsumerImpl and, after each synchronous ack, tells the
 * listener context which message ID was acked. The consumer call comes first, so an MQAckException
 * leaves the context unnotified. The async variants only forward to the consumer and do not notify
 * the context.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.IMQAckHandler;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.impl.consumer.listener.MQAbstractConsumerContext;

/**
 * <type>MQPushConsumerImplWrapper</type>
 * <describe>聚合类：由消费者完成ACK，并将已ACK的消息通知给listener上下文。 </describe>
 */
public class MQPushConsumerImplWrapper implements IMQAckHandler {
	private final MQPushConsumerImpl consumer;
    /**
     * Receives noticeAcked with the message ID after each synchronous ack that returns without
     * throwing.
     */
    private final MQAbstractConsumerContext context;

    public MQPushConsumerImplWrapper(MQPushConsumerImpl consumer,MQAbstractConsumerContext context){
		this.consumer = consumer;
		this.context = context;
    }

	@Override
	public void ackMessageSuccess(MQResult mqResult) throws MQAckException {
		this.consumer.ackMessageSuccess(mqResult);
		// For MQResult overloads the ID is read from the wrapped message, and this runs only if
		// the ack above did not throw.
		context.noticeAcked(mqResult.getMessage().getMessageID());
	}

	@Override
	public void ackMessageSuccess(String msgID) throws MQAckException {
		this.consumer.ackMessageSuccess(msgID);
		context.noticeAcked(msgID);
	}

	@Override
	public void ackMessageRetry(MQResult mqResult, MessageDelayLevel msgDelayLevel) throws MQAckException {
		this.consumer.ackMessageRetry(mqResult,msgDelayLevel);
		context.noticeAcked(mqResult.getMessage().getMessageID());
	}

	@Override
	public void ackMessageRetry(String msgID, MessageDelayLevel msgDelayLevel) throws MQAckException {
		this.consumer.ackMessageRetry(msgID,msgDelayLevel);
		context.noticeAcked(msgID);
	}

	@Override
	public void ackMessage(String msgID, ConsumeStatus status) throws MQAckException {
		this.consumer.ackMessage(msgID,status);
		context.noticeAcked(msgID);
	}

	@Override
	public void ackMessage(MQResult mqResult) throws MQAckException {
		this.consumer.ackMessage(mqResult);
		context.noticeAcked(mqResult.getMessage().getMessageID());
	}

	@Override
	public void ackMessage(MQResult mqResult, ConsumeStatus status) throws MQAckException {
		this.consumer.ackMessage(mqResult,status);
		context.noticeAcked(mqResult.getMessage().getMessageID());
	}

	@Override
	public void ackMessageRetry(MQResult mqResult) throws MQAckException {
		 // Calls this class's own overload with DELAY_AUTO rather than the consumer directly, so
		 // the context is still notified.
		 ackMessageRetry(mqResult,MessageDelayLevel.DELAY_AUTO);
	}

	@Override
	public void ackMessageRetry(String msgID) throws MQAckException {
		ackMessageRetry(msgID,MessageDelayLevel.DELAY_AUTO);
	}

	@Override
	public void ackMessageSuccessAsync(MQResult mqResult) {
		// Async acks skip noticeAcked, so the context is not told about these messages here.
		this.consumer.ackMessageSuccessAsync(mqResult);
	}

	@Override
	public void ackMessageSuccessAsync(String msgID) {
		this.consumer.ackMessageSuccessAsync(msgID);
	}

	@Override
	public void ackMessageRetryAsync(MQResult mqResult, MessageDelayLevel msgDelayLevel) {
		this.consumer.ackMessageRetryAsync(mqResult,msgDelayLevel);
	}

	@Override
	public void ackMessageRetryAsync(MQResult mqResult) {
		this.consumer.ackMessageRetryAsync(mqResult);
	}

	@Override
	public void ackMessageRetryAsync(String msgID, MessageDelayLevel msgDelayLevel) {
		this.consumer.ackMessageRetryAsync(msgID,msgDelayLevel);
	}

	@Override
	public void ackMessageRetryAsync(String msgID) {
		this.consumer.ackMessageRetryAsync(msgID);
	}
}
