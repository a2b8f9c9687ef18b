package com.privevik.mq.api;

/**
 * 消费者，支持拉和推消费模式
 *
 */
public interface IMQConsumer extends IMQPullConsumer, IMQPushConsumer {

}
