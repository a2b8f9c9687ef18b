package com.privevik.mq.api.bean;

import java.util.List;

/**
 * <p>发送消息时用于选择目标队列</p>
 *
 */
public interface MQMessageQueueSelector {

    /**
     * 从队列列表中选择消息要发送到的队列
     *
     * @param mqs 消息队列列表
     * @param msg 消息
     * @param arg 参数
     * @return 匹配成功的队列
     */
    MQMessageQueue select(List<MQMessageQueue> mqs, MQMessage msg, Object arg);
}
