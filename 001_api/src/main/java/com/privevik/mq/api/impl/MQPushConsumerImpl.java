/*
 * Wraps a single LightMQPushConsumer as a push consumer that validates credentials, starts,
 * subscribes and acknowledges. Constructors turn their arguments or a Properties object into
 * client settings through setConsumerConfig, and connect then validates the credentials. connect
 * registers an orderly or concurrent listener adapter, starts the client, authenticates with the
 * name server and starts the async ack service. Subscriptions are split by mode: the listenQueue
 * methods work only when consumption is orderly and the listenTopic methods only when it is not,
 * each recording its listener in a map keyed by queue or topic before subscribing. ackMessage and
 * ackMessageWithId override MQAbstractConsumer and forward to the client with a fixed ack timeout,
 * and most other getters and setters read or write the wrapped client directly. Credentials must
 * be set before connect, since checkConfig rejects an empty authID, authPWD, clusterName,
 * tenantID, instance name or group.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.IMQBDBPushConsumer;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.enums.MQConsumeFromWhere;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.consumer.LightMQPushConsumer;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;
import com.privevik.mq.api.listener.ConsumeListener;

import io.netty.util.HashedWheelTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <type>MQPushConsumerImpl</type>
 * <describe>mq轻量级客户端消费者</describe>
 */
public class MQPushConsumerImpl extends MQAbstractConsumer implements IMQBDBPushConsumer {
    /**
     * Static, so every instance logs under the logger name CtgMQClient; connect also prints the
     * whole client config here at debug level.
     */
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
    
    /**
     * Created once in init by every constructor and never reassigned in this class; the delegating
     * getters and setters below all act on this object.
     */
    protected LightMQPushConsumer pushConsumer;
    protected Lock lock = new ReentrantLock();
    /**
     * 以topic级别订阅的消费者监听器
     */
    protected final ConcurrentMap<String /* topic */, ConsumeListener> subscribeTopic = new ConcurrentHashMap<String, ConsumeListener>();
    /**
     * 以队列级别订阅的消费者监听器
     */
    protected final ConcurrentMap<String /* queue */, ConsumeListener> subscribeQueue = new ConcurrentHashMap<String, ConsumeListener>();


    /**
     * Passing nulls leaves every key out, so setConsumerConfig falls back to its defaults, for
     * example the group defaultConsumerGroupName.
     */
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
     * Only non-null arguments become properties, so a null group yields the default group and an
     * instance name generated from it. No credentials are set on this path, so connect fails with
     * code 802 unless setAuthID, setAuthPWD, setClusterName and setTenantID are called first.
     */
    public MQPushConsumerImpl(String namesrvAddr, String groupName, String instanceName) {
        Properties consumerProperties = new Properties();
        if (namesrvAddr != null)
            consumerProperties.put("namesrvAddr", namesrvAddr);
        if (groupName != null)
            consumerProperties.put("consumerGroupName", groupName);
        if (instanceName != null)
            consumerProperties.put("instanceName", instanceName);
        init(consumerProperties);
    }

    public MQPushConsumerImpl(Properties consumerProperties) {
        init(consumerProperties);
    }

    private void init(Properties consumerProperties) {

        // A null Properties is replaced by an empty one so every getProperty call in
        // setConsumerConfig returns its default instead of throwing NullPointerException.
        if (consumerProperties == null) {
            consumerProperties = new Properties();
        }
        pushConsumer = new LightMQPushConsumer();
        setConsumerConfig(pushConsumer, consumerProperties);
    }

    @Override
    public int connect() throws MQException {
        if (logger.isDebugEnabled()) {
            logger.debug("consumer config：" + pushConsumer);
        }
        
        // Validation runs before any listener is registered or the client is started, so a missing
        // credential fails without starting anything.
        checkConfig(pushConsumer);

        // The listener adapter is registered before start, and which adapter is used depends on
        // the orderly flag at the moment connect runs.
        if (isConsumeOrderly()) {
            pushConsumer.registerMessageListener(new MessageListenerOrderlyV2Impl(this));
        } else {
            pushConsumer.registerMessageListener(new MessageListenerConcurrentlyV2Impl(this));
        }

        try {
            pushConsumer.start();
            /*
             * 鉴权
             */
            pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getMQClientAPIImpl().namesrvAuth(pushConsumer.getAuthID(), pushConsumer.getAuthPWD(), pushConsumer.getTenantID(), pushConsumer.getClusterName(), pushConsumer.isEnalbeCipher());
            // Name server authentication and these settings go through the client factory, which
            // is reached only after start; cluster name, tenant ID and route tag are then copied
            // onto the factory's client config.
            pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientConfig().setClusterName(pushConsumer.getClusterName());
            pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientConfig().setTenantID(pushConsumer.getTenantID());
            pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory().getClientConfig().setRouteTag(pushConsumer.getRouteTag());
            setMqClientInstance(this.pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory());
            //只有设置了消费超时时间，才会创建timer
            if (pushConsumer.getConsumeTimeoutInSec() > 0 && null == getTimer()) {
                setTimer(new HashedWheelTimer());
                pushConsumer.setTimer(getTimer());
            }
        	// The async ack service starts only after the client has started and authenticated.
        	asyncAckMessageService.start();
            logger.info("pushConsumer start success");
            return 0;
        } catch (MQClientException e) {
            logger.error("pushConsumer start failed", e);
            // A failed start or authentication shuts the client down, and the error is rethrown as
            // MQException carrying the client's response code.
            pushConsumer.shutdown();
            throw new MQException(e.getResponseCode(), "pushConsumer start failed, " + e.getMessage(), e);
        }

    }

    /**
     * Checks run in a fixed order and the first empty field aborts with code 802. The group
     * defaults to defaultConsumerGroupName, so that check fails only when consumerGroupName is
     * given as an empty string.
     */
    private void checkConfig(LightMQPushConsumer consumer) throws MQException {
        
        if (MixUtil.isNullOrEmpty(consumer.getAuthID())) {
            throw new MQException(802, "authID is null or empty.");
        }
        
        if (MixUtil.isNullOrEmpty(consumer.getAuthPWD())) {
            throw new MQException(802, "authPWD is null or empty.");
        }
        
        if (MixUtil.isNullOrEmpty(consumer.getClusterName())) {
            throw new MQException(802, "clusterName is null or empty.");
        }
        
        if (MixUtil.isNullOrEmpty(consumer.getTenantID())) {
            throw new MQException(802, "tenantID is null or empty.");
        }
        
        if (MixUtil.isNullOrEmpty(consumer.getInstanceName())) {
            throw new MQException(802, "instance name is null or empty.");
        }
        
        if (MixUtil.isNullOrEmpty(consumer.getConsumerGroup())) {
            throw new MQException(802, "consumer group is null or empty.");
        }
    }

    @Override
    public void close() throws MQException {
        // Shutdown order is timer first, then the client, then the async ack service.
        closeTimer();

        if (pushConsumer != null) {
            pushConsumer.shutdown();
        }
        
        asyncAckMessageService.shutdown();
    }
    
    @Override
    /**
     * @desc 
     * 非顺序类型消费直接抛出异常信息
     */
    public void listenQueue(String queue, String subExpression, ConsumeListener listener)
            throws MQException {

        // Queue subscriptions exist only in orderly mode; a concurrent consumer gets an
        // INVALID_ARGUMENT error and must use listenTopic.
        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "the consumer set none order consume mode,can not use listenQueue interface,please use listenTopic interface.");
        }

        // Checked up front because ConcurrentHashMap.put rejects a null key with
        // NullPointerException; subExpression is passed to subscribe without any check.
        if (queue == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "queue is null");
        }

        if (listener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }

        try {
            // The listener is stored before subscribing, so if subscribe throws the entry stays in
            // subscribeQueue. Calling again with the same queue replaces the earlier listener.
            subscribeQueue.put(queue, listener);
            pushConsumer.subscribe(queue, subExpression);
        } catch (MQClientException e) {
            logger.error("subscribe queue" + queue + " exception", e);
            throw new MQException(e.getResponseCode(), e.getMessage(), e);
        }

    }

    @Override
    /**
     * @desc 
     * 非顺序类型消费直接抛出异常信息
     */
    public void listenQueues(List<String> queues, String subExpression, ConsumeListener listener)
            throws MQException {

        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "the consumer set none order consume mode,can not use listenQueue interface,please use listenTopic interface.");
        }

        if (queues == null || queues.isEmpty()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "queues is null or empty");
        }

        if (listener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }

        // Queues are handled one at a time, and the first failure throws, leaving earlier queues
        // subscribed and later ones untouched. A null element is not checked and makes put throw
        // NullPointerException.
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

    @Override
    /**
     * @desc 
     * 非顺序类型消费直接抛出异常信息
     */
    public int unListenQueue(String queue) throws MQException {
        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "the consumer set none order consume mode,can not use listenQueue interface,please use listenTopic interface.");
        }
        // Only the client subscription is removed, the entry in subscribeQueue stays in place, and
        // the result is always 0.
        pushConsumer.unsubscribe(queue);
        return 0;
    }

    
	@Override
	public void listenTopic(String topic, String subExpression, ConsumeListener listener) throws MQException{

		// The reverse of listenQueue: topic subscriptions are refused in orderly mode.
		if (isConsumeOrderly()) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT,
					"the consumer set order consume mode,can not use listenTopic interface,please use listenQueue interface.");
		}

		if (topic == null) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic is null");
		}

		if (listener == null) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
		}

		try {
			// As with queues, the listener is recorded before subscribing, and a repeated topic
			// replaces the earlier listener.
			subscribeTopic.put(topic, listener);
			pushConsumer.subscribe(topic, subExpression);
		} catch (MQClientException e) {
			logger.error("subscribe topic" + topic + " exception", e);
			throw new MQException(e.getResponseCode(), e.getMessage(), e);
		}

	}


	@Override
	public void listenTopics(List<String> topics, String subExpression, ConsumeListener listener) throws MQException{

		if (isConsumeOrderly()) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT,
					"the consumer set order consume mode,can not use listenTopic interface,please use listenQueue interface.");
		}

		if (topics == null || topics.isEmpty()) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topics is null or empty");
		}

		if (listener == null) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
		}

		// Stops at the first failing topic, and the topics before it stay subscribed.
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

	@Override
	public int unListenTopic(String topicName) throws MQException{
		if (isConsumeOrderly()) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT,
					"the consumer set order consume mode,can not use unListenTopic interface,please use unListenQueue interface.");
		}
		// Removes only the client subscription; subscribeTopic keeps its entry and 0 is always
		// returned.
		pushConsumer.unsubscribe(topicName);
		return 0;
	}

    
    public int getBatchSize() {
        return pushConsumer.getConsumeMessageBatchMaxSize();
    }

    /**
     * Changing the batch size here after construction does not update the pull batch size that
     * setConsumerConfig aligned to it in orderly mode.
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
     * Runs the client's after-consume hooks for one acknowledged message. The one-element context
     * is built only when hooks exist, so the MessageExt conversion is skipped otherwise.
     */
    private void executeHookAfter(MQResult mqResult, ConsumeStatus status,boolean isOrder) {
    
        if(pushConsumer.getDefaultMQPushConsumerImpl().hasHook()) {
    
            MessageExt msg = MessageUtils.convertToExt(mqResult.getMessage());
            List<MessageExt>  msgs = new ArrayList<>();
            msgs.add(msg);
    
            MessageQueue mq = new MessageQueue();
            // The broker name comes from the original message, while topic and queue ID come from
            // the converted MessageExt.
            mq.setBrokerName(mqResult.getMessage().getBrokerName());
            mq.setTopic(msg.getTopic());
            mq.setQueueId(msg.getQueueId());
    
            ConsumeMessageContext consumeMessageContext = new ConsumeMessageContext();
            consumeMessageContext.setConsumerGroup(pushConsumer.getConsumerGroup());
            consumeMessageContext.setMq(mq);
            consumeMessageContext.setMsgList(msgs);
            // Status is passed in its toString form; success is true only for CONSUME_SUCCESS.
            consumeMessageContext.setStatus(status.toString());
            if (isOrder) {
                consumeMessageContext.setSuccess(ConsumeStatus.CONSUME_SUCCESS == status);
            } else {
                consumeMessageContext.setSuccess(ConsumeStatus.CONSUME_SUCCESS == status);
            }
    
            pushConsumer.getDefaultMQPushConsumerImpl().executeHookAfter(consumeMessageContext);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.privevik.mq.api.impl.MQAbstractConsumer#getServiceState()
     */
    @Override
    protected ServiceState getServiceState() {
        // Reports the wrapped client's service state, so the base class sees whatever state start
        // or shutdown left behind.
        return pushConsumer.getDefaultMQPushConsumerImpl().getServiceState();
    }
    
    
    /**
     * @Title: ackMessage
     * @Description: 根据MQResult ack message
     * @param mqResult
     * @param status
     * @param retryInterval
     * @param isOrder
     * @throws RemotingException
     * @throws InterruptedException
     * @throws MQBrokerException
     * @throws MQClientException      
     * @see com.privevik.mq.api.impl.MQAbstractConsumer#ackMessage(com.privevik.mq.api.bean.MQResult, com.privevik.mq.api.bean.ConsumeStatus, long, boolean)
     */
    @Override
    protected void ackMessage(MQResult mqResult,ConsumeStatus status,long retryInterval,boolean isOrder) throws RemotingException, InterruptedException, MQBrokerException, MQClientException{
        // The ack uses the fixed MQCONSUMER_ACK_MESSAGE_TIMEOUT. Hooks run only after it returns,
        // so a failing ack throws before any hook sees the message.
        pushConsumer.ackMessage(mqResult, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
    	executeHookAfter(mqResult, status, isOrder);
    }
    /**
     * @Title: ackMessageWithId
     * @Description: 根据msgId ack message
     * @param msgID
     * @param status
     * @param retryInterval
     * @param isOrder
     * @throws RemotingException
     * @throws InterruptedException
     * @throws MQBrokerException
     * @throws MQClientException      
     * @see com.privevik.mq.api.impl.MQAbstractConsumer#ackMessageWithId(java.lang.String, com.privevik.mq.api.bean.ConsumeStatus, long, boolean)
     */
	@Override
	protected void ackMessageWithId(String msgID, ConsumeStatus status, long retryInterval,boolean isOrder)
			throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        // Unlike ackMessage, no after-consume hook runs here, because only the message ID is
        // available and no message context can be built.
        pushConsumer.ackMessageWithId(msgID, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
	}
	
    /**
     * <B>功能描述</B>：设置消费者各项配置信息
     *
     * @param consumer
     * @param clientProperties
     */
    void setConsumerConfig(LightMQPushConsumer consumer, Properties clientProperties) {
        // namesrvAddr has no default and stays null when the key is absent.
        consumer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        // The group is set first because the default instance name below is generated from it.
        consumer.setConsumerGroup(clientProperties.getProperty("consumerGroupName", "defaultConsumerGroupName"));
        // Any value other than true, ignoring case, selects concurrent consumption.
        setConsumeOrderly(Boolean.parseBoolean(clientProperties.getProperty("consumeOrderly", "false")));

        // Java evaluates the default argument eagerly, so generateInstaneName runs even when
        // instanceName is given. With neither key present, the name is generated from
        // defaultConsumerGroupName.
        consumer.setInstanceName(clientProperties.getProperty("instanceName", generateInstaneName(consumer.getConsumerGroup())));

        //设置消费者为轻量级客户端
        consumer.setLightClientVersion(true);

        // Numeric settings are parsed with Integer.parseInt, so a non-numeric value throws
        // NumberFormatException out of the constructor. An absent key leaves the client's own
        // default.
        String clientCallbackExecutorThreads = clientProperties.getProperty("clientCallbackExecutorThreads");
        if (clientCallbackExecutorThreads != null) {
            consumer.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
        }

        String clientWorkerThreads = clientProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null) {
            consumer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }

        // The message model comes from the inherited cluster flag: true gives CLUSTERING, false
        // gives BROADCASTING.
        if (!isClusterConsume()) {
            consumer.setMessageModel(MessageModel.BROADCASTING);
        } else {
            consumer.setMessageModel(MessageModel.CLUSTERING);
        }

        String consumerFromWhereConfig = clientProperties.getProperty("consumeFromWhere");
        // The value must be the exact name of a ConsumeFromWhere constant; Enum.valueOf throws
        // IllegalArgumentException for any other name.
        if (consumerFromWhereConfig != null && ConsumeFromWhere.valueOf(consumerFromWhereConfig) != null) {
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

        // The key pushThresholdForQueue sets the client's per-queue pull threshold.
        String pushThresholdForQueue = clientProperties.getProperty("pushThresholdForQueue");
        if (pushThresholdForQueue != null) {
            consumer.setPullThresholdForQueue(Integer.parseInt(pushThresholdForQueue));
        }

        String cacheMsgTotalSizeThresholdForBroker = clientProperties.getProperty("cacheMsgTotalSizeThresholdForBroker");
        if (cacheMsgTotalSizeThresholdForBroker != null) {
            // Parsed as a long, unlike the int settings around it.
            consumer.setCacheMsgTotalSizeThresholdForBroker(Long.parseLong(cacheMsgTotalSizeThresholdForBroker));
        }

        String consumeMessageBatchMaxSize = clientProperties.getProperty("consumeMessageBatchMaxSize");
        if (consumeMessageBatchMaxSize != null) {
            consumer.setConsumeMessageBatchMaxSize(Integer.parseInt(consumeMessageBatchMaxSize));
        }


        //如果是顺序消费的话，批量拉取的大小跟批量消费的大小保持一致
        if (consumeOrderly) {
            // consumeMessageBatchMaxSize is applied just above, so the pull batch follows it. For
            // example, consumeMessageBatchMaxSize=16 in orderly mode also makes the pull batch
            // size 16.
            consumer.setPullBatchSize(consumer.getConsumeMessageBatchMaxSize());
        }

        //各个consumer共享timer
        if (getTimer() != null) {
            // At construction a timer exists only if the base class already holds one; otherwise
            // connect creates one later, provided a timeout is set.
            consumer.setTimer(getTimer());
        }

        //是否打开消费超时功能
        String consumeTimeoutInSec = clientProperties.getProperty("ctg.mq.consumeTimeoutInSec");
        if(consumeTimeoutInSec!=null){
		    // Value in seconds; connect creates a timer only when it is greater than 0.
		    consumer.setConsumeTimeoutInSec(Long.parseLong(consumeTimeoutInSec));
        }

        //消费超时策略
        String timeoutStrategyConfig = clientProperties.getProperty("ctg.mq.timeoutStrategy");
        // Must name an MQMessageTimeoutStrategy constant exactly, or valueOf throws
        // IllegalArgumentException.
        if (timeoutStrategyConfig != null && MQMessageTimeoutStrategy.valueOf(timeoutStrategyConfig) != null) {
            consumer.setTimeoutStrategy(MQMessageTimeoutStrategy.valueOf(timeoutStrategyConfig));
        }
        /*
         * 设置鉴权内容
         */
		String authID = clientProperties.getProperty("authId");
		// Credentials are read from the keys authId and authPwd; when they are absent the fields
		// stay as they were, and checkConfig rejects them at connect if they are still empty.
		if (authID != null) {
			consumer.setAuthID(authID);
		}

		String authPwd = clientProperties.getProperty("authPwd");
		if (authPwd != null) {
			consumer.setAuthPWD(authPwd);
		}

		String clusterName = clientProperties.getProperty("clusterName");
		if (clusterName != null) {
			consumer.setClusterName(clusterName);
		}
		
		String tenantID = clientProperties.getProperty("tenantID");
		if (tenantID != null) {
			consumer.setTenantID(tenantID);
		}
		
		String enalbeCipher = clientProperties.getProperty("EnalbeCipher");
		if (enalbeCipher != null) {
			// Boolean.valueOf turns the flag on only for the text true, in any case.
			consumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
		}
		
		String routeTag = clientProperties.getProperty("routeTag");
        if (routeTag != null) {
            // Stored on the client here and copied onto the client factory's config during
            // connect.
            consumer.setRouteTag(routeTag);
        }
    }
    
    
    public com.privevik.mq.api.bean.MQMessageTimeoutStrategy getTimeoutStrategy() {
        // Converts between the two MQMessageTimeoutStrategy enums by constant name. A name present
        // in only one of them throws IllegalArgumentException, and a null strategy throws
        // NullPointerException.
        return com.privevik.mq.api.bean.MQMessageTimeoutStrategy.valueOf(pushConsumer.getTimeoutStrategy().name());
    }

    public void setTimeoutStrategy(
            com.privevik.mq.api.bean.MQMessageTimeoutStrategy timeoutStrategy) {
        pushConsumer.setTimeoutStrategy(MQMessageTimeoutStrategy.valueOf(timeoutStrategy.name()));
    }

    public String getAuthID() {
        return  pushConsumer.getAuthID();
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
    
    public String getEnalbeCipher() {
        // Returns the boolean flag as the text true or false.
        return String.valueOf(pushConsumer.isEnalbeCipher());
    }

    public void setEnalbeCipher(String enalbeCipher) {
        pushConsumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
    }
    
    public void setTenantID(String tenantID) {
        pushConsumer.setTenantID(tenantID);
    }

    public String getTenantID() {
        return pushConsumer.getTenantID();
    }
    
    public void setClusterName(String clusterName) {
        pushConsumer.setClusterName(clusterName);
    }

    public String getClusterName() {
        return pushConsumer.getClusterName();
    }
    
    public long getConsumeTimeoutInSec() {
        return pushConsumer.getConsumeTimeoutInSec();
    }

    public void setConsumeTimeoutInSec(long consumeTimeout) {
        pushConsumer.setConsumeTimeoutInSec(consumeTimeout);
    }
    
    
    public ConsumeFromWhere getConsumeFromWhere() {
    	return pushConsumer.getConsumeFromWhere();
    }
    public void setConsumeFromWhere(com.alibaba.rocketmq.common.consumer.ConsumeFromWhere consumeFromWhere) {
    	// Accepts the com.alibaba ConsumeFromWhere and converts it by constant name, so the name
    	// must also exist in the rocketmq enum.
    	pushConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
    }
    
    public void setConsumeFromWhere(MQConsumeFromWhere consumeFromWhere) {
    	// Same name-based conversion from the API's own MQConsumeFromWhere enum.
    	pushConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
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
		// Returns the client's value boxed as Integer; setConsumerConfig fills it from the key
		// pushThresholdForQueue.
		return pushConsumer.getPullThresholdForQueue();
	}
	
	public void setPullThresholdForQueue(int pullThresholdForQueue) {
		pushConsumer.setPullThresholdForQueue(pullThresholdForQueue);
	}
    
}
