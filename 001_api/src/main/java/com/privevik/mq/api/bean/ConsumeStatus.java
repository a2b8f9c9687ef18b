/*
 * Outcome of consuming a message: success, or consume again later.
 */
package com.privevik.mq.api.bean;

public enum ConsumeStatus {
    /**
     * 消息消费成功状态
     */
    CONSUME_SUCCESS,
    /**
     * 消息消费失败状态，稍后重新消费
     */
    RECONSUME_LATER
}
