/*
 * Wraps a RocketMQ DefaultMQProducer behind the IMQProducer interface. It turns Properties or
 * constructor arguments into producer settings and can attach a send-trace hook backed by an
 * asynchronous dispatcher. connect() must run before any send: it validates the auth and cluster
 * settings, starts the producer, authenticates against the name server, copies cluster, tenant and
 * route tag into the shared client config, and registers periodic stats. Synchronous sends go
 * through sendImpl, which validates and converts the message, retries with growing pauses inside
 * an overall time budget, and counts each outcome in the ProducerStatsManager. One-way and async
 * sends call the producer directly and map its errors to MQProducerException.
 */
package com.privevik.mq.api.impl;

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
import java.util.UUID;

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.stat.ProducerStatsManager;
import org.apache.rocketmq.client.ext.trace.dispatch.Dispatcher;
import org.apache.rocketmq.client.ext.trace.dispatch.impl.AsyncArrayDispatcher;
import org.apache.rocketmq.client.ext.trace.hook.SendMessageTraceHook;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.selector.SelectMessageQueueByHash;
import org.apache.rocketmq.common.UtilAll;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.remoting.common.RemotingUtil;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.remoting.exception.RemotingSendRequestException;
import org.apache.rocketmq.remoting.exception.RemotingTimeoutException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQProducerImpl extends MQClientImpl implements IMQProducer {

    private static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
    /**
     * Created in init before any setter can run; every getter and setter below reads or writes
     * this object, so values set through them before connect() are what connect() validates and
     * starts with.
     */
    private DefaultMQProducer producer;

    //trace
    private Dispatcher traceDispatcher = null;
    /**
     * Both trace fields stay null unless the traceOn property is "1"; connect() and close() check
     * for null before touching them.
     */
    private SendMessageTraceHook hook = null;
    //periodic
    private Long statsPeriod = 10 * 1000l;
    /**
     * Stats and report periods, both 10 000 ms, are handed to
     * ProducerStatsManager.registerProducer during connect().
     */
    private Long reportPeriod = 10 * 1000l;
    /**
     * Overall budget for one synchronous send across all retries, separate from the per-request
     * sendMsgTimeout; sendImpl stops starting new attempts once the time measured at the last
     * failure reaches it.
     */
    private int sendMsgTimeoutTotalInMs = 30000; //30s


    /**
     * The convenience constructors all funnel into the three-argument form, which passes only
     * non-null arguments on to init.
     */
    public MQProducerImpl() {
        this(null, null, null);
    }

    public MQProducerImpl(String namesrvAddr) {
        this(namesrvAddr, null, null);
    }

    public MQProducerImpl(String namesrvAddr, String groupName) {
        this(namesrvAddr, groupName, null);
    }

    public MQProducerImpl(String namesrvAddr, String groupName, String instanceName) {
        Properties producerProperties = new Properties();

        // Properties is a Hashtable and rejects null values, so each argument is added only when
        // present; absent keys fall back to the defaults in setProducerConfig.
        if (null != namesrvAddr) {
            producerProperties.put("namesrvAddr", namesrvAddr);
        }

        if (null != groupName) {
            producerProperties.put("producerGroupName", groupName);
        }
        if (null != instanceName) {
            producerProperties.put("instanceName", instanceName);
        }
        init(producerProperties);

    }

    /**
     * A null Properties is accepted here; init replaces it with an empty one.
     */
    public MQProducerImpl(Properties producerProperties) {
        init(producerProperties);
    }

    private void init(Properties producerProperties) {
        if (null == producerProperties) {
            producerProperties = new Properties();
        }
        // The producer must exist before setTrace runs, because the trace hook reads its client IP
        // and registers on its inner implementation.
        producer = new DefaultMQProducer();
        setProducerConfig(producer, producerProperties);
        // Tracing is turned on only by the exact text "1"; any other value, or no value, leaves
        // the hook and dispatcher null.
        if (null != producerProperties.getProperty("traceOn") && producerProperties.getProperty("traceOn").equals("1")) {
            setTrace(producerProperties);
        }
    }

    /**
     * 建立socket连接，启动服务，系统内部有心跳service，定时上报
     */
    @Override
    public synchronized int connect() throws MQException {
        // checkConfig throws MQException before start(), so a bad configuration never starts the
        // producer; only MQClientException from the later steps reaches the catch below.
        try {
            checkConfig(producer);
            producer.start();
            // The client factory is read only after start(); authentication uses the auth, tenant
            // and cluster values that checkConfig has just required to be non-empty.
            producer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl().
                    namesrvAuth(producer.getAuthID(), producer.getAuthPWD(), producer.getTenantID(),
                            producer.getClusterName(), producer.isEnalbeCipher());

            // Cluster name, tenant and route tag are copied from the producer into the factory's
            // client config so requests made through the shared factory carry them.
            producer.getDefaultMQProducerImpl().getmQClientFactory().getClientConfig()
                    .setClusterName(producer.getClusterName());

            producer.getDefaultMQProducerImpl().getmQClientFactory().getClientConfig()
                    .setTenantID(producer.getTenantID());

            producer.getDefaultMQProducerImpl().getmQClientFactory().getClientConfig()
                    .setRouteTag(producer.getRouteTag());

            // Hands the started factory to the base class, which fetchMessageQueues and
            // queryMessage delegate to.
            setMqClientInstance(producer.getDefaultMQProducerImpl().getmQClientFactory());
            // The hook was built in init before the factory existed, so it only gets the factory
            // here, and only when tracing was set up.
            if (hook != null) {
                hook.setMQClientInstance(producer.getDefaultMQProducerImpl().getmQClientFactory());
            }

            // Stats registration comes last, after the producer is running, and uses the fixed 10
            // s periods from the fields.
            ProducerStatsManager producerStatsManager = producer.getDefaultMQProducerImpl().getProducerStatsManager();
            producerStatsManager.registerProducer(producer, statsPeriod, reportPeriod);
        } catch (MQClientException me) {
            logger.error("producer connect failed ", me);
            // A failure after start() shuts the producer down before rethrowing, so a failed
            // connect leaves no running producer; the error keeps the client's response code.
            producer.shutdown();
            throw new MQException(me.getResponseCode(), me.getErrorMessage());
        }
        logger.info("producer start success.");
        return 0;
    }

    /**
     * 关闭连接
     */
    @Override
    public void close() throws MQException {
        // Shuts the producer first and then the trace dispatcher; each is skipped when null, so
        // close() is callable even when tracing was never set up.
        if (null != producer) {
            producer.shutdown();
        }
        if (null != traceDispatcher) {
            traceDispatcher.shutdown();
        }
    }

    /**
     * 发送消息
     */
    @Override
    public MQSendResult send(MQMessage mq) throws MQProducerException {
        // Passes a null group so sendImpl uses the producer's default queue selection.
        if (null == mq) {
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
        }
        return sendImpl(mq, null);
    }

    /**
     * Routes by the message's groupId: SelectMessageQueueByHash picks the queue from the
     * argument's hash, so messages sharing a groupId land on the same queue of the topic.
     */
    @Override
    public MQSendResult sendByGroupId(MQMessage mq) throws MQProducerException {
        if (null == mq) {
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
        }
        // An empty groupId is rejected here rather than falling back to default selection.
        if (MixUtil.isNullOrEmpty(mq.getGroupId())) {
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "sendByGroupId，groupId can not be null");
        }
        return sendImpl(mq, mq.getGroupId());

    }

    /**
     * Fire-and-forget send: no result, no retry and no stats entry.
     */
    @Override
    public void sendOneway(MQMessage mq) throws MQProducerException {
        if (null == mq) {
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
        }
        // Unlike sendImpl, no source-name or body check is made before converting.
        Message msg = MessageUtils.convertMQMessage(mq);
        try {
            producer.sendOneway(msg);
        } catch (MQClientException me) {
            logger.warn("sendOneWay.MQClientException:code:{},msg:{}", me.getResponseCode(), me.getMessage(), me);
            throw new MQProducerException(me.getResponseCode(), me.getErrorMessage(), me);
        } catch (RemotingException re) {
            // A RemotingException is only logged here, and the method then returns without
            // throwing; client errors and interrupts are rethrown as MQProducerException.
            logger.warn("sendOneWay.RemotingException:msg:{}", re.getMessage(), re);
            re.printStackTrace();
        } catch (InterruptedException e) {
            logger.warn("sendOneWay.InterruptedException:code:{},msg:{}", MQExceptionCode.INTERRUPTED, e.getMessage(), e);
            throw new MQProducerException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
        }

    }

    /**
     * The callback is invoked from the client's callback threads, not the caller's; exceptions
     * raised while handing the request over are thrown synchronously instead.
     */
    @Override
    public void sendAsync(MQMessage msg, final MQSendCallback callback) throws MQProducerException {
        if (null == msg) {
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message can not be null");
        }
        Message message = MessageUtils.convertMQMessage(msg);

        // Group and stats manager are captured in locals so the anonymous callback can use them
        // after this method returns.
        String producerGroup = this.getProducerGroup();

        final ProducerStatsManager producerStatsManager = producer.getDefaultMQProducerImpl().getProducerStatsManager();

        try {
            producer.send(MessageUtils.convertMQMessage(msg), new SendCallback() {

                private MQProducerException exception = null;

                @Override
                public void onSuccess(SendResult sendResult) {
                    MQSendResult res = MessageUtils.convertMQSendResult(sendResult);
                    // Each status is counted in the stats, 0 for SEND_OK and the matching
                    // PRODUCER_UNCERTAIN code otherwise, but no status stops the result from
                    // reaching the caller.
                    switch (sendResult.getSendStatus()) {
                        case SEND_OK: {
                            producerStatsManager.incProducerTPS(0, message.getTopic(), producerGroup, 1);
                            break;
                        }
                        case FLUSH_DISK_TIMEOUT: {
                            exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT, "broker flush disk timeout", sendResult.getMsgId(),
                                    sendResult.getTransactionId());
                            producerStatsManager.incProducerTPS(exception.getErrorCode(), message.getTopic(), producerGroup, 1);
                            break;
                        }
                        case FLUSH_SLAVE_TIMEOUT: {
                            exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT, "broker flush slave timeout", sendResult.getMsgId(),
                                    sendResult.getTransactionId());
                            producerStatsManager.incProducerTPS(exception.getErrorCode(), message.getTopic(), producerGroup, 1);
                            break;
                        }
                        case SLAVE_NOT_AVAILABLE: {
                            exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE, "slave broker is not avaliable", sendResult.getMsgId(),
                                    sendResult.getTransactionId());
                            producerStatsManager.incProducerTPS(exception.getErrorCode(), message.getTopic(), producerGroup, 1);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // Called for every status, including the uncertain ones, so the caller must
                    // check the status in the converted result.
                    callback.onSuccess(res);
                }

                @Override
                public void onException(Throwable e) {
                    // Transport or broker failures reported after dispatch are logged and passed
                    // straight to the caller's callback, with no stats entry.
                    logger.warn("sendAsync.SendCallback exception,msg:{}", e.getMessage(), e);
                    callback.onException(e);
                }
            });
        } catch (MQClientException me) {
            logger.warn("sendAsync.MQClientException:code:{},msg:{}", me.getResponseCode(), me.getMessage(), me);
            throw new MQProducerException(me.getResponseCode(), me.getErrorMessage(), me);
        } catch (RemotingException re) {
            // Remoting errors raised while dispatching are logged and rethrown with codes 200, 202
            // or 201, since no callback reaches the caller for them.
            if (re instanceof RemotingTimeoutException) {
                logger.warn("sendAsync.RemotingTimeoutException:code:{},msg:{}", MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT, re.getMessage(), re);
                throw new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT, re.getMessage(), re);
            } else if (re instanceof RemotingSendRequestException) {
                logger.warn("sendAsync.RemotingTimeoutException:code:{},msg:{}", MQExceptionCode.PRODUCER_SEND_REQUEST_REMOTING_ERROR, re.getMessage(), re);
                throw new MQProducerException(MQExceptionCode.PRODUCER_SEND_REQUEST_REMOTING_ERROR, re.getMessage(), re);
            } else {
                logger.warn("sendAsync.RemotingTimeoutException:code:{},msg:{}", MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR, re.getMessage(), re);
                throw new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR, re.getMessage(), re);
            }
        } catch (InterruptedException ie) {
            logger.error("sendAsync.InterruptedException:code:{},msg:{}", MQExceptionCode.INTERRUPTED, ie.getMessage(), ie);
            throw new MQProducerException(MQExceptionCode.INTERRUPTED, ie.getMessage(), ie);
        }
    }

    /**
     * 发送消息的内部实现
     */
    private MQSendResult sendImpl(MQMessage mq, Object groupId) throws MQProducerException {
        // Blank source names and null or empty bodies are rejected before any attempt is made or
        // counted.
        if (UtilAll.isBlank(mq.getSourceName())) {
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message source name不能为空");
        }
        if (null == mq.getBody() || mq.getBody().length == 0) {
            throw new MQProducerException(MQExceptionCode.INVALID_ARGUMENT, "message body不能为空");
        }

        Message msg = MessageUtils.convertMQMessage(mq);

        long beginTimestamp = System.currentTimeMillis();
        long endTimestamp = beginTimestamp;

        // Attempts = 1 + retry count. Without sendMaxRetryTimes, setProducerConfig sets the count
        // to 0, giving a single attempt; a negative count also leaves one attempt, and 2 gives 3.
        int times = 1;
        if (this.getMaxRetryTimes() >= 0) {
            times += this.getMaxRetryTimes();
        }
        MQProducerException exception = null;
        MQSendResult res = null;
        boolean success = false;

        final ProducerStatsManager producerStatsManager = producer.getDefaultMQProducerImpl().getProducerStatsManager();
        // The loop ends on success, when attempts run out, or when the elapsed time reaches the
        // total budget. If the budget is 0 or negative no attempt runs, res stays null, exception
        // stays null and null is returned.
        for (int i = 0; i < times && endTimestamp - beginTimestamp < getSendMsgTimeoutTotalInMs() && !success; i++) {
            try {
                if (i > 0) {
                    // The pause grows linearly with the attempt index: with 3 attempts it sleeps
                    // 100 ms before the second and 200 ms before the third.
                    int sleepInterval = 100 * i;
                    logger.error("Send [" + i + "] time fail, for: " + ((exception == null) ? "" : exception.getExpDesc()) + ", will retry in [" + sleepInterval + "] ms");
                    Thread.sleep(sleepInterval);
                }
                SendResult sendRet = null;
                // A non-null groupId becomes the hash argument for queue selection, matching
                // sendByGroupId.
                if (null != groupId) {
                    sendRet = producer.send(msg, new SelectMessageQueueByHash(), groupId);
                } else {
                    sendRet = producer.send(msg);
                }

                if (logger.isDebugEnabled()) {
                    logger.debug(sendRet.toString());
                }

                res = MessageUtils.convertMQSendResult(sendRet);
                // Only SEND_OK sets success; the three uncertain statuses record an exception and
                // refresh the end time, so the loop retries while attempts and budget remain.
                switch (sendRet.getSendStatus()) {
                    case SEND_OK: {
                        success = true;
                        // a successful retry clears the failure of earlier attempts
                        exception = null;
                        producerStatsManager.incProducerTPS(0, msg.getTopic(), this.getProducerGroup(), 1);
                        break;
                    }
                    case FLUSH_DISK_TIMEOUT: {
                        exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_DISK_TIMEOUT, "broker flush disk timeout", sendRet.getMsgId(),
                                sendRet.getTransactionId());
                        endTimestamp = System.currentTimeMillis();
                        producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), this.getProducerGroup(), 1);
                        break;
                    }
                    case FLUSH_SLAVE_TIMEOUT: {
                        exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_FLUSH_SLAVE_TIMEOUT, "broker flush slave timeout", sendRet.getMsgId(),
                                sendRet.getTransactionId());
                        endTimestamp = System.currentTimeMillis();
                        producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), this.getProducerGroup(), 1);
                        break;
                    }
                    case SLAVE_NOT_AVAILABLE: {
                        exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SLAVE_NOT_AVAILABLE, "slave broker is not avaliable", sendRet.getMsgId(),
                                sendRet.getTransactionId());
                        endTimestamp = System.currentTimeMillis();
                        producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), this.getProducerGroup(), 1);
                        break;
                    }
                    // Any other status leaves success and exception unchanged, and the end time is
                    // not refreshed.
                    default: {
                        break;
                    }
                }
            } catch (MQClientException me) {
                // Client errors are counted and thrown at once without retrying, since the loop is
                // left by the throw.
                producerStatsManager.incProducerTPS(me.getResponseCode(), msg.getTopic(), this.getProducerGroup(), 1);
                logger.error("sendImpl.MQClientException:code:{},msg:{}", me.getResponseCode(), me.getMessage(), me);
                throw new MQProducerException(me.getResponseCode(), me.getErrorMessage(), me);
            } catch (RemotingException re) {
                // Remoting failures are the retryable exceptions: timeout, request-send failure
                // and any other remoting error each get their own code, are counted, and the loop
                // continues.
                if (re instanceof RemotingTimeoutException) {
                    exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_SEND_TIMEOUT, re.getMessage(), re);
                    producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), this.getProducerGroup(), 1);
                } else if (re instanceof RemotingSendRequestException) {
                    exception = new MQProducerException(MQExceptionCode.PRODUCER_SEND_REQUEST_REMOTING_ERROR, re.getMessage(), re);
                    producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), this.getProducerGroup(), 1);
                } else {
                    exception = new MQProducerException(MQExceptionCode.PRODUCER_UNCERTAIN_REMOTING_ERROR, re.getMessage(), re);
                    producerStatsManager.incProducerTPS(exception.getErrorCode(), msg.getTopic(), this.getProducerGroup(), 1);
                }
                // Updating the end time here is what lets the total budget cut off retries after
                // transport failures.
                endTimestamp = System.currentTimeMillis();
            } catch (MQBrokerException be) {
                // Broker errors are counted and end the send at once with the broker's response
                // code.
                exception = new MQProducerException(be.getResponseCode(), be.getErrorMessage(), be);
                producerStatsManager.incProducerTPS(be.getResponseCode(), msg.getTopic(), this.getProducerGroup(), 1);
                logger.error("sendImpl.MQBrokerException:code:{},msg:{}", be.getResponseCode(), be.getMessage(), be);
                throw new MQProducerException(be.getResponseCode(), be.getErrorMessage(), be);
            } catch (InterruptedException e) {
                // An interrupt, including one during the retry sleep, is counted and ends the
                // send.
                producerStatsManager.incProducerTPS(MQExceptionCode.INTERRUPTED, msg.getTopic(), this.getProducerGroup(), 1);
                throw new MQProducerException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
            }
        }

        // After the loop, the last recorded failure is thrown if the final attempt did not
        // succeed. An uncertain status on the last attempt therefore surfaces as an exception even
        // though a result exists.
        if (res == null || exception != null) {
            try {
                ProcessSendResult(exception, msg); // 处理内部topic
            } catch (Exception e) {
                e.printStackTrace();
                logger.warn("MQ internal: fail to record send exception");
            }
            // The post-processing call sits in its own try so that any error in it cannot replace
            // the send failure thrown here.
            if (null != exception) {
                throw exception;
            }
        }

        return res;
    }

    /**
     * 处理发送消息后的返回结果
     */
    private void ProcessSendResult(MQException exception, Message msg) throws Exception {

        // Returns at once when there is no failure or no message, and also for the two internal
        // topic names, so sends on those topics are left alone.
        if (null == exception || null == msg) {
            return;
        }

        if (msg.getTopic().equals("ABNORMAL_MESSAGE") || msg.getTopic().equals("PRODUCER_STATS_MESSAGE")) {
            // 如果是发送内部topic的消息导致异常，则不处理
            return;
        }

    }


    /**
     * 动态获取topic对应的队列
     */
    @Override
    public Set<MQMessageQueue> fetchMessageQueues(String topic) throws MQException {
        return super.fetchMessageQueues(topic);
    }

    /**
     * 消息查询
     */
    @Override
    public QueryResult queryMessage(QueryCondition qc) throws MQException {
        return super.queryMessage(qc);
    }

    /**
     * 设置Producer的相关属性信息
     */
    private void setProducerConfig(DefaultMQProducer producer, Properties clientProperties) {

        // namesrvAddr may stay null here; nothing in this method requires it.
        producer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        // The instance name falls back to the literal "instanceName"; the producer group below
        // falls back to "defaultProducerGroupName".
        producer.setInstanceName(clientProperties.getProperty("instanceName", "instanceName"));

        //client端的用于执行PRC回调的线程数
        String clientCallbackExecutorThreads = clientProperties.getProperty("clientCallbackExecutorThreads");
        // Numeric settings use Integer.parseInt, so non-numeric text throws NumberFormatException
        // out of the constructor.
        if (null != clientCallbackExecutorThreads) {
            producer.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
        }

        //client端的工作线程数
        String clientWorkerThreads = clientProperties.getProperty("clientWorkerThreads");
        if (null != clientWorkerThreads) {
            producer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }

        //消息体压缩阈值
        String compressMsgBodyOverHowmuch = clientProperties.getProperty("compressMsgBodyOverHowmuch");
        if (null != compressMsgBodyOverHowmuch) {
            producer.setCompressMsgBodyOverHowmuch(Integer.parseInt(compressMsgBodyOverHowmuch));
        }

        producer.setProducerGroup(clientProperties.getProperty("producerGroupName", "defaultProducerGroupName"));

        //超时
        String sendMsgTimeout = clientProperties.getProperty("sendMsgTimeout");
        if (null != sendMsgTimeout) {
            producer.setSendMsgTimeout(Integer.parseInt(sendMsgTimeout));
        }

        // The raw text is kept so the end of this method can tell whether a retry count was given
        // at all.
        String maxRetryTimes = clientProperties.getProperty("sendMaxRetryTimes");
        if (null != maxRetryTimes) {
            producer.setRetryTimesWhenSendFailed(Integer.parseInt(maxRetryTimes));
        }

        //消息的最大值
        String maxMessageSize = clientProperties.getProperty("maxMessageSize");
        if (null != maxMessageSize) {
            producer.setMaxMessageSize(Integer.parseInt(maxMessageSize));
        }

        String authID = clientProperties.getProperty("authId");
        if (null != authID) {
            producer.setAuthID(authID);
        }
        String authPwd = clientProperties.getProperty("authPwd");
        if (null != authPwd) {
            producer.setAuthPWD(authPwd);
        }
        String clusterName = clientProperties.getProperty("clusterName");
        if (null != clusterName) {
            producer.setClusterName(clusterName);
        }
        String tenantID = clientProperties.getProperty("tenantID");
        if (null != tenantID) {
            producer.setTenantID(tenantID);
        }
        String vipChannelEnabled = clientProperties.getProperty("VipChannelEnabled");
        if (null != vipChannelEnabled) {
            // Boolean.valueOf yields true only for "true" in any letter case; every other value,
            // such as "1" or "yes", yields false.
            producer.setVipChannelEnabled(Boolean.valueOf(vipChannelEnabled));
        }

        String enalbeCipher = clientProperties.getProperty("EnalbeCipher");
        if (null != enalbeCipher) {
            producer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
        }

        String routeTag = clientProperties.getProperty("routeTag");
        if (null != routeTag) {
            producer.setRouteTag(routeTag);
        }

        // 默认设置为不允许重试
        if (null == maxRetryTimes) {
            // Runs last so it applies only when sendMaxRetryTimes was absent, making a single
            // attempt the default in sendImpl.
            producer.setRetryTimesWhenSendFailed(0);
        }
    }

    /**
     * 设置追踪消息功能
     */
    private void setTrace(Properties producerProperties) {

        // Any Throwable here is logged and swallowed, so trace setup never stops construction and
        // the producer works without tracing.
        try {
            Properties tempProperties = new Properties();

            // Dispatcher settings: MaxMsgSize is fixed at 128000; ContextQueueSize,
            // AsyncBufferSize and MaxBatchNum take the caller's values or default to 2048, 4096
            // and 100.
            tempProperties.put("MaxMsgSize", "128000");
            // Trace data goes to TRACE_NAMESRV_ADDR when set, otherwise to the producer's own name
            // server address.
            tempProperties.put("NAMESRV_ADDR",
                    producerProperties.getProperty("TRACE_NAMESRV_ADDR", producerProperties.getProperty("namesrvAddr")));
            tempProperties.put("InstanceName", buildIntanceName(producerProperties.getProperty("namesrvAddr")));
            tempProperties.put("ContextQueueSize",
                    null != producerProperties.getProperty("ContextQueueSize") ? producerProperties.getProperty("ContextQueueSize") : "2048");
            tempProperties.put("AsyncBufferSize",
                    null != producerProperties.getProperty("AsyncBufferSize") ? producerProperties.getProperty("AsyncBufferSize") : "4096");
            tempProperties.put("MaxBatchNum",
                    null != producerProperties.getProperty("MaxBatchNum") ? producerProperties.getProperty("MaxBatchNum") : "100");

            traceDispatcher = new AsyncArrayDispatcher(tempProperties);
            // When instanceName is absent a fresh name is generated; the producer group is already
            // set because setProducerConfig ran before this method.
            traceDispatcher.start(producerProperties.getProperty("instanceName", generateInstanceName()));
            // The hook wraps the dispatcher and is registered on the producer before start();
            // connect() later gives it the client factory.
            hook = new SendMessageTraceHook(traceDispatcher);
            hook.setIpAddress(producer.getClientIP());
            producer.getDefaultMQProducerImpl().registerSendMessageHook(hook);
        } catch (Throwable t) {
            logger.error("system mqtrace hook init failed ,maybe can't send msg trace data");
        }
    }


    /**
     * Joins producer group, local address, process id, current thread id and a random UUID with
     * "|"; the UUID makes every generated name distinct even within one thread.
     */
    private String generateInstanceName() {
        StringBuffer sb = new StringBuffer();
        sb.append(this.getProducerGroup());
        sb.append("|").append(RemotingUtil.getLocalAddress());
        sb.append("|").append(UtilAll.getPid());
        sb.append("|").append(Thread.currentThread().getId());
        sb.append("|").append(UUID.randomUUID().toString());
        return sb.toString();
    }


    /**
     * 检查配置参数
     */
    private void checkConfig(DefaultMQProducer producer) throws MQException {
        // All checks use code 802; the per-request timeout must be at least 500 ms, and auth ID,
        // password, cluster name and tenant ID must be non-empty.
        if (producer.getSendMsgTimeout() < 500) {
            throw new MQException(802, "发送超时时间最小下限为0.5秒");
        }
        if (MixUtil.isNullOrEmpty(producer.getAuthID())) {
            throw new MQException(802, "authID is null or empty.");
        }
        if (MixUtil.isNullOrEmpty(producer.getAuthPWD())) {
            throw new MQException(802, "authPWD is null or empty.");
        }
        if (MixUtil.isNullOrEmpty(producer.getClusterName())) {
            throw new MQException(802, "clusterName is null or empty.");
        }
        if (MixUtil.isNullOrEmpty(producer.getTenantID())) {
            throw new MQException(802, "tenantID is null or empty.");
        }
    }

    public String getProducerGroup() {
        return producer.getProducerGroup();
    }

    public void setProducerGroup(String producerGroup) {
        this.producer.setProducerGroup(producerGroup);
    }


    public int getMaxMessageSize() {
        return producer.getMaxMessageSize();
    }

    public void setMaxMessageSize(int maxMessageSize) {
        this.producer.setMaxMessageSize(maxMessageSize);
    }

    public int getCompressMsgBodyOverHowmuch() {
        return producer.getCompressMsgBodyOverHowmuch();
    }

    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        this.producer.setCompressMsgBodyOverHowmuch(compressMsgBodyOverHowmuch);
    }

    public int getSendMsgTimeout() {
        return producer.getSendMsgTimeout();
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        this.producer.setSendMsgTimeout(sendMsgTimeout);
    }

    public String getAuthID() {
        return producer.getAuthID();
    }

    public void setAuthID(String authID) {
        this.producer.setAuthID(authID);
    }

    public String getAuthPWD() {
        return producer.getAuthPWD();
    }

    public void setTenantID(String tenantID) {
        this.producer.setTenantID(tenantID);
    }

    public String getTenantID() {
        return producer.getTenantID();
    }

    public void setClusterName(String clusterName) {
        this.producer.setClusterName(clusterName);
    }

    public String getClusterName() {
        return producer.getClusterName();
    }

    public boolean getVipChannelEnabled() {
        return producer.isVipChannelEnabled();
    }

    /**
     * Vip channel and cipher setters take text and parse it with Boolean.valueOf, matching how the
     * properties are read in setProducerConfig.
     */
    public void setVipChannelEnabled(String vipChannelEnabled) {
        this.producer.setVipChannelEnabled(Boolean.valueOf(vipChannelEnabled));
    }

    public boolean getEnalbeCipher() {
        return producer.isEnalbeCipher();
    }

    public void setEnalbeCipher(String enalbeCipher) {
        this.producer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
    }

    public void setAuthPWD(String authPWD) {
        this.producer.setAuthPWD(authPWD);
    }

    public String getInstanceName() {
        return producer.getInstanceName();
    }

    public void setInstanceName(String instanceName) {
        producer.setInstanceName(instanceName);
    }

    public void setNameSrvAddr(String nameSrv) {
        producer.setNamesrvAddr(nameSrv);
    }

    public String getNameSrvAddr() {
        return producer.getNamesrvAddr();
    }

    public int getSendMsgTimeoutTotalInMs() {
        return sendMsgTimeoutTotalInMs;
    }

    /**
     * Changes the overall retry budget used by later sendImpl calls.
     */
    public void setSendMsgTimeoutTotalInMs(int sendMsgTimeoutTotalInMs) {
        this.sendMsgTimeoutTotalInMs = sendMsgTimeoutTotalInMs;
    }
    
    /**
     * The argument is a retry count. It sets the same value that sendImpl reads
     * through getMaxRetryTimes.
     */
    public void setMaxRetryTimes(int retryTimes) {
        this.producer.setRetryTimesWhenSendFailed(retryTimes);
    }

    /**
     * Read by sendImpl on every send, so a change through setMaxRetryTimes applies to the next
     * send.
     */
    public int getMaxRetryTimes() {
        return producer.getRetryTimesWhenSendFailed();
    }

}
