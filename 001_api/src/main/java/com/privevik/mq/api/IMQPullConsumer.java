package com.privevik.mq.api;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.exception.MQException;

import java.util.List;

public interface IMQPullConsumer extends IMQClient,IMQAdmin {

	 /**
	  * maxSize caps how many messages one call returns, and waitTime bounds how long a single pull
	  * waits.
	  */
	 List<MQResult> consumeMessagesByQueue(String topic, String subExpression, int maxSize, int waitTime) throws MQException;

	 /**
	  * This has the same parameters as consumeMessagesByQueue, but it pulls by topic rather than
	  * by queue.
	  */
	 List<MQResult> consumeMessagesByTopic(String topic, String subExpression, int maxSize, int waitTime) throws MQException;

    /**
     * 消费成功，确认消息
     *
     * @param mqResult
     */
    void ackMessage(MQResult mqResult) throws MQAckException;

    /**
     * 确认消息
     * @param mqResult 消费到的消息
     * @param status 消费结果
     */
    void ackMessage(MQResult mqResult, ConsumeStatus status) throws MQAckException;

    /**
     * 批量确认消息
     *
     * @param mqResults 消费到的消息
     * @param status 消费结果
     */
    void ackMessages(List<MQResult> mqResults, ConsumeStatus status) throws MQException;

    /**
     * 消费回写的消息
     * @param maxSize  一次拉取消息数量
     * @throws MQException
     */
    List<MQResult> consumeSendBackMessage(int maxSize) throws MQException;

    /**
     * 回写消息给MQ
     * @param msg 需要回写的消息
     * @throws MQException
     */
    @Deprecated
    void sendMessageBack(MQMessageExt msg) throws MQException;

    /**
     * 拉取消息
     *
     * @param topic
     * @param maxSize  最大拉取数量
     * @param waitTime  一次拉取等待时间
     * @return
     * @throws MQException
     */
    @Deprecated
    List<MQResult> consumeMessagesByTopic(String topic, int maxSize, int waitTime) throws MQException;

    /**
     * The deprecated overloads from here on keep older pull signatures. Non-deprecated callers use
     * the four-argument consumeMessagesByQueue and consumeMessagesByTopic above.
     */
    @Deprecated
    MQResult consumeMessageByQueue(String queue, int waitTime) throws MQException;

    @Deprecated
    List<MQResult> consumeMessagesByQueue(String queue, int maxSize, int waitTime) throws MQException;

    @Deprecated
    MQResult consumeMessageByTopic(String topic, int waitTime) throws MQException;

    /**
     * 拉取消息
     * @param topic
     * @param maxSize  最大拉取数量
     * @param waitTime  一次拉取等待时间
     * @param syncUpdateOffset
     * @return
     * @throws MQException
     */
    @Deprecated
    List<MQResult> consumeMessagesByTopicInBalance(String topic, int maxSize, int waitTime, boolean syncUpdateOffset) throws MQException;

    /**
     * 拉取消息
     * @param topic
     * @param tag
     * @param maxSize  最大拉取数量
     * @param waitTime  一次拉取等待时间
     * @param syncUpdateOffset
     * @return
     * @throws MQException
     */
    @Deprecated
    List<MQResult> consumeMessagesByTopicInBalance(String topic, String tag, int maxSize, int waitTime, boolean syncUpdateOffset) throws MQException;

    /**
     * This overload differs from the deprecated three-argument consumeMessagesByTopic only by the
     * syncUpdateOffset flag.
     */
    @Deprecated
    List<MQResult> consumeMessagesByTopic(String topic, int maxSize, int waitTime, boolean syncUpdateOffset) throws MQException;

    @Deprecated
    List<MQResult> consumeMessagesByTopic(String topic, String subExpression, int maxSize, int waitTime, boolean syncUpdateOffset) throws MQException;

    /**
     * This mirrors the five-argument consumeMessagesByTopic above, but it pulls by queue.
     */
    @Deprecated
    List<MQResult> consumeMessagesByQueue(String topic, String subExpression, int maxSize, int waitTime, boolean syncUpdateOffset) throws MQException;

    @Deprecated
    List<MQResult> consumeMessagesByTopicOrderly(String topic, String tag, int maxSize, int waitTime, boolean syncUpdateOffset, boolean orderly) throws MQException;

}
