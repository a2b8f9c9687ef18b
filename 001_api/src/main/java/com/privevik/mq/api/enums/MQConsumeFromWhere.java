package com.privevik.mq.api.enums;

public enum MQConsumeFromWhere {
    /**
     * Consume from the first message which is pushed after the consumer
     * launches
     */
    CONSUME_FROM_LAST_OFFSET,

    /**
     * Deprecated constants keep their place, so the ordinals of later constants depend on them
     * staying in order.
     */
    @Deprecated
    CONSUME_FROM_LAST_OFFSET_AND_FROM_MIN_WHEN_BOOT_FIRST,

    @Deprecated
    CONSUME_FROM_MIN_OFFSET,

    @Deprecated
    CONSUME_FROM_MAX_OFFSET,

    @Deprecated
    CONSUME_FROM_TIMESTAMP,
    /**
     * Consume from the very beginning of the queue
     */
    CONSUME_FROM_FIRST_OFFSET,
    /**
     * Consume from suggested offset of broker
     */
    CONSUME_FROM_SUGGEST,
}
