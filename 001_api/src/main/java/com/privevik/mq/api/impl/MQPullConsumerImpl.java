/*
 * Wraps a pull-based consumer so callers fetch batches of messages on demand. Batches come from a
 * topic, or one queue at a time for orderly consumers. Construction turns a Properties map into
 * consumer settings. connect validates credentials, starts the client, authenticates with the name
 * server and starts the async ack service, and close tears these down. Each consume call makes
 * sure the topic is subscribed and rebalanced, sorts its assigned queues and walks them
 * round-robin through a shared index until enough messages arrive or the time budget runs out.
 * When a consume timeout is set, each returned message gets a wheel-timer task held in timeoutMap
 * until it is acked or the consumer closes.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.IMQBDBPullConsumer;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.enums.MQConsumeFromWhere;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.consumer.LightMQPullConsumer;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.consumer.PullResultExt;
import org.apache.rocketmq.client.impl.consumer.RebalanceImpl;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.filter.FilterAPI;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.remoting.exception.RemotingTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Relies on MQAbstractConsumer for the timer, the asynchronous ack service, the orderly flag and
 * the client instance, which this class fills in from its own pull consumer.
 */
public class MQPullConsumerImpl extends MQAbstractConsumer implements IMQBDBPullConsumer {

    public MQPullConsumerImpl() {
        this(null, null, null);
    }

    public MQPullConsumerImpl(String groupName) {
        this(null, groupName, null);
    }

    public MQPullConsumerImpl(String namesrvAddr, String groupName) {
        this(namesrvAddr, groupName, null);
    }

    /**
     * Only non-null arguments are put into the properties, so a null argument falls back to the
     * defaults chosen in setConsumerConfig; for example a null group becomes
     * defaultConsumerGroupName.
     */
    public MQPullConsumerImpl(String namesrvAddr, String groupName, String instanceName) {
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

    public MQPullConsumerImpl(Properties consumerProperties) {
        init(consumerProperties);
    }

    /**
     * A null map is treated as empty, so every default applies; the LightMQPullConsumer must exist
     * before setConsumerConfig runs, because that method writes straight into it.
     */
    private void init(Properties consumerProperties) {
        if (consumerProperties == null) {
            consumerProperties = new Properties();
        }
        lightMQPullConsumer = new LightMQPullConsumer();
        setConsumerConfig(lightMQPullConsumer, consumerProperties);
    }

    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    /**
     * pull 模式的consumer
     */
    private LightMQPullConsumer lightMQPullConsumer;

    protected Lock lock = new ReentrantLock();

    /**
     * 轮询队列时使用的下标
     */
    protected AtomicLong currMessageQueueIndex = new AtomicLong(0L);

    /**
     * Config is checked before anything starts, so a missing credential fails without opening
     * connections. Returns 0 on success; a client start failure shuts the consumer down and is
     * rethrown as MQException carrying the client's response code.
     */
    @Override
    public int connect() throws MQException {
        checkConfig(lightMQPullConsumer);
        if (logger.isDebugEnabled()) {
			logger.debug("consumer config：" + lightMQPullConsumer);
		}
        try {
            lightMQPullConsumer.start();
            // Authentication goes through the client factory that start created, so it must follow
            // start.
            lightMQPullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory().getMQClientAPIImpl()
                    .namesrvAuth(lightMQPullConsumer.getAuthID(), lightMQPullConsumer.getAuthPWD(),
                    		lightMQPullConsumer.getTenantID(), lightMQPullConsumer.getClusterName(),
                    		lightMQPullConsumer.isEnalbeCipher());
            // The client instance only exists after start, so it is handed to the base class here
            // and not in init.
            setMqClientInstance(lightMQPullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory());
            // The timer is created only when a positive consume timeout is set at this moment and
            // no timer exists yet; raising the timeout later does not create one.
            if (lightMQPullConsumer.getConsumeTimeoutInSec() > 0 && null == getTimer()) {
                setTimer(new HashedWheelTimer());
            }
            asyncAckMessageService.start();
            logger.info("pullConsumer start success");
        } catch (MQClientException e) {
            logger.error("pullConsumer start failed", e);
            lightMQPullConsumer.shutdown();
            throw new MQException(e.getResponseCode(), "pullConsumer start failed," + e.getMessage(), e);
        }
        return 0;
    }

    /**
     * Each required setting is checked in turn and the first empty one raises code 802; null and
     * empty strings are both rejected.
     */
    private void checkConfig(LightMQPullConsumer consumer) throws MQException {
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
        // Timers are cleared before shutdown, whenever connect created one.
        if (getTimer() != null) {
            clearTimerMgr();
        }
        if (lightMQPullConsumer != null) {
            lightMQPullConsumer.shutdown();
        }
        asyncAckMessageService.shutdown();
    }

    /**
     * Allowed only when consumeOrderly is true; queueName is passed on in the topic position and
     * the pull is flagged as ordered.
     */
    @Override
    public List<MQResult> consumeMessagesByQueue(String queueName, String subExpression,
            int maxNum, int pullTimeoutInMillisecond) throws MQException {
        if (!isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT,"该消费者设置了无序消费模式，不可以使用consumeMessagesByQueue接口，请使用consumeMessagesByTopic接口");
        }
        return consumeMessages(queueName, subExpression, maxNum, pullTimeoutInMillisecond, true);
    }

    /**
     * Uses no filter expression and a 10 second pull budget.
     */
    @Override
    public List<MQResult> consumeMessagesByQueue(String queueName, int maxNum) throws MQException {
        return consumeMessagesByQueue(queueName, null, maxNum, 10 * 1000);
    }

    /**
     * Rejected for orderly consumers, the mirror of consumeMessagesByQueue; pulls made here are
     * flagged unordered.
     */
    @Override
    public List<MQResult> consumeMessagesByTopic(String topic, String subExpression, int maxNum, int pullTimeoutInMillisecond) throws MQException {
        if (isConsumeOrderly()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT,"该消费者设置了有序消费模式，不可以使用consumeMessagesByTopic接口，请使用consumeMessagesByQueue接口");
        }
        return consumeMessages(topic, subExpression, maxNum, pullTimeoutInMillisecond,false);
    }

    @Override
    public List<MQResult> consumeMessagesByTopic(String topic, int maxNum) throws MQException {
        // Same defaults as the queue variant: no filter expression and a 10 second budget.
        return consumeMessagesByTopic(topic, null, maxNum, 10 * 1000);
    }

    /**
     * Validates the time budget and batch size, then visits queues until maxNum messages are
     * collected, every sorted queue has had one pass or the budget is spent.
     */
    private List<MQResult> consumeMessages(String topic, String subExpression, int maxNum, int pullTimeout,boolean isOrder)
            throws MQException {

        if (pullTimeout < MQConstants.CONSUME_MESSAGE_MIN_TIMEOUT_MS || pullTimeout > MQConstants.CONSUME_MESSAGE_MAX_TIMEOUT_MS) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "timeout limits 1000ms-30000ms");
        }
        if (maxNum <= 0) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "maxNum <= 0");
        }
        // Too large a request is clamped, not rejected; the clamped maxNum then bounds the loop
        // and the shortfall log below.
        if (maxNum > MQConstants.PULL_MESSAGE_MAX_NUM) {
            maxNum = MQConstants.PULL_MESSAGE_MAX_NUM;
            logger.warn("this batch can only fetch 32 messages！");
        }
        // Always asks for the balanced queue set, so the first call for a topic also subscribes
        // the consumer and rebalances.
        List<MessageQueue> sortedMqs = fetchTopicMessageQueues(topic, subExpression,true);
        List<MQResult> resultList = new ArrayList<>();
        long startTime = System.currentTimeMillis();
        // Holds the latest pull failure; it is thrown only if no message was collected, so a
        // partial batch is returned and earlier errors are dropped.
        MQException exception = null;
        // 遍历queue消费消息直到达到要求
        for (int i = 0; i < sortedMqs.size() && maxNum - resultList.size() > 0; i++) {

            // Elapsed time is checked before each pull. For example, with a 10000 ms budget and
            // 4000 ms gone, the next pull gets 6000 ms. Past 10000 ms the loop stops and records a
            // timeout, unless another error is already held.
            long pullCostTime = System.currentTimeMillis() - startTime;
            if (pullCostTime > pullTimeout) {
                if (exception == null) {
                    exception = new MQException(MQExceptionCode.PULL_TIMEOUT, "pull message timeout, get message num " + resultList.size());
                }
                logger.warn("pull message timeout cost [" + pullCostTime + "]");
                break;
            }

            Set<String> topicSet = new HashSet<>();
            topicSet.add(topic);

            // The registered topic set is replaced with just this topic on every pass.
            lightMQPullConsumer.setRegisterTopics(topicSet);
            // 有序消费时一次只从一个队列拉取消息
            if (isConsumeOrderly() && resultList.size() > 0) {
                break;
            }
            // The index is shared by all calls and topics and advances once per pull, so
            // successive pulls rotate through the queues. For example, a value of 5 with three
            // sorted queues gives 5 % 3 = 2 and picks the third queue.
            int mqIndex = (int) (currMessageQueueIndex.getAndIncrement() % sortedMqs.size());
            MessageQueue curMq = sortedMqs.get(mqIndex);
            try {
                // Asks only for the messages still missing and only the remaining time, so the
                // batch never exceeds maxNum and the pull cannot outlast the budget.
                List<MQResult> curResultList = pullMessage(curMq, subExpression,
                        maxNum - resultList.size(), pullTimeout - pullCostTime,isOrder);
                resultList.addAll(curResultList);
            } catch (MQException e) {
                exception = e;
            }
        }

        // An empty result with a recorded failure rethrows it; an empty result without one is a
        // normal empty return.
        if (resultList.isEmpty()) {
            if (exception != null) {
                throw exception;
            }
            if (logger.isDebugEnabled()) {
				logger.debug("the topic [ " + topic + " ] no message");
			}
        } else {
            if (resultList.size() < maxNum && logger.isDebugEnabled()) {
				logger.debug("the topic [ " + topic + " ]only "+ resultList.size() + "messages");
			}
            // Timers start only for a non-empty batch and only after all pulls, so each message's
            // consume timeout counts from the moment the batch is ready to return.
            addToTimerMgr(resultList);
        }
        return resultList;
    }

    /**
     * 获取 topic 所有的队列并排序
     * 
     * @param topic
     * @return
     * @throws MQException
     */
    private List<MessageQueue> fetchTopicMessageQueues(String topic, String subExpression, boolean balance) throws MQException {
        // With balance set, the topic is registered on first use and the queues that rebalancing
        // assigned to this client are returned; otherwise all subscribable queues of the topic are
        // returned. Sorting gives the round-robin index a stable order across calls.
        Set<MessageQueue> mqs = null;
        if (balance) {
        	RebalanceImpl rebalanceImpl = lightMQPullConsumer.getDefaultMQPullConsumerImpl().getRebalanceImpl();
            // Locking the rebalance object turns the contains-check and the registration steps
            // into one unit, so two threads that first see a topic together register it only once.
            synchronized(rebalanceImpl) {
            	if (!rebalanceImpl.getSubscriptionInner().containsKey(topic)) {
            		try {
						SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(lightMQPullConsumer.getConsumerGroup(), 
								topic, subExpression);
                		// The subscription is stored first so the route update, heartbeat and
                		// rebalance below all include this topic.
                		rebalanceImpl.getSubscriptionInner().putIfAbsent(topic, subscriptionData);
                		lightMQPullConsumer.registerMessageQueueListener(topic, null);
					} catch (Exception e) {
						// Any failure while building or registering the subscription becomes code
						// 23.
						throw new MQException(23, "subString split error", e);
					}
            		MQClientManager.getInstance().getAndCreateMQClientInstance(lightMQPullConsumer).updateTopicRouteInfoFromNameServer(topic);
            		try {
						// Each failure type from the heartbeat maps to its own MQException. Broker
						// and client failures keep their response code; remoting and interrupt
						// failures get fixed codes.
						MQClientManager.getInstance().getAndCreateMQClientInstance(lightMQPullConsumer).sendHeartbeatToAllBrokerWithLockWithException();
					} catch (RemotingException e) {
						throw new MQException(MQExceptionCode.REMOTING_ERROR, "Fail to register client for: " + e.getMessage(), e);
					} catch (MQBrokerException e) {
						throw new MQException(e.getResponseCode(), "Fail to register client for: " + e.getErrorMessage(), e);
					} catch (InterruptedException e) {
						throw new MQException(MQExceptionCode.INTERRUPTED, "Fail to register client for: " + e.getMessage(), e);
					} catch (MQClientException e) {
						throw new MQException(e.getResponseCode(), "Fail to register client for: " + e.getMessage(), e);
					}
            		// Rebalance is run with the ordered flag false here, whatever mode the
            		// consumer is in.
            		rebalanceImpl.doRebalance(false);
            	}
            }
            try {
                mqs = lightMQPullConsumer.fetchMessageQueuesInBalance(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }
        } else {
            try {
                mqs = lightMQPullConsumer.fetchSubscribeMessageQueues(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }
        }
        // A null or empty queue set from either branch fails with FAIL_TO_FETCH_MESSAGE_QUEUE, so
        // callers never index into an empty list.
        if (mqs == null || mqs.isEmpty()) {
            throw new MQException(MQExceptionCode.FAIL_TO_FETCH_MESSAGE_QUEUE, "no message queue of topic: " + topic);
        }
        List<MessageQueue> sortedMqs = new ArrayList<>();
        for (MessageQueue mq : mqs) {
            sortedMqs.add(mq);
        }
        Collections.sort(sortedMqs);
        return sortedMqs;
    }

    /**
     * 从 mq 中拉取一条或多条
     * 
     * @param mq
     * @param maxNum
     * @param timeout
     * @return
     * @throws MQException
     */
    private List<MQResult> pullMessage(MessageQueue mq, String subExpression, int maxNum, long timeout,boolean isOrder) throws MQException {
        // Performs one pull on one queue and turns found messages into MQResult. Statuses other
        // than FOUND return an empty list, and client, remoting, broker and interrupt failures
        // become MQException.
        List<MQResult> resultPull = new ArrayList<>();
        try {
            PullResult result = lightMQPullConsumer.pullV2(mq, subExpression, maxNum, timeout, isOrder);
            PullResultExt pullResultExt = null;
            try{
            	// If the pull result is not a PullResultExt, the cast fails, a warning is logged
            	// and an empty list is returned.
            	pullResultExt = (PullResultExt)result;
            }catch(Exception e){
            	logger.warn("MQPullConsumerImpl.pullMessage assignment fails , {}", e);
            	return resultPull;
            }
            switch (result.getPullStatus()) {
                case FOUND:
                    if (logger.isDebugEnabled()) {
						logger.debug("receive messages result" + result);
					}
                    if (result.getMsgFoundList() != null) {
                        // A null conversion result ends this case with an empty list.
                        List<MQMessageExt> currentExtResult = MessageUtils.convertToMQExtList(result.getMsgFoundList(), mq);
                        if (currentExtResult == null) {
                            break;
                        }
                        // 设置重试次数
                        Map<Long, Integer> retryTimes = null;
                        // Retry counts arrive keyed by queue offset. A message whose offset is in
                        // the map takes that count as its reconsume times; for example, an entry
                        // 120 -> 2 sets reconsume times to 2 for the message at offset 120.
                        if (pullResultExt.getRetryTimes() != null) {
                            retryTimes = pullResultExt.getRetryTimes();
                        }
                        for (MQMessageExt m : currentExtResult) {
                            if (retryTimes != null && !retryTimes.isEmpty()
                                    && retryTimes.containsKey(m.getQueueOffset())) {
                                m.setReconsumeTimes(retryTimes.get(m.getQueueOffset()));
                            }
                            resultPull.add(new MQResult(m));
                        }
                    }
                    break;
                case NO_MATCHED_MSG:
                    if (logger.isInfoEnabled()) {
						logger.info("no matched message");
					}
                    break;
                case OFFSET_ILLEGAL:
                    logger.error("offset illegal");
                    break;
                default:
                    break;
            }
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (RemotingException e) {
            // A remoting timeout is reported as PULL_TIMEOUT, the same code the batch loop uses
            // for its own timeout; other remoting errors become REMOTING_ERROR.
            if (e instanceof RemotingTimeoutException) {
                throw new MQException(MQExceptionCode.PULL_TIMEOUT, e.getMessage(), e);
            } else {
                throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
            }
        } catch (MQBrokerException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (InterruptedException e) {
            throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        } catch (Throwable e) {
            throw e;
        }
        return resultPull;
    }

    /**
     * 消息ID到消费超时定时任务的映射
     */
    private final ConcurrentMap<String, Timeout> timeoutMap = new ConcurrentHashMap<String, Timeout>();

    /**
     * Schedules one task per message on the wheel timer, set to fire consumeTimeoutInSec seconds
     * later. Each task gets this consumer, the message and the calling thread, and is stored under
     * the message ID.
     */
    private void addToTimerMgr(List<MQResult> resultList) {
        if (isSetTimeout() && !resultList.isEmpty()) {
            long consumeTimeoutInSec = lightMQPullConsumer.getConsumeTimeoutInSec();
            Timeout timeout = null;
            for (MQResult mqResult : resultList) {
                TimerTask task = new ConsumeMessageTimerTask(this, mqResult, Thread.currentThread());
                timeout = getTimer().newTimeout(task, consumeTimeoutInSec, TimeUnit.SECONDS);
                timeoutMap.put(mqResult.getMessage().getMessageID(), timeout);
            }
        }
    }

    /**
     * Cancels and forgets a message's timer only while it is still active. After close, or for an
     * unknown ID, nothing happens, since the timer is gone or no entry exists.
     */
    private void removeFromTimerMgr(String msgId) {
        if (isSetTimeout()) {
            Timeout to = timeoutMap.get(msgId);
            if (to != null && !to.isCancelled()) {
                to.cancel();
                timeoutMap.remove(msgId);
            }
        }
    }

    /**
     * Cancels every pending timer, empties the map and then closes the shared timer, so no task
     * fires after close.
     */
    private void clearTimerMgr() {
        if (getTimer() != null) {
            for (Timeout to : timeoutMap.values()) {
                if (to != null && !to.isCancelled()) {
                    to.cancel();
                }
            }
            timeoutMap.clear();
            closeTimer();
        }
    }

    /**
     * Reports the state of the underlying pull consumer to the base class.
     */
    @Override
    protected ServiceState getServiceState() {
        return lightMQPullConsumer.getDefaultMQPullConsumerImpl().getServiceState();
    }

    /**
     * The timer is cancelled before the broker ack so a pending timeout task does not run for an
     * acked message. A failure to cancel is only logged, and the ack is still sent with the fixed
     * ack timeout.
     */
    @Override
    protected void ackMessage(MQResult mqResult, ConsumeStatus status, final long retryInterval, boolean isOrder)
            throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        try {
            removeFromTimerMgr(mqResult.getMessage().getMessageID());
        } catch (Exception e) {
            logger.warn("Fail to cancel timeout when ack message: " + mqResult.getMessage());
        }

        lightMQPullConsumer.ackMessage(mqResult, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
    }

    /**
     * Same order as ackMessage, for callers that hold only the message ID.
     */
    @Override
    protected void ackMessageWithId(String msgID, ConsumeStatus status, final long retryInterval, boolean isOrder)
            throws RemotingException, InterruptedException, MQBrokerException, MQClientException {
        try {
            removeFromTimerMgr(msgID);
        } catch (Exception e) {
            logger.warn("Fail to cancel timeout when ack message: " + msgID);
        }

        lightMQPullConsumer.ackMessageWithId(msgID, status, isOrder, retryInterval, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
    }

    /**
     * Both checks are needed: the timeout can be changed after connect through
     * setConsumeTimeoutInSec, while a timer exists only if connect created or found one.
     */
    protected boolean isSetTimeout() {
        return lightMQPullConsumer.getConsumeTimeoutInSec() > 0 && getTimer() != null;
    }

    /**
     * Reads each known key and writes it to the consumer. Absent keys keep the consumer's own
     * values, except group, orderly flag and instance name, which get defaults. Numbers go through
     * Integer.parseInt and enums through valueOf, so a malformed value throws
     * NumberFormatException or IllegalArgumentException out of the constructor.
     */
    void setConsumerConfig(LightMQPullConsumer consumer, Properties clientProperties) {
        consumer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        consumer.setConsumerGroup(clientProperties.getProperty("consumerGroupName", "defaultConsumerGroupName"));
        setConsumeOrderly(Boolean.parseBoolean(clientProperties.getProperty("consumeOrderly", "false")));
        // The default instance name is derived from the group set just above, so the group must be
        // assigned first.
        consumer.setInstanceName(clientProperties.getProperty("instanceName",
                generateInstaneName(consumer.getConsumerGroup())));
        consumer.setLightClientVersion(true);

        String clientCallbackExecutorThreads = clientProperties.getProperty("clientCallbackExecutorThreads");
        if(clientCallbackExecutorThreads != null){
        	consumer.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
        }
        
        String clientWorkerThreads = clientProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null) {
        	consumer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }
        
        String clusterConsume = clientProperties.getProperty("clusterConsume");
        if (clusterConsume != null) {
        	consumer.setMessageModel(MessageModel.valueOf(clusterConsume));
        }
        
        String consumerFromWhereConfig = clientProperties.getProperty("consumeFromWhere");
        if (consumerFromWhereConfig != null && ConsumeFromWhere.valueOf(consumerFromWhereConfig) != null)  {
            consumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumerFromWhereConfig));
        }
        
        String consumeTimeoutInSec = clientProperties.getProperty("ctg.mq.consumeTimeoutInSec");
        if (consumeTimeoutInSec != null) {
        	consumer.setConsumeTimeoutInSec(Integer.parseInt(consumeTimeoutInSec));
        }
        String timeoutStrategy = clientProperties.getProperty("ctg.mq.timeoutStrategy");
        if (timeoutStrategy != null) {
        	consumer.setTimeoutStrategy(MQMessageTimeoutStrategy.valueOf(timeoutStrategy));
        }
        String authID = clientProperties.getProperty("authId");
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
        	// Boolean.valueOf gives true only for the text true in any letter case; any other
        	// value turns the flag off.
        	consumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
        }
        String routeTag = clientProperties.getProperty("routeTag");
        if (routeTag != null) {
        	consumer.setRouteTag(routeTag);
        }
    }

    public long getConsumeTimeoutInSec() {
        return lightMQPullConsumer.getConsumeTimeoutInSec();
    }

    /**
     * Changing this after connect takes effect only if a timer already exists, as isSetTimeout
     * requires both.
     */
    public void setConsumeTimeoutInSec(long consumeTimeoutInSec) {
        lightMQPullConsumer.setConsumeTimeoutInSec(consumeTimeoutInSec);
    }

    public MQMessageTimeoutStrategy getTimeoutStrategy() {
        return lightMQPullConsumer.getTimeoutStrategy();
    }

    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        lightMQPullConsumer.setTimeoutStrategy(timeoutStrategy);
    }

    /**
     * Maps the API enum to the client enum by constant name, so both must share the name or
     * valueOf throws IllegalArgumentException.
     */
    public void setTimeoutStrategy(com.privevik.mq.api.bean.MQMessageTimeoutStrategy timeoutStrategy) {
        lightMQPullConsumer.setTimeoutStrategy(MQMessageTimeoutStrategy.valueOf(timeoutStrategy.name()));
    }

	public String getAuthID() {
		return lightMQPullConsumer.getAuthID();
	}

	public void setAuthID(String authID) {
		lightMQPullConsumer.setAuthID(authID);
	}

	public String getAuthPWD() {
		return lightMQPullConsumer.getAuthPWD();
	}

	public void setAuthPWD(String authPWD) {
		lightMQPullConsumer.setAuthPWD(authPWD);
	}

	public void setTenantID(String tenantID) {
		lightMQPullConsumer.setTenantID(tenantID);
	}

	public String getTenantID() {
		return lightMQPullConsumer.getTenantID();
	}

	/**
	 * Returns the flag as text, the same string form that setEnalbeCipher accepts.
	 */
	public String getEnalbeCipher() {
		return String.valueOf(lightMQPullConsumer.isEnalbeCipher());
	}

	public void setEnalbeCipher(String enalbeCipher) {
		lightMQPullConsumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
	}

	public void setClusterName(String clusterName) {
		lightMQPullConsumer.setClusterName(clusterName);
	}

	public String getClusterName() {
		return lightMQPullConsumer.getClusterName();
	}

	public ConsumeFromWhere getConsumeFromWhere() {
		return lightMQPullConsumer.getConsumeFromWhere();
	}

	/**
	 * Converted by constant name, so a name missing from the client enum makes valueOf throw.
	 */
	public void setConsumeFromWhere(MQConsumeFromWhere consumeFromWhere) {
		lightMQPullConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
	}
	
	/**
	 * Accepts the other ConsumeFromWhere enum type as well, also converted by constant name.
	 */
	public void setConsumeFromWhere(com.alibaba.rocketmq.common.consumer.ConsumeFromWhere consumeFromWhere) {
		lightMQPullConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
	}

	public void setNameSrvAddr(String nameSrv) {
		lightMQPullConsumer.setNamesrvAddr(nameSrv);
	}

	public String getNameSrvAddr() {
		return lightMQPullConsumer.getNamesrvAddr();
	}
	
	public String getInstanceName() {
		return lightMQPullConsumer.getInstanceName();
	}

	public void setInstanceName(String instanceName) {
		lightMQPullConsumer.setInstanceName(instanceName);
	}

	public String getConsumerGroup() {
		return lightMQPullConsumer.getConsumerGroup();
	}

	public void setConsumerGroup(String consumerGroup) {
		lightMQPullConsumer.setConsumerGroup(consumerGroup);
	}

}
