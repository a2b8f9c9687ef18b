/*
 * Package-private connect and close contract that the public client interfaces inherit.
 */
package com.privevik.mq.api;

import com.privevik.mq.api.exception.MQException;

interface IMQClient {

	/**
	 * 初始化连接
	 */
	int connect() throws MQException;

	/**
	 * 关闭连接
	 *
	 * @throws MQException
	 */
	void close() throws MQException;
}
