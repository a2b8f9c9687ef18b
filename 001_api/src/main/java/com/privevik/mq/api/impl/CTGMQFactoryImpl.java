/*
 * Factory that builds each producer and consumer kind from a Properties object, creating a new
 * instance on every call. Plain pull and push consumers share the class MQConsumerImpl, while the
 * BDB pull and push consumers use their own classes. The transaction producer also receives the
 * local transaction checker.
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

    @Override
    public IMQProducer createProducer(final Properties properties){
        return new MQProducerImpl(properties);
    }

    @Override
    public IMQTransactionProducer createTransactionProducer(final Properties properties, final MQLocalTransactionChecker checker) {
        return new MQTransactionProducerImpl(properties, checker);
    }

    /**
     * Same class as createPushConsumer; only the returned interface differs.
     */
    @Override
    public IMQPullConsumer createPullConsumer(final Properties properties){
        return new MQConsumerImpl(properties);
    }

    @Override
    public IMQPushConsumer createPushConsumer(final Properties properties){
        return new MQConsumerImpl(properties);
    }

    @Override
    public IMQBDBPullConsumer createBDBPullConsumer(final Properties properties) {
        return new MQPullConsumerImpl(properties);
    }

    @Override
    public IMQBDBPushConsumer createBDBPushConsumer(final Properties properties) {
        return new MQPushConsumerImpl(properties);
    }
}
