package com.privevik.mq.api;

import com.privevik.mq.api.transaction.MQLocalTransactionChecker;

import java.util.Properties;

/**
 * Contract for the implementation that CTGMQFactory loads. Each method backs the static factory
 * method of the same name, and that method passes its Properties and checker straight through.
 */
public interface CTGMQFactoryAPI {
    /**
     * 创建消息生产者对象
     *
     * @param properties
     * 生产者配置信息
     * @return 消息生产者对象
     */
    IMQProducer createProducer(Properties properties);

    /**
     * 创建事务消息生产者对象
     *
     * @param properties
     * 事务消息生产者配置信息
     * @param mqLocalTransactionChecker
     * 本地事务检查者
     * @return 事务消息生产者对象
     */
    IMQTransactionProducer createTransactionProducer(Properties properties,
                                                     MQLocalTransactionChecker mqLocalTransactionChecker);

    /**
     * 创建拉模式消息消费者
     *
     * @param properties
     * 拉模式消息消费者配置信息
     * @return 拉模式消息消费者对象
     */
    IMQPullConsumer createPullConsumer(Properties properties);

    /**
     * 创建推模式消息消费者
     *
     * @param properties
     * 推模式消息消费者配置信息
     * @return 推模式消息消费者对象
     */
    IMQPushConsumer createPushConsumer(Properties properties);

    /**
     * 创建BDB拉模式消息消费者
     *
     * @param properties
     * 拉模式消息消费者配置信息
     * @return 拉模式消息消费者对象
     */
    IMQBDBPullConsumer createBDBPullConsumer(Properties properties);

    /**
     * 创建BDB推模式消息消费者
     *
     * @param properties
     * 推模式消息消费者配置信息
     * @return 推模式消息消费者对象
     */
    IMQBDBPushConsumer createBDBPushConsumer(Properties properties);

}
