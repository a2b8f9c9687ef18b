/*
 * Acknowledges consumed messages for consumer subclasses. Each public ack checks its input and
 * that the consumer is RUNNING, then calls an abstract ack method the subclass supplies. RocketMQ
 * exceptions from that call become MQAckException codes. An ack by id that fails with
 * BROKER_IS_SLAVE looks the message up by id and acks it once more through the message path. The
 * async variants first try a synchronous ack; on a failure whose exception reports needAsyncAck,
 * they hand the id to the AsyncAckMessageService made in the constructor.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.log.ClientLogger;
import com.alibaba.rocketmq.common.ServiceState;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.remoting.common.RemotingUtil;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.exception.RemotingTimeoutException;
import com.privevik.mq.api.IMQAckHandler;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.bean.QueryResult;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.consumer.AsyncAckMessageService;

import io.netty.util.Timer;

import java.util.UUID;

import org.slf4j.Logger;

public abstract class MQAbstractConsumer extends MQClientImpl implements IMQAckHandler {
    private final Logger logger = ClientLogger.getLog();

    /**
     * Final and set to true, so isClusterConsume always reports cluster consumption.
     */
    protected final boolean clusterConsume = true;
    protected boolean consumeOrderly = false;
    /**
     * Capacity of the async ack queue; setAsyncAckQueueCapacity only accepts positive values.
     */
    protected int asyncAckQueueCapacity = 1000000;

    /**
     * Stays null until setTimer is called, which is why closeTimer checks for null.
     */
    private Timer timer = null;
    protected AsyncAckMessageService asyncAckMessageService = null;

    public MQAbstractConsumer() {
        // The capacity is read here, before any setter can run, so the service gets the initial
        // 1000000 unless getAsyncAckQueueCapacity is overridden. A later setAsyncAckQueueCapacity
        // call does not change the int already passed.
        this.asyncAckMessageService = new AsyncAckMessageService(this, this.getAsyncAckQueueCapacity());
    }

    protected Timer getTimer() {
        return timer;
    }

    protected void setTimer(Timer timer) {
        this.timer = timer;
    }

    protected void closeTimer() {
        if (this.getTimer() != null)
            this.getTimer().stop();
    }

    public boolean isClusterConsume() {
        return this.clusterConsume;
    }

    public boolean isConsumeOrderly() {
        return consumeOrderly;
    }

    public void setConsumeOrderly(boolean consumeOrderly) {
        this.consumeOrderly = consumeOrderly;
    }

    public int getAsyncAckQueueCapacity() {
        return asyncAckQueueCapacity;
    }

    public void setAsyncAckQueueCapacity(int asyncAckQueueCapacity) {
        // Zero or a negative value keeps the current capacity and only logs a warning.
        if (asyncAckQueueCapacity > 0)
            this.asyncAckQueueCapacity = asyncAckQueueCapacity;
        else
            logger.warn("can not set asyncAckQueueCapacity to [{}], will use the exist value[{}]", asyncAckQueueCapacity, this.asyncAckQueueCapacity);
    }

    /////////////////////////////////////////////////////////////
    // need be override
    /////////////////////////////////////////////////////////////
    protected abstract void ackMessage(MQResult mqResult, ConsumeStatus status, long delayInMilliSecond, boolean isConsumeOrderly)
            throws RemotingException, InterruptedException, MQBrokerException, MQClientException;

    /**
     * Subclass hook for acking by message id alone; the private wrapper below adds validation and
     * error mapping.
     */
    protected abstract void ackMessageWithId(String msgID, ConsumeStatus status, long delayInMilliSecond,
                                             boolean isConsumeOrderly) throws RemotingException, InterruptedException, MQBrokerException, MQClientException;

    /**
     * Every ack checks this first, and any state other than RUNNING is refused.
     */
    protected abstract ServiceState getServiceState();

    /**
     * Builds "group|localAddress|pid|threadId|uuid"; the random UUID keeps two calls from the same
     * thread and process distinct.
     */
    protected String generateInstaneName(String consumerGroup) {
        StringBuffer sb = new StringBuffer();
        sb.append(consumerGroup);
        sb.append("|").append(RemotingUtil.getLocalAddress());
        sb.append("|").append(UtilAll.getPid());
        sb.append("|").append(Thread.currentThread().getId());
        sb.append("|").append(UUID.randomUUID().toString());

        return sb.toString();
    }

    //message ack
    private void ackMessage(MQResult mqResult, ConsumeStatus status, long delayInMilliSecond) throws MQAckException {
        //check mqResult is null or not
        if (mqResult == null) {
            // Validation happens before the state check, so a null argument gets INVALID_ARGUMENT
            // even when the consumer is stopped.
            throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage: mqResult is null");
        }
        if (mqResult.getMessage() == null) {
            throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage: mqResult.getMessage() is null");
        }

        //check consumer is running or not
        if (this.getServiceState() != ServiceState.RUNNING) {
            throw new MQAckException(707, "ackMessage: the service state is not RUNNING, please start the consumer!");
        }

        try {
            // Passes the current consumeOrderly flag so the subclass can ack in the way that mode
            // requires.
            this.ackMessage(mqResult, status, delayInMilliSecond, this.isConsumeOrderly());
        } catch (RemotingException e) {
            // A timeout gets its own code, ACK_UNCERTAIN_ACK_TIMEOUT, and every other remoting
            // failure maps to REMOTING_ERROR.
            if (e instanceof RemotingTimeoutException)
                throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, e.getMessage(), e);
            else
                throw new MQAckException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        } catch (MQBrokerException e) {
            // Broker and client exceptions keep their own response code and message, so callers
            // see the underlying code.
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (MQClientException e) {
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage(), e);
        }
    }

    /**
     * Id-based counterpart. Only the id is checked for null, because no message object is
     * involved.
     */
    private void ackMessageWithId(String msgID, ConsumeStatus status, long delayInMilliSecond) throws MQAckException {
        if (msgID == null) {
            throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage: msgID is null");
        }

        //check consumer is running or not
        if (this.getServiceState() != ServiceState.RUNNING) {
            throw new MQAckException(707, "ackMessage: the service state is not RUNNING, please start the consumer!");
        }

        try {
            this.ackMessageWithId(msgID, status, delayInMilliSecond, this.isConsumeOrderly());
        } catch (RemotingException e) {
            if (e instanceof RemotingTimeoutException)
                throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, e.getMessage(), e);
            else
                throw new MQAckException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
        } catch (InterruptedException e) {
            throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        } catch (MQBrokerException e) {
            //if broker is slave, the ack will return error 515, and then will query message and resend ack
            if (MQExceptionCode.BROKER_IS_SLAVE != e.getResponseCode()) {
                throw new MQAckException(e.getResponseCode(), e.getErrorMessage(), e);
            } else {
                this.queryMessageAndAckAgain(MQExceptionCode.BROKER_IS_SLAVE, msgID, status, delayInMilliSecond);
            }
        } catch (MQClientException e) {
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage(), e);
        }
    }

    /**
     * Any failure here reuses errorCode (BROKER_IS_SLAVE), so callers still see the original
     * cause. The retry goes through the message-based ackMessage, which rethrows broker errors
     * without a slave fallback, so at most one extra attempt happens.
     */
    private void queryMessageAndAckAgain(int errorCode, String msgID, ConsumeStatus status, long delayInMilliSecond) throws MQAckException {
        QueryCondition condition = new QueryCondition();
        condition.setMessageId(msgID);
        condition.setMaxNum(10);

        QueryResult queryResult = null;
        try {
            //query message
            queryResult = this.queryMessage(condition);
        } catch (Exception queryException) {
            throw new MQAckException(errorCode, "ackMessageWithId exception: broke is slave, ack again but queryMessage exception:\n"
                    + queryException.getMessage(), queryException);
        }

        //check get 1 message or not.
        int msgNum = (null == queryResult ? 0 : queryResult.getMessageList().size());
        if (msgNum != 1) {
            throw new MQAckException(errorCode, "ackMessageWithId exception: broke is slave, ack again but query " + msgNum + "(!=1) messages.");
        }

        //retry ack
        MQResult mqResult = new MQResult(queryResult.getMessageList().get(0));
        this.ackMessage(mqResult, status, delayInMilliSecond);
    }

    public void ackMessageSuccess(MQResult mqResult) throws MQAckException {
        // A success ack passes -1 as the delay, the same value the retry path uses for the auto
        // level.
        this.ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS, -1);
    }

    @Override
    public void ackMessageSuccess(String msgID) throws MQAckException {
        this.ackMessageWithId(msgID, ConsumeStatus.CONSUME_SUCCESS, -1);
    }

    public void ackMessageRetry(MQResult mqResult, MessageDelayLevel msgDelayLevel) throws MQAckException {
        // Converts the level to a delay by multiplying by 1000L, e.g. a valueOf() of 5 gives 5000,
        // while -1 passes through as -1. The long literal keeps the product from overflowing int.
        this.ackMessage(mqResult, ConsumeStatus.RECONSUME_LATER,
                msgDelayLevel.valueOf() == -1 ? -1 : msgDelayLevel.valueOf() * 1000L);
    }

    @Override
    public void ackMessageRetry(String msgID, MessageDelayLevel msgDelayLevel) throws MQAckException {
        this.ackMessageWithId(msgID, ConsumeStatus.RECONSUME_LATER,
                msgDelayLevel.valueOf() == -1 ? -1 : msgDelayLevel.valueOf() * 1000L);
    }

    public void ackMessageRetry(MQResult mqResult) throws MQAckException {
        // With no level given, DELAY_AUTO is used.
        this.ackMessageRetry(mqResult, MessageDelayLevel.DELAY_AUTO);
    }

    public void ackMessageRetry(String msgID) throws MQAckException {
        this.ackMessageRetry(msgID, MessageDelayLevel.DELAY_AUTO);
    }

    public void ackMessageSuccessAsync(MQResult mqResult) {
        // Reduces to the message id, so the ack takes the id path, including its slave fallback.
        this.ackMessageSuccessAsync(mqResult.getMessage().getMessageID());
    }

    public void ackMessageSuccessAsync(String msgID) {
        // Nothing is thrown to the caller: a failed synchronous ack is either queued for async
        // retry or only logged, depending on needAsyncAck.
        try {
            ackMessageSuccess(msgID);
        } catch (MQAckException e) {
            if (e.needAsyncAck()) {
                asyncAckMessageService.asyncAckMessageSuccess(msgID);
            } else {
                logger.warn("ackMessageSuccess exception, will not add to asyncAckQueue, msgID [{}] errorCode[{}] errorMsg[{}]", msgID, e.getErrorCode(), e.getExpDesc());
            }
        }
    }

    public void ackMessageRetryAsync(MQResult mqResult, MessageDelayLevel level) {
        this.ackMessageRetryAsync(mqResult.getMessage().getMessageID(), level);
    }

    public void ackMessageRetryAsync(MQResult mqResult) {
        this.ackMessageRetryAsync(mqResult, MessageDelayLevel.DELAY_AUTO);
    }

    public void ackMessageRetryAsync(String msgID, MessageDelayLevel level) {
        try {
            ackMessageRetry(msgID, level);
        } catch (MQAckException e) {
            if (e.needAsyncAck()) {
                // Queues the retry with the caller's original level, not a precomputed delay.
                asyncAckMessageService.asyncAckMessageRetry(msgID, level);
            } else {
                logger.warn("ackMessageRetry exception, will not add to asyncAckQueue, msgID [{}] errorCode[{}] errorMsg[{}]", msgID, e.getErrorCode(), e.getExpDesc());
            }
        }
    }

    public void ackMessageRetryAsync(String msgID) {
        this.ackMessageRetryAsync(msgID, MessageDelayLevel.DELAY_AUTO);
    }

    public void ackMessage(String msgID, ConsumeStatus status) throws MQAckException {
        // Id-based ack with any status and no explicit delay.
        this.ackMessageWithId(msgID, status, -1);
    }

    public void ackMessage(MQResult mqResult) throws MQAckException {
        // Success ack by message, passing DELAY_AUTO's value straight through as the delay
        // argument.
        this.ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS, MessageDelayLevel.DELAY_AUTO.valueOf());
    }

    public void ackMessage(MQResult mqResult, ConsumeStatus status) throws MQAckException {
        this.ackMessage(mqResult, status, MessageDelayLevel.DELAY_AUTO.valueOf());
    }
}
