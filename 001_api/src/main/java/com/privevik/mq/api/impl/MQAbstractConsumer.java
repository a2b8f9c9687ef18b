/*
 * Gives a message-queue consumer one set of acknowledgement calls, success or retry, by MQResult
 * or by message ID, built on two abstract ack methods that subclasses implement. Public methods
 * funnel into two private wrappers. These validate arguments, require getServiceState() to be
 * RUNNING, pass isConsumeOrderly() down, and turn remoting, interrupt, broker and client
 * exceptions into an MQAckException with a code. When the broker rejects an ack by ID as coming
 * from a slave, the wrapper queries the message and acks the full result instead. The Async
 * variants catch MQAckException and never throw it; failures marked needAsyncAck go to
 * asyncAckMessageService and the rest are only logged.
 */
package com.privevik.mq.api.impl;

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

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.remoting.common.RemotingUtil;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.remoting.exception.RemotingTimeoutException;
import org.slf4j.Logger;

/**
 *
 *		<p>需要注意的是：</p>
 *		<ul>
 *			<li>AsyncAck系列的方法，不会抛出异常，需要接收异常的话，使用非AsyncAck系列</li>
 *			<li>该类在异步确认(AsyncAck)中使用固定容量的队列，容量可通过setAsyncAckQueueCapacity设置；</li>
 *		</ul>
 */
public abstract class MQAbstractConsumer extends MQClientImpl implements IMQAckHandler {

	/**
	 * Taken from the RocketMQ client logger, so warnings from this class go wherever the client
	 * library's logging is routed.
	 */
	private final Logger logger = ClientLogger.getLog();

	// 集群消费
	protected final boolean clusterConsume = true;

	// 是否顺序消费
	protected boolean consumeOrderly = false;
	
	// 异步确认消息队列的容量，默认
	protected int asyncAckQueueCapacity = 1000000;

	// 定时器
	private Timer timer = null;

	// 异步消息确认的服务
	protected AsyncAckMessageService asyncAckMessageService = null;
	
	/**
	 * The capacity is read here, after field initializers have run, so the service gets 1000000
	 * unless a subclass overrides the getter. setAsyncAckQueueCapacity builds the service anew
	 * until connect has started it; later it only changes this field.
	 */
	public MQAbstractConsumer() {
		asyncAckMessageService = new AsyncAckMessageService(this, 
				this.getAsyncAckQueueCapacity());
	}
	
	protected Timer getTimer() {
		return this.timer;
	}
	
	protected void setTimer(Timer timer) {
		this.timer = timer;
	}
	
	/**
	 * Does nothing when no timer has been set.
	 */
	protected void closeTimer() {
		if (this.getTimer() != null)
			this.getTimer().stop();
	}

	/**
	 * 获取当前consumer是否为集群消费；
	 * @return
	 * 		目前只支持true，即集群消费
	 */
	public boolean isClusterConsume() {
		// The field is final and initialised to true, so this never reports broadcast consumption.
		return this.clusterConsume;
	}
	
	/**
	 * 表示是否顺序消息
	 * @return
	 */
	public boolean isConsumeOrderly() {
		return consumeOrderly;
	}

	/**
	 * 设置是否顺序消息
	 * @param consumeOrderly
	 */
	public void setConsumeOrderly(boolean consumeOrderly) {
		// The private ack wrappers read this on each call and hand it to the subclass as the
		// orderly flag, so a change applies from the next ack on.
		this.consumeOrderly = consumeOrderly;
	}
	
	/**
	 * 获取异步确认消息队列的容量
	 * @return
	 */
	public int getAsyncAckQueueCapacity() {
		return asyncAckQueueCapacity;
	}

	/**
	 * 设置异步确认消息队列的容量
	 * @param asyncAckQueueCapacity
	 * 		如果传递的参数是<= 0，则保留原有的值
	 */
	public void setAsyncAckQueueCapacity(int asyncAckQueueCapacity) {
		// Zero and negative values are rejected with a warning and leave both the field and the
		// service unchanged.
		if (asyncAckQueueCapacity > 0) {
			this.asyncAckQueueCapacity = asyncAckQueueCapacity;
			if (getMqClientInstance() == null) {
				// The service is rebuilt only while getMqClientInstance() returns null; after that
				// the field still changes, but the existing service keeps the capacity it was
				// built with.
				asyncAckMessageService = new AsyncAckMessageService(this, asyncAckQueueCapacity);
			}
		} else {
			logger.warn("can not set asyncAckQueueCapacity to [{}], will use the exist value[{}]", 
					asyncAckQueueCapacity, this.asyncAckQueueCapacity);
		}
	}


	/**
	 * 根据原始的消息内容，构建需要ACK的消息内容，进行消息确认
	 * @param mqResult
	 * @param status
	 * @param retryInterval
	 * 		重试间隔
	 * @param orderly
	 * 		是否为顺序消息
	 * @throws RemotingException
	 * @throws InterruptedException
	 * @throws MQBrokerException
	 * @throws MQClientException
	 */
	abstract protected void ackMessage(MQResult mqResult, ConsumeStatus status, 
			long retryInterval, boolean orderly) 
			throws RemotingException, InterruptedException, MQBrokerException, MQClientException;

	/**
	 * 根据消息ID，构建需要ACK的消息内容，进行消息确认
	 * @param msgID
	 * @param status
	 * @param retryInterval
	 * 		重试间隔
	 * @param orderly
	 * 		是否为顺序消息
	 * @throws RemotingException
	 * @throws InterruptedException
	 * @throws MQBrokerException
	 * @throws MQClientException
	 */
	abstract protected void ackMessageWithId(String msgID, ConsumeStatus status, 
			long retryInterval, boolean orderly) 
			throws RemotingException, InterruptedException, MQBrokerException, MQClientException;

	/**
	 * Both private wrappers read this before each ack, and any state other than RUNNING rejects
	 * the ack with code 707.
	 */
	abstract protected ServiceState getServiceState();

	/**
	 * Joins group, local address, process id, thread id and a random UUID with "|", so two calls
	 * from the same thread of the same process still yield different names.
	 */
	protected String generateInstaneName(final String consumerGroup) {
		StringBuffer sb = new StringBuffer();
		sb.append(consumerGroup);
		sb.append("|").append(RemotingUtil.getLocalAddress());
		sb.append("|").append(UtilAll.getPid());
		sb.append("|").append(Thread.currentThread().getId());
		sb.append("|").append(UUID.randomUUID().toString());
		return sb.toString();
	}

	/*
	 * =================================================
	 * 以下方法为消息确认的实际处理方法，确认成功、需要重试、顺序模式的消息处理
	 * 
	 * 对不同接口的异常进行了封装，所有异常都存在一个固定的errCode 和errDesc返回信息
	 * =================================================
	 */
	private void ackMessage(MQResult mqResult, ConsumeStatus status, long retryInterval) 
			throws MQAckException {
		// The checks run in order: null result, null message, then service state, so argument
		// errors are reported as INVALID_ARGUMENT even when the consumer is not running.
		if (mqResult == null) {
			throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage: mqResult is null");
		}

		if (mqResult.getMessage() == null) {
			throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, 
					"ackMessage: mqResult.getMessage() is null");
		}

		// Code 707 is thrown before any remote call, so no ack is attempted while the consumer is
		// not RUNNING.
		if (getServiceState() != ServiceState.RUNNING) {
			throw new MQAckException(707, 
					"ackMessage: the service state is not RUNNING, please start the consumer!");
		}

		try {
			ackMessage(mqResult, status, retryInterval, isConsumeOrderly());
		} catch (RemotingException e) {
			// A timeout gets its own code because the broker may or may not have applied the ack;
			// any other remoting failure becomes REMOTING_ERROR.
			if (e instanceof RemotingTimeoutException) {
				throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, e.getMessage(), e);
			}
			throw new MQAckException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
		} catch (MQBrokerException e) {
			// Broker and client exceptions keep their own response code and error message, so
			// callers see the remote code directly.
			throw new MQAckException(e.getResponseCode(),e.getErrorMessage(), e);
		} catch (MQClientException e) {
			throw new MQAckException(e.getResponseCode(),e.getErrorMessage(), e);
		}
	}


	private void ackMessageWithId(String msgID,  ConsumeStatus status, long retryInterval) 
			throws MQAckException {
		if (msgID == null) {
			throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage: msgID is null");
		}

		if (getServiceState() != ServiceState.RUNNING) {
			throw new MQAckException(707, 
					"ackMessage: the service state is not RUNNING, please start the consumer!");
		}

		try {
			ackMessageWithId(msgID, status, retryInterval, isConsumeOrderly());
		} catch (RemotingException e) {
			if (e instanceof RemotingTimeoutException) {
				throw new MQAckException(MQExceptionCode.ACK_UNCERTAIN_ACK_TIMEOUT, e.getMessage(), e);
			}
			throw new MQAckException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
		} catch (MQBrokerException e) {
			// A slave broker refuses the ack by ID, so the message is looked up and acked again
			// through the MQResult path; if that succeeds, this method returns normally as if the
			// first ack had worked.
			if (MQExceptionCode.BROKER_IS_SLAVE == e.getResponseCode()) {
				// 此时需要从MQ重新查询MQ，然后再进行ack
				queryMessageAndAckAgain(e.getResponseCode(), msgID, status, retryInterval);
				return;
			}
			throw new MQAckException(e.getResponseCode(),e.getErrorMessage(), e);
		} catch (MQClientException e) {
			throw new MQAckException(e.getResponseCode(),e.getErrorMessage(), e);
		}
	}

	/**
	 * Used only by the slave fallback; every failure here carries the caller's errorCode rather
	 * than a code of its own.
	 */
	private void queryMessageAndAckAgain(int errorCode, String msgID, 
			ConsumeStatus status, long retryInterval) throws MQAckException {
		QueryCondition condition = new QueryCondition();
		condition.setMessageId(msgID);
		// Up to 10 hits are requested rather than 1 so that several matches for the same ID can be
		// seen and rejected below.
		condition.setMaxNum(10);
		QueryResult queryResult = null;
		try {
			queryResult = queryMessage(condition);
		} catch (Exception queryException) {
			// A query failure is reported under the original slave code, with the query's message
			// appended, so the caller still learns why the first ack failed.
			throw new MQAckException(errorCode, "ackMessageWithId exception: broke is slave, ack again but queryMessage exception:\n"
					+ queryException.getMessage(), queryException);
		}
		// 正常情况下，queryResult中消息只能有一条
		int msgNum = null == queryResult ? 0 : queryResult.getMessageList().size();
		// Zero hits, including a null result, and several hits both fail; for example, two matches
		// give "query 2(!=1) messages.".
		if (msgNum != 1) {
			throw new MQAckException(errorCode, "ackMessageWithId exception: broke is slave, ack again but query "
					+ msgNum + "(!=1) messages.");
		}
		MQResult mqResult = new MQResult(queryResult.getMessageList().get(0));
		// This second attempt goes through the MQResult wrapper, which has no slave branch, so a
		// repeated BROKER_IS_SLAVE is thrown instead of looping.
		ackMessage(mqResult, status, retryInterval);
	}
	
	/**
	 * 根据MQResult的消息对象和消费情况，进行消息确认
	 * @param mqResult
	 * @throws MQAckException
	 */
	public void ackMessageSuccess(MQResult mqResult) throws MQAckException {
		ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS, -1);
	}
	
	/**
	 * 根据消息的ID，进行消息确认
	 * @param msgID
	 * @throws MQAckException
	 */
	public void ackMessageSuccess(String msgID) throws MQAckException {
		ackMessageWithId(msgID, ConsumeStatus.CONSUME_SUCCESS, -1);
	}

	/**
	 * 根据MQResult的消息对象和重试间隔，进行消息确认
	 * @param mqResult
	 * @param msgDelayLevel
	 * 		重试间隔
	 * @throws MQAckException
	 */
	public void ackMessageRetry(MQResult mqResult, MessageDelayLevel msgDelayLevel)
			throws MQAckException {
		// A level value of -1 passes through unchanged, and any other value is multiplied by 1000
		// as a long, so 5 becomes 5000; a null msgDelayLevel throws NullPointerException here.
		ackMessage(mqResult, ConsumeStatus.RECONSUME_LATER, 
				msgDelayLevel.valueOf() == -1 ? -1 : msgDelayLevel.valueOf()*1000L);
	}

	/**
	 * 根据消息的ID和重试间隔，进行消息确认
	 * @param msgID
	 * @param msgDelayLevel
	 * 		重试间隔
	 * @throws MQAckException
	 */
	public void ackMessageRetry(String msgID, MessageDelayLevel msgDelayLevel)
			throws MQAckException {
		ackMessageWithId(msgID, ConsumeStatus.RECONSUME_LATER, 
				msgDelayLevel.valueOf() == -1 ? -1 : msgDelayLevel.valueOf()*1000L);
	}

	/**
	 * 根据MQResult的消息对象，进行消息确认
	 * 使用默认的重试间隔(由MQ决定)
	 * @param mqResult
	 * @throws MQAckException
	 */
	public void ackMessageRetry(MQResult mqResult) throws MQAckException {
		// Goes through the same -1-or-times-1000 conversion as an explicit level.
		this.ackMessageRetry(mqResult, MessageDelayLevel.DELAY_AUTO);
	}

	/**
	 * 根据消息的ID，进行消息确认
	 * 使用默认的重试间隔(由MQ决定)
	 * @param msgID
	 * @throws MQAckException
	 */
	public void ackMessageRetry(String msgID) throws MQAckException {
		this.ackMessageRetry(msgID, MessageDelayLevel.DELAY_AUTO);
	}

	/**
	 * 根据MQResult的消息对象和消费情况，进行消息确认
	 * 可异步重试的确认失败将会加入到异步确认队列，其余失败只记录日志，不抛出异常，
	 * 本地需要保证数据的幂等；
	 * @param mqResult
	 */
	public void ackMessageSuccessAsync(MQResult mqResult) {
		// The result is reduced to its message ID, so the async path always acks by ID and can
		// reach the slave fallback; a null mqResult or message throws NullPointerException instead
		// of being logged.
		this.ackMessageSuccessAsync(mqResult.getMessage().getMessageID());
	}

	/**
	 * 根据消息的ID，进行消息确认
	 * 可异步重试的确认失败将会加入到异步确认队列，其余失败只记录日志，不抛出异常，
	 * 本地需要保证数据的幂等；
	 * @param msgID
	 */
	public void ackMessageSuccessAsync(String msgID) {
		try {
			this.ackMessageSuccess(msgID);
		} catch (MQAckException e) {
			// Only MQAckException is caught, and its needAsyncAck decides whether the ID is queued
			// for a later ack or only logged, so callers must tolerate the ack landing late or not
			// at all.
			if (e.needAsyncAck())
				asyncAckMessageService.asyncAckMessageSuccess(msgID);
			else
				logger.warn("ackMessageSuccess exception, will not add to asyncAckQueue,"
					+ " msgID [{}] errorCode[{}] errorMsg[{}]", 
					msgID, e.getErrorCode(), e.getExpDesc());
		}
	}

	/**
	 * 根据mqResult的消息对象和重试间隔，进行消息确认
	 * 可异步重试的确认失败将会加入到异步确认队列，其余失败只记录日志，不抛出异常，
	 * 本地需要保证数据的幂等；
	 * @param mqResult
	 * @param msgDelayLevel
	 */
	public void ackMessageRetryAsync(MQResult mqResult, MessageDelayLevel msgDelayLevel) {
		this.ackMessageRetryAsync(mqResult.getMessage().getMessageID(), msgDelayLevel);
	}

	/**
	 * 根据mqResult的消息对象，进行消息确认
	 * 可异步重试的确认失败将会加入到异步确认队列，其余失败只记录日志，不抛出异常，
	 * 本地需要保证数据的幂等，
	 * 使用默认的消息重发间隔(由MQ决定)；
	 * @param mqResult
	 */
	public void ackMessageRetryAsync(MQResult mqResult){
		this.ackMessageRetryAsync(mqResult, MessageDelayLevel.DELAY_AUTO);
	}

	/**
	 * 根据消息的ID和重试间隔，进行消息确认
	 * 可异步重试的确认失败将会加入到异步确认队列，其余失败只记录日志，不抛出异常，
	 * 本地需要保证数据的幂等；
	 * @param msgID
	 * @param msgDelayLevel
	 */
	public void ackMessageRetryAsync(String msgID, MessageDelayLevel msgDelayLevel) {
		try {
			this.ackMessageRetry(msgID, msgDelayLevel);
		} catch (MQAckException e) {
			// Works like ackMessageSuccessAsync, but the queued entry keeps msgDelayLevel so the
			// later ack uses the same level.
			if (e.needAsyncAck())
				asyncAckMessageService.asyncAckMessageRetry(msgID, msgDelayLevel);
			else
				logger.warn("ackMessageRetry exception, will not add to asyncAckQueue,"
					+ " msgID [{}] errorCode[{}] errorMsg[{}]", 
					msgID, e.getErrorCode(), e.getExpDesc());
		}
	}

	/**
	 * 根据消息的ID，进行消息确认
	 * 可异步重试的确认失败将会加入到异步确认队列，其余失败只记录日志，不抛出异常，
	 * 本地需要保证数据的幂等，
	 * 使用默认的消息重发间隔(由MQ决定)；
	 * @param msgID
	 */
	public void ackMessageRetryAsync(String msgID) {
		this.ackMessageRetryAsync(msgID, MessageDelayLevel.DELAY_AUTO);
	}

	public void ackMessage(String msgID, ConsumeStatus status) throws MQAckException {
		// Any status goes through the ID path with interval -1, so a retry status here uses no
		// explicit delay.
		this.ackMessageWithId(msgID, status, -1);
	}

	public void ackMessage(MQResult mqResult) throws MQAckException {
		// Passes DELAY_AUTO's raw value as the interval, without the -1 check and thousand-fold
		// scaling that ackMessageRetry applies.
		this.ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS, MessageDelayLevel.DELAY_AUTO.valueOf());
	}

	public void ackMessage(MQResult mqResult, ConsumeStatus status) throws MQAckException {
		// Uses the same raw DELAY_AUTO value for any status, including RECONSUME_LATER.
		this.ackMessage(mqResult, status, MessageDelayLevel.DELAY_AUTO.valueOf());
	}

}
