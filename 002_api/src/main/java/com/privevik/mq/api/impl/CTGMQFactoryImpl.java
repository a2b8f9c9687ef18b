/*
 * Factory that maps each client kind to an implementation class and passes the given properties
 * straight to its constructor. Every call builds a new instance; nothing is cached or shared. The
 * transaction producer also receives the checker.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.CTGMQFactoryAPI;
import com.privevik.mq.api.IMQBDBPullConsumer;
import com.privevik.mq.api.IMQBDBPushConsumer;
import com.privevik.mq.api.IMQProducer;
import com.privevik.mq.api.IMQPullConsumer;
import com.privevik.mq.api.IMQPushConsumer;
import com.privevik.mq.api.IMQTransactionProducer;
import com.privevik.mq.api.transaction.MQLocalTransactionChecker;

import java.util.Properties;

public class CTGMQFactoryImpl implements CTGMQFactoryAPI {

    public IMQProducer createProducer(Properties properties) {
        return new MQProducerImpl(properties);
    }

    public IMQTransactionProducer createTransactionProducer(Properties properties, MQLocalTransactionChecker checker) {
        return new MQTransactionProducerImpl(properties, checker);
    }

    /**
     * Pull and push consumers are both built as MQConsumerImpl, so the same class serves either
     * interface, configured only by its properties.
     */
    public IMQPullConsumer createPullConsumer(Properties properties) {
        return new MQConsumerImpl(properties);
    }

    public IMQPushConsumer createPushConsumer(Properties properties) {
        return new MQConsumerImpl(properties);
    }

    /**
     * The BDB variants use separate classes, MQPullConsumerImpl and MQPushConsumerImpl.
     */
    public IMQBDBPullConsumer createBDBPullConsumer(Properties properties) {
        return new MQPullConsumerImpl(properties);
    }

    public IMQBDBPushConsumer createBDBPushConsumer(Properties properties) {
        return new MQPushConsumerImpl(properties);
    }

}
