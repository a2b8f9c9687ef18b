package com.privevik.mq.api;

import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQSendResult;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.transaction.MQLocalTransactionExecuter;

/**
 * The executer runs the local transaction once the message has been sent, and arg is handed
 * through to it. The checker supplied to CTGMQFactory at creation is its counterpart.
 */
public interface IMQTransactionProducer extends IMQClient, IMQAdmin {
	/**
	 * 发送事务消息
	 * 
	 * @param message
	 * 消息体
	 * @param mqLocalTransactionExecuter
	 * 消息发送成功执行本地事务回调函数
	 * @param arg
	 * 事务参数
	 * @return 消息发送结果
	 * @throws MQException
	 */
	MQSendResult sendTransactionMessage(MQMessage message,
                                        MQLocalTransactionExecuter mqLocalTransactionExecuter, Object arg) throws MQException;

}
