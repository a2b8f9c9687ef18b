package com.privevik.mq.api.transaction;

import com.privevik.mq.api.bean.MQMessage;

/**
 * 本地事务执行器
 * <p>该方法要保证正确性和线程安全
 *
 */
public interface MQLocalTransactionExecuter {
    /**
     * 同步的本地事务执行方法<br>
     * 正常返回 {@link MQTransactionStatus#COMMIT_MESSAGE} 或者 {@link MQTransactionStatus#ROLLBACK_MESSAGE}
     * 异常返回{@link MQTransactionStatus#Unknow}
     * @param message 执行的消息
     * @param arg 自定义参数
     * @return 事务状态
     */
    MQTransactionStatus execute(MQMessage message, Object arg);
}
