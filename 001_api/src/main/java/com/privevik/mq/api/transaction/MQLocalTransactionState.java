package com.privevik.mq.api.transaction;

/*
事务发送时，执行本地事务后的本地事务状态
*/
public enum MQLocalTransactionState {

    //事务执行成功，提交消息
    COMMIT_MESSAGE,

    //事务执行失败，回滚消息（不投递）
    ROLLBACK_MESSAGE,

    //事务未完结，待后续的事务回查
    UNKNOW,
}
