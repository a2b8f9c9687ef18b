package com.privevik.mq.api.listener;

/**
 *主题消息监听器消费状态
 *
 *
 */
public enum ConsumerTopicStatus {
    /**
     * ConsumerTopicListener.onMessage returns one of these for its whole list of messages.
     */
    CONSUME_SUCCESS,//成功
    RECONSUME_LATER//稍后再次消费
}
