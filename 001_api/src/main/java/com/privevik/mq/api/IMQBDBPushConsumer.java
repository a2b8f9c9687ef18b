package com.privevik.mq.api;

import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.listener.ConsumeListener;

import java.util.List;

/**
 * 推模式消费接口，有本地消费队列偏移
 * 推模式直接指定topic或者队列的数组来进行消息的监听
 */
public interface IMQBDBPushConsumer extends IMQClient, IMQAdmin, IMQAckHandler {

    /**
     * 监听指定的队列中的消息
     * @param topic 指定的topic
     * @param subExpression
     * @param messageListener
     */
    void listenQueue(String topic, String subExpression,
                     ConsumeListener messageListener) throws MQException;

    /**
     * Undoes listenQueue for that topic. Topics registered through listenTopic need unListenTopic
     * instead.
     */
    int unListenQueue(String topic) throws MQException;

    /**
     * 订阅一套topic的消费
     * @param topic
     * @param subExpression
     * @param messageListener
     * @throws MQException
     */
    void listenTopic(String topic, String subExpression, ConsumeListener messageListener) throws MQException;

    /**
     * Undoes listenTopic for that topic only; queue listeners are left in place.
     */
    int unListenTopic(String topic) throws MQException;

    /**
     * 批量监听队列
     * @param topics
     * @param subExpression
     * @param messageListener
     */
    void listenQueues(List<String> topics, String subExpression, ConsumeListener messageListener) throws MQException;

    /**
     * 批量订阅topic
     * @param topics
     * @param subExpression
     * @param messageListener
     * @throws MQException
     */
    void listenTopics(List<String> topics, String subExpression, ConsumeListener messageListener) throws MQException;

}
