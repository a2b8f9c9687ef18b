package com.privevik.mq.api.listener;

import com.privevik.mq.api.bean.MQResult;

import java.util.List;

/**
 * 队列消息监听器
 *
 *
 */
public interface ConsumerQueueListener extends Listener {

    /**
     * 消息监听
     * @param messages 消息
     * @return 消费状态
     */
    ConsumerQueueStatus onMessage(List<MQResult> messages);
}
