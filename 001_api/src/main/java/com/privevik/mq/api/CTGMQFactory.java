package com.privevik.mq.api;

import com.privevik.mq.api.transaction.MQLocalTransactionChecker;

import java.util.Properties;

/**
 * Static entry point for all clients. Every method forwards to one implementation that is loaded
 * by class name when this class initializes.
 */
public class CTGMQFactory {
    /**
     * Loading failures fail this class's initialization, so no create method runs without it.
     */
    private static CTGMQFactoryAPI ctgmqFactoryAPI = null;

    static {
        try {
            // The class is loaded by name through this class's own loader, so the API compiles
            // without the implementation. That class must be visible to the same loader and have
            // an accessible no-argument constructor.
            Class mqFactoryImplClass = CTGMQFactory.class.getClassLoader().loadClass("com.privevik.mq.api.impl.CTGMQFactoryImpl");
            ctgmqFactoryAPI  = (CTGMQFactoryAPI) mqFactoryImplClass.newInstance();
        } catch (Throwable t) {
            // Any Throwable is printed and rethrown as the class's initialization error, so the
            // first create call reports its cause.
            System.out.println("无法找到类" + "com.privevik.mq.api.impl.CTGMQFactoryImpl");
            t.printStackTrace();
            throw new ExceptionInInitializerError(t);
        }
    }

    /**
     * 创建消息生产者对象
     *
     * @param properties
     * 生产者配置信息
     * @return 消息生产者对象
     */
    public static IMQProducer createProducer(Properties properties) {
        return ctgmqFactoryAPI.createProducer(properties);
    }

    /**
     * 创建事务消息生产者对象
     *
     * @param properties
     * 事务消息生产者配置信息
     * @param mqLocalTransactionChecker
     * 本地事务检查者
     * @return 事务消息生产者对象
     */
    public static IMQTransactionProducer createTransactionProducer(Properties properties,
                                                                   MQLocalTransactionChecker mqLocalTransactionChecker) {
        return ctgmqFactoryAPI.createTransactionProducer(properties, mqLocalTransactionChecker);
    }

    /**
     * 创建拉模式消息消费者
     *
     * @param properties
     * 拉模式消息消费者配置信息
     * @return 拉模式消息消费者对象
     */
    public static IMQPullConsumer createPullConsumer(Properties properties) {
        return ctgmqFactoryAPI.createPullConsumer(properties);
    }

    /**
     * 创建推模式消息消费者
     *
     * @param properties
     * 推模式消息消费者配置信息
     * @return 推模式消息消费者对象
     */
    public static IMQPushConsumer createPushConsumer(Properties properties) {
        return ctgmqFactoryAPI.createPushConsumer(properties);
    }

    /**
     * 创建BDB拉模式消息消费者
     *
     * @param properties
     * 拉模式消息消费者配置信息
     * @return 拉模式消息消费者对象
     */
    public static IMQBDBPullConsumer createBDBPullConsumer(Properties properties) {
        return ctgmqFactoryAPI.createBDBPullConsumer(properties);
    }

    /**
     * 创建BDB推模式消息消费者
     *
     * @param properties
     * 推模式消息消费者配置信息
     * @return 推模式消息消费者对象
     */
    public static IMQBDBPushConsumer createBDBPushConsumer(Properties properties) {
        return ctgmqFactoryAPI.createBDBPushConsumer(properties);
    }

}
