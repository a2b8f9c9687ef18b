package com.privevik.mq.api.listener;

import com.privevik.mq.api.bean.MQResult;

import java.util.List;

/**
 * 主题消息监听器
 *
 *
 */
public interface ConsumerTopicListener extends Listener {

    /**
     * 消息监听
     * @param messages 消息
     * @return 消费状态
     */
    ConsumerTopicStatus onMessage(List<MQResult> messages);
}
