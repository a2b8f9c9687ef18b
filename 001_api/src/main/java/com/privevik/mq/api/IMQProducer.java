package com.privevik.mq.api;

import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQSendCallback;
import com.privevik.mq.api.bean.MQSendResult;
import com.privevik.mq.api.exception.MQProducerException;

/**
 * Offers four send modes: synchronous with a result, routed by message group id, one-way with no
 * result, and asynchronous with a callback.
 */
public interface IMQProducer extends IMQClient, IMQAdmin {

	/**
	 * 同步发送消息
	 *
	 * @param message
	 *            消息体
	 * @return 消息发送结果
	 * @throws MQProducerException
	 */
	MQSendResult send(MQMessage message) throws MQProducerException;

	/**
	 * 通过消息组ID获取队列，并发送消息
	 *
	 * @param message
	 * @return 消息发送结果
	 * @throws MQProducerException
	 */
	MQSendResult sendByGroupId(MQMessage message) throws MQProducerException;

	/**
	 * 单向发送消息，不需要接收返回结果
	 *
	 * @param message
	 * @throws MQProducerException
	 */
	void sendOneway(MQMessage message) throws MQProducerException;

	/**
	 * 异步发送消息
	 *
	 * @param message
	 *            消息体
	 * @param callback
	 *            发送成功，失败回调
	 * @throws MQProducerException
	 */
	void sendAsync(MQMessage message, MQSendCallback callback) throws MQProducerException;

}
