/*
 * Adds message-trace queries and queue lookup by topic on top of IMQClient's connect and close;
 * every producer and consumer interface in this package extends it.
 */
package com.privevik.mq.api;

import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.bean.QueryResult;
import com.privevik.mq.api.exception.MQException;

import java.util.Set;

public interface IMQAdmin extends IMQClient {
	/**
	 * 查询消息轨迹
	 *
	 * @param queryCondition
	 *                       查询条件
	 * @return 查询结果
	 * @throws MQException
	 */
	QueryResult queryMessage(QueryCondition queryCondition) throws MQException;


	Set<MQMessageQueue> fetchMessageQueues(String topic) throws MQException;
}
