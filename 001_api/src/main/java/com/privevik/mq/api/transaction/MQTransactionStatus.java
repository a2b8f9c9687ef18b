package com.privevik.mq.api.transaction;

/**
 *事务状态
 *
 */
public enum MQTransactionStatus {
    /**
     * 提交该事务（即确认发送成功）
     */
    COMMIT_MESSAGE,
    /**
     * 丢弃消息(即取消发送)
     */
    ROLLBACK_MESSAGE,
    /**
     * 不明确是成功还是失败(有可能重复处理)
     */
    Unknow
}
