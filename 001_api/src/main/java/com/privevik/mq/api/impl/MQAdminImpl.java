/*
 * Wraps a RocketMQ DefaultMQAdminExt to offer admin operations: building its configuration from
 * Properties, starting it and authenticating with the name server, querying messages by id or key
 * with an optional consume status, and listing a topic's writable message queues. Every
 * constructor funnels into init, which creates the single adminExt and copies settings into it.
 * connect starts the client, so it comes before the query methods. The query methods turn RocketMQ
 * checked exceptions into MQException, and the accessors at the end keep no state of their own but
 * read and write adminExt directly.
 */
package com.privevik.mq.api.impl;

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

import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.common.admin.ConsumeStats;
import org.apache.rocketmq.common.admin.OffsetWrapper;
import org.apache.rocketmq.common.constant.PermName;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.body.ClusterInfo;
import org.apache.rocketmq.common.protocol.route.BrokerData;
import org.apache.rocketmq.common.protocol.route.QueueData;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;
import org.apache.rocketmq.remoting.common.RemotingUtil;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.tools.admin.DefaultMQAdminExt;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("deprecation")
public class MQAdminImpl implements IMQAdmin{
	public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");
	/**
	 * Taken only by connect, so concurrent connect calls run one at a time; close and the query
	 * methods do not take it.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * Set once by init and shared by every method; protected so subclasses reach the same client.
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
	 * Each non-null argument is stored under the key that setDefaultMQAdminExtConfig reads; a null
	 * argument leaves the key absent so that method's default applies.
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

	public MQAdminImpl(Properties adminProperties) {
		init(adminProperties);
	}

	/**
	 * A null Properties is treated as empty; adminExt is always null here during construction, so
	 * a fresh client is created.
	 */
	private void init(Properties adminProperties) {
		if (adminProperties == null) {
			adminProperties = new Properties();
		}
		if (adminExt == null) {
			adminExt = new DefaultMQAdminExt();
		}
		setDefaultMQAdminExtConfig(adminProperties);
	}

	private void setDefaultMQAdminExtConfig(Properties adminProperties) {
		adminExt.setNamesrvAddr(adminProperties.getProperty("namesrvAddr"));
		// Defaults: the instance name falls back to the literal "instanceName", and the admin
		// group gets the current millisecond time appended, so admins created at different moments
		// get distinct group names.
		adminExt.setInstanceName(adminProperties.getProperty("instanceName", "instanceName"));
		adminExt.setAdminExtGroup(adminProperties.getProperty("adminGroupName",
				"defaultAdminGroupName" + System.currentTimeMillis()));
		// Thread counts are optional; a non-numeric value makes Integer.parseInt throw
		// NumberFormatException out of the constructor.
		String clientCallbackExecutorThreads = adminProperties.getProperty("clientCallbackExecutorThreads");
		if (clientCallbackExecutorThreads != null) {
			adminExt.setClientCallbackExecutorThreads(Integer.parseInt(clientCallbackExecutorThreads));
		}
		String clientWorkerThreads = adminProperties.getProperty("clientWorkerThreads");
		if (clientWorkerThreads != null) {
			adminExt.setClientWorkerThreads(Integer.parseInt(clientWorkerThreads));
		}
		// Credentials are applied only when the "authId" and "authPwd" keys are present, leaving
		// adminExt's own values otherwise.
		String authID = adminProperties.getProperty("authId");
		if (authID != null) {
			adminExt.setAuthID(authID);
		}
		String authPwd = adminProperties.getProperty("authPwd");
		if (authPwd != null) {
			adminExt.setAuthPWD(authPwd);
		}
	}

	@Override
	public int connect() throws MQException {
		lock.lock();
		try {
			try {
				// The getters read these counts back from adminExt, so whatever the properties or
				// setters put there is what start uses.
				adminExt.setClientCallbackExecutorThreads(getAdminNetCallbackExecutorThreads());
				adminExt.setClientWorkerThreads(getAdminNetWorkerThreads());
				adminExt.start();
				// After start, sends the credentials, tenant, cluster name and cipher flag to the
				// name server; a rejection surfaces as MQClientException below.
				adminExt.getDefaultMQAdminExtImpl().getMqClientInstance().getMQClientAPIImpl().namesrvAuth(adminExt.getAuthID(), adminExt.getAuthPWD(),adminExt.getTenantID(), adminExt.getClusterName(), adminExt.isEnalbeCipher());
			} catch (MQClientException e) {
				logger.error("adminExt connect failed", e);
				// Only MQClientException shuts the client down before rethrowing, so a failed
				// start or auth does not leave it running; other exceptions propagate without
				// shutdown.
				adminExt.shutdown();
				throw new MQException(e.getResponseCode(), e.getErrorMessage());
			}
			logger.info("adminExt start success");
		} finally {
			lock.unlock();
		}
		// Success always returns 0; failure is reported only by throwing.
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
		// At least one of key and msgId must be set; when both are, the msgId branch wins and the
		// key is ignored.
		if (MixUtil.isNullOrEmpty(condition.getKey()) && MixUtil.isNullOrEmpty(condition.getMessageId())) {
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "key和msgId至少有一个不为空");
		}
		QueryResult queryResult = new QueryResult();
		List<MQMessageExt> mqExtList = new ArrayList<MQMessageExt>();
		String groupName = null;
		// A group name is required only when consume status is requested, because the status is
		// looked up per group.
		if (condition.isNeedQueryStatus()) {
			groupName = condition.getGroupName();
			if (MixUtil.isNullOrEmpty(groupName)) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "查询消费状态, group name必须设置");
			}
		}
		if (!MixUtil.isNullOrEmpty(condition.getMessageId())) {
			try {
				// A null result is turned into QUERY_NOT_FOUND; on success the index timestamp is
				// the message's own store timestamp.
				MessageExt msgExt = adminExt.viewMessage(condition.getMessageId());
				if (msgExt == null) {
					throw new MQException(MQExceptionCode.QUERY_NOT_FOUND,
							"msgId: " + condition.getMessageId() + "在该group: " + condition.getGroupName() + "下未查询到消息");
				}
				mqExtList.add(MessageUtils.convertToMQMessageExt(msgExt));
				queryResult.setIndexLastUpdateTimestamp(msgExt.getStoreTimestamp());
				queryResult.setMessageList(mqExtList);
				// Each converted message is enriched with broker name and, if asked, status; the
				// checked exceptions this throws are mapped by the catch blocks below.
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
		} else if (!MixUtil.isNullOrEmpty(condition.getKey())) {
			if (MixUtil.isNullOrEmpty(condition.getTopic())) {
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic为空");
			}
			// Key lookups need maxNum of at least 1, non-negative times and endTime not before
			// beginTime; for example begin 100 and end 100 pass, while begin 100 and end 99 fail.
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
				org.apache.rocketmq.client.QueryResult result = adminExt.queryMessage(
						condition.getTopic(),
						condition.getKey(),
						condition.getMaxNum(),
						condition.getBeginTime(),
						condition.getEndTime());
				// An empty result is reported as QUERY_NOT_FOUND instead of returning an empty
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
	 * Reads the group's consume offsets for the message's topic plus cluster info, finds the
	 * offset entry with the same topic and queue id, and matches the message's store host against
	 * each broker's master address (id 0L). A consumer offset above the message's queue offset
	 * means CONSUMED, otherwise CONSUMING: offset 10 against queue offset 9 gives CONSUMED, 9
	 * against 9 gives CONSUMING. Without a matching entry the status is left as converted.
	 */
	protected MQMessageExt getConsumeStatusMQMessageExt(String groupName, MessageExt msgExt) throws MQException {
		MQMessageExt mqExt = MessageUtils.convertToMQMessageExt(msgExt);
		try {
			ConsumeStats cstats = this.adminExt.examineConsumeStats(groupName, mqExt.getSourceName());
			ClusterInfo ci = this.adminExt.examineBrokerClusterInfo();

			Iterator<Map.Entry<MessageQueue, OffsetWrapper>> it = cstats.getOffsetTable().entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry<MessageQueue, OffsetWrapper> next = it.next();
				MessageQueue mq = next.getKey();
				if ((mq.getTopic().equals(msgExt.getTopic())) && (mq.getQueueId() == msgExt.getQueueId())) {
					List<BrokerData> brokerDatas = ci.getBrokerAddrTable().get(mq.getBrokerName());
					for (int i = 0; i < brokerDatas.size(); i++) {
						BrokerData brokerData = brokerDatas.get(i);
						if (brokerData == null)
							continue;
						String addr = brokerData.getBrokerAddrs().get(0L);
						if (RemotingUtil.socketAddress2String(msgExt.getStoreHost()).equals(addr)) {
							// The consumer offset is the next offset to consume, so equality still
							// counts as not yet consumed.
							if (next.getValue().getConsumerOffset() > msgExt.getQueueOffset()) {
								mqExt.setConsumerStatus(MessageStatus.CONSUMED);
							} else
								mqExt.setConsumerStatus(MessageStatus.CONSUMING);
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
	 * Asks adminExt for extra data on the message located by store address, topic, queue id and
	 * queue offset. The broker name is filled only when the message lacks one; the status only
	 * when requested, and MessageStatus.valueOf throws IllegalArgumentException for a name the
	 * enum does not define.
	 */
	private void fetchMsgExtendProperties(String groupName, boolean needQueryStatus, MQMessageExt msg)
			throws MQException, RemotingException, MQClientException, InterruptedException, MQBrokerException {
		String msgStoreAddress = RemotingUtil.socketAddress2String(msg.getStoreHost());
		Map<String, String> extProperties = adminExt.fetchBrokerNameAndMessageStatus(groupName, msgStoreAddress, msg.getSourceName(), msg.getQueueId(), msg.getQueueOffset(), needQueryStatus);
		if (null == msg.getBrokerName() && extProperties.containsKey("brokerName")) {
			msg.setBrokerName(extProperties.get("brokerName"));
		}
		if (needQueryStatus && extProperties.containsKey("consumerStatus")) {
			String status = extProperties.get("consumerStatus");
			msg.setConsumerStatus(MessageStatus.valueOf(status));
		}
	}

	/**
	 * Builds the queue set from the topic route in one of two ways: an order-topic configuration
	 * string when present, otherwise the route's queue data. A null route yields an empty set.
	 */
	@Override
	public Set<MQMessageQueue> fetchMessageQueues(String topic) throws MQException {
		Set<MessageQueue> mqs = new HashSet<MessageQueue>();
		try {
			TopicRouteData route = this.adminExt.examineTopicRouteInfo(topic);
			if (route != null) {
				// The configuration is parsed as "broker:count" pairs separated by ";"; for
				// example "brokerA:4;brokerB:2" gives queues 0 to 3 on brokerA and 0 to 1 on
				// brokerB, six in all, with no permission check.
				if ((null != route.getOrderTopicConf()) && (route.getOrderTopicConf().length() > 0)) {
					String[] brokers = route.getOrderTopicConf().split(";");
					for (String broker : brokers) {
						String[] item = broker.split(":");
						int nums = Integer.parseInt(item[1]);
						for (int i = 0; i < nums; i++) {
							MessageQueue mq = new MessageQueue(topic, item[0], i);
							mqs.add(mq);
						}
					}
				} else {
					List<QueueData> qds = route.getQueueDatas();
					// Sorts the route's own list in place before walking it.
					Collections.sort(qds);
					for (QueueData qd : qds) {
						// Only writable queue data whose broker is found in the route and has a
						// master address (id 0L) contributes, with one queue per write queue
						// number.
						if (PermName.isWriteable(qd.getPerm())) {
							BrokerData brokerData = null;
							for (BrokerData bd : route.getBrokerDatas()) {
								if (bd.getBrokerName().equals(qd.getBrokerName())) {
									brokerData = bd;
									break;
								}
							}
							if ((null != brokerData) && (brokerData.getBrokerAddrs().containsKey(0L)))
								for (int i = 0; i < qd.getWriteQueueNums(); i++) {
									MessageQueue mq = new MessageQueue(topic, qd.getBrokerName(), i);
									mqs.add(mq);
								}
						}
					}
				}
			}
		} catch (RemotingException e) {
			// Each failure prints its stack trace and is then mapped to MQException; a
			// MQBrokerException is not caught here.
			e.printStackTrace();
			throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
		} catch (MQClientException e) {
			e.printStackTrace();
			throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
		} catch (InterruptedException e) {
			e.printStackTrace();
			throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
		}
		// The HashSet drops duplicate queues before conversion to the API's queue type.
		return MessageUtils.convertMessageQueueSet(mqs);
	}

	/**
	 * These accessors forward straight to adminExt, so values set here are what later calls such
	 * as connect read back.
	 */
	public String getAdminGroup() {
		return this.adminExt.getAdminExtGroup();
	}

	public void setAdminGroup(String adminGroup) {
		this.adminExt.setAdminExtGroup(adminGroup);
	}

	public int getAdminNetCallbackExecutorThreads() {
		return this.adminExt.getClientCallbackExecutorThreads();
	}

	public void setAdminNetCallbackExecutorThreads(int adminNetCallbackExecutorThreads) {
		this.adminExt.setClientCallbackExecutorThreads(adminNetCallbackExecutorThreads);
	}

	public int getAdminNetWorkerThreads() {
		return this.adminExt.getClientWorkerThreads();
	}

	public void setAdminNetWorkerThreads(int adminNetWorkerThreads) {
		this.adminExt.setClientWorkerThreads(adminNetWorkerThreads);
	}

	public String getAuthID() {
		return this.adminExt.getAuthID();
	}

	public void setAuthID(String authID) {
		this.adminExt.setAuthID(authID);
	}

	public String getAuthPWD() {
		return this.adminExt.getAuthPWD();
	}

	public void setAuthPWD(String authPWD) {
		this.adminExt.setAuthPWD(authPWD);
	}

	public void setNameSrvAddr(String nameSrv) {
		adminExt.setNamesrvAddr(nameSrv);
	}

	public String getNameSrvAddr() {
		return adminExt.getNamesrvAddr();
	}

}
