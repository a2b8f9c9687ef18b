/*
 * Wraps a RocketMQ TransactionMQProducer behind the IMQTransactionProducer interface. The
 * constructors fold a name server address and a producer group into Properties. init then builds
 * the producer, optionally installs a check listener, and copies the properties onto it. A checker
 * must be installed, by constructor or by setChecker, before connect. connect validates the send
 * timeout, starts the producer, authenticates against the name server, and copies cluster, tenant
 * and route settings into the client factory before handing that factory to the base class.
 * sendTransactionMessage converts the API message and adapts the caller's executer so its status
 * maps onto a local transaction state.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.IMQTransactionProducer;
import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQSendResult;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.transaction.MQLocalTransactionChecker;
import com.privevik.mq.api.transaction.MQLocalTransactionExecuter;
import com.privevik.mq.api.transaction.MQTransactionStatus;

import java.util.Properties;

import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.LocalTransactionExecuter;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.client.producer.TransactionSendResult;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTransactionProducerImpl extends MQClientImpl implements IMQTransactionProducer {

    /**
     * Uses the same logger name as the listener classes in this package.
     */
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    /**
     * Created in init by every constructor and never reassigned afterwards, so the accessors below
     * call it without a null check.
     */
    private TransactionMQProducer transactionMQProducer = null;

    /**
     * Group-only form: the name server address stays null unless it is set later with
     * setNameSrvAddr. With no checker, connect fails until setChecker is called.
     */
    public MQTransactionProducerImpl(String producerGroup) {
        this(null, producerGroup, null);
    }

    public MQTransactionProducerImpl(String producerGroup, MQLocalTransactionChecker
            checker) {
        this(null, producerGroup, checker);
    }

    /**
     * Only non-null arguments become properties, so a null group falls back to
     * defaultProducerGroupName in setProducerConfig.
     */
    public MQTransactionProducerImpl(String namesrvAddr, String producerGroup, MQLocalTransactionChecker checker) {
        Properties producerProperties = new Properties();
        if (namesrvAddr != null) {
            producerProperties.put("namesrvAddr", namesrvAddr);
        }
        if (producerGroup != null) {
            producerProperties.put("producerGroupName", producerGroup);
        }
        init(producerProperties, checker);
    }

    /**
     * A null Properties is replaced by an empty one in init, so every setting then takes its
     * fallback or the producer default.
     */
    public MQTransactionProducerImpl(Properties producerProperties, MQLocalTransactionChecker checker) {
        this.init(producerProperties, checker);
    }

    /**
     * The producer is created first because both the listener and setProducerConfig write onto
     * this.transactionMQProducer, and the listener installed here is what connect checks for.
     */
    private void init(Properties producerProperties, MQLocalTransactionChecker checker) {
        if (producerProperties == null) {
            producerProperties = new Properties();
        }
        transactionMQProducer = new TransactionMQProducer();
        if (checker != null) {
            this.transactionMQProducer.setTransactionCheckListener(new TransactionCheckListener() {
                @Override
                public LocalTransactionState checkLocalTransactionState(final MessageExt msg) {
                    // Called by the RocketMQ client when the state of a pending transaction
                    // message is queried. The RocketMQ message is converted to the API type before
                    // the checker sees it.
                    MQMessageExt message = MessageUtils.convertToMQMessageExt(msg);
                    MQTransactionStatus check = checker.check(message);
                    if (MQTransactionStatus.COMMIT_MESSAGE == check) {
                        return LocalTransactionState.COMMIT_MESSAGE;
                    } else if (MQTransactionStatus.ROLLBACK_MESSAGE == check) {
                        return LocalTransactionState.ROLLBACK_MESSAGE;
                    }
                    // Any other status, null included, maps to UNKNOW, which leaves the outcome
                    // undecided for that query.
                    return LocalTransactionState.UNKNOW;
                }
            });
        }
        setProducerConfig(this.transactionMQProducer, producerProperties);
    }

    @Override
    public int connect() throws MQException {
        // Checked before start, so a producer that cannot answer transaction checks is never
        // started. The error code is the same one checkConfig uses.
        if (this.transactionMQProducer.getTransactionCheckListener() == null) {
            throw new MQException(802, "TransactionCheckListener is null");
        }
        try {
            // Rejects a send timeout under 500 ms before any network work begins.
            this.checkConfig(this.transactionMQProducer);
            this.transactionMQProducer.start();
            // The client factory is reached through the started producer, so authentication has to
            // follow start. The credentials come from the authId/authPwd properties or from the
            // setters.
            this.transactionMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getMQClientAPIImpl().namesrvAuth(
                    this.transactionMQProducer.getAuthID(), this.transactionMQProducer.getAuthPWD(),
                    this.transactionMQProducer.getTenantID(), this.transactionMQProducer.getClusterName(),
                    this.transactionMQProducer.isEnalbeCipher());
            // Copies cluster name, tenant and route tag from the producer into the factory's
            // client config. Values set on the producer after connect are not copied again.
            this.transactionMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getClientConfig().setClusterName(
                    this.transactionMQProducer.getClusterName());
            this.transactionMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getClientConfig()
                    .setTenantID(this.transactionMQProducer.getTenantID());
            this.transactionMQProducer.getDefaultMQProducerImpl().getmQClientFactory().getClientConfig()
                    .setRouteTag(this.transactionMQProducer.getRouteTag());
            // Hands the started, configured factory to the base class.
            super.setMqClientInstance(this.transactionMQProducer.getDefaultMQProducerImpl().getmQClientFactory());
            logger.info("transaction producer start success.");
            // Returns 0 on success; any start failure surfaces as an MQException instead.
            return 0;
        } catch (MQClientException e) {
            logger.error("transaction producer start failed", e);
            // Shuts the partly started producer down, then rethrows with the client's response
            // code and error message.
            this.transactionMQProducer.shutdown();
            throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
        }
    }

    @Override
    public void close() throws MQException {
        if (this.transactionMQProducer != null) {
            this.transactionMQProducer.shutdown();
        }
    }

    @Override
    public MQSendResult sendTransactionMessage(MQMessage message, final MQLocalTransactionExecuter executer, Object arg) {
        // Only topic, keys, tags and body are carried over.
        Message msgRMQ = convertMQMessage(message);
        TransactionSendResult result;
        try {
            // Sends the message as a half message and then runs the executer. The state it returns
            // tells the client whether to commit or roll back.
            result = this.transactionMQProducer.sendMessageInTransaction(msgRMQ,
                    new LocalTransactionExecuter() {
                        @Override
                        public LocalTransactionState executeLocalTransactionBranch(Message msg, Object arg) {
                            // The executer gets the original API message rather than the RocketMQ
                            // msg, plus the arg passed through sendMessageInTransaction.
                            MQTransactionStatus transactionStatus = executer.execute(message, arg);
                            if (MQTransactionStatus.COMMIT_MESSAGE == transactionStatus) {
                                return LocalTransactionState.COMMIT_MESSAGE;
                            } else if (MQTransactionStatus.ROLLBACK_MESSAGE == transactionStatus) {
                                return LocalTransactionState.ROLLBACK_MESSAGE;
                            }
                            // Any status other than commit or rollback, null included, becomes
                            // UNKNOW and leaves the decision to a later check.
                            return LocalTransactionState.UNKNOW;
                        }
                    }, arg);
        } catch (Exception e) {
            // Every exception is wrapped unchecked, so callers get a RuntimeException here and not
            // an MQException.
            throw new RuntimeException(e);
        }
        // The offset message id and the transaction id go to the constructor; the client-side
        // msgId becomes the unique message id.
        MQSendResult sendResult = new MQSendResult(result.getOffsetMsgId(), result.getTransactionId());
        sendResult.setUniqMsgId(result.getMsgId());
        return sendResult;
    }

    /**
     * Null fields are skipped, so the Message keeps its own defaults for them. A null message
     * argument fails on the first getter.
     */
    private static Message convertMQMessage(MQMessage message) {
        Message msg = new Message();

        if (message.getSourceName() != null) {
            msg.setTopic(message.getSourceName());
        }
        if (message.getKey() != null) {
            msg.setKeys(message.getKey());
        }
        if (message.getTag() != null) {
            msg.setTags(message.getTag());
        }
        if (message.getBody() != null) {
            msg.setBody(message.getBody());
        }
        return msg;
    }

    /**
     * Numeric keys are parsed with Integer.parseInt, so a non-numeric value throws
     * NumberFormatException out of the constructor. Absent optional keys leave the producer
     * defaults, apart from the fixed fallbacks for instanceName, producerGroupName and retries.
     */
    private void setProducerConfig(DefaultMQProducer producer, Properties clientProperties) {
        // Set unconditionally, so a missing namesrvAddr writes null.
        producer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        producer.setInstanceName(clientProperties.getProperty("instanceName", "instanceName"));
        String clientCallbackExecutorThreads = clientProperties
                .getProperty("clientCallbackExecutorThreads");
        if (clientCallbackExecutorThreads != null) {
            producer.setClientCallbackExecutorThreads(Integer
                    .parseInt(clientCallbackExecutorThreads));
        }
        String clientWorkerThreads = clientProperties.getProperty("clientWorkerThreads");
        if (clientWorkerThreads != null) {
            producer.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
        }
        String compressMsgBodyOverHowmuch = clientProperties
                .getProperty("compressMsgBodyOverHowmuch");
        if (compressMsgBodyOverHowmuch != null) {
            producer.setCompressMsgBodyOverHowmuch(Integer
                    .parseInt(compressMsgBodyOverHowmuch));
        }
        // For example, new MQTransactionProducerImpl("g1") yields group g1, while a null group
        // yields defaultProducerGroupName.
        producer.setProducerGroup(clientProperties.getProperty("producerGroupName", "defaultProducerGroupName"));
        String sendMsgTimeout = clientProperties.getProperty("sendMsgTimeout");
        if (sendMsgTimeout != null) {
            producer.setSendMsgTimeout(Integer.parseInt(sendMsgTimeout));
        }
        // The configured retry count is applied here when present; the check further down covers
        // the absent case.
        String maxRetryTimes = clientProperties.getProperty("sendMaxRetryTimes");
        if (maxRetryTimes != null) {
            producer.setRetryTimesWhenSendFailed(Integer.parseInt(maxRetryTimes));
        }

        String maxMessageSize = clientProperties.getProperty("maxMessageSize");
        if (maxMessageSize != null) {
            producer.setMaxMessageSize(Integer.parseInt(maxMessageSize));
        }
        // The property keys authId and authPwd differ in case from the setters authID and authPWD.
        String authID = clientProperties.getProperty("authId");
        if (authID != null) {
            producer.setAuthID(authID);
        }
        String authPwd = clientProperties.getProperty("authPwd");
        if (authPwd != null) {
            producer.setAuthPWD(authPwd);
        }
        // no retries unless sendMaxRetryTimes is configured
        if (maxRetryTimes == null) {
            producer.setRetryTimesWhenSendFailed(0);
        }
        String routeTag = clientProperties.getProperty("routeTag");
        if(routeTag != null){
            producer.setRouteTag(routeTag);
        }
    }

    /**
     * Only the send timeout is validated: 499 fails and 500 passes.
     */
    private void checkConfig(DefaultMQProducer producer) throws MQException {
        if (producer.getSendMsgTimeout() < 500) {
            throw new MQException(802, "send timeout min value is 0.5 second.");
        }
    }

    public String getProducerGroup() {
        return transactionMQProducer.getProducerGroup();
    }

    public void setProducerGroup(String producerGroup) {
        transactionMQProducer.setProducerGroup(producerGroup);
    }

    public int getMaxMessageSize() {
        return transactionMQProducer.getMaxMessageSize();
    }

    public void setMaxMessageSize(int maxMessageSize) {
        transactionMQProducer.setMaxMessageSize(maxMessageSize);
    }

    public int getCompressMsgBodyOverHowmuch() {
        return transactionMQProducer.getCompressMsgBodyOverHowmuch();
    }

    public void setCompressMsgBodyOverHowmuch(int compressMsgBodyOverHowmuch) {
        transactionMQProducer.setCompressMsgBodyOverHowmuch(compressMsgBodyOverHowmuch);
    }

    /**
     * Exposed as a String. The getter renders the boolean, and the setter parses with
     * Boolean.valueOf, so any text but a case-insensitive "true" becomes false.
     */
    public String getEnalbeCipher() {
        return String.valueOf(transactionMQProducer.isEnalbeCipher());
    }

    public void setEnalbeCipher(String enalbeCipher) {
        transactionMQProducer.setEnalbeCipher(Boolean.valueOf(enalbeCipher));
    }

    public int getSendMsgTimeout() {
        return transactionMQProducer.getSendMsgTimeout();
    }

    public void setSendMsgTimeout(int sendMsgTimeout) {
        transactionMQProducer.setSendMsgTimeout(sendMsgTimeout);
    }

    /**
     * Deprecated accessors keep the older API shape. Their getters return fixed values (false, -1
     * or null) and their setters ignore the argument.
     */
    @Deprecated
    public boolean isSetNotWriteableWhenStoreNotOk() {
        return false;
    }

    @Deprecated
    public void setSetNotWriteableWhenStoreNotOk(
            boolean setNotWriteableWhenStoreNotOk) {
    }

    @Deprecated
    public long getStatsPeriod() {
        return -1;
    }

    @Deprecated
    public void setStatsPeriod(long statsPeriod) {
    }

    @Deprecated
    public long getReportPeriod() {
        return -1;
    }

    @Deprecated
    public void setReportPeriod(long reportPeriod) {
    }

    public String getAuthID() {
        return transactionMQProducer.getAuthID();
    }

    public void setAuthID(String authID) {
        transactionMQProducer.setAuthID(authID);
    }

    public String getAuthPWD() {
        return transactionMQProducer.getAuthPWD();
    }

    public void setAuthPWD(String authPWD) {
        transactionMQProducer.setAuthPWD(authPWD);
    }

    /**
     * Tenant and cluster values are read in connect for namesrvAuth and copied into the factory
     * config there, so set them before connect.
     */
    public String getTenantID() {
        return transactionMQProducer.getTenantID();
    }

    public void setTenantID(String tenantID) {
        transactionMQProducer.setTenantID(tenantID);
    }

    public String getClusterName() {
        return transactionMQProducer.getClusterName();
    }

    public void setClusterName(String clusterName) {
        transactionMQProducer.setClusterName(clusterName);
    }

    public boolean getVipChannelEnabled() {
        return transactionMQProducer.isVipChannelEnabled();
    }

    /**
     * Same parsing as setEnalbeCipher: only a case-insensitive "true" enables the VIP channel.
     */
    public void setVipChannelEnabled(String vipChannelEnabled) {
        transactionMQProducer.setVipChannelEnabled(Boolean
                .valueOf(vipChannelEnabled));
    }

    public String getInstanceName() {
        return transactionMQProducer.getInstanceName();
    }

    public void setInstanceName(String instanceName) {
        transactionMQProducer.setInstanceName(instanceName);
    }

    public int getClientCallbackExecutorThreads() {
        return transactionMQProducer.getClientCallbackExecutorThreads();
    }

    public void setClientCallbackExecutorThreads(
            int clientCallbackExecutorThreads) {
        transactionMQProducer
                .setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
    }

    public int getClientWorkerThreads() {
        return transactionMQProducer.getClientWorkerThreads();
    }

    public void setClientWorkerThreads(int clientWorkerThreads) {
        transactionMQProducer
                .setClientWorkerThreads(clientWorkerThreads);
    }

    @Deprecated
    public int getAbMsgProcNetCallbackExecutorThreads() {
        return -1;
    }

    @Deprecated
    public void setAbMsgProcNetCallbackExecutorThreads(
            int abMsgProcNetCallbackExecutorThreads) {
    }

    @Deprecated
    public int getAbMsgProcNetWorkerThreads() {
        return -1;
    }

    @Deprecated
    public void setAbMsgProcNetWorkerThreads(int abMsgProcNetWorkerThreads) {
    }

    @Deprecated
    public String getAbnormalMsgProcessorImplClass() {
        return null;
    }

    @Deprecated
    public void setAbnormalMsgProcessorImplClass(
            String abnormalMsgProcessorImplClass) {
    }

    public void setNameSrvAddr(String nameSrv) {
        this.transactionMQProducer.setNamesrvAddr(nameSrv);
    }

    public String getNameSrvAddr() {
        return this.transactionMQProducer.getNamesrvAddr();
    }

    /**
     * Deprecated aliases for the retry count and the send timeout. A timeout under 500 set this
     * way still makes connect fail.
     */
    @Deprecated
    public void setMaxRetryTimes(int retryTimes) {
        this.transactionMQProducer.setRetryTimesWhenSendFailed(retryTimes);
    }

    @Deprecated
    public int getMaxRetryTimes() {
        return this.transactionMQProducer.getRetryTimesWhenSendFailed();
    }

    @Deprecated
    public void setSendMsgTimeoutTotalInMs(int sendMsgTimeout) {
        this.transactionMQProducer.setSendMsgTimeout(sendMsgTimeout);
    }

    @Deprecated
    public int getSendMsgTimeoutTotalInMs() {
        return this.transactionMQProducer.getSendMsgTimeout();
    }

    /**
     * Replaces any listener installed by a constructor, using the same status mapping as in init.
     * It must be called before connect when no checker was given at construction.
     */
    public void setChecker(final MQLocalTransactionChecker checker) {
        this.transactionMQProducer.setTransactionCheckListener(new TransactionCheckListener() {

            @Override
            public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
                MQMessageExt message = MessageUtils.convertToMQMessageExt(msg);
                MQTransactionStatus check = checker.check(message);
                if (MQTransactionStatus.COMMIT_MESSAGE == check) {
                    return LocalTransactionState.COMMIT_MESSAGE;
                } else if (MQTransactionStatus.ROLLBACK_MESSAGE == check) {
                    return LocalTransactionState.ROLLBACK_MESSAGE;
                }
                return LocalTransactionState.UNKNOW;
            }
        });
    }
}
