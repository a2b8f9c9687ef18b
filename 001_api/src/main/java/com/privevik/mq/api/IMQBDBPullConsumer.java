package com.privevik.mq.api;

import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.exception.MQException;

import java.util.List;

/**
 * 拉模式消费接口，有本地消费队列偏移
 */
public interface IMQBDBPullConsumer extends IMQClient, IMQAdmin, IMQAckHandler {

    /**
     * 根据队列消费
     * @param topic
     * @param subExpression
     * @param messageCount
     * @param waitTime
     * @return
     * @throws MQException
     */
    List<MQResult> consumeMessagesByQueue(String topic, String subExpression, int messageCount,
                                          int waitTime) throws MQException;

    /**
     * 根据队列拉取消息
     * @param topic 队列ID
     * @param messageCount
     * @return
     * @throws MQException
     */
    List<MQResult> consumeMessagesByQueue(String topic, int messageCount) throws MQException;

    /**
     * 根据消息topic拉取消息
     * @param topic
     * @param subExpression
     * @param maxSize
     * @param waitTime
     * @return
     * @throws MQException
     */
    List<MQResult> consumeMessagesByTopic(String topic, String subExpression, int maxSize,
                                   int waitTime) throws MQException;

    /**
     * 根据消息topic拉取消息
     * @param topic
     * @param messageCount
     * @return
     * @throws MQException
     */
    List<MQResult> consumeMessagesByTopic(String topic, int messageCount) throws MQException;

}
