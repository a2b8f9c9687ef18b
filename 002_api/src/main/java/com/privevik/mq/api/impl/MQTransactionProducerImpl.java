/*
 * Wraps a RocketMQ TransactionMQProducer behind the IMQTransactionProducer interface, translating
 * this API's messages and transaction statuses to and from the library's types. Every constructor
 * funnels into init, which creates the producer, installs a check listener when a checker is
 * given, and copies settings from a Properties object. connect must follow, and it refuses to
 * start without a check listener, so a checker must come from the constructor or from setChecker
 * first. sendTransactionMessage converts the message, runs the caller's executer as the local
 * transaction branch and maps its status to a broker state, while most remaining methods forward
 * straight to the wrapped producer.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.producer.DefaultMQProducer;
import com.alibaba.rocketmq.client.producer.LocalTransactionExecuter;
import com.alibaba.rocketmq.client.producer.LocalTransactionState;
import com.alibaba.rocketmq.client.producer.TransactionCheckListener;
import com.alibaba.rocketmq.client.producer.TransactionMQProducer;
import com.alibaba.rocketmq.client.producer.TransactionSendResult;
import com.alibaba.rocketmq.common.message.Message;
import com.alibaba.rocketmq.common.message.MessageExt;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQTransactionProducerImpl extends MQClientImpl implements
		IMQTransactionProducer {
	
	public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
	
	/**
	 * Created in init by every constructor, so it is non-null after construction; the getters and
	 * setters below read or write it directly.
	 */
	private TransactionMQProducer transactionMQProducer = null;
	/**
	 * 构造函数
	 */
	public MQTransactionProducerImpl(String producerGroup) {
		// Delegates with no name server address and no checker, so setChecker must be called
		// before connect can succeed.
		this(null, producerGroup, null);
	}

	/**
	 * 构造函数
	 */
	public MQTransactionProducerImpl(String producerGroup, MQLocalTransactionChecker checker) {
		// Leaves the name server address unset, so setProducerConfig later writes null to the
		// producer for it.
		this(null, producerGroup, checker);
	}
	
	public MQTransactionProducerImpl(String namesrvAddr, String producerGroup, MQLocalTransactionChecker checker) {
		// Only non-null arguments become properties, so a null group falls back to the default in
		// setProducerConfig; e.g. (null, null, c) gives the group defaultProducerGroupName.
		Properties producerProperties = new Properties();
		if (namesrvAddr != null)
			producerProperties.put("namesrvAddr", namesrvAddr);
		if (producerGroup != null)
			producerProperties.put("producerGroupName", producerGroup);
		init(producerProperties, checker);
	}

	/**
	 * 构造函数
	 */
	public MQTransactionProducerImpl(Properties producerProperties, MQLocalTransactionChecker checker) {
		// A null Properties is replaced by an empty one in init, so every setting then takes its
		// default.
		init(producerProperties, checker);
	}
	
	/**
	 * 初始化
	 */
	private void init(Properties producerProperties, final MQLocalTransactionChecker checker) {
		if (producerProperties == null)
			producerProperties = new Properties();
		transactionMQProducer = new TransactionMQProducer();
		// Without a checker no listener is installed, and connect throws until setChecker supplies
		// one.
		if (checker != null){
			transactionMQProducer.setTransactionCheckListener(new TransactionCheckListener() {
				@Override
				public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
					// The broker calls back here about a transactional message whose outcome is
					// still open; the message is converted to this API's type before the checker
					// sees it.
					final MQMessageExt message = MessageUtils.convertToMQMessageExt(msg);
					MQTransactionStatus check = checker.check(message);
					// Anything other than COMMIT_MESSAGE or ROLLBACK_MESSAGE, including a null
					// status, maps to UNKNOW and leaves the outcome open.
					if (MQTransactionStatus.COMMIT_MESSAGE == check){
						return LocalTransactionState.COMMIT_MESSAGE;
					} else if (MQTransactionStatus.ROLLBACK_MESSAGE == check){
						return LocalTransactionState.ROLLBACK_MESSAGE;
					} else {
						return LocalTransactionState.UNKNOW;
					}
				}
			});
		}
		// Applied after the listener is installed; a non-numeric value for a numeric property
		// makes Integer.parseInt throw NumberFormatException out of the constructor.
		setProducerConfig(transactionMQProducer, producerProperties);

	}
	
	@Override
	public int connect() throws MQException {
		// Checked before start so a producer without a check listener is never started; the call
		// fails with MQException code 802.
		if (transactionMQProducer.getTransactionCheckListener() == null) {
			throw new MQException(802, "TransactionCheckListener is null");
		}

		try {
			// checkConfig throws MQException, which the catch below does not handle, so a timeout
			// under 500 ms aborts before start and no shutdown is needed.
			this.checkConfig(transactionMQProducer);
			transactionMQProducer.start();
			
			// Authenticates against the name server with the configured auth ID and password,
			// which are null when the authId and authPwd properties were absent.
			transactionMQProducer.getDefaultMQProducerImpl().getmQClientFactory()
			.getMQClientAPIImpl().namesrvAuth(transactionMQProducer.getAuthID(),
					transactionMQProducer.getAuthPWD());
			
			// Hands the started client factory to the inherited setter so the parent class can use
			// it.
			this.setMqClientInstance(transactionMQProducer.getDefaultMQProducerImpl().getmQClientFactory());
			logger.info("事务生产者启动成功");
			return 0;
		} catch (MQClientException e) {
			logger.error("事务生产者连接失败", e);
			// The producer is shut down before rethrowing so a partly started client does not stay
			// running; the library's response code and message are carried into the MQException.
			transactionMQProducer.shutdown();
			throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
		}
	}

	@Override
	public void close() throws MQException {
		if(transactionMQProducer != null){
			transactionMQProducer.shutdown();
		}
	}
	
	public MQSendResult sendTransactionMessage(MQMessage message,
			final MQLocalTransactionExecuter executer, final Object arg) {
		// Only topic, keys, tags and body are copied; see convertMQMessage.
		final Message msgRMQ = convertMQMessage(message);
		TransactionSendResult result = null;
		try {
			result = transactionMQProducer.sendMessageInTransaction(msgRMQ,
					new LocalTransactionExecuter() {
						@Override
						public LocalTransactionState executeLocalTransactionBranch(Message msg,
								Object arg) {
							MQTransactionStatus transactionStatus = executer.execute(message, arg);
							// Same mapping as the check listener: anything but COMMIT_MESSAGE or
							// ROLLBACK_MESSAGE, null included, yields UNKNOW.
							if (MQTransactionStatus.COMMIT_MESSAGE == transactionStatus){
								return LocalTransactionState.COMMIT_MESSAGE;
							}
							else if (MQTransactionStatus.ROLLBACK_MESSAGE == transactionStatus){
								return LocalTransactionState.ROLLBACK_MESSAGE;
							}
							else{
								return LocalTransactionState.UNKNOW;
							}
						}
					}, arg);
		} catch (Exception e) {
			// Any failure surfaces as an unchecked RuntimeException wrapping the cause, so callers
			// get no MQException from this method.
			throw new RuntimeException(e);
		}
		// Only the message ID and transaction ID are returned; the send status in the result is
		// not passed on.
		return new MQSendResult(result.getMsgId(),result.getTransactionId());
	}

	
	/*convert*/

    private static Message convertMQMessage(final MQMessage message) {
        // Each field is copied only when non-null, so unset fields keep the Message defaults; e.g.
        // a message with a topic and body but no key or tag gets neither keys nor tags set.
        final Message msg = new Message();
        if (message.getSourceName() != null){
            msg.setTopic(message.getSourceName());
        }
        if (message.getKey() != null){
            msg.setKeys(message.getKey());
        }
        if (message.getTag() != null){
            msg.setTags(message.getTag());
        }
        if (message.getBody() != null){
            msg.setBody(message.getBody());
        }
        return msg;
    }
    
    /*初始化*/
    
    private void setProducerConfig(final DefaultMQProducer producer, final Properties clientProperties) {
        // Set unconditionally, so a missing namesrvAddr property writes null to the producer.
        producer.setNamesrvAddr(clientProperties.getProperty("namesrvAddr"));
        // Falls back to the literal name instanceName when the property is absent.
        producer.setInstanceName(clientProperties.getProperty("instanceName", "instanceName"));

        // Each optional numeric setting is applied only when its key is present and is parsed with
        // Integer.parseInt; an absent key leaves the producer's own value.
        String clientCallbackExecutorThreads = clientProperties.getProperty("clientCallbackExecutorThreads");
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
        // Reads the producerGroupName key, the same key the three-argument constructor writes.
        producer.setProducerGroup(clientProperties.getProperty(
                "producerGroupName",
                "defaultProducerGroupName"));
        String sendMsgTimeout = clientProperties.getProperty("sendMsgTimeout");
        if (sendMsgTimeout != null) {
            producer.setSendMsgTimeout(Integer.parseInt(sendMsgTimeout));
        }
        // The retry count comes from the sendMaxRetryTimes key.
        String maxRetryTimes = clientProperties.getProperty("sendMaxRetryTimes");
        if (maxRetryTimes != null) {
            producer.setRetryTimesWhenSendFailed(Integer.parseInt(maxRetryTimes));
        }
        String maxMessageSize = clientProperties.getProperty("maxMessageSize");
        if (maxMessageSize != null) {
            producer.setMaxMessageSize(Integer.parseInt(maxMessageSize));
        }
        // Credentials are copied only when present; connect later passes them to namesrvAuth.
        String authID = clientProperties.getProperty("authId");
        if (authID != null) {
            producer.setAuthID(authID);
        }
        String authPwd = clientProperties.getProperty("authPwd");
        if (authPwd != null) {
            producer.setAuthPWD(authPwd);
        }
        // With no sendMaxRetryTimes property the retry count is forced to 0, so a failed send is
        // not retried; e.g. sendMaxRetryTimes=3 sets 3 above and this branch is skipped.
        if (maxRetryTimes == null) {
            producer.setRetryTimesWhenSendFailed(0);
        }
        // A failure in initAlarm is only printed, so construction still completes.
        try {
			this.initAlarm(clientProperties);
		} catch (MQException e) {
			e.printStackTrace();
		}
    }
    
    private void checkConfig(DefaultMQProducer producer) throws MQException{
		// The timeout is in milliseconds and 500 is the lowest accepted value; e.g. 499 fails with
		// code 802 while 500 passes.
		if(producer.getSendMsgTimeout() < 500){
			throw new MQException(802, "发送超时时间最小下限为0.5秒");
		}
	}
    
    @Override
	public String getProducerGroup() {
		return transactionMQProducer.getProducerGroup();
	}

	@Override
	public void setProducerGroup(String producerGroup) {
		 transactionMQProducer.setProducerGroup(producerGroup);
	}

	@Override
	public int getMaxMessageSize() {
		return transactionMQProducer.getMaxMessageSize();
	}

	@Override
	public void setMaxMessageSize(int maxSize) {
		transactionMQProducer.setMaxMessageSize(maxSize);
	}

	@Override
	public int getCompressMsgBodyOverHowmuch() {
		return transactionMQProducer.getCompressMsgBodyOverHowmuch();
	}

	@Override
	public void setCompressMsgBodyOverHowmuch(int compressThreshold) {
		transactionMQProducer.setCompressMsgBodyOverHowmuch(compressThreshold);
	}

	@Override
	public int getSendMsgTimeout() {
		return transactionMQProducer.getSendMsgTimeout();
	}

	@Override
	public void setSendMsgTimeout(int sendMsgTimeout) {
		transactionMQProducer.setSendMsgTimeout(sendMsgTimeout);
	}

	/**
	 * Returns a fixed value without consulting the wrapped producer; the matching setter ignores
	 * its argument.
	 */
	@Deprecated
	@Override
	public boolean isSetNotWriteableWhenStoreNotOk() {
		return false;
	}

	@Deprecated
	@Override
	public void setSetNotWriteableWhenStoreNotOk(boolean setNotWriteableWhenStoreNotOk) {
	}

	@Deprecated
	@Override
	public long getStatsPeriod() {
		return -1;
	}

	@Deprecated
	@Override
	public void setStatsPeriod(long statsPeriodInMs) {
	}

	@Deprecated
	@Override
	public long getReportPeriod() {
		return -1;
	}

	@Deprecated
	@Override
	public void setReportPeriod(long reportPeriodInMs) {
	}

	@Override
	public String getAuthID() {
		return transactionMQProducer.getAuthID();
	}

	@Override
	public void setAuthID(String authID) {
		transactionMQProducer.setAuthID(authID);
	}

	@Override
	public String getAuthPWD() {
		return transactionMQProducer.getAuthPWD();
	}

	@Override
	public void setAuthPWD(String authPWD) {
		transactionMQProducer.setAuthPWD(authPWD);
	}

	@Override
	public String getInstanceName() {
		return transactionMQProducer.getInstanceName();
	}

	@Override
	public void setInstanceName(String instanceName) {
		transactionMQProducer.setInstanceName(instanceName);
	}

	@Override
	public int getClientCallbackExecutorThreads() {
		return transactionMQProducer.getClientCallbackExecutorThreads();
	}

	@Override
	public void setClientCallbackExecutorThreads(int clientCallbackExecutorThreads) {
		transactionMQProducer.setClientCallbackExecutorThreads(clientCallbackExecutorThreads);
	}

	@Override
	public int getClientWorkerThreads() {
		return transactionMQProducer.getClientWorkerThreads();
	}

	@Override
	public void setClientWorkerThreads(int clientWorkerThreads) {
		transactionMQProducer.setClientWorkerThreads(clientWorkerThreads);
	}

	@Deprecated
	@Override
	public int getAbMsgProcNetCallbackExecutorThreads() {
		return -1;
	}

	@Deprecated
	@Override
	public void setAbMsgProcNetCallbackExecutorThreads(int abMsgProcNetCallbackExecutorThreads) {
	}

	@Deprecated
	@Override
	public int getAbMsgProcNetWorkerThreads() {
		return -1;
	}

	@Deprecated
	@Override
	public void setAbMsgProcNetWorkerThreads(int abMsgProcNetWorkerThreads) {
	}

	@Deprecated
	@Override
	public String getAbnormalMsgProcessorImplClass() {
		return null;
	}

	@Deprecated
	@Override
	public void setAbnormalMsgProcessorImplClass(String procClass) {
	}

	@Override
	public void setNameSrvAddr(String nameSrv) {
		transactionMQProducer.setNamesrvAddr(nameSrv);
	}

	@Override
	public String getNameSrvAddr() {
		return transactionMQProducer.getNamesrvAddr();
	}

	/**
	 * Alias for the send retry count that setProducerConfig fills from sendMaxRetryTimes.
	 */
	@Override
	@Deprecated
	public void setMaxRetryTimes(int retryTimes) {
		transactionMQProducer.setRetryTimesWhenSendFailed(retryTimes);
	}

	@Deprecated
	@Override
	public int getMaxRetryTimes() {
		return transactionMQProducer.getRetryTimesWhenSendFailed();
	}

	/**
	 * Writes the same timeout as setSendMsgTimeout, so the two setters overwrite each other and
	 * both getters return the same value.
	 */
	@Deprecated
	@Override
	public void setSendMsgTimeoutTotalInMs(int sendMsgTimeout) {
		transactionMQProducer.setSendMsgTimeout(sendMsgTimeout);
	}

	@Deprecated
	@Override
	public int getSendMsgTimeoutTotalInMs() {
		return transactionMQProducer.getSendMsgTimeout();
	}
	
	/**
	 * Replaces any listener installed in init with one that maps statuses the same way; call it
	 * before connect when no checker was given at construction.
	 */
	public void setChecker(final MQLocalTransactionChecker checker) {
		transactionMQProducer.setTransactionCheckListener(new TransactionCheckListener() {
			@Override
			public LocalTransactionState checkLocalTransactionState(MessageExt msg) {
				final MQMessageExt message = MessageUtils.convertToMQMessageExt(msg);
				MQTransactionStatus check = checker.check(message);
				// Anything other than COMMIT_MESSAGE or ROLLBACK_MESSAGE, null included, yields
				// UNKNOW.
				if (MQTransactionStatus.COMMIT_MESSAGE == check) {
					return LocalTransactionState.COMMIT_MESSAGE;
				} else if (MQTransactionStatus.ROLLBACK_MESSAGE == check) {
					return LocalTransactionState.ROLLBACK_MESSAGE;
				} else {
					return LocalTransactionState.UNKNOW;
				}
			}
		});
	}
}
