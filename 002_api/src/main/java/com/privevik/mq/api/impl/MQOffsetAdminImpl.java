/*
 * Admin client that adds offset reset by timestamp and reads and writes the name server address
 * directly on the inherited adminExt; its constructors only forward to MQAdminImpl.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.exception.MQBrokerException;
import com.alibaba.rocketmq.client.exception.MQClientException;
import com.alibaba.rocketmq.common.admin.RollbackStats;
import com.alibaba.rocketmq.remoting.exception.RemotingException;
import com.privevik.mq.api.exception.MQException;

import java.util.List;

public class MQOffsetAdminImpl extends MQAdminImpl
{
	public MQOffsetAdminImpl()
	{
	}

	public MQOffsetAdminImpl(String namesrvAddr)
	{
		super(namesrvAddr);
	}

	public MQOffsetAdminImpl(String namesrvAddr, String groupName)
	{
		super(namesrvAddr, groupName);
	}

	public MQOffsetAdminImpl(String namesrvAddr, String groupName, String instanceName)
	{
		super(namesrvAddr, groupName, instanceName);
	}

	@Override
	public int connect() throws MQException
	{
		return super.connect();
	}

	public List<RollbackStats> resetOffsetByTimestamp(String consumerGroup, String topic, long timestamp)
			throws RemotingException, MQBrokerException, InterruptedException, MQClientException
	{
		// Passes true for both trailing flags of resetOffsetByTimestampOld. Library exceptions
		// reach the caller as they are, not wrapped in MQException.
		return adminExt.resetOffsetByTimestampOld(consumerGroup, topic, timestamp, true, true);
	}

	@Override
	public void setNameSrvAddr(String nameSrv)
	{
		adminExt.setNamesrvAddr(nameSrv);
	}

	@Override
	public String getNameSrvAddr()
	{
		return adminExt.getNamesrvAddr();
	}

}
