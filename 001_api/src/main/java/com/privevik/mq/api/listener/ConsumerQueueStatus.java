package com.privevik.mq.api.listener;

/**
 * 队列消息监听器消费状态
 *
 *
 */
public enum ConsumerQueueStatus {//队列监听器专用
    /**
     * ConsumerQueueListener.onMessage returns one of these for its whole list of messages.
     */
    SUCCESS,//成功
    SUSPEND_CURRENT_QUEUE_A_MOMENT;//挂起队列一段时间
}
