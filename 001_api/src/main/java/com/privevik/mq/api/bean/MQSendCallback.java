package com.privevik.mq.api.bean;

/**
 *  成功发送或失败时执行
 *
 */

public interface MQSendCallback {
    /**
     * 发送消息成功后，触发此回调方法
     *
     * @param sendResult 发送结果
     * @see com.privevik.mq.api.bean.MQSendResult
     */
    void onSuccess(MQSendResult sendResult);

    /**
     * 发送消息失败后，触发此回调方法
     *
     * @param e 抛出的异常
     */
    void onException(Throwable e);
}
