/*
 * Adds light pulls and per-message acks to the standard pull consumer, sent through the client
 * instance's API. A light pull names the group, queue, filter, count and order mode but no offset.
 * An ack sends a commit log offset with a success flag and a retry interval. The static helpers
 * take the client instance and the group as arguments, so the light push consumer uses them as
 * well; the instance methods only look up this consumer's client instance and group and delegate.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.utils.MessageUtils;

import java.net.UnknownHostException;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageDecoder;
import org.apache.rocketmq.common.message.MessageId;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * 轻量级拉取消费者：拉取时不带消费位点，由broker记录每条消息对本消费组的消费状态，消费者对每条消息进行确认。
 * The static helpers are shared with the light push consumer.
 */
public class LightMQPullConsumer extends DefaultMQPullConsumer {

    /**
     * 消费超时时间（秒），<= 0 表示不开启消费超时
     */
    private long consumeTimeoutInSec = MQConstants.MQ_DEFAULT_CONSUME_TIMEOUT_MS;

    /**
     * 消费超时策略
     */
    private MQMessageTimeoutStrategy timeoutStrategy = MQConstants.MQ_DEFAULT_CONSUME_TIMEOUT_STRATEGY;

    /**
     * 是否为轻量级客户端
     */
    private boolean lightClientVersion = false;

    /**
     * Pulls up to maxNums messages of the queue that the broker hands this group; the result is a
     * PullResultExt with the retry times of redelivered messages. With isOrder the broker hands a
     * queue's next batch only after the previous one is acked (510 until then).
     */
    public PullResult pullV2(MessageQueue mq, String subExpression, int maxNums, long timeoutMs, boolean isOrder)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        // clientFactory turns a missing client instance into an MQClientException before any
        // request is built.
        return pullV2(clientFactory(getDefaultMQPullConsumerImpl().getmQClientFactory()), getConsumerGroup(), mq,
                subExpression, maxNums, isOrder, getConsumeFromWhere());
    }

    /**
     * The ack carries only the group, the message's commit log offset, a success flag and
     * retryIntervalMs; isOrder and timeoutMs are not part of it.
     */
    public void ackMessage(MQResult mqResult, ConsumeStatus status, boolean isOrder, long retryIntervalMs,
            long timeoutMs) throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        ackMessage(clientFactory(getDefaultMQPullConsumerImpl().getmQClientFactory()), getConsumerGroup(), mqResult,
                status, retryIntervalMs);
    }

    public void ackMessageWithId(String msgId, ConsumeStatus status, boolean isOrder, long retryIntervalMs,
            long timeoutMs) throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        ackMessageWithId(clientFactory(getDefaultMQPullConsumerImpl().getmQClientFactory()), getConsumerGroup(), msgId,
                status, retryIntervalMs);
    }

    /**
     * Raises code -1 for a null instance, so callers get a checked error instead of a
     * NullPointerException further down.
     */
    static MQClientInstance clientFactory(MQClientInstance factory) throws MQClientException {
        if (factory == null) {
            throw new MQClientException(-1, "the consumer is not started");
        }
        return factory;
    }

    static PullResult pullV2(MQClientInstance factory, String group, MessageQueue mq, String subExpression,
            int maxNums, boolean isOrder, ConsumeFromWhere consumeFromWhere)
            throws MQClientException, RemotingException, MQBrokerException {
        // Only brokers known from the publish routes are pulled from. An unknown broker name fails
        // with code -1 before any request is sent.
        String addr = factory.findBrokerAddressInPublish(mq.getBrokerName());
        if (addr == null) {
            throw new MQClientException(-1, "The broker[" + mq.getBrokerName() + "] not exist");
        }
        // consumeFromWhere is sent where a normal pull would send an offset.
        return factory.getMQClientAPIImpl().pullMessageLight(addr, group, mq, subExpression, maxNums, isOrder,
                consumeFromWhere);
    }

    /**
     * By result: the master of the message's broker, else the broker that stored it.
     */
    static void ackMessage(MQClientInstance factory, String group, MQResult mqResult, ConsumeStatus status,
            long retryIntervalMs) throws RemotingException, MQBrokerException {
        MQMessageExt msg = mqResult.getMessage();
        // The route lookup comes first, and the address derived from the message is used only when
        // the lookup finds nothing.
        String addr = factory.findBrokerAddressInPublish(msg.getBrokerName());
        if (addr == null) {
            addr = MessageUtils.getBrokerAddrFromMessage(msg);
        }
        // Only CONSUME_SUCCESS is sent as true; every other status is sent as a failure, along
        // with retryIntervalMs.
        factory.getMQClientAPIImpl().ackMessageLight(addr, group, msg.getCommitLogOffset(),
                ConsumeStatus.CONSUME_SUCCESS == status, retryIntervalMs);
    }

    /**
     * By id: the offset msgId names the broker and the commit log offset; any other id gives 514.
     */
    static void ackMessageWithId(MQClientInstance factory, String group, String msgId, ConsumeStatus status,
            long retryIntervalMs) throws RemotingException, MQBrokerException, MQClientException {
        MessageId messageId;
        try {
            // Both a bad host part (UnknownHostException) and malformed text (RuntimeException)
            // become MASSAGE_ID_INVALID, with the id in the text and the original as the cause.
            messageId = MessageDecoder.decodeMessageId(msgId);
        } catch (UnknownHostException | RuntimeException e) {
            throw new MQClientException(MQExceptionCode.MASSAGE_ID_INVALID, "invalid message id: " + msgId, e);
        }
        // The broker address and the offset both come from the decoded id, so no route lookup
        // takes place.
        factory.getMQClientAPIImpl().ackMessageLight(MessageUtils.getBrokerAddrFromMsgId(messageId), group,
                messageId.getOffset(), ConsumeStatus.CONSUME_SUCCESS == status, retryIntervalMs);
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
     * A null strategy is ignored, since the timer task switches on it.
     */
    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        // Keeps the previous strategy when given null.
        if (timeoutStrategy != null) {
            this.timeoutStrategy = timeoutStrategy;
        }
    }

    public void setLightClientVersion(boolean lightClientVersion) {
        this.lightClientVersion = lightClientVersion;
    }
}
