package com.privevik.mq.api.transaction;

import com.privevik.mq.api.bean.MQMessageExt;

/**
 * 事务消息回查，用于确定未能及时确定发送成功与否的事务消息的状态
 * <p>该方法不应抛出exception
 *
 */
public interface MQLocalTransactionChecker {

    /**
     * 回查事务消息的真正状态
     *
     * 正常返回 {@link MQTransactionStatus#COMMIT_MESSAGE} 或者 {@link MQTransactionStatus#ROLLBACK_MESSAGE}
     * 异常返回{@link MQTransactionStatus#Unknow}
     * @param message 事务消息
     * @return 事务状态 COMMIT_MESSAGE:提交该事务（即确认发送成功） ROLLBACK_MESSAGE:丢弃消息(即取消发送) Unknow:不明确是成功还是失败(有可能重复处理)
     */
    MQTransactionStatus check(MQMessageExt message);
}
