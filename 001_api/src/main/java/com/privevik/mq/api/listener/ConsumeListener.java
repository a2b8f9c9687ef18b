package com.privevik.mq.api.listener;

import com.privevik.mq.api.IMQAckHandler;
import com.privevik.mq.api.bean.MQResult;

import java.util.List;

/**
 * 队列消息监听器
 */
public interface ConsumeListener {

    /**
     * 消息监听
     * @param messages 消息
     * @param handler IMQAckHandler
     */
    void onMessage(List<MQResult> messages, IMQAckHandler handler);
}
