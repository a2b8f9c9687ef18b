package com.privevik.mq.api.transaction;

/***
 * 事务消息生产者
 */
public interface IMQTransactionProducer extends com.privevik.mq.api.IMQTransactionProducer {

}
