/*
 * Implements the query and queue-lookup parts of IMQAdmin on top of a RocketMQ MQClientInstance. A
 * subclass must supply that instance through setMqClientInstance; until then both public queries
 * fail with an MQException. queryMessage finds messages by message id or by topic and key and
 * converts each to MQMessageExt. It then asks the broker that stored each message for its broker
 * name and, on request, its consumer status for a group. fetchMessageQueues builds a topic's queue
 * set from the name server's route data, and initAlarm creates an alarm plugin from client
 * properties and keeps it in a field.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.client.impl.factory.MQClientInstance;
import com.alibaba.rocketmq.common.alarm.MQAlarm;
import com.alibaba.rocketmq.common.alarm.MQAlarmFactory;
import com.alibaba.rocketmq.common.constant.PermName;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.alibaba.rocketmq.common.message.MessageQueue;
import com.alibaba.rocketmq.common.protocol.route.BrokerData;
import com.alibaba.rocketmq.common.protocol.route.QueueData;
import com.alibaba.rocketmq.common.protocol.route.TopicRouteData;
import com.alibaba.rocketmq.remoting.common.RemotingUtil;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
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
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public abstract class MQClientImpl implements IMQAdmin
{
	/**
	 * Set by subclasses and null until then, which is why both public queries check it first.
	 */
	private MQClientInstance mqClientInstance;

	/**
	 * Filled by initAlarm or setAlarm; stays null when the factory returns no plugin.
	 */
	private MQAlarm alarm = null;

	/**
	 * Fills broker name and consumer status on msg in place, asking the broker found from the
	 * message's store host and sending its source name as the topic. A broker name already present
	 * is kept. The status string must name a MessageStatus constant, or valueOf throws
	 * IllegalArgumentException.
	 */
	private void fetchMsgExtendProperties(String groupName, boolean needQueryStatus, MQMessageExt msg)
			throws MQException, RemotingException, MQClientException, InterruptedException, MQBrokerException
	{
		String msgStoreAddress = RemotingUtil.socketAddress2String(msg.getStoreHost());
		Map<String, String> extProperties = fetchBrokerNameAndMessageStatus(groupName, msgStoreAddress, msg.getSourceName(),
				msg.getQueueId(), msg.getQueueOffset(), needQueryStatus);

		if (null == msg.getBrokerName() && extProperties.containsKey("brokerName"))
		{
			msg.setBrokerName(extProperties.get("brokerName"));
		}

		if (needQueryStatus && extProperties.containsKey("consumerStatus"))
		{
			String status = extProperties.get("consumerStatus");
			msg.setConsumerStatus(MessageStatus.valueOf(status));
		}
	}

	private Map<String, String> fetchBrokerNameAndMessageStatus(String groupName, String msgStoreAddress, String topic,
			int queueId, long queueOffset, boolean needQueryStatus)
			throws RemotingException, MQClientException, InterruptedException, MQBrokerException
	{
		return mqClientInstance.fetchBrokerNameAndMessageStatus(groupName, msgStoreAddress, topic, queueId, queueOffset,
				needQueryStatus);
	}

	@Override
	public QueryResult queryMessage(QueryCondition condition) throws MQException
	{
		// At least one of key and message id must be given; when both are, only the message id
		// path runs and the key is ignored.
		if (MixUtil.isNullOrEmpty(condition.getKey()) && MixUtil.isNullOrEmpty(condition.getMessageId()))
		{
			throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "key和msgId至少有一个不为空");
		}

		if (mqClientInstance == null)
		{
			throw new MQException(1, "请启动服务之后再执行查询");
		}

		QueryResult queryResult = new QueryResult();
		List<MQMessageExt> mqExtList = new ArrayList<>();
		String groupName = null;
		// A group name is required only when consumer status is wanted, since the status lookup is
		// made for that group.
		if (condition.isNeedQueryStatus())
		{
			groupName = condition.getGroupName();
			if (MixUtil.isNullOrEmpty(groupName))
			{
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "查询消费状态, group name必须设置");
			}
		}
		if (!MixUtil.isNullOrEmpty(condition.getMessageId()))
		{
			try
			{
				MessageExt msgExt = mqClientInstance.getMQAdminImpl().viewMessage(condition.getMessageId());
				if (msgExt == null)
				{
					throw new MQException(MQExceptionCode.QUERY_NOT_FOUND,
							"msgId: " + condition.getMessageId() + "在该group: " + condition.getGroupName() + "下未查询到消息");
				}
				mqExtList.add(MessageUtils.convertToMQMessageExt(msgExt));
				queryResult.setIndexLastUpdateTimestamp(msgExt.getStoreTimestamp());
				queryResult.setMessageList(mqExtList);
				// Enrichment happens after the list is attached, but the result is local, so any
				// failure here discards it and only the exception reaches the caller.
				for (MQMessageExt msg : queryResult.getMessageList())
				{
					fetchMsgExtendProperties(condition.getGroupName(), condition.isNeedQueryStatus(), msg);
				}
				return queryResult;
			}
			catch (RemotingException e)
			{
				// Each RocketMQ failure is rewrapped as MQException; broker and client errors keep
				// their own response codes.
				throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
			}
			catch (MQBrokerException e)
			{
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			}
			catch (InterruptedException e)
			{
				throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
			}
			catch (MQClientException e)
			{
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			}
		}
		if (!MixUtil.isNullOrEmpty(condition.getKey()))
		{
			if (MixUtil.isNullOrEmpty(condition.getTopic()))
			{
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT, "topic为空");
			}
			// Key queries need a limit of at least 1 and a non-negative window with end not before
			// begin: beginTime 0, endTime 1000 and maxNum 10 pass, while beginTime 600 with
			// endTime 500 is rejected; equal ends are allowed.
			if (condition.getMaxNum() < 1)
			{
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT,"maxNum必须设置一个不小于1的数");
			}
			if (condition.getBeginTime() < 0)
			{
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT,"beginTime必须设置为不小于0的值");
			}
			if (condition.getEndTime() < 0)
			{
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT,"endTime必须设置为不小于0的值");
			}
			if (condition.getEndTime() < condition.getBeginTime())
			{
				throw new MQException(MQExceptionCode.INVALID_ARGUMENT,"endTime必须大于beginTime");
			}
			try
			{
				com.alibaba.rocketmq.client.QueryResult result = mqClientInstance.getMQAdminImpl().queryMessage(condition.getTopic(), condition.getKey(),
						condition.getMaxNum(), condition.getBeginTime(), condition.getEndTime());
				// An empty result is reported as QUERY_NOT_FOUND rather than returned as an empty
				// list.
				if (result.getMessageList().size() <= 0)
				{
					throw new MQException(MQExceptionCode.QUERY_NOT_FOUND, "no message found");
				}
				int size = result.getMessageList().size();
				// Copies from the end of the returned list backwards, capped at maxNum: with 5
				// results and maxNum 3 it takes indices 4, 3 and 2, reversing the library's order.
				for (int i = 0; i < condition.getMaxNum() && i < size; i++)
				{
					mqExtList.add(MessageUtils.convertToMQMessageExt(result.getMessageList().get(size - 1 - i)));
				}
				queryResult.setIndexLastUpdateTimestamp(result.getIndexLastUpdateTimestamp());
				queryResult.setMessageList(mqExtList);
				for (MQMessageExt msg : queryResult.getMessageList())
				{
					fetchMsgExtendProperties(condition.getGroupName(), condition.isNeedQueryStatus(), msg);
				}
				return queryResult;
			}
			catch (MQClientException e)
			{
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			}
			catch (InterruptedException e)
			{
				throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
			}
			catch (RemotingException e)
			{
				throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
			}
			catch (MQBrokerException e)
			{
				throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
			}
		}
		return null;
	}

	/**
	 * 查找指定topic下的可写MessageQueue（只取有master broker的queue）<br/>
	 * 顺序topic按orderTopicConf划分
	 * 
	 * @throws MQException
	 */
	@Override
	public Set<MQMessageQueue> fetchMessageQueues(String topic) throws MQException
	{
		if (mqClientInstance == null)
		{
			throw new MQException(1, "请启动服务之后再执行查询");
		}
		Set<MessageQueue> mqs = new HashSet<MessageQueue>();
		try
		{
			// Asks the name server for the topic route, passing 3000 as the call timeout; a null
			// route leaves the set empty.
			TopicRouteData route = mqClientInstance.getMQClientAPIImpl().getTopicRouteInfoFromNameServer(topic, 3000);
			if (route != null)
			{
				// A non-empty orderTopicConf takes precedence and is read as semicolon-separated
				// brokerName:count pairs, so "b1:2;b2:3" gives queues 0-1 on b1 and 0-2 on b2. No
				// permission or master check applies here, and a malformed pair throws an
				// unchecked exception that the catch clauses below do not handle.
				if (route.getOrderTopicConf() != null && route.getOrderTopicConf().length() > 0)
				{
					String[] brokers = route.getOrderTopicConf().split(";");
					for (String broker : brokers)
					{
						String[] item = broker.split(":");
						int nums = Integer.parseInt(item[1]);
						for (int i = 0; i < nums; i++)
						{
							MessageQueue mq = new MessageQueue(topic, item[0], i);
							mqs.add(mq);
						}
					}
				}
				else
				{
					List<QueueData> qds = route.getQueueDatas();
					Collections.sort(qds);
					for (QueueData qd : qds)
					{
						// Only writable queue data counts, and only its write queue count is used,
						// numbered from 0.
						if (PermName.isWriteable(qd.getPerm()))
						{
							BrokerData brokerData = null;
							for (BrokerData bd : route.getBrokerDatas())
							{
								if (bd.getBrokerName().equals(qd.getBrokerName()))
								{
									brokerData = bd;
									break;
								}

							}

							// Queue data whose broker has no entry in the route is skipped.
							if (null == brokerData)
							{
								continue;
							}

							// broker id 0 is the master
							if (!brokerData.getBrokerAddrs().containsKey(0L))
							{
								continue;
							}

							for (int i = 0; i < qd.getWriteQueueNums(); i++)
							{
								MessageQueue mq = new MessageQueue(topic, qd.getBrokerName(), i);
								mqs.add(mq);
							}
						}
					}
				}
			}
		}
		catch (RemotingException e)
		{
			e.printStackTrace();
			// Each failure is printed and rethrown as MQException, client errors keeping their
			// response code.
			throw new MQException(MQExceptionCode.REMOTING_ERROR, e.getMessage(), e);
		}
		catch (MQClientException e)
		{
			e.printStackTrace();
			throw new MQException(e.getResponseCode(), e.getErrorMessage(), e);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
			throw new MQException(MQExceptionCode.INTERRUPTED, e.getMessage(), e);
		}
		return MessageUtils.convertMessageQueueSet(mqs);
	}

	protected void initAlarm(Properties clientProperties) throws MQException
	{
		// Returns early once an alarm exists, whether made here before or given through setAlarm,
		// so repeated calls create no second plugin.
		if (getAlarm() != null)
		{
			return;
		}

		try
		{
			// 初始化告警插件
			String mqAlarmImplClass = clientProperties.getProperty("alarmImplClass");
			// The class name comes from the alarmImplClass property. If the factory returns null,
			// nothing is set up and a later call tries again. The field is assigned before init
			// runs, so if init throws, later calls return early with that instance.
			alarm = MQAlarmFactory.createMQAlarm(mqAlarmImplClass);
			if (alarm != null)
			{
				alarm.init(clientProperties);
			}
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			// Every failure, reflective or from init, is printed and rethrown as INIT_FAIL.
			throw new MQException(MQExceptionCode.INIT_FAIL, e.getMessage(), e);
		}
		catch (InstantiationException e)
		{
			e.printStackTrace();
			throw new MQException(MQExceptionCode.INIT_FAIL, e.getMessage(), e);
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
			throw new MQException(MQExceptionCode.INIT_FAIL, e.getMessage(), e);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new MQException(MQExceptionCode.INIT_FAIL, e.getMessage(), e);
		}
	}

	public MQAlarm getAlarm()
	{
		return alarm;
	}

	public void setAlarm(MQAlarm alarm)
	{
		this.alarm = alarm;
	}

	protected MQClientInstance getMqClientInstance()
	{
		return mqClientInstance;
	}

	protected void setMqClientInstance(MQClientInstance mqClientInstance)
	{
		this.mqClientInstance = mqClientInstance;
	}

}
