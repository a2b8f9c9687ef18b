package com.privevik.mq.api.enums;

/**
 * 消费起始位置
 */
public enum ConsumeFromWhere {
    /**
     * Consumer启动后，默认从上次消费的位置开始消费
     */
    CONSUME_FROM_LAST_OFFSET,
    /**
     * 表示Consumer第一次启动时，默认从队列头，一般用于新建Consumer消费已有队列中的所有消息。之后重启Consumer时，将会默认从上次消费的位置开始消费
     */
    @Deprecated
    CONSUME_FROM_LAST_OFFSET_AND_FROM_MIN_WHEN_BOOT_FIRST,
    /**
     * 表示Consumer第一次启动时，默认从队列头，一般用于新建Consumer消费已有队列中的所有消息。之后重启Consumer时，则根据指定的偏移位置开始消费
     */
    @Deprecated
    CONSUME_FROM_MIN_OFFSET,
    /**
     * 表示Consumer第一次启动时，默认从队列尾，一般用于新建Consumer忽略已有队列中的所有消息。之后重启Consumer时，则根据指定的偏移位置开始消费
     */
    @Deprecated
    CONSUME_FROM_MAX_OFFSET,
    /**
     * 表示Consumer第一次启动时，默认从指定时间点开始的位置开始消费，之后重启Consumer时，则根据指定的偏移位置开始消费
     */
    @Deprecated
    CONSUME_FROM_TIMESTAMP,
    /**
     * 表示Consumer每次启动都默认从队列头开始消费，一般用于调试模式启动Consumer
     */
    CONSUME_FROM_FIRST_OFFSET,
    /**
     * 表示Consumer第一次启动时，默认从指定位置开始消费，之后重启Consumer时，则默认从上次消费的位置开始消费，这个值一般用于扩容时。
     */
    CONSUME_FROM_SUGGEST
}
