/*
 * Declares how a consumer reports the outcome of a consumed message, addressed either by the
 * MQResult it received or by a string entityId. Each outcome is success or retry, the retry forms
 * optionally take a MessageDelayLevel, and each of these has a matching Async variant.
 */
package com.privevik.mq.api;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.exception.MQAckException;

public interface IMQAckHandler {
    void ackMessageSuccess(MQResult mqResult) throws MQAckException;
    void ackMessageSuccess(String entityId) throws MQAckException;
    void ackMessageRetry(MQResult mqResult, MessageDelayLevel delayLevel) throws MQAckException;
    /**
     * Retry without a MessageDelayLevel; which delay then applies is left to the implementation.
     */
    void ackMessageRetry(MQResult mqResult) throws MQAckException;
    void ackMessageRetry(String entityId, MessageDelayLevel delayLevel) throws MQAckException;
    void ackMessageRetry(String entityId) throws MQAckException;
    /**
     * Unlike the forms above, the Async variants declare no MQAckException, so callers are not
     * made to handle one.
     */
    void ackMessageSuccessAsync(MQResult mqResult);
    void ackMessageSuccessAsync(String entityId);
    void ackMessageRetryAsync(MQResult mqResult, MessageDelayLevel delayLevel);
    void ackMessageRetryAsync(MQResult mqResult);
    void ackMessageRetryAsync(String entityId, MessageDelayLevel delayLevel);
    void ackMessageRetryAsync(String entityId);

    /**
     * 确认数据库消息接口
     * @param entityId 数据库消息的唯一ID
     * @param status 消费结果
     * @throws MQAckException
     */
    void ackMessage(String entityId, ConsumeStatus status) throws MQAckException;

    /**
     * 确认消息接口
     * @param mqResult 消费到的消息
     * @throws MQAckException
     */
    void ackMessage(MQResult mqResult) throws MQAckException;

    /**
     * 确认消息接口
     * @param mqResult 消费到的消息
     * @param status 消费结果
     * @throws MQAckException
     */
    void ackMessage(MQResult mqResult, ConsumeStatus status) throws MQAckException;
}
