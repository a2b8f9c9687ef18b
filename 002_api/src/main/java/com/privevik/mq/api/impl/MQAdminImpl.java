/*
 * Wraps one RocketMQ DefaultMQAdminExt as an IMQAdmin that looks up stored messages by id or key
 * and lists a topic's writable message queues. Constructors gather settings into a Properties bag,
 * and init applies them to adminExt. connect starts the client and logs in to the name server, so
 * it has to run before any query. close shuts the client down. Queries turn library exceptions
 * into MQException with a response code and convert library message and queue types into this
 * API's beans through MessageUtils.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.admin.ConsumeStats;
import com.alibaba.rocketmq.common.admin.OffsetWrapper;
import com.alibaba.rocketmq.common.constant.PermName;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.body.ClusterInfo;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.protocol.route.QueueData;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.remoting.common.RemotingUtil;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.alibaba.rocketmq.tools.admin.DefaultMQAdminExt;
import com.privevik.mq.api.IMQAdmin;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MessageStatus;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.bean.QueryResult;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.exception.MQExceptionCode;
import com.privevik.mq.api.impl.utils.MessageUtils;
import com.privevik.mq.api.impl.utils.MixUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MQAdminImpl implements IMQAdmin {
	public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
	/**
	 * Held only while connect runs, so concurrent connect calls run one at a time; close and the
	 * queries do not take it.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Every method delegates to this one client. The field starts as null, so init creates a fresh
	 * instance for each object.
	 */
	protected DefaultMQAdminExt adminExt = null;

	public MQAdminImpl() {
		this(null, null, null);
	}

	public MQAdminImpl(String namesrvAddr) {
		this(namesrvAddr, null, null);
	}

	public MQAdminImpl(String namesrvAddr, String groupName) {
		this(namesrvAddr, groupName, null);
	}

	/**
	 * A key is put only when its argument is non-null, because Properties, being a Hashtable,
	 * throws NullPointerException on a null value. Missing keys fall back to the defaults applied
	 * in setDefaultMQAdminExtConfig.
	 */
	public MQAdminImpl(String namesrvAddr, String groupName, String instanceName) {
		Properties adminProperties = new Properties();
		if (namesrvAddr != null) {
			adminProperties.put("namesrvAddr", namesrvAddr);
		}
		if (groupName != null) {
			adminProperties.put("adminGroupName", groupName);
		}
		if (instanceName != null) {
			adminProperties.put("instanceName", instanceName);
		}
		init(adminProperties);
	}

	/**
	 * A null argument is allowed; init replaces it with an empty Properties so every setting takes
	 * its default.
	 */
	public MQAdminImpl(Properties adminProperties) {
		init(adminProperties);
	}

	private void init(Properties adminProperties) {
		if (adminProperties == null) {
			adminProperties = new Properties();
		}
		if (adminExt == null) {
			adminExt = new DefaultMQAdminExt();
		}
		setDefaultMQAdminExtConfig(adminProperties);
	}

	/**
	 * Reads the keys namesrvAddr, instanceName, adminGroupName, clientCallbackExecutorThreads,
	 * clientWorkerThreads, authId and authPwd. A missing namesrvAddr is passed on as null. A
	 * thread count that is not an integer makes Integer.parseInt throw NumberFormatException out
	 * of the constructor.
	 */
	private void setDefaultMQAdminExtConfig(Properties adminProperties) {
		adminExt.setNamesrvAddr(adminProperties.getProperty("namesrvAddr"));
		adminExt.setInstanceName(adminProperties.getProperty("instanceName", "instanceName"));
		// Without a group name, the default appends the millisecond clock, so admins created at
		// different milliseconds get different group names.
		adminExt.setAdminExtGroup(adminProperties.getProperty("adminGroupName", "defaultAdminGroupName" + System.currentTimeMillis()));

		// Thread counts and credentials are applied only when present, so absent keys keep the
		// library's own defaults.
		String clientCallbackExecutorThreads = adminProperties.getProperty("clientCallbackExecutorThreads");
		if (clientCallbackExecutorThreads != null) {
			adminExt.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
		}

		String clientWorkerThreads = adminProperties.getProperty("clientWorkerThreads");
		if (clientWorkerThreads != null) {
			adminExt.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
		}

		String authID = adminProperties.getProperty("authId");
		if (authID != null) {
			adminExt.setAuthID(authID);
		}
		String authPwd = adminProperties.getProperty("authPwd");
		if (authPwd != null) {
			adminExt.setAuthPWD(authPwd);
		}
	}

	/**
	 * Starts the client and then authenticates against the name server with the stored authId and
	 * authPwd. It returns 0 on success. A client failure from either step is logged and rethrown
	 * as MQException with the library's response code.
	 */
	@Override
	public int connect() throws MQException {
		lock.lock();
		try {
			try {
				adminExt.setClientCallbackExecutorThreads(getAdminNetCallbackExecutorThreads());
				adminExt.setClientWorkerThreads(getAdminNetWorkerThreads());
				adminExt.start();
				adminExt.getDefaultMQAdminExtImpl().getMqClientInstance().getMQClientAPIImpl().namesrvAuth(adminExt.getAuthID(), adminExt.getAuthPWD());
			} catch (MQClientException e) {
				logger.error("管理者连接失败", e);
				// Shuts the client down before rethrowing, so a failed start or login does not
				// leave a half-started client running.
				adminExt.shutdown();
				throw new MQException(e.getResponseCode(), e.getErrorMessage());
			}

			logger.info("adminExt启动成功");
		} finally {
			lock.unlock();
		}
		return 0;
	}

	@Override
	public void close() throws MQException {

		if (adminExt != null) {
			adminExt.shutdown();
		}
	}

	@Override
	public QueryResult queryMessage(QueryCondition condition) throws MQException {
		// At least one of key or msgId is required. When both are set, the msgId branch returns or
		// throws first, so the key is never used.
		if (MixUtil.isNullOrEmpty(condition.getKey()) && MixUtil.isNullOrEmpty(condition.getMessageId())) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "key和msgId至少有一个不为空");
		}
		QueryResult queryResult = new QueryResult();
		List<MQMessageExt> mqExtList = new ArrayList<MQMessageExt>();
		String groupName = null;
		// A group name is needed only when consumption status is requested, because the status is
		// measured against that group's offsets.
		if (condition.isNeedQueryStatus()) {
			groupName = condition.getGroupName();
			if (MixUtil.isNullOrEmpty(groupName)) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "查询消费状态, group name必须设置");
			}
		}
		// Lookup by id: viewMessage returns at most one message. The result's timestamp is that
		// message's store time, and then broker name and status are filled in.
		if (!MixUtil.isNullOrEmpty(condition.getMessageId())) {
			try {
				MessageExt msgExt = adminExt.viewMessage(condition.getMessageId());
				if (msgExt == null) {
					throw new MQException(MQExceptionCode.QUERY_NOT_FOUND, "msgId: " + condition.getMessageId() + "在该group: " + condition.getGroupName() + "下未查询到消息");
				}
				mqExtList.add(MessageUtils.convertToMQMessageExt(msgExt));
                queryResult.setIndexLastUpdateTimestamp(msgExt.getStoreTimestamp());
				queryResult.setMessageList(mqExtList);
				for (MQMessageExt msg : queryResult.getMessageList()) {
					fetchMsgExtendProperties(condition.getGroupName(), condition.isNeedQueryStatus(), msg);
				}
				return queryResult;
			} catch (RemotingException e) {
				throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
			} catch (MQBrokerException e) {
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			} catch (InterruptedException e) {
				throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
			} catch (MQClientException e) {
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			}
		}
		// Lookup by key checks that topic is set, maxNum is at least 1, both times are
		// non-negative and endTime is not before beginTime. Because the test is strict, beginTime
		// = endTime = 0 passes.
		if (!MixUtil.isNullOrEmpty(condition.getKey())) {
			if (MixUtil.isNullOrEmpty(condition.getTopic())) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic为空");
			}
			if (condition.getMaxNum() < 1) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "maxNum必须设置一个不小于1的数");
			}
			if (condition.getBeginTime() < 0) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "beginTime必须设置为不小于0的值");
			}
			if (condition.getEndTime() < 0) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "endTime必须设置为不小于0的值");
			}
			if (condition.getEndTime() < condition.getBeginTime()) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "endTime必须大于beginTime");
			}
			try {
				com.alibaba.rocketmq.client.QueryResult result = adminExt.queryMessage(condition.getTopic(), condition.getKey(), condition.getMaxNum(), condition.getBeginTime(), condition.getEndTime());
				// An empty match is reported as QUERY_NOT_FOUND rather than returned as an empty
				// list.
				if (result.getMessageList().size() <= 0) {
					throw new MQException(MQExceptionCode.QUERY_NOT_FOUND, "no message found");
				}
				for (MessageExt msgExt : result.getMessageList()) {
					mqExtList.add(MessageUtils.convertToMQMessageExt(msgExt));
				}
                queryResult.setIndexLastUpdateTimestamp(result.getIndexLastUpdateTimestamp());
				queryResult.setMessageList(mqExtList);

				for (MQMessageExt msg : queryResult.getMessageList()) {
					fetchMsgExtendProperties(condition.getGroupName(), condition.isNeedQueryStatus(), msg);
				}

				return queryResult;
			} catch (MQClientException e) {
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			} catch (InterruptedException e) {
				throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
			} catch (RemotingException e) {
				throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
			} catch (MQBrokerException e) {
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			}
		}
		return null;
	}

	/**
	 * Works out consumption status from the group's consume stats on the message's source topic.
	 * Each offset entry with the same topic and queue id is checked, and its broker's master
	 * address must equal the message's store host. If no entry matches, the status stays as
	 * convertToMQMessageExt set it.
	 */
	protected MQMessageExt getConsumeStatusMQMessageExt(String groupName, MessageExt msgExt) throws MQException {
		MQMessageExt mqExt = MessageUtils.convertToMQMessageExt(msgExt);

		try {
			ConsumeStats cstats = adminExt.examineConsumeStats(groupName, mqExt.getSourceName());
			ClusterInfo ci = adminExt.examineBrokerClusterInfo();
			for (Iterator<Map.Entry<MessageQueue, OffsetWrapper>> it = cstats.getOffsetTable().entrySet().iterator(); it.hasNext();) {
				Map.Entry<MessageQueue, OffsetWrapper> next = it.next();
				MessageQueue mq = next.getKey();
				if (mq.getTopic().equals(msgExt.getTopic()) && mq.getQueueId() == msgExt.getQueueId()) {
					BrokerData brokerData = ci.getBrokerAddrTable().get(mq.getBrokerName());
					if (brokerData != null) {
						// A message whose store host is a slave address never matches here, so its
						// status is left unchanged.
						String addr = brokerData.getBrokerAddrs().get(0L);// 只取得master
						if (RemotingUtil.socketAddress2String(msgExt.getStoreHost()).equals(addr)) {
							// The consumer offset is the next offset to consume. With consumer
							// offset 10, a message at queue offset 9 is CONSUMED and one at offset
							// 10 is CONSUMING.
							if (next.getValue().getConsumerOffset() > msgExt.getQueueOffset()) {
								mqExt.setConsumerStatus(MessageStatus.CONSUMED);
							} else {
								mqExt.setConsumerStatus(MessageStatus.CONSUMING);
							}
						}
					}
				}
			}
		} catch (RemotingException e) {
			throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
		} catch (MQBrokerException e) {
			throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
		} catch (MQClientException e) {
			throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
		}
		return mqExt;
	}

	/**
	 * Asks the broker that stored the message for its broker name and, optionally, its consumption
	 * status. It throws the raw library exceptions, which queryMessage wraps into MQException.
	 */
	private void fetchMsgExtendProperties(String groupName, boolean needQueryStatus, MQMessageExt msg) throws MQException, RemotingException, MQClientException, InterruptedException, MQBrokerException {
		String msgStoreAddress = RemotingUtil.socketAddress2String(msg.getStoreHost());
		// 重新查询一下该消息的消费状态
		Map<String, String> extProperties = adminExt.fetchBrokerNameAndMessageStatus(groupName, msgStoreAddress, msg.getSourceName(), msg.getQueueId(), msg.getQueueOffset(), needQueryStatus);
		// An existing broker name is kept; the broker's value fills it in only when it is null.
		if (null == msg.getBrokerName() && extProperties.containsKey("brokerName")) {
			msg.setBrokerName(extProperties.get("brokerName"));
		}
		if (needQueryStatus && extProperties.containsKey("consumerStatus")) {
			String status = extProperties.get("consumerStatus");
			// MessageStatus.valueOf throws IllegalArgumentException if the returned string is not
			// an exact constant name.
			msg.setConsumerStatus(MessageStatus.valueOf(status));
		}
	}

	@Override
	public Set<MQMessageQueue> fetchMessageQueues(String topic) throws MQException {
		Set<MessageQueue> mqs = new HashSet<MessageQueue>();
		try {
			TopicRouteData route = adminExt.examineTopicRouteInfo(topic);
			if (route != null) {
				if (route.getOrderTopicConf() != null && route.getOrderTopicConf().length() > 0) {
					// order topic config: "brokerName:queueNums;brokerName:queueNums"
					String[] brokers = route.getOrderTopicConf().split(";");
					for (String broker : brokers) {
						// For "b1:2;b2:1" this gives queues b1/0, b1/1 and b2/0. An entry without
						// a colon throws ArrayIndexOutOfBoundsException, and a non-numeric count
						// throws NumberFormatException. Neither is wrapped in MQException.
						String[] item = broker.split(":");
						int nums = Integer.parseInt(item[1]);
						for (int i = 0; i < nums; i++) {
							MessageQueue mq = new MessageQueue(topic, item[0], i);
							mqs.add(mq);
						}
					}
				} else {
					// Sorts the route's own list in place. Only writeable queue data whose broker
					// has a master address (id 0) is kept, and each contributes writeQueueNums
					// queues numbered from 0.
					List<QueueData> qds = route.getQueueDatas();
					Collections.sort(qds);
					for (QueueData qd : qds) {
						if (PermName.isWriteable(qd.getPerm())) {
							BrokerData brokerData = null;
							for (BrokerData bd : route.getBrokerDatas()) {
								if (bd.getBrokerName().equals(qd.getBrokerName())) {
									brokerData = bd;
									break;
								}
							}
							// A broker missing from the route, or one that has only slaves, is
							// skipped, so its queues are left out.
							if (null == brokerData || !brokerData.getBrokerAddrs().containsKey(0L)) {
								continue;
							}
							for (int i = 0; i < qd.getWriteQueueNums(); i++) {
								MessageQueue mq = new MessageQueue(topic, qd.getBrokerName(), i);
								mqs.add(mq);
							}
						}
					}
				}
			}
		} catch (RemotingException e) {
			e.printStackTrace();
			throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
		} catch (MQClientException e) {
			e.printStackTrace();
			throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
		}
		return MessageUtils.convertMessageQueueSet(mqs);
	}

	/**
	 * These accessors read and write adminExt directly. connect writes the two thread counts from
	 * these getters back into adminExt before start, so the thread setters have to be called
	 * before connect.
	 */
	public String getAdminGroup() {
		return adminExt.getAdminExtGroup();
	}

	public void setAdminGroup(String adminGroup) {
		adminExt.setAdminExtGroup(adminGroup);
	}

	public int getAdminNetCallbackExecutorThreads() {
		return adminExt.getClientCallbackExecutorThreads();
	}

	public void setAdminNetCallbackExecutorThreads(int adminNetCallbackExecutorThreads) {
		adminExt.setClientCallbackExecutorThreads(adminNetCallbackExecutorThreads);
	}

	public int getAdminNetWorkerThreads() {
		return adminExt.getClientWorkerThreads();
	}

	public void setAdminNetWorkerThreads(int adminNetWorkerThreads) {
		adminExt.setClientWorkerThreads(adminNetWorkerThreads);
	}

	public String getAuthID() {
		return adminExt.getAuthID();
	}

	public void setAuthID(String authID) {
		adminExt.setAuthID(authID);
	}

	public String getAuthPWD() {
		return adminExt.getAuthPWD();
	}

	public void setAuthPWD(String authPWD) {
		adminExt.setAuthPWD(authPWD);
	}

	public void setNameSrvAddr(String nameSrv) {
		adminExt.setNamesrvAddr(nameSrv);
	}

	public String getNameSrvAddr() {
		return adminExt.getNamesrvAddr();
	}
}
