package com.privevik.mq.api.bean;

/**
 * 消息发送状态
 */
public enum MQSendStatus {
    /**
     * 成功
     */
    SEND_OK,
    /**
     * 超过刷盘时间
     */
    FLUSH_DISK_TIMEOUT,
    /**
     * 数据未同步到从
     */
    FLUSH_SLAVE_TIMEOUT,
    /**
     * 从节点不可用
     */
    SLAVE_NOT_AVAILABLE
}
