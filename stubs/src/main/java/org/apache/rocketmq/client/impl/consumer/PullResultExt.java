/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.rocketmq.client.consumer.PullResult;
import org.apache.rocketmq.client.consumer.PullStatus;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * A pull result with the fork's retry times: for each redelivered message, by queue offset, how
 * often it was handed out again.
 */
public class PullResultExt extends PullResult {
    private final Map<Long, Integer> retryTimes;

    public PullResultExt(PullStatus pullStatus, long nextBeginOffset, long minOffset, long maxOffset,
            List<MessageExt> msgFoundList, Map<Long, Integer> retryTimes) {
        super(pullStatus, nextBeginOffset, minOffset, maxOffset, msgFoundList);
        this.retryTimes = retryTimes == null ? new HashMap<Long, Integer>() : retryTimes;
    }

    public Map<Long, Integer> getRetryTimes() {
        return retryTimes;
    }
}
