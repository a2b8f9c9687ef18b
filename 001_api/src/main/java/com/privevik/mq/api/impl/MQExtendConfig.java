/*
 * RocketMQ ClientConfig extended with a message timeout strategy, defaulting to ALARM_AND_RETRY,
 * which toString appends after the base config text.
 */
package com.privevik.mq.api.impl;

import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;

public class MQExtendConfig extends ClientConfig{
    private MQMessageTimeoutStrategy timeoutStrategy = MQMessageTimeoutStrategy.ALARM_AND_RETRY;

    public MQMessageTimeoutStrategy getTimeoutStrategy() {
        return timeoutStrategy;
    }

    public void setTimeoutStrategy(MQMessageTimeoutStrategy timeoutStrategy) {
        this.timeoutStrategy = timeoutStrategy;
    }

    @Override
    public String toString() {
        return super.toString() + " [timeoutStrategy=" + timeoutStrategy + "]";
    }
}
