/*
 * Adds a message timeout strategy, defaulting to ALARM_AND_RETRY, to the RocketMQ client
 * configuration and appends it to the inherited toString output.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.client.ClientConfig;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;

public class MQExtendConfig extends ClientConfig{
	
	private MQMessageTimeoutStrategy timeoutStrategy = MQMessageTimeoutStrategy.ALARM_AND_RETRY;

	public MQMessageTimeoutStrategy getTimeoutStrategy()
	{
		return timeoutStrategy;
	}

	public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy)
	{
		this.timeoutStrategy = timeoutStrategy;
	}
	
	@Override
	public String toString()
	{
		return super.toString() + " [timeoutStrategy=" + timeoutStrategy +"]";
	}
}
