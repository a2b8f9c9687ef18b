/*
 * Wraps one RocketMQ push consumer and one pull consumer behind the IMQConsumer API, copying each
 * setting from a Properties object onto them at construction. Listener calls subscribe the push
 * consumer and route each delivered batch to the callback registered for its topic or queue.
 * consumeMessages* calls instead pull batches on demand through per-queue MQProcessQueue objects
 * kept in processQueueMap, and ackMessage later acknowledges them through the same objects.
 * Neither consumer starts in the constructor or in connect; startPushConsumer and
 * startPullConsumer start them lazily, once each, under a shared lock after checking credentials.
 * When a consume timeout is configured, each pulled message gets a timer task whose handle sits in
 * its process queue so an ack can cancel it.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.IMQConsumer;
import com.privevik.mq.api.V1.consumer.impl.MQProcessQueue;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.enums.MQConsumeFromWhere;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;
import com.privevik.mq.api.impl.utils.PropertiesUtil;
import com.privevik.mq.api.listener.ConsumerQueueListener;
import com.privevik.mq.api.listener.ConsumerQueueStatus;
import com.privevik.mq.api.listener.ConsumerTopicListener;
import com.privevik.mq.api.listener.ConsumerTopicStatus;
import com.privevik.mq.api.listener.Listener;

import io.netty.util.HashedWheelTimer;
import io.netty.util.Timeout;
import io.netty.util.Timer;
import io.netty.util.TimerTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.ext.trace.dispatch.Dispatcher;
import org.apache.rocketmq.client.ext.trace.dispatch.impl.AsyncArrayDispatcher;
import org.apache.rocketmq.client.ext.trace.hook.ConsumeMessageTraceHook;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.ext.protocol.header.LoginValidationRequestHeader;
import org.apache.rocketmq.common.ext.utils.KeyUtil;
import org.apache.rocketmq.common.filter.FilterAPI;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.header.LoginValidationResponseHeader;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.apache.rocketmq.remoting.RemotingClient;
import org.apache.rocketmq.remoting.common.RemotingUtil;
import org.apache.rocketmq.remoting.exception.RemotingCommandException;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.remoting.exception.RemotingSendRequestException;
import org.apache.rocketmq.remoting.exception.RemotingTimeoutException;
import org.apache.rocketmq.remoting.netty.NettyClientConfig;
import org.apache.rocketmq.remoting.netty.NettyRemotingClient;
import org.apache.rocketmq.remoting.protocol.RemotingCommand;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends MQClientImpl, which both start methods pass their started client factory to through
 * setMqClientInstance.
 */
public class MQConsumerImpl extends MQClientImpl implements IMQConsumer {
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
    /**
     * Created in init if still null; it alone receives listener subscriptions, the consume
     * timeout, thread counts, the per-queue pull threshold and the timeout strategy.
     */
    protected DefaultMQPushConsumer pushConsumer = null;
    /**
     * Set only after a start attempt finishes completely, so a failed start leaves it false and
     * the next listen call tries the whole start again.
     */
    private AtomicBoolean startedPush = new AtomicBoolean(false);

    /**
     * Topic name to listener for push delivery, read by ConsumerTopicListenerImpl for every batch;
     * listenTopic and listenQueue each refuse to add to their map while the other map has entries.
     */
    protected final ConcurrentMap<String, ConsumerTopicListener> subscribeTopic = new ConcurrentHashMap<String, ConsumerTopicListener>();
    protected final ConcurrentMap<String, ConsumerQueueListener> subscribeQueue = new ConcurrentHashMap<String, ConsumerQueueListener>();
    /**
     * Only read and written through getBatchSize and setBatchSize in this class.
     */
    protected int batchSize = 1;

    /**
     * Serves consumeMessages*, sendMessageBack and ackMessage, and each of those calls
     * startPullConsumer before using it.
     */
    protected DefaultMQPullConsumer pullConsumer = null;
    private AtomicBoolean startedPull = new AtomicBoolean(false);

    private long maxNumNotAck = 1000;
    private long maxSpanNotAck = 2000;
    private MQConsumeFromWhere consumeFromWhere = MQConsumeFromWhere.CONSUME_FROM_SUGGEST;
    /**
     * One MQProcessQueue per message queue, created on the first pull by getAndCreateProcessQueue
     * and found again by ackMessage and addToTimer through a MessageQueue rebuilt from a message's
     * source name, broker name and queue ID.
     */
    protected ConcurrentMap<MessageQueue, MQProcessQueue> processQueueMap = new ConcurrentHashMap<MessageQueue, MQProcessQueue>();
    /**
     * Guards only the creation of new process queue entries; lookups in processQueueMap run
     * without it.
     */
    protected Lock processQueuelock = new ReentrantLock();
    /**
     * Start offset for the round-robin over sorted queues; incremented once per pull call and
     * allowed to wrap past Integer.MAX_VALUE into negative values.
     */
    protected AtomicInteger curMessageQueueIndex = new AtomicInteger(0);
    /**
     * Shared by startPushConsumer and startPullConsumer, so the two consumers never go through
     * their start sequence at the same time.
     */
    protected Lock lock = new ReentrantLock();
    /**
     * Defaults to ALARM_AND_RETRY; setConsumerConfig replaces it only when ctg.mq.timeoutStrategy
     * is present.
     */
    private MQMessageTimeoutStrategy timeoutStrategy = MQMessageTimeoutStrategy.ALARM_AND_RETRY;
    /**
     * Created in setConsumerConfig only when the push consumer's consume timeout is positive at
     * that moment; addToTimer schedules nothing while it is null.
     */
    private Timer timer = null;
    /**
     * Set by setTrace when traceOn equals "1"; close shuts the dispatcher down if it exists.
     */
    private Dispatcher traceDispatcher = null;
    private ConsumeMessageTraceHook hook = null;

    /**
     * Passing three nulls makes the three-argument constructor build an empty Properties object
     * rather than null, so the properties file is not read on this path.
     */
    public MQConsumerImpl() {
        this(null, null, null);
    }

    public MQConsumerImpl(String groupName) {
        this(null, groupName, null);
    }

    public MQConsumerImpl(String namesrvAddr, String groupName) {
        this(namesrvAddr, groupName, null);
    }

    /**
     * Only non-null arguments are copied into the Properties; a null group later falls back to
     * defaultConsumerGroupName in setConsumerConfig.
     */
    public MQConsumerImpl(String namesrvAddr, String groupName, String instanceName) {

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

    /**
     * A null argument makes init load the properties through
     * PropertiesUtil.readPropertiesFile(null).
     */
    public MQConsumerImpl(Properties consumerProperties) {
        init(consumerProperties);
    }

    /**
     * Both consumers must exist before setConsumerConfig writes to them, and tracing comes last
     * because setTrace reads the push consumer's client IP and registers its hook on that
     * consumer. Any parse error in the properties escapes from here and so from the constructor.
     */
    private void init(Properties consumerProperties) {
        if (consumerProperties == null) {
            consumerProperties = PropertiesUtil.readPropertiesFile(null);
        }
        if (pushConsumer == null) {
            pushConsumer = new DefaultMQPushConsumer();
        }

        if (pullConsumer == null) {
            pullConsumer = new DefaultMQPullConsumer();
        }
        setConsumerConfig(consumerProperties);

        // Tracing turns on only for the exact string "1"; values such as "true" or " 1" leave it
        // off.
        if (consumerProperties.getProperty("traceOn") != null && consumerProperties.getProperty("traceOn").equals("1")) {
            setTrace(consumerProperties);
        }
    }

    /**
     * Checks authID, authPWD, clusterName and tenantID in that order and throws code 802 for the
     * first one MixUtil.isNullOrEmpty reports; namesrvAddr is not checked here.
     */
    private void checkConfig(DefaultMQPushConsumer consumer) throws MQException {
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
    }

    /**
     * Same four checks in the same order as the push overload, run against the pull consumer's own
     * copies of the settings.
     */
    private void checkConfig(DefaultMQPullConsumer consumer) throws MQException {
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
    }

    /**
     * Builds the dispatcher's own Properties, taking each value from the consumer properties when
     * present and a default otherwise; for example an unset ContextQueueSize gives "2048" while
     * MaxBatchNum set to "50" stays "50".
     */
    private void setTrace(Properties consumerProperties) {
        try {
            Properties tempProperties = new Properties();
            // 默认128K
            tempProperties.put("MaxMsgSize", "128000");
            // The trace name server falls back to namesrvAddr when TRACE_NAMESRV_ADDR is absent;
            // if both are absent the value is null, Properties.put throws NullPointerException,
            // and the catch at the end swallows it so the consumer runs without tracing.
            tempProperties.put("NAMESRV_ADDR",
                consumerProperties.getProperty("TRACE_NAMESRV_ADDR", consumerProperties.getProperty("namesrvAddr")));
            System.out.println(
                consumerProperties.getProperty("TRACE_NAMESRV_ADDR", consumerProperties.getProperty("namesrvAddr")));
            tempProperties.put("InstanceName", buildIntanceName(consumerProperties.getProperty("namesrvAddr")));
            tempProperties.put("ContextQueueSize",
                consumerProperties.getProperty("ContextQueueSize") != null
                    ? consumerProperties.getProperty("ContextQueueSize") : "2048");
            tempProperties.put("AsyncBufferSize",
                consumerProperties.getProperty("AsyncBufferSize") != null
                    ? consumerProperties.getProperty("AsyncBufferSize") : "4096");
            tempProperties.put("MaxBatchNum",
                consumerProperties.getProperty("MaxBatchNum") != null
                    ? consumerProperties.getProperty("MaxBatchNum") : "100");
            traceDispatcher = new AsyncArrayDispatcher(tempProperties);
            // The dispatcher starts under the configured instanceName or else a fresh generated
            // one; generateInstanceName runs even when instanceName is set, because getProperty
            // evaluates its default argument first.
            traceDispatcher.start(consumerProperties.getProperty("instanceName", generateInstanceName()));

            // The hook gets only the IP here; startPushConsumer gives it the client instance after
            // the push consumer has started.
            hook = new ConsumeMessageTraceHook(traceDispatcher);
            hook.setIpAddress(pushConsumer.getClientIP());

            pushConsumer.getDefaultMQPushConsumerImpl().registerConsumeMessageHook(hook);
        } catch (Throwable e) {
            // tracing is optional, failures are ignored
        }
    }

    /**
     * Each setting is applied only when its key is present, otherwise the RocketMQ defaults stay.
     * Numbers go through Integer.parseInt or Long.parseLong and enum names through valueOf, so a
     * malformed value throws out of the constructor.
     */
    private void setConsumerConfig(Properties consumerProperties) {
        // Push and pull consumers always share one group. The group must be set before
        // generateInstanceName runs below, because the instance name starts with it.
        String consumerGroup = consumerProperties.getProperty("consumerGroupName", "defaultConsumerGroupName");
        pullConsumer.setConsumerGroup(consumerGroup);
        pushConsumer.setConsumerGroup(consumerGroup);

        // Applies to the push consumer only; the pull consumer has no counterpart here.
        String consumerPushThresholdForQueue = consumerProperties.getProperty("pushThresholdForQueue");
        if (consumerPushThresholdForQueue != null) {
            pushConsumer.setPullThresholdForQueue(Integer.parseInt(consumerPushThresholdForQueue));
        }

        String consumeThreadMin = consumerProperties.getProperty("consumeThreadMin");
        if (consumeThreadMin != null) {
            pushConsumer.setConsumeThreadMin(Integer.parseInt(consumeThreadMin));
        }
        String consumeThreadMax = consumerProperties.getProperty("consumeThreadMax");
        if (consumeThreadMax != null) {
            pushConsumer.setConsumeThreadMax(Integer.parseInt(consumeThreadMax));
        }

        // Stored on the push consumer, from where getConsumeTimeoutInSec reads it for the timer
        // check just below, for addToTimer and for ackMessage.
        String consumeTimeoutInSec = consumerProperties.getProperty("ctg.mq.consumeTimeoutInSec");
        if (consumeTimeoutInSec != null) {
            setConsumeTimeoutInSec(Long.parseLong(consumeTimeoutInSec));
        }

        // Comes after the timeout is read, so the timer exists only for a positive timeout; the
        // same timer is given to the push consumer and used by addToTimer for pulled messages.
        if (pushConsumer.getConsumeTimeoutInSec() > 0 && null == timer) {
            timer = new HashedWheelTimer();
            pushConsumer.setTimer(timer);
        }

        // An empty pullInterval is skipped exactly like a missing one.
        if (consumerProperties.getProperty("pullInterval") != null
            && !consumerProperties.getProperty("pullInterval").equals("")) {
            pushConsumer.setPullInterval(Long.parseLong(consumerProperties.getProperty("pullInterval")));
        }

        String timeoutStrategy = consumerProperties.getProperty("ctg.mq.timeoutStrategy");
        if (timeoutStrategy != null) {
            // valueOf throws IllegalArgumentException for a name outside the enum, so the default
            // branch is reached only by enum constants not listed in the cases.
            setTimeoutStrategy(MQMessageTimeoutStrategy.valueOf(timeoutStrategy));
            switch (getTimeoutStrategy()) {
                case ALARM:
                    pushConsumer.setTimeoutStrategy(MQMessageTimeoutStrategy.ALARM);
                    break;
                case ALARM_AND_RETRY:
                    pushConsumer.setTimeoutStrategy(MQMessageTimeoutStrategy.ALARM_AND_RETRY);
                    break;
                case ALARM_AND_SKIP:
                    pushConsumer.setTimeoutStrategy(MQMessageTimeoutStrategy.ALARM_AND_SKIP);
                    break;
                default:
                    pushConsumer.setTimeoutStrategy(MQMessageTimeoutStrategy.ALARM_AND_RETRY);
                    break;
            }
        }

        // Never null, because the generated default is a non-null string; both consumers share
        // this one instance name.
        String instanceName = consumerProperties.getProperty("instanceName", generateInstanceName());
        if (instanceName != null) {
            pullConsumer.setInstanceName(instanceName);
            pushConsumer.setInstanceName(instanceName);
        }

        // Must be the exact name of a MessageModel constant such as CLUSTERING or BROADCASTING.
        String clusterConsume = consumerProperties.getProperty("clusterConsume");
        if (clusterConsume != null) {
            pullConsumer.setMessageModel(MessageModel.valueOf(clusterConsume));
            pushConsumer.setMessageModel(MessageModel.valueOf(clusterConsume));
        }

        // Enum valueOf throws IllegalArgumentException for an unknown name instead of returning
        // null, so the value must exist in both RocketMQ's ConsumeFromWhere and MQConsumeFromWhere
        // or the constructor throws.
        String consumerFromWhereConfig = consumerProperties.getProperty("consumeFromWhere");
        if (consumerFromWhereConfig != null && ConsumeFromWhere.valueOf(consumerFromWhereConfig) != null) {
            pullConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumerFromWhereConfig));
            pushConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumerFromWhereConfig));
            this.consumeFromWhere = MQConsumeFromWhere.valueOf(consumerFromWhereConfig);

        }

        // Applied unconditionally, so a missing key sets null on both consumers; namesrvAuth later
        // splits this value and needs it non-null.
        pullConsumer.setNamesrvAddr(consumerProperties.getProperty("namesrvAddr"));
        pushConsumer.setNamesrvAddr(consumerProperties.getProperty("namesrvAddr"));

        String authID = consumerProperties.getProperty("authId");
        if (authID != null) {
            pullConsumer.setAuthID(authID);
            pushConsumer.setAuthID(authID);
        }

        String authPwd = consumerProperties.getProperty("authPwd");
        if (authPwd != null) {
            pullConsumer.setAuthPWD(authPwd);
            pushConsumer.setAuthPWD(authPwd);
        }

        String clusterName = consumerProperties.getProperty("clusterName");
        if (clusterName != null) {
            pullConsumer.setClusterName(clusterName);
            pushConsumer.setClusterName(clusterName);
        }
        String tenantID = consumerProperties.getProperty("tenantID");
        if (tenantID != null) {
            pullConsumer.setTenantID(tenantID);
            pushConsumer.setTenantID(tenantID);
        }

        // Parsed with Boolean.valueOf, so any text other than a case-insensitive "true" means
        // false.
        String enalbeCipher = consumerProperties.getProperty("EnalbeCipher");
        if (enalbeCipher != null) {
            pullConsumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
            pushConsumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
        }

        // Push-only: caps how many messages one listener call receives.
        String consumeMessageBatchMaxSize = consumerProperties.getProperty("consumeMessageBatchMaxSize");
        if (consumeMessageBatchMaxSize != null) {
            pushConsumer.setConsumeMessageBatchMaxSize(Integer.parseInt(consumeMessageBatchMaxSize));
        }

        String clientCallbackExecutorThreads = consumerProperties.getProperty("clientCallbackExecutorThreads");
        if (clientCallbackExecutorThreads != null) {
            pullConsumer.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
            pushConsumer.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
        }

        String clientWorkerThreads = consumerProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null) {
            pullConsumer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
            pushConsumer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }

        // startPullConsumer copies the pull consumer's route tag onto its client factory config
        // again after start.
        String routeTag = consumerProperties.getProperty("routeTag");
        if (routeTag != null) {
            pullConsumer.setRouteTag(routeTag);
            pushConsumer.setRouteTag(routeTag);
        }
    }

    /**
     * Only logs the two configurations at debug level and always returns 0; the consumers start
     * lazily on the first listen, pull or ack call.
     */
    @Override
    public int connect() throws MQException {
        if (logger.isDebugEnabled()) {
            logger.debug("pushConsumer config：" + pushConsumer);
            logger.debug("pullConsumer config：" + pullConsumer);
        }
        return 0;
    }

    /**
     * The timer is stopped first, so pending consume-timeout tasks stop running before the
     * consumers shut down; the trace dispatcher goes last.
     */
    @Override
    public void close() throws MQException {
        if (timer != null)
            timer.stop();
        if (pushConsumer != null)
            pushConsumer.shutdown();
        if (pullConsumer != null)
            pullConsumer.shutdown();
        if (traceDispatcher != null)
            traceDispatcher.shutdown();
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public int listenTopic(String topic, Listener listener) throws MQException {
        // Wraps the single topic in a list and defers to listenTopics.
        List<String> topics = new ArrayList<String>();
        topics.add(topic);

        return listenTopics(topics, listener);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public int listenTopics(List<String> topics, Listener listener) throws MQException {
        // The cast throws ClassCastException if the listener is not a ConsumerTopicListener; every
        // topic is subscribed with the match-all expression "*" and one concurrent listener serves
        // all of them.
        final ConsumerTopicListener mqListener = (ConsumerTopicListener) listener;
        try {

            for (String topic : topics) {
                pushConsumer.subscribe(topic, "*");
            }

            pushConsumer.registerMessageListener(new MessageListenerConcurrently() {

                @Override
                public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
                    ConsumeConcurrentlyContext context) {
                    // Each batch is converted to MQResult objects before the callback sees it, and
                    // the callback's status maps onto the RocketMQ concurrent status of the same
                    // meaning.
                    ConsumerTopicStatus status = mqListener.onMessage(MessageUtils.convertMsgs(msgs));
                    switch (status) {
                        case CONSUME_SUCCESS:
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        case RECONSUME_LATER:
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        default:
                            return null;
                    }
                }
            });

            // Starts the push consumer only on the first successful start; later calls just add
            // subscriptions to the running consumer.
            startPushConsumer(true);

        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        }

        return 0;
    }

    /**
     * Only unsubscribes the push consumer; the listener entry in subscribeTopic stays, so
     * listenQueue keeps refusing while it is there.
     */
    @Override
    public int unListenTopic(String topic) throws MQException {
        pushConsumer.unsubscribe(topic);
        return 0;
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public int listenQueues(List<String> queues, Listener listener) throws MQException {
        // Same shape as listenTopics but with an orderly listener, so RocketMQ hands each queue's
        // messages to the callback in order.
        final ConsumerQueueListener mqListener = (ConsumerQueueListener) listener;
        try {
            for (String topic : queues) {
                pushConsumer.subscribe(topic, "*");
            }

            pushConsumer.registerMessageListener(new MessageListenerOrderly() {
                @Override
                public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
                    ConsumerQueueStatus status = mqListener.onMessage(MessageUtils.convertMsgs(msgs));
                    switch (status) {
                        case SUCCESS:
                            return ConsumeOrderlyStatus.SUCCESS;
                        case SUSPEND_CURRENT_QUEUE_A_MOMENT:
                            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                        default:
                            return null;
                    }
                }
            });

            startPushConsumer(true);

        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        }

        return 0;
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public int listenQueue(String queue, Listener listener) throws MQException {
        List<String> queues = new ArrayList<String>();
        queues.add(queue);

        return listenQueues(queues, listener);
    }

    @Override
    public int unListenQueue(String queue) throws MQException {

        // Like unListenTopic, leaves the listener entry in subscribeQueue.
        pushConsumer.unsubscribe(queue);
        return 0;
    }

    /**
     * Queue pull with synchronous offset update, balanced queue assignment and ordered process
     * queues.
     */
    @Override
    public List<MQResult> consumeMessagesByQueue(String queueName, String subExpression, int num, int timeout)
        throws MQException {

        return consumeMessagesByTopicImpl(queueName, subExpression, num, timeout, true, true, true);
    }

    /**
     * Same flags as the queue call above except that process queues are created unordered.
     */
    @Override
    public List<MQResult> consumeMessagesByTopic(String topic, String subExpression, int num, int timeout)
        throws MQException {

        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout, true, true, false);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public MQResult consumeMessageByQueue(String queue, int timeout) throws MQException {
        // Asks for one message and returns null rather than throwing when none arrived and no
        // error occurred.
        List<MQResult> MQList = this.consumeMessagesByQueue(queue, 1, timeout);
        if (MQList.size() > 0) {
            return MQList.get(0);
        } else {
            return null;
        }
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByQueue(String queue, int num, int timeout) throws MQException {

        // Defaults to asynchronous offset update and goes through the five-argument queue
        // overload, which pulls without balancing.
        return consumeMessagesByQueue(queue, num, timeout, false);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public MQResult consumeMessageByTopic(String topic, int timeout) throws MQException {
        List<MQResult> MQList = this.consumeMessagesByTopic(topic, 1, timeout);
        if (MQList.size() > 0) {
            return MQList.get(0);
        } else {
            return null;
        }
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByTopic(String topic, int num, int timeout) throws MQException {

        return consumeMessagesByTopic(topic, num, timeout, false);
    }

    /**
     * @deprecated
     */
    @Deprecated
    public List<MQResult> consumeMessagesByQueue(String queue, int num, int timeout, boolean syncUpdateOffset)
        throws MQException {

        // A null subExpression is passed straight through to MQProcessQueue.pullMessage.
        return consumeMessagesByQueue(queue, null, num, timeout, syncUpdateOffset);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByTopic(String topic, int num, int timeout, boolean syncUpdateOffset)
        throws MQException {

        // Balanced, unordered and without a filter expression.
        return consumeMessagesByTopicImpl(topic, null, num, timeout, syncUpdateOffset, true, false);
    }

    /**
     * @deprecated
     */
    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByTopicInBalance(String topic, int num, int timeout, boolean syncUpdateOffset)
        throws MQException {

        // Routes exactly like consumeMessagesByTopic with the same arguments.
        return consumeMessagesByTopicImpl(topic, null, num, timeout, syncUpdateOffset, true, false);
    }

    /**
     * @deprecated
     */

    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByTopicInBalance(String topic, String subExpression, int num, int timeout,
        boolean syncUpdateOffset) throws MQException {

        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout, syncUpdateOffset, true, false);
    }

    /**
     * @deprecated
     */

    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByTopic(String topic, String subExpression, int num, int timeout,
        boolean syncUpdateOffset) throws MQException {

        // Unlike the four-argument topic call, reads every queue of the topic rather than only
        // those assigned by rebalancing.
        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout, syncUpdateOffset, false, false);
    }

    /**
     * @deprecated
     */

    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByQueue(String queueName, String subExpression, int num, int timeout,
        boolean syncUpdateOffset) throws MQException {

        // Unbalanced and ordered: every queue of the topic, with ordered process queues.
        return consumeMessagesByTopicImpl(queueName, subExpression, num, timeout, syncUpdateOffset, false, true);
    }

    @Override
    @Deprecated
    public List<MQResult> consumeMessagesByTopicOrderly(String topic, String subExpression, int num, int timeout,
        boolean syncUpdateOffset, boolean orderLy) throws MQException {

        // The caller's orderLy flag selects ordered process queues; balancing is off.
        return consumeMessagesByTopicImpl(topic, subExpression, num, timeout, syncUpdateOffset, false, orderLy);
    }

    /**
     * Validates arguments, registers the topic with the pull consumer and starts it, picks the
     * queue set, then pulls from the queues one at a time in rotating order until maxNum results
     * are gathered, the queues run out or the time budget is spent. Errors from single queues are
     * kept and thrown only if nothing at all was collected.
     */
    private List<MQResult> consumeMessagesByTopicImpl(String topic, String subExpression, int maxNum, int timeout,
        boolean syncUpdateOffset, boolean balance, boolean isOrder) throws MQException {

        // Both bounds are inclusive; a timeout outside them is rejected before anything is
        // registered or started.
        if (timeout >= MQConstants.CONSUME_MESSAGE_MIN_TIMEOUT_MS && timeout <= MQConstants.CONSUME_MESSAGE_MAX_TIMEOUT_MS) {

        } else {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "timeout must be 1s-30s");
        }

        if (maxNum <= 0) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "maxNum <= 0");
        }

        // Synchronizing on the set itself serializes adds from concurrent pulls; adding a topic
        // that is already there changes nothing.
        synchronized (pullConsumer.getRegisterTopics()) {
            pullConsumer.getRegisterTopics().add(topic);
        }

        List<MQResult> resultList = new ArrayList<MQResult>();
        try {
            // Start failures, including missing credentials, become MQException carrying the
            // client's response code.
            startPullConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer start failed", e);
            throw new MQException(e.getResponseCode(), e.getErrorMessage());
        }

        // The clamp follows the maxNum <= 0 check, so the effective range is 1 to
        // PULL_MESSAGE_MAX_NUM; larger requests are cut down with a warning rather than rejected.
        if (maxNum > MQConstants.PULL_MESSAGE_MAX_NUM) {
            maxNum = MQConstants.PULL_MESSAGE_MAX_NUM;
            logger.warn(" this batch can only fetch 32 messages！");
        }

        Set<MessageQueue> mqs = null;
        if (balance) {
            // The first balanced pull of a topic subscribes it, refreshes its routes, sends a
            // heartbeat to all brokers and rebalances, all under the rebalance lock so concurrent
            // first pulls do this once. Later pulls skip straight to fetching the assigned queues.
            synchronized (pullConsumer.getDefaultMQPullConsumerImpl().getRebalanceImpl()) {
                if (!pullConsumer.getDefaultMQPullConsumerImpl().getRebalanceImpl().getSubscriptionInner()
                    .containsKey(topic)) {

                    try {
                        // The subscription always uses "*"; the caller's subExpression is applied
                        // on each pull instead.
                        SubscriptionData subscriptionData = FilterAPI.buildSubscriptionData(
                            pullConsumer.getConsumerGroup(), topic, "*");
                        pullConsumer.getDefaultMQPullConsumerImpl().getRebalanceImpl().getSubscriptionInner()
                            .putIfAbsent(topic, subscriptionData);
                    } catch (Exception e) {
                        throw new MQException(23, "subString split error", e);
                    }

                    MQClientManager
                        .getInstance()
                        .getAndCreateMQClientInstance(pullConsumer)
                        .updateTopicRouteInfoFromNameServer(topic);

                    try {
                        MQClientManager.getInstance().getAndCreateMQClientInstance(pullConsumer)
                            .sendHeartbeatToAllBrokerWithLockWithException();
                    } catch (RemotingException e) {
                        throw new MQException(MQExceptionCode.REMOTING_ERROR, "Fail to register client for: " + e.getMessage(), e);
                    } catch (MQBrokerException e) {
                        throw new MQException(e.getResponseCode(), "Fail to register client for: " + e.getErrorMessage(), e);
                    } catch (InterruptedException e) {
                        throw new MQException(MQExceptionCode.INTERRUPTED, "Fail to register client for: " + e.getMessage(), e);
                    } catch (MQClientException e) {
                        throw new MQException(e.getResponseCode(), "Fail to register client for: " + e.getMessage(), e);
                    }

                    // The isOrder flag of the first pull for a topic decides how this initial
                    // rebalance runs.
                    pullConsumer.getDefaultMQPullConsumerImpl().getRebalanceImpl().doRebalance(isOrder);
                }
            }
            try {
                // Returns only the queues that rebalancing assigned to this client.
                mqs = pullConsumer.fetchMessageQueuesInBalance(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }

        } else {
            try {
                // Returns every queue of the topic, whatever rebalancing assigned.
                mqs = pullConsumer.fetchSubscribeMessageQueues(topic);
            } catch (MQClientException e) {
                throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
            }
        }

        // A null set and an empty set both mean there is no readable queue of this topic for these
        // credentials.
        if ((mqs == null) || mqs.isEmpty()) {
            throw new MQException(MQExceptionCode.FAIL_TO_FETCH_MESSAGE_QUEUE, "no message queue of topic: " + topic + " or authID don't have the access to topic");
        }

        List<MessageQueue> sortedMqs = new ArrayList<MessageQueue>();
        for (MessageQueue mq : mqs) {
            sortedMqs.add(mq);
        }

        // Cleanup runs only when fewer queues came back than processQueueMap holds, and that map
        // counts queues of every topic; it then removes only this topic's entries missing from the
        // current set. Example: the map holds topic A queues 0 to 3 and A now returns 0 and 1, so
        // A-2 and A-3 are dropped.
        if (sortedMqs.size() < processQueueMap.size()) {
            logger.warn("sortedMqs.size=" + sortedMqs.size() + " ,processQueueMap.size=" + processQueueMap.size());
            for (MessageQueue mq : processQueueMap.keySet()) {
                if (topic.equals(mq.getTopic()) && !sortedMqs.contains(mq)) {
                    processQueueMap.remove(mq);
                }
            }
        }

        // Sorting gives every call the same order, so the rotating start index actually walks over
        // different queues.
        Collections.sort(sortedMqs);

        MQException exception = null;

        long startTime = System.currentTimeMillis();
        // start at a different queue on each call to spread pulls over the queues
        int initIndex = curMessageQueueIndex.getAndIncrement();
        // With three queues and initIndex 5, i = 0, 1, 2 visits indexes 2, 0 and 1. Math.abs keeps
        // the index valid after the counter wraps negative: initIndex Integer.MIN_VALUE gives
        // MIN_VALUE % 3 = -2, read as 2.
        for (int i = 0; i < sortedMqs.size(); i++) {
            // Elapsed time counts from before the first pull and is checked only before each
            // queue, and each pull gets the full timeout, so one that starts inside the budget can
            // carry the total past it.
            long pullTime = System.currentTimeMillis() - startTime;

            if (pullTime <= timeout) {
                MessageQueue curMq = sortedMqs.get(Math.abs((i + initIndex) % sortedMqs.size()));
                // The first caller for a queue fixes its isOrder and syncUpdateOffset; later calls
                // with other flags reuse the existing process queue as it is.
                MQProcessQueue curPq = getAndCreateProcessQueue(curMq, isOrder, syncUpdateOffset);
                if (curPq != null) {
                    // Each queue is asked only for what is still missing: with maxNum 10, if the
                    // first queue yields 4, the next is asked for 6.
                    int curNum = maxNum - resultList.size();

                    try {

                        resultList.addAll(curPq.pullMessage(subExpression, timeout, curNum));

                    } catch (MQException e) {
                       
                        // Only the latest failure is kept, and the loop goes on with the next
                        // queue.
                        exception = e;
                    }

                    if (resultList.size() >= maxNum) {
                        break;
                    }
                }
            } else {
                // An earlier queue error takes precedence over the timeout error.
                if (null == exception) {
                    exception = new MQException(MQExceptionCode.PULL_TIMEOUT, "");
                }
                logger.warn("pull message timeout cost [" + pullTime + "]");
                break;
            }
        }

        // With results present any stored error is dropped; an empty result without an error is
        // normal and returns an empty list.
        if (resultList.isEmpty()) {
            if (exception != null) {
                throw exception;
            } else {
                logger.warn("the topic [ " + topic + " ]no message");
            }
        } else if (resultList.size() < maxNum) {
            logger.warn("the topic[ " + topic + " ] only " + resultList.size() + "message");
        }

        // Timers are armed after the whole batch is collected, so each consume timeout counts from
        // the end of the pull call.
        addToTimer(resultList);

        return resultList;
    }

    /**
     * Double-checked creation: the unlocked get serves the common case, and the second get under
     * processQueuelock keeps two threads from creating two process queues for one message queue. A
     * null queue yields null, which the pull loop skips.
     */
    private MQProcessQueue getAndCreateProcessQueue(MessageQueue curMq, boolean isOrder, boolean syncUpdateOffset) {
        if (null == curMq) {
            return null;
        }

        MQProcessQueue pq = processQueueMap.get(curMq);
        if (null == pq) {
            processQueuelock.lock();
            pq = processQueueMap.get(curMq);
            if (null == pq) {
                pq = new MQProcessQueue(this, curMq, isOrder, syncUpdateOffset);
                processQueueMap.put(curMq, pq);
            }
            processQueuelock.unlock();
        }

        return pq;
    }

    /**
     * Lookup only; ackMessage and addToTimer depend on a pull having created the process queue.
     */
    private MQProcessQueue getProcessQueue(MessageQueue curMq) {
        if (null == curMq) {
            return null;
        }

        return processQueueMap.get(curMq);
    }

    /**
     * The listener is in subscribeTopic before the subscription exists, so any batch for the topic
     * finds it; a new ConsumerTopicListenerImpl is then installed and the push consumer started if
     * it is not running yet.
     */
    @Override
    public void listenTopic(String topic, String subExpression, ConsumerTopicListener topicListener)
        throws MQException {

        if (topic == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic is null");
        }
        if (topicListener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }
        // The push consumer dispatches through one listener kind, so topics and queues do not mix.
        if (!subscribeQueue.isEmpty()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "consumer already listens to queues");
        }

        try {
            subscribeTopic.put(topic, topicListener);
            pushConsumer.subscribe(topic, subExpression);
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getMessage(), e);
        }

        // Each call installs a new dispatcher instance, but all of them read the same
        // subscribeTopic map, so earlier topics keep their listeners.
        pushConsumer.registerMessageListener(new ConsumerTopicListenerImpl());
        try {
            startPushConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer start failed ", e);
            // Start failures, including missing credentials or a failed name-server login, surface
            // here; the subscription and the listener entry remain in place.
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }

    }

    /**
     * Same flow as listenTopic, with subscribeQueue and an orderly dispatcher, refusing while any
     * topic listener is registered.
     */
    @Override
    public void listenQueue(String queue, String subExpression, ConsumerQueueListener queueListener)
        throws MQException {
        if (queue == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "queue is null");
        }
        if (queueListener == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "listener is null");
        }
        if (!subscribeTopic.isEmpty()) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "consumer already listens to topics");
        }

        try {
            subscribeQueue.put(queue, queueListener);
            pushConsumer.subscribe(queue, subExpression);
        } catch (MQClientException e) {
            throw new MQException(e.getResponseCode(), e.getMessage(), e);
        }

        pushConsumer.registerMessageListener(new ConsumerQueueListenerImpl());

        try {
            startPushConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer start failed", e);
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }
    }

    /**
     * Routes an ordered batch to one queue listener chosen by the first message's source name;
     * every message of the batch goes to that listener.
     */
    class ConsumerQueueListenerImpl implements MessageListenerOrderly {

        public ConsumeOrderlyStatus consumeMessage(List<MessageExt> msgs, ConsumeOrderlyContext context) {
            List<MQResult> listResult = MessageUtils.convertMsgs(msgs);
            if (listResult.size() > 0) {
                ConsumerQueueListener queueListener = subscribeQueue.get(listResult.get(0).getMessage()
                    .getSourceName());
                // Batches from the group's retry topic carry a source name starting with %RETRY%,
                // so the listener is looked up again under the topic stored in the RETRY_TOPIC
                // property.
                if (null == queueListener
                    && listResult.get(0).getMessage().getSourceName().startsWith("%RETRY%")) {

                    String topic = msgs.get(0).getProperties().get("RETRY_TOPIC");
                    queueListener = subscribeQueue.get(topic);
                }
                // With no listener the batch is reported as SUCCESS, so it counts as consumed.
                if (queueListener == null) {
                    logger.error("queue listener not exits , msgs [" + msgs + "]");
                    return ConsumeOrderlyStatus.SUCCESS;
                }

                ConsumerQueueStatus queueStatus = queueListener.onMessage(listResult);

                // A null or unlisted status, like an empty batch, ends in
                // SUSPEND_CURRENT_QUEUE_A_MOMENT, so the queue pauses and the batch is offered
                // again.
                if (queueStatus != null) {
                    switch (queueStatus) {
                        case SUCCESS:
                            return ConsumeOrderlyStatus.SUCCESS;
                        case SUSPEND_CURRENT_QUEUE_A_MOMENT:
                            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                        default:
                            break;
                    }
                }
            }

            return ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        }

    }

    /**
     * Concurrent counterpart of the queue dispatcher: the same source-name and retry-topic lookup,
     * but a batch with no listener returns CONSUME_SUCCESS, and a null or unlisted status or an
     * empty batch returns RECONSUME_LATER.
     */
    class ConsumerTopicListenerImpl implements MessageListenerConcurrently {

        @Override
        public ConsumeConcurrentlyStatus consumeMessage(List<MessageExt> msgs,
            ConsumeConcurrentlyContext context) {
            List<MQResult> listResult = MessageUtils.convertMsgs(msgs);
            if (listResult.size() > 0) {
                ConsumerTopicListener topicListener = subscribeTopic.get(listResult.get(0).getMessage()
                    .getSourceName());
                if (null == topicListener
                    && listResult.get(0).getMessage().getSourceName().startsWith("%RETRY%")) {

                    String topic = msgs.get(0).getProperties().get("RETRY_TOPIC");
                    topicListener = subscribeTopic.get(topic);
                }

                if (topicListener == null) {
                    logger.error("queue listener not exits, msgs [" + msgs + "]");
                    return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                }
                ConsumerTopicStatus topicStatus = topicListener.onMessage(listResult);
                if (topicStatus != null) {
                    switch (topicStatus) {
                        case CONSUME_SUCCESS:
                            return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
                        case RECONSUME_LATER:
                            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
                        default:
                            break;
                    }
                }
            }

            return ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }

    }

    /**
     * The credential check runs on every call, even after start, so each pull and ack rechecks the
     * four fields. The AtomicBoolean gives a lock-free fast path, and the second test under the
     * lock stops two threads from starting and authenticating twice.
     */
    protected void startPullConsumer(boolean showLogger) throws MQClientException {
        try {
            // Missing credentials raise here with their code, and the consumer is left unstarted.
            checkConfig(pullConsumer);
        } catch (MQException e) {
            throw new MQClientException(e.getErrorCode(), e.getExpDesc());
        }
        if (!startedPull.get()) {

            lock.lock();
            try {
                if (!startedPull.get()) {

                    // start is skipped when the pull consumer is already RUNNING, but the
                    // authentication and config copying below still run.
                    if (pullConsumer.getDefaultMQPullConsumerImpl().getServiceState() != ServiceState.RUNNING) {
                        pullConsumer.start();
                    }

                    // Authenticates through the client API of the started client factory, so it
                    // has to follow start; an exception here leaves startedPull false.
                    pullConsumer
                        .getDefaultMQPullConsumerImpl()
                        .getmQClientFactory()
                        .getMQClientAPIImpl()
                        .namesrvAuth(pullConsumer.getAuthID(), pullConsumer.getAuthPWD(), pullConsumer.getTenantID(),
                            pullConsumer.getClusterName(), pullConsumer.isEnalbeCipher());

                    // These values are copied only at first start; later setter calls change the
                    // pull consumer but not this factory config.
                    pullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory().getClientConfig()
                        .setAuthID(pullConsumer.getAuthID());
                    pullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory().getClientConfig()
                        .setClusterName(pullConsumer.getClusterName());
                    pullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory().getClientConfig()
                        .setTenantID(pullConsumer.getTenantID());

                    pullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory().getClientConfig()
                        .setRouteTag(pullConsumer.getRouteTag());
                    
                    setMqClientInstance(pullConsumer.getDefaultMQPullConsumerImpl().getmQClientFactory());

                    startedPull.set(true);
                    if (showLogger)
                        logger.info("consumer start success.");
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Logs in to the name servers with a short-lived Netty client: it takes the first server that
     * accepts a connection, sends request code 501 with the identity fields and maps the outcome
     * to MQClientException. The client is shut down in finally whatever the outcome.
     */
    public void namesrvAuth(DefaultMQPushConsumer consumer) throws MQClientException {
        RemotingClient client = null;
        NettyClientConfig nettyClientConfig = new NettyClientConfig();
        client = new NettyRemotingClient(nettyClientConfig, null);
        try {
            List<String> namesrvList = new ArrayList<String>();
            // Addresses are separated by ';', so "x;y" gives two entries tried in that order; a
            // null namesrvAddr throws NullPointerException here.
            String[] addrArray = consumer.getNamesrvAddr().split(";");
            for (String addr : addrArray)
                namesrvList.add(addr);
            // The IPv6 check reads the raw address string before the list is handed to the client.
            if (MixAll.nameSrvIsIPV6(consumer.getNamesrvAddr()))
                MixAll.setIPV6();
            client.updateNameServerAddressList(namesrvList);
            if (null == client.getNameServerAddressList() || 0 == client.getNameServerAddressList().size()) {
                throw new MQClientException(809, "Namesrv is null");
            }

            // Credentials are checked before client.start, so a blank ID or password fails without
            // any network call.
            if (UtilAll.isBlank(consumer.getAuthID())) {
                throw new MQClientException(717, "authID is null");
            }

            if (UtilAll.isBlank(consumer.getAuthPWD())) {
                throw new MQClientException(717, "authPWD is null");
            }
            client.start();
            LoginValidationRequestHeader requestHeader = new LoginValidationRequestHeader();
            requestHeader.setAuthID(consumer.getAuthID());
            // With EnalbeCipher on, the password is used as given and must be exactly 32
            // characters; otherwise the plain password is passed through KeyUtil.GetMD5Code first.
            if (consumer.isEnalbeCipher()) {
                if (consumer.getAuthPWD().length() != 32) {
                    throw new MQClientException(717, "authPWD ciphertext is error");
                }
                requestHeader.setAuthPWD(consumer.getAuthPWD());
            } else {
                requestHeader.setAuthPWD(KeyUtil.GetMD5Code(consumer.getAuthPWD()));
            }
            requestHeader.setClusterName(consumer.getClusterName());
            requestHeader.setTenantID(consumer.getTenantID());
            RemotingCommand request = RemotingCommand.createRequestCommand(501,
                requestHeader);
            RemotingCommand response = null;
            boolean allConnectFail = true;
            // Only a connect failure moves on to the next server; the first server that connects
            // ends the loop, and a send failure or timeout there leaves through the outer catches
            // without trying the others.
            for (String namesrvAddr : client.getNameServerAddressList()) {
                try {
                    response = client.invokeSync(namesrvAddr, request, 1000 * 10);
                } catch (RemotingConnectException e) {
                    logger.info("connect " + namesrvAddr + " failed please check ! ");
                    continue;
                }
                allConnectFail = false;
                break;
            }
            // Every server refused the connection, so response is still null and must not be read.
            if (allConnectFail) {
                throw new MQClientException(717, "connect " + client.getNameServerAddressList()
                    + " failed please check ! ");
            }

            // Code 0 is logged as success and 208 raises 717 with the server's remark; any other
            // code passes without error.
            switch (response.getCode()) {
                case 0: {
                    logger.info("login validation success !");
                    LoginValidationResponseHeader responseHeader = null;
                    try {
                        responseHeader = (LoginValidationResponseHeader) response
                            .decodeCommandCustomHeader(LoginValidationResponseHeader.class);
                    } catch (RemotingCommandException e) {
                        logger.error("decodeCommandCustomHeader error.", e);
                    }
                    if (responseHeader != null && responseHeader.isIpv6()) {
                    }
                    break;
                }
                case 208: {
                    logger.error("tenantId:" + consumer.getTenantID() + ",clusterName:" + consumer.getClusterName()
                        + "authID:" + consumer.getAuthID()
                        + ". login validation failed! please check !");
                    throw new MQClientException(717, response.getRemark());
                }
                default:
                    break;
            }

        } catch (RemotingSendRequestException e) {
            // Send, timeout and interrupt failures are all reported with code 717.
            throw new MQClientException(717, e.getMessage());
        } catch (RemotingTimeoutException e) {
            throw new MQClientException(717, e.getMessage()
                + ", please check network and server version");
        } catch (InterruptedException e) {
            throw new MQClientException(717, e.getMessage());
        } finally {
            if (null != client)
                client.shutdown();
        }
    }

    /**
     * Mirrors startPullConsumer but logs in through namesrvAuth before starting, so a failed login
     * leaves the push consumer unstarted. The trace hook receives the client factory only here,
     * once start has created it.
     */
    protected void startPushConsumer(boolean showLogger) throws MQClientException {

        try {
            checkConfig(pushConsumer);
        } catch (MQException e) {
            throw new MQClientException(e.getErrorCode(), e.getExpDesc());
        }
        if (!startedPush.get()) {

            lock.lock();
            try {
                if (!startedPush.get()) {
                    namesrvAuth(pushConsumer);

                    if (pushConsumer.getDefaultMQPushConsumerImpl().getServiceState() != ServiceState.RUNNING) {
                        pushConsumer.start();
                    }
                    setMqClientInstance(pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory());
                    if (hook != null) {
                        hook.setMQClientInstance(pushConsumer.getDefaultMQPushConsumerImpl().getmQClientFactory());
                    }
                    startedPush.set(true);
                    if (showLogger)
                        logger.info("consumer start success.");
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Fetches the full message from the broker by its ID, then sends it back with delay level 0
     * and no broker name; every failure is printed and rethrown as MQAckException with a matching
     * code.
     */
    @Override
    public void sendMessageBack(MQMessageExt mqMsg) throws MQAckException {
        try {
            startPullConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer start failed", e);
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }

        try {
            MessageExt msg = pullConsumer.viewMessage(mqMsg.getMessageID());

            pullConsumer.sendMessageBack(msg, 0, null);
        } catch (RemotingException e) {
            e.printStackTrace();
            throw new MQAckException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
        } catch (MQClientException e) {
            e.printStackTrace();
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage(), e);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new MQAckException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        } catch (MQBrokerException e) {
            e.printStackTrace();
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage(), e);
        }
    }

    @Override
    public List<MQResult> consumeSendBackMessage(int num) throws MQException {

        // Pulls from the retry topic named after the consumer group, with a fixed 3000 ms budget,
        // balanced assignment and unordered process queues.
        return consumeMessagesByTopicImpl("%RETRY%" + pullConsumer.getConsumerGroup(), null, num,
            3000, true, true, false);
    }

    /**
     * The whole list is checked before anything is acked, so one message from an ordered process
     * queue rejects the batch with nothing acked. The second pass acks one by one and stops at the
     * first failure, leaving the earlier messages acked; an empty list returns without starting
     * the pull consumer.
     */
    @Override
    public void ackMessages(List<MQResult> mqResults, ConsumeStatus status) throws MQException {

        if (mqResults == null) {
            throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "mqResults is null");
        }

        if (mqResults.isEmpty()) {
            return;
        }

        for (MQResult result : mqResults) {
            // The queue key is rebuilt from the message itself; a message whose queue has no
            // process queue passes this check and fails later in ackMessage.
            MessageQueue mq = new MessageQueue(result.getMessage().getSourceName(), result.getMessage().getBrokerName(),
                result.getMessage().getQueueId());

            MQProcessQueue pq = getProcessQueue(mq);
            if (pq != null && pq.isOrder()) {
                throw new MQException(MQExceptionCode.BATCH_ACK_ORDER_MSG_NOT_ALLOWED,
                    "Can not batch ack order Messages, please use ackMessage(MQResult, ConsumeStatus)");
            }
        }

        for (MQResult result : mqResults) {
            ackMessage(result, status);
        }
    }

    @Override
    public void ackMessage(MQResult mqResult) throws MQAckException {
        // Defaults the status to CONSUME_SUCCESS.
        this.ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS);
    }

    /**
     * Starts the pull consumer before validating the argument, then finds the message's process
     * queue, cancels its consume-timeout task and hands the ack to that queue.
     */
    @Override
    public void ackMessage(MQResult mqResult, ConsumeStatus status) throws MQAckException {

        try {
            startPullConsumer(true);
        } catch (MQClientException e) {
            logger.error("pullConsumer start failed", e);
            throw new MQAckException(e.getResponseCode(), e.getErrorMessage());
        }

        if (mqResult == null) {
            throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage mqResult is null");
        }

        if (mqResult.getMessage() == null) {
            throw new MQAckException(MQExceptionCode.INVALID_ARGUMENT, "ackMessage mqResult.getMessage() is null");
        }

        MessageQueue mq = new MessageQueue(mqResult.getMessage().getSourceName(), mqResult.getMessage().getBrokerName(),
            mqResult.getMessage().getQueueId());

        MQProcessQueue pq = getProcessQueue(mq);
        // A missing process queue means this client never pulled from that queue or dropped it
        // during cleanup in consumeMessagesByTopicImpl.
        if (null == pq) {
            throw new MQAckException(MQExceptionCode.MESSAGE_QUEUE_NOT_IN_PROCESSING, "queue[" + mq + "]not int processing，please check.");
        } else {
            // cancel the pending consume timeout of this message
            if (getConsumeTimeoutInSec() > 0) {
                try {
                    // Both the timer handle and its record in the process queue are cancelled, so
                    // the timer task no longer runs for an acked message; a failure here is only
                    // logged and the ack still goes ahead.
                    Timeout to = pq.getTimeout(mqResult);
                    if (null != to && !to.isCancelled()) {
                        to.cancel();
                        pq.cancelTimeout(mqResult);
                    }
                } catch (Exception e) {
                    logger.warn("Fail to cancel timeout when ack message: " + mqResult.getMessage());
                }
            }
        }

        // Reached only with a non-null pq, since the null case threw above.
        pq.ackMessage(mqResult, status);
    }

    /**
     * Schedules one task per message, each holding a one-element list and the pulling thread, and
     * records the handle in the message's process queue for ackMessage to cancel. Example: 5
     * results with a 30 s timeout give 5 separate tasks due 30 s after this call. Nothing is
     * scheduled when the timeout is not positive, the timer is null or the list is empty.
     */
    private void addToTimer(List<MQResult> resultList) {
        Timer timer = this.timer;
        long consumeTimeoutInSec = getConsumeTimeoutInSec();
        Timeout timeout = null;
        if (getConsumeTimeoutInSec() > 0 && null != timer && !resultList.isEmpty()) {
            for (MQResult r : resultList) {
                List<MQResult> oneList = new ArrayList<MQResult>();
                oneList.add(r);
                TimerTask task = new com.privevik.mq.api.V1.impl.ConsumeMessageTimerTask(this, oneList,
                    Thread.currentThread());
                timeout = timer.newTimeout(task, consumeTimeoutInSec, TimeUnit.SECONDS);

                MessageQueue mq = new MessageQueue(r.getMessage().getSourceName(), r.getMessage().getBrokerName(), r
                    .getMessage().getQueueId());

                MQProcessQueue pq = getProcessQueue(mq);
                // If the process queue is gone, the task is still scheduled but ackMessage has no
                // record to cancel.
                if (pq != null) {
                    pq.recordTimeout(r, timeout);
                }
            }
        }

    }

    /**
     * Joins group, local address, process ID, thread ID and a random UUID with '|', so two
     * consumers in one process, even on one thread, get different names.
     */
    private String generateInstanceName() {
        StringBuffer sb = new StringBuffer();
        sb.append(getConsumerGroup());
        sb.append("|").append(RemotingUtil.getLocalAddress());
        sb.append("|").append(UtilAll.getPid());
        sb.append("|").append(Thread.currentThread().getId());
        sb.append("|").append(UUID.randomUUID().toString());
        return sb.toString();
    }

    public int getBatchSize() {
        return batchSize;
    }

    public void setBatchSize(int batchSize) {
        this.batchSize = batchSize;
    }

    /**
     * Reads only the pull consumer's model, while the setter below writes both.
     */
    public boolean isClusterConsume() {
        return pullConsumer.getMessageModel() == MessageModel.CLUSTERING;
    }

    /**
     * false selects BROADCASTING on both consumers.
     */
    public void setClusterConsume(boolean clusterConsume) {
        if (clusterConsume) {
            pushConsumer.setMessageModel(MessageModel.CLUSTERING);
            pullConsumer.setMessageModel(MessageModel.CLUSTERING);
        } else {
            pushConsumer.setMessageModel(MessageModel.BROADCASTING);
            pullConsumer.setMessageModel(MessageModel.BROADCASTING);
        }
    }

    public MQMessageTimeoutStrategy getTimeoutStrategy() {
        return timeoutStrategy;
    }

    /**
     * Converts by constant name, so a bean constant with no same-named counterpart throws
     * IllegalArgumentException. Only the field changes; the push consumer's own strategy is set
     * solely in setConsumerConfig.
     */
    public void setTimeoutStrategy(com.privevik.mq.api.bean.MQMessageTimeoutStrategy timeoutStrategy) {
        this.timeoutStrategy = MQMessageTimeoutStrategy.valueOf(timeoutStrategy.name());
    }

    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        this.timeoutStrategy = MQMessageTimeoutStrategy.valueOf(timeoutStrategy.name());
    }

    /**
     * Thread counts exist only on the push consumer.
     */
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

    public DefaultMQPullConsumer getPullConsumer() {
        return pullConsumer;
    }

    /**
     * Replaces the pull consumer without copying any settings or resetting startedPull, so once a
     * start has succeeded startPullConsumer skips starting the replacement.
     */
    public void setPullConsumer(DefaultMQPullConsumer pullConsumer) {
        this.pullConsumer = pullConsumer;
    }

    public long getMaxNumNotAck() {
        return maxNumNotAck;
    }

    public void setMaxNumNotAck(long maxNumNotAck) {
        this.maxNumNotAck = maxNumNotAck;
    }

    public long getMaxSpanNotAck() {
        return maxSpanNotAck;
    }

    public void setMaxSpanNotAck(long maxSpanNotAck) {
        this.maxSpanNotAck = maxSpanNotAck;
    }

    /**
     * Reads the pull consumer's group once it is RUNNING and the push consumer's otherwise; the
     * two differ only if one consumer was changed directly.
     */
    public String getConsumerGroup() {
        if (pullConsumer.getDefaultMQPullConsumerImpl().getServiceState() == ServiceState.RUNNING) {
            return pullConsumer.getConsumerGroup();
        } else {
            return pushConsumer.getConsumerGroup();
        }
    }

    public void setConsumerGroup(String consumerGroup) {
        pushConsumer.setConsumerGroup(consumerGroup);
        pullConsumer.setConsumerGroup(consumerGroup);
    }

    /**
     * Maps the stored MQConsumeFromWhere to RocketMQ's enum by name, so the stored constant, the
     * default CONSUME_FROM_SUGGEST included, must exist there too or valueOf throws.
     */
    public ConsumeFromWhere getConsumeFromWhere() {
        return ConsumeFromWhere.valueOf(consumeFromWhere.name());
    }


    public void setConsumeFromWhere(MQConsumeFromWhere consumeFromWhere) {
        this.consumeFromWhere = consumeFromWhere;
        pullConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
        pushConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
    }

    /**
     * Leaves the consumeFromWhere field unchanged, so getConsumeFromWhere keeps returning the
     * earlier value.
     */
    public void setConsumeFromWhere(com.alibaba.rocketmq.common.consumer.ConsumeFromWhere consumeFromWhere) {
        pullConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
        pushConsumer.setConsumeFromWhere(ConsumeFromWhere.valueOf(consumeFromWhere.name()));
    }

    public String getAuthID() {
        return pushConsumer.getAuthID();
    }

    public void setAuthID(String authID) {
        pushConsumer.setAuthID(authID);
        pullConsumer.setAuthID(authID);
    }

    public String getAuthPWD() {
        return pushConsumer.getAuthPWD();
    }

    public void setAuthPWD(String authPWD) {
        pushConsumer.setAuthPWD(authPWD);
        pullConsumer.setAuthPWD(authPWD);
    }

    public void setNameSrvAddr(String nameSrv) {
        pullConsumer.setNamesrvAddr(nameSrv);
        pushConsumer.setNamesrvAddr(nameSrv);
    }

    public void setTenantID(String tenantID) {
        pullConsumer.setTenantID(tenantID);
        pushConsumer.setTenantID(tenantID);
    }

    public String getTenantID() {
        return pushConsumer.getTenantID();
    }

    public void setClusterName(String clusterName) {
        pullConsumer.setClusterName(clusterName);
        pushConsumer.setClusterName(clusterName);
    }

    public String getClusterName() {
        return pushConsumer.getClusterName();
    }

    /**
     * Reads the push consumer's flag; the setter below parses its string with Boolean.valueOf.
     */
    public boolean getEnalbeCipher() {
        return pushConsumer.isEnalbeCipher();
    }

    public void setEnalbeCipher(String enalbeCipher) {
        pushConsumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
        pullConsumer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
    }

    /**
     * Like getConsumerGroup, prefers the pull consumer once it is RUNNING.
     */
    public String getNameSrvAddr() {
        if (pullConsumer.getDefaultMQPullConsumerImpl().getServiceState() == ServiceState.RUNNING) {
            return pullConsumer.getNamesrvAddr();
        } else {
            return pushConsumer.getNamesrvAddr();
        }
    }

    public String getInstanceName() {
        if (pullConsumer.getDefaultMQPullConsumerImpl().getServiceState() == ServiceState.RUNNING) {
            return pullConsumer.getInstanceName();
        } else {
            return pushConsumer.getInstanceName();
        }
    }

    public void setInstanceName(String instanceName) {
        pullConsumer.setInstanceName(instanceName);
        pushConsumer.setInstanceName(instanceName);
    }

    public Integer getPullThresholdForQueue() {
        return pushConsumer.getPullThresholdForQueue();
    }

    public void setPullThresholdForQueue(int pullThresholdForQueue) {
        pushConsumer.setPullThresholdForQueue(pullThresholdForQueue);
    }

    /**
     * Returns the push consumer's boxed Long, which the > 0 tests elsewhere unbox.
     */
    public Long getConsumeTimeoutInSec() {
        return pushConsumer.getConsumeTimeoutInSec();
    }

    /**
     * Updates the push consumer only; the timer that addToTimer needs is created solely in
     * setConsumerConfig.
     */
    public void setConsumeTimeoutInSec(long consumeTimeoutInSec) {
        pushConsumer.setConsumeTimeoutInSec(consumeTimeoutInSec);
    }
}
