/*
 * Wraps a RocketMQ DefaultMQProducer behind the IMQProducer interface, turning MQMessage beans
 * into library messages and library results and exceptions back into MQ beans and MQExceptionCode
 * codes. The constructors gather settings into Properties, init builds the producer and
 * setProducerConfig applies them; connect then starts it and registers stats reporting, and every
 * send path uses that one started producer. Synchronous sends go through sendImpl, which retries
 * with growing pauses within both a count and a total time budget. It counts each outcome in the
 * producer stats manager and raises alarms for some uncertain outcomes. One-way and asynchronous
 * sends make a single attempt and are not retried.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.SendCallback;
import com.alibaba.rocketmq.client.producer.SendResult;
import com.alibaba.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import com.alibaba.rocketmq.client.stat.ProducerStatsManager;
import com.alibaba.rocketmq.common.MixAll;
import com.alibaba.rocketmq.common.UtilAll;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.remoting.exception.RemotingSendRequestException;
import com.alibaba.rocketmq.remoting.exception.RemotingTimeoutException;
import com.privevik.mq.api.IMQProducer;
import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MQSendCallback;
import com.privevik.mq.api.bean.MQSendResult;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.bean.QueryResult;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.exception.MQProducerException;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;

import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQProducerImpl extends MQClientImpl implements IMQProducer{

    private static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    /**
     * Library producer built once by init and used by every send path, getter and setter; it is
     * non-null once any constructor returns.
     */
    private DefaultMQProducer producer;
    
    /**
     * Statistics period and report period, 10,000 ms each, passed to registerProducer when connect
     * runs.
     */
    private Long statsPeriod = 1000 * 10L;
    
    private Long reportPeriod = 1000 * 10L;
    
    /**
     * Wall-clock budget in ms for sendImpl's whole retry loop, 30,000 by default; it is compared
     * with the time of the most recent failed attempt before each new attempt.
     */
    private int sendMsgTimeoutTotalInMs = 30000;

    public MQProducerImpl(){
        this(null, null, null);
    }
    
    public MQProducerImpl(String namesrvAddr){
        this(namesrvAddr, null, null);
    }
    
    public MQProducerImpl(String namesrvAddr, String groupName){
        this(namesrvAddr, groupName, null);
    }
    
    /**
     * Null arguments are simply left out of the Properties, so setProducerConfig applies its own
     * defaults for them.
     */
    public MQProducerImpl(String namesrvAddr, String groupName, String instanceName){
        Properties producerProperties = new Properties();
        if (namesrvAddr != null){
            producerProperties.put("namesrvAddr", namesrvAddr);
        }
        if (groupName != null){
            producerProperties.put("producerGroupName", groupName);
        }
        if (instanceName != null){
            producerProperties.put("instanceName", instanceName);
        }
        init(producerProperties);
    }
    
    /**
     * A null Properties is accepted; init replaces it with an empty one, so every setting takes
     * its default.
     */
    public MQProducerImpl(final Properties producerProperties) {
        init(producerProperties);
    }

    private void init(Properties producerProperties) {
        if (producerProperties == null){
            producerProperties = new Properties();
        }
        producer = new DefaultMQProducer();
        setProducerConfig(producer, producerProperties);
    }

    /**
     * Synchronized so two concurrent calls cannot both run start and registration on the shared
     * producer. checkConfig throws before start, so a too-small send timeout fails without
     * anything to shut down. On success it returns 0.
     */
    public synchronized int connect() throws MQException {
        try {
            checkConfig(producer);
            producer.start();
            
            //设置账号和密钥
            producer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl()
            	.namesrvAuth(producer.getAuthID(), producer.getAuthPWD());
            
            // Hands the started producer's client factory to the superclass, which
            // fetchMessageQueues and queryMessage delegate to.
            setMqClientInstance(producer.getDefaultMQProducerImpl().getmQClientFactory());
            //注册生产者状态统计
            ProducerStatsManager producerStatsManager = producer.getDefaultMQProducerImpl()
            		.getProducerStatsManager();
            producerStatsManager.registerProducer(producer, statsPeriod, reportPeriod);
            
        } catch (MQClientException e) {
            logger.error("生产者连接失败", e);
            producer.shutdown();
            throw new MQException(e.getResponseCode(), e.getErrorMessage());
        }
        logger.info("生产者启动成功");
        return 0;
    }

    /**
     * Shuts down the producer and then any alarm that initAlarm configured. A null alarm is
     * skipped.
     */
    public void close() throws MQException {
        if (producer != null) {
            producer.shutdown();
        }
        if (getAlarm() != null){
            getAlarm().close();
        }
    }

    /**
     * Only null is rejected here; sendImpl then checks source name and body.
     */
    public MQSendResult send(MQMessage message) throws MQProducerException {
        if(message == null){
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
        }
        
        return sendImpl(message, null);
    }
    
    public MQSendResult sendByGroupId(MQMessage message) throws MQProducerException {
        if(message == null){
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
        }
        
        // An empty or null groupId is rejected because a null key would send through the plain,
        // unordered path in sendImpl.
        if (MixUtil.isNullOrEmpty(message.getGroupId())){
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "使用sendByGroupId时，groupId不能为空");
        }
        
        // The groupId becomes the selector argument: SelectMessageQueueByHash picks a queue from
        // its hash, so messages with equal groupId go to the same queue and keep their order.
        return sendImpl(message, message.getGroupId());
    }
    
    /**
     * A single attempt with no source-name or body checks, no retry and no stats counting. Client
     * and interrupt errors are thrown with their codes, while communication errors end the call
     * normally.
     */
    public void sendOneway(MQMessage message) throws MQProducerException {
        if(message == null){
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
        }
        Message msg = MessageUtils.convertMQMessage(message);
        try {
            producer.sendOneway(msg);
        } catch (MQClientException e) {
            logger.warn("sendOneWay.MQClientException:code:{},msg:{}", new Object[]{
                    e.getResponseCode(), e.getMessage(), e});
            throw new MQProducerException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (RemotingException e) {
        	//通信异常只记录日志，不抛出
        	logger.warn("sendOneWay.RemotingException:msg:{}", e.getMessage(), e);
        	e.printStackTrace();
        } catch (InterruptedException e) {
            logger.warn("sendOneWay.InterruptedException:code:{},msg:{}", new Object[]{
                    MQExceptionCode.INTERRUPTED, e.getMessage(), e});
            throw new MQProducerException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        }
    }
    
	/**
	 * Submits one asynchronous attempt. Errors thrown while submitting map to the same codes as in
	 * sendImpl and are thrown to the caller without retry. Later outcomes arrive through the
	 * library's SendCallback and are forwarded to mqSendCallback.
	 */
	public void sendAsync(MQMessage message, final MQSendCallback mqSendCallback) throws MQProducerException {

		if (message == null) {
			throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
		}
		// 转换为MQ消息
		final Message msg = MessageUtils.convertMQMessage(message);
		// Group and stats manager are read once here as finals so the callback, which may run on
		// another thread, uses the values current at submission.
		final String producerGroup = getProducerGroup();
		//生产者状态统计
		final ProducerStatsManager producerStatsManager = producer.getDefaultMQProducerImpl()
				.getProducerStatsManager();
		try {
			producer.send(MessageUtils.convertMQMessage(message), new SendCallback() {

				MQProducerException exception = null;

				public void onSuccess(SendResult sendResult) {
					MQSendResult mqSendResult = MessageUtils.convertMQSendResult(sendResult);

					// Each status adds one to the stats counter: code 0 for SEND_OK, otherwise the
					// matching PRODUCER_UNCERTAIN code.
					switch (sendResult.getSendStatus()) {
					case SEND_OK:
						producerStatsManager.incProducerTPS(0, msg.getTopic(), producerGroup, 1);
						break;
					case FLUSH_DISK_TIMEOUT:
						exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT,
								"broker flush disk timeout", sendResult.getMsgId(), sendResult.getTransactionId());
						producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), producerGroup, 1);
						break;
					case FLUSH_SLAVE_TIMEOUT:
						exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT,
								"broker flush slave timeout", sendResult.getMsgId(), sendResult.getTransactionId());
						producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), producerGroup, 1);
						break;
					case SLAVE_NOT_AVAILABLE:
						exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE,
								"slave broker is not avaliable", sendResult.getMsgId(), sendResult.getTransactionId());
						producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), producerGroup, 1);
						break;
					default:
						break;
					}
					// The caller's onSuccess receives the converted result for every status,
					// including the uncertain ones, so it must inspect the result itself.
					mqSendCallback.onSuccess(mqSendResult);
				}

				// Failures reported after submission are logged and passed through unchanged,
				// without an MQ error code.
				public void onException(Throwable e) {
					logger.warn("sendAsync.SendCallback exception,msg:{}", e.getMessage(), e);
					mqSendCallback.onException(e);
				}
			});
		} catch (MQClientException e) {
			logger.warn("sendAsync.MQClientException:code:{},msg:{}",
					new Object[] { e.getResponseCode(), e.getMessage(), e });
			throw new MQProducerException(e.getResponseCode(), e.getErrorMessage(), e);
		} catch (RemotingException e) {
			// 异步消息发送，若发生通信异常，记录日志并上报给应用
			if (e instanceof RemotingTimeoutException) {
				logger.warn("sendAsync.RemotingTimeoutException:code:{},msg:{}",
						new Object[] { MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT, e.getMessage(), e });
				throw new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT, e.getMessage(), e);
			} else if (e instanceof RemotingSendRequestException) {
				logger.warn("sendAsync.RemotingTimeoutException:code:{},msg:{}",
						new Object[] { MQExceptionCode.PRODUCER_SEND_REQUEST_REMOTING_ERROR, e.getMessage(), e });
				throw new MQProducerException(MQExceptionCode.PRODUCER_SEND_REQUEST_REMOTING_ERROR, e.getMessage(), e);
			} else {
				logger.warn("sendAsync.RemotingTimeoutException:code:{},msg:{}",
						new Object[] { MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR, e.getMessage(), e });
				throw new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR, e.getMessage(), e);
			}
		} catch (InterruptedException e) {
			// 进程中断异常，上报给应用
			logger.error("sendAsync.InterruptedException:code:{},msg:{}",
					new Object[] { MQExceptionCode.INTERRUPTED, e.getMessage(), e });
			throw new MQProducerException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
		}
	}
    
    /**
     * Validates the message, then tries up to 1 + max retries times. It stops on SEND_OK, when the
     * total time budget is used up, or at once on client, broker or interrupt errors. Uncertain
     * statuses and communication errors are kept in exception and retried.
     */
    private MQSendResult sendImpl(MQMessage message, Object groupId) throws MQProducerException {
    	
        if(UtilAll.isBlank(message.getSourceName())){
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message source name不能为空");
        }
    
        if(message.getBody() == null || message.getBody().length == 0){
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message body不能为空");
        }

        // 转换为MQ消息
        Message msg = MessageUtils.convertMQMessage(message);
        long beginTimestamp = System.currentTimeMillis();
        long endTimestamp = beginTimestamp;
        // 总共发送可能次数 = 重试次数 + 首次发送次数
        int totalTimes = 1 + (getMaxRetryTimes() >= 0 ? getMaxRetryTimes() : 0);
        // 定义抛出的业务异常
        MQProducerException exception = null;
        // 调用MQ内部的send方法返回值，如果此值为null可以认为业务内部未发送成功
        MQSendResult result = null;
        //同步发送结果
        boolean success = false;
		//生产者状态统计
		ProducerStatsManager producerStatsManager = producer.getDefaultMQProducerImpl()
				.getProducerStatsManager();
        // endTimestamp changes only after a failed attempt, so elapsed time is measured up to the
        // last failure. The pause before the next attempt is counted only once that attempt fails
        // as well.
        for (int times = 0; times < totalTimes && (endTimestamp - beginTimestamp) < getSendMsgTimeoutTotalInMs() && !success; times++) {
            try {
                // 首次次为0暂停时间为0，重试次数从1开始，每次暂停时间增加100ms
                if(times > 0){
                    // The pause grows linearly: with 3 attempts, the second waits 100 ms and the
                    // third 200 ms, 300 ms in all.
                    int sleepInterval = (100 * times);
                    logger.error("Send ["+ times+"] time fail, for: " + (exception == null ? "" : exception.getExpDesc()) + ", will retry in [" + sleepInterval+"] ms");
                    Thread.sleep(sleepInterval);
                }                
                SendResult sendResult = null;
                //如果有groupId则走rocketmq顺序消息的接口,否则就走普通接口
                if (groupId != null) {
                	sendResult = producer.send(msg, new SelectMessageQueueByHash(), groupId);
                } else {
                	sendResult = producer.send(msg);
                }
                
                if (logger.isDebugEnabled()){
                	logger.debug(sendResult.toString());
                }
                //不管发送是否OK都先转换发送结果，为用户提供一份参考。
                result = MessageUtils.convertMQSendResult(sendResult);
                switch (sendResult.getSendStatus()) {
                case SEND_OK:
                    // Setting success ends the loop after this pass, because the loop condition
                    // checks it.
                    success = true;
                    // a successful retry clears the failure of earlier attempts
                    exception = null;
            		producerStatsManager.incProducerTPS(0, msg.getTopic(), getProducerGroup(), 1);
                    break;
                case FLUSH_DISK_TIMEOUT:
                    exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT, "broker flush disk timeout",
                            sendResult.getMsgId(), sendResult.getTransactionId());
                    // Recording the failure time here lets the loop's budget check see how long
                    // the attempts have taken so far.
                    endTimestamp = System.currentTimeMillis();
            		producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), getProducerGroup(), 1);
                    break;
                case FLUSH_SLAVE_TIMEOUT:
                    exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT, "broker flush slave timeout",
                            sendResult.getMsgId(), sendResult.getTransactionId());
                    endTimestamp = System.currentTimeMillis();
                    producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), getProducerGroup(), 1);
                    break;
                case SLAVE_NOT_AVAILABLE:
                    exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE, "slave broker is not avaliable",
                            sendResult.getMsgId(), sendResult.getTransactionId());
                    endTimestamp = System.currentTimeMillis();
                    producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), getProducerGroup(), 1);
                    break;
                // Any other status neither succeeds nor records an exception, so the loop simply
                // tries again.
                default:
                    break;    
                }

            } catch (MQClientException e) {
            	producerStatsManager.incProducerTPS(e.getResponseCode(), msg.getTopic(), getProducerGroup(), 1);
                logger.error("sendImpl.MQClientException:code:{},msg:{}", new Object[]{
                        e.getResponseCode(), e.getMessage(), e});
                throw new MQProducerException(e.getResponseCode(), e.getErrorMessage(), e);
            } catch (RemotingException e) {
                if (e instanceof RemotingTimeoutException) {
                    exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT, e.getMessage(), e);
                    producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), getProducerGroup(), 1);
                } else if (e instanceof RemotingSendRequestException){
                	exception = new MQProducerException(MQExceptionCode.PRODUCER_SEND_REQUEST_REMOTING_ERROR, e.getMessage(), e);
                	producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), getProducerGroup(), 1);
                }else {
                	exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR, e.getMessage(), e);
                	producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), getProducerGroup(), 1);
                }
                endTimestamp = System.currentTimeMillis();
            } catch (MQBrokerException e) {
                exception = new MQProducerException(e.getResponseCode(), e.getErrorMessage(), e);
                producerStatsManager.incProducerTPS(e.getResponseCode(), msg.getTopic(), getProducerGroup(), 1);
                logger.error("sendImpl.MQBrokerException:code:{},msg:{}", new Object[]{
                        e.getResponseCode(), e.getMessage(), e});
                // 此情况不再重试，直接抛出异常
                throw new MQProducerException(e.getResponseCode(), e.getErrorMessage(), e);
            } catch (InterruptedException e) {
            	producerStatsManager.incProducerTPS(MQExceptionCode.INTERRUPTED, msg.getTopic(), getProducerGroup(), 1);
            	// 进程中断异常，不再重试，直接抛出异常
                throw new MQProducerException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
            }
        }
        // Alarm handling runs only after the last attempt. A failure inside it is logged and
        // cannot replace the send exception.
        if(result == null || exception != null){
	    	try{
				ProcessSendResult(exception, msg);
			} catch (Exception e) {
				e.printStackTrace();
				logger.warn("MQ internal: fail to record send exception");
			}
	        // 抛出调用者异常
	        if(exception != null){
	            throw exception;
	        }
        }
        // Reached when an attempt returned SEND_OK. If sendMsgTimeoutTotalInMs is zero or negative
        // the loop never runs, and null comes back without an exception.
        return result;
    }
    
	/**
	 * Raises an alarm, when one is configured, for four uncertain codes. Each alarm names the
	 * producer group, client IP, process id, and the current thread's name and id. A null
	 * exception or message does nothing.
	 */
	private void ProcessSendResult(MQException exception, Message msg) throws Exception {
    	if (exception == null || msg == null){
    		return;
    	}
    	
    	//异常消息和生产者统计消息不进行告警
    	if (msg.getTopic().equals("ABNORMAL_MESSAGE") ||
    			msg.getTopic().equals("PRODUCER_STATS_MESSAGE")){
    		return;
    	}
    	
    	// Only these four codes alarm; both remoting error codes and all library response codes
    	// fall through to the default.
    	switch(exception.getErrorCode()){
    		case MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT:
    			if (getAlarm() != null){
    				getAlarm().alarm("MQ", "Send message FLUSH_DISK_TIMEOUT",
    						"group["+ getProducerGroup()+"] ip["+producer.getClientIP()+"]"+
    						" pid["+MixAll.getPID()+"]"+
    						" thread["+Thread.currentThread().getName()+"] threadid["+Thread.currentThread().getId()+"]"+
    						" send message return FLUSH_DISK_TIMEOUT");
    			}
    			break;
    		case MQExceptionCode.PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE:
    			if (getAlarm() != null){
    				getAlarm().alarm("MQ", "Send message SLAVE_NOT_AVAILABLE",
    						"group["+ getProducerGroup()+"] ip["+producer.getClientIP()+"]"+
    						" pid["+MixAll.getPID()+"]"+
    						" thread["+Thread.currentThread().getName()+"] threadid["+Thread.currentThread().getId()+"]"+
    						" send message return SLAVE_NOT_AVALIABLE");
    			}
    			break;
    		case MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT:
    			if (getAlarm() != null){
    				getAlarm().alarm("MQ", "Send message FLUSH_SLAVE_TIMEOUT",
    						"group["+ getProducerGroup()+"] ip["+producer.getClientIP()+"]"+
    						" pid["+MixAll.getPID()+"]"+
    						" thread["+Thread.currentThread().getName()+"] threadid["+Thread.currentThread().getId()+"]"+
    						" send message return FLUSH_SLAVE_TIMEOUT");
    			}
    			break;
    		case MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT:
    			if (getAlarm() != null){
    				getAlarm().alarm("MQ", "Send message SEND_TIMEOUT",
    						"group["+ getProducerGroup()+"] ip["+producer.getClientIP()+"]"+
    						" pid["+MixAll.getPID()+"]"+
    						" thread["+Thread.currentThread().getName()+"] threadid["+Thread.currentThread().getId()+"]"+
    						" send message return SEND_TIMEOUT");
    			}
    			break;
    		default:
    			;//do nothing
    	}
	}

	@Override
	public Set<MQMessageQueue> fetchMessageQueues(String topic) throws MQException{
		return super.fetchMessageQueues(topic);
	}

	@Override
	public QueryResult queryMessage(QueryCondition condition) throws MQException{
		return super.queryMessage(condition);
	}
    
    /**
     * Maps property keys onto the library producer. Unset optional keys leave the library's own
     * values, except that instanceName and producerGroupName take fixed defaults. namesrvAddr may
     * be set to null.
     */
    private void setProducerConfig(DefaultMQProducer producer, Properties clientProperties) {
        producer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        producer.setInstanceName(clientProperties.getProperty("instanceName", "instanceName"));
        
        String clientCallbackExecutorThreads = clientProperties.getProperty("clientCallbackExecutorThreads");
        if (clientCallbackExecutorThreads != null){
            // Numeric properties go through Integer.parseInt, so a non-numeric value throws
            // NumberFormatException out of the constructor.
            producer.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
        }
        String clientWorkerThreads = clientProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null){
            producer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }
        String compressMsgBodyOverHowmuch = clientProperties.getProperty("compressMsgBodyOverHowmuch");
        if (compressMsgBodyOverHowmuch != null){
            producer.setCompressMsgBodyOverHowmuch(Integer.parseInt(compressMsgBodyOverHowmuch));
        }
        producer.setProducerGroup(clientProperties.getProperty("producerGroupName", "defaultProducerGroupName"));
        
        String sendMsgTimeout = clientProperties.getProperty("sendMsgTimeout");
        if(sendMsgTimeout != null){
            producer.setSendMsgTimeout(Integer.parseInt(sendMsgTimeout));
        }
        
        // This single field is both the library's retryTimesWhenSendFailed and the count sendImpl
        // reads through getMaxRetryTimes.
        String maxRetryTimes = clientProperties.getProperty("sendMaxRetryTimes");
        if (maxRetryTimes != null){
            producer.setRetryTimesWhenSendFailed(Integer.parseInt(maxRetryTimes));
        }

        String maxMessageSize = clientProperties.getProperty("maxMessageSize");
        if(maxMessageSize != null){
            producer.setMaxMessageSize(Integer.parseInt(maxMessageSize));
        }

        //账号和密码
        String authID = clientProperties.getProperty("authId");
        if(authID != null){
            producer.setAuthID(authID);
        }
        String authPwd = clientProperties.getProperty("authPwd");
        if(authPwd != null){
            producer.setAuthPWD(authPwd);
        }
        
        // Without sendMaxRetryTimes, sendImpl makes one attempt unless setMaxRetryTimes is called
        // after construction. getMaxRetryTimes reads this same field.
        if (maxRetryTimes == null) {
            producer.setRetryTimesWhenSendFailed(0);
        }
        // Alarm setup failures are only printed, so the producer is still built and getAlarm may
        // stay null, which every alarm use checks.
        try {
            initAlarm(clientProperties);
            this.setAlarm(getAlarm());
        } catch (MQException e) {
            // 告警配置出错只打印堆栈
            e.printStackTrace();
        }
    }
    
    /**
     * Rejects send timeouts below 500 ms with code 802: 300 fails, while 500 passes.
     */
    private void checkConfig(DefaultMQProducer producer) throws MQException {
        if(producer.getSendMsgTimeout() < 500){
            throw new MQException(802, "发送超时时间最小下限为0.5秒");
        }
    }
	
	public String getProducerGroup() {
		return producer.getProducerGroup();
	}

	public void setProducerGroup(String producerGroup) {
		 producer.setProducerGroup(producerGroup);
	}

	public int getMaxMessageSize() {
		return producer.getMaxMessageSize();
	}

	public void setMaxMessageSize(int maxMessageSize) {
		 producer.setMaxMessageSize(maxMessageSize);
	}

	public int getCompressMsgBodyOverHowmuch() {
		return producer.getCompressMsgBodyOverHowmuch();
	}

	public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
		 producer.setCompressMsgBodyOverHowmuch(compressMsgBodyOverHowmuch);
	}

	public int getSendMsgTimeout() {
		return producer.getSendMsgTimeout();
	}

	public void setSendMsgTimeout(int sendMsgTimeout) {
		 producer.setSendMsgTimeout(sendMsgTimeout);
	}

	public String getAuthID() {
		return producer.getAuthID();
	}

	public void setAuthID(String authID) {
		 producer.setAuthID(authID);
	}

	public String getAuthPWD() {
		return producer.getAuthPWD();
	}

	public void setAuthPWD(String authPWD) {
		producer.setAuthPWD(authPWD);
	}

	public String getInstanceName() {
		return producer.getInstanceName();
	}

	public void setInstanceName(String instanceName) {
		producer.setInstanceName(instanceName);
	}
    
	public void setNameSrvAddr(String nameSrv){
	    producer.setNamesrvAddr(nameSrv);
	}
	
	public String getNameSrvAddr(){
	    return producer.getNamesrvAddr();
	}
	
	/**
	 * Total retry budget for sendImpl; it can be changed at any time and is read on every pass of
	 * the loop.
	 */
	public int getSendMsgTimeoutTotalInMs() {
		return sendMsgTimeoutTotalInMs;
	}
	
	public void setSendMsgTimeoutTotalInMs(int sendMsgTimeoutTotalInMs) {
		this.sendMsgTimeoutTotalInMs = sendMsgTimeoutTotalInMs;
	}
	
	/**
	 * Takes effect from the next sendImpl call. Negative values are treated as zero there.
	 */
	public void setMaxRetryTimes(int retryTimes) {
        producer.setRetryTimesWhenSendFailed(retryTimes);
	}
	
	public int getMaxRetryTimes() { 
        return producer.getRetryTimesWhenSendFailed();
	}
	
}
