package com.privevik.mq.api;

import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.listener.ConsumerQueueListener;
import com.privevik.mq.api.listener.ConsumerTopicListener;
import com.privevik.mq.api.listener.Listener;

import java.util.List;

/**
 * Each listen method takes a listener typed for its target: ConsumerQueueListener for queues and
 * ConsumerTopicListener for topics. The deprecated forms take a generic Listener and return an
 * int.
 */
public interface IMQPushConsumer extends IMQClient,IMQAdmin {
    /**
     * 监听某个队列
     *
     */
    void listenQueue(String topic, String subExpression, ConsumerQueueListener listener) throws MQException;

    /**
     * Undoes listenQueue for that topic. Topics registered through listenTopic need unListenTopic
     * instead.
     */
    int unListenQueue(String topic) throws MQException;

    /**
     * 订阅一套topic的消费
     * @param topic
     * @param subExpression
     * @param listener
     * @throws MQException
     */
    void listenTopic(String topic, String subExpression, ConsumerTopicListener listener) throws MQException;

    /**
     * Undoes listenTopic for that topic only; queue listeners are left in place.
     */
    int unListenTopic(String topic) throws MQException;

    /**
     * 订阅一套topic的消费
     * @param topic
     * @param listener
     * @return
     * @throws MQException
     */
    @Deprecated
    int listenTopic(String topic, Listener listener) throws MQException;

    /**
     * 批量监听topic
     * @param topics
     * @param listener
     * @return
     * @throws MQException
     */
    @Deprecated
    int listenTopics(List<String> topics, Listener listener) throws MQException;

    /**
     * 批量监听队列
     * @param topics
     * @param listener
     * @return
     */
    @Deprecated
    int listenQueues(List<String> topics, Listener listener) throws MQException;

    /**
     * Deprecated single-queue form of listenQueues.
     */
    @Deprecated
    int listenQueue(String topic, Listener listener) throws MQException;
}
