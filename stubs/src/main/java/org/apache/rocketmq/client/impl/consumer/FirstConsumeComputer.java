/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import org.apache.rocketmq.client.consumer.store.OffsetStore;
import org.apache.rocketmq.common.MixAll;
import org.apache.rocketmq.common.consumer.ConsumeFromWhere;
import org.apache.rocketmq.common.message.MessageQueue;

/**
 * Where a pull consumer starts on a queue: at the group's committed offset, or, for a group with
 * none, where consumeFromWhere says. The stand-in broker never deletes messages, so its queues
 * start at offset 0 and still hold all their messages: CONSUME_FROM_SUGGEST and the "from min"
 * settings start at 0. No timestamp reaches this computer, so CONSUME_FROM_TIMESTAMP starts at 0
 * too. A retry topic always starts at 0.
 */
public class FirstConsumeComputer {

    /**
     * The offset to pull from first, or -1 when it cannot be known (maxOffset -1 where it is needed).
     */
    public static long computeFromWhere(MessageQueue mq, ConsumeFromWhere consumeFromWhere, OffsetStore offsetStore,
            long maxOffset) {
        long committed = offsetStore.readOffset(mq, OffsetStore.READ_FROM_STORE);
        return committed >= 0 ? committed : computeFromWhere(mq.getTopic(), consumeFromWhere, maxOffset);
    }

    /**
     * Where a group with no committed offset starts on a queue of the topic.
     */
    public static long computeFromWhere(String topic, ConsumeFromWhere consumeFromWhere, long maxOffset) {
        if (topic.startsWith(MixAll.RETRY_GROUP_TOPIC_PREFIX)) {
            return 0;
        }
        switch (consumeFromWhere) {
            case CONSUME_FROM_LAST_OFFSET:
            case CONSUME_FROM_MAX_OFFSET:
                return maxOffset;
            default:
                return 0;
        }
    }
}
