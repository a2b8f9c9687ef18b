/*
 * Netty timer task for one pull-consumed MQResult that runs when consuming it takes longer than
 * the timer delay. If the timeout has not been cancelled, it applies the pull consumer's timeout
 * strategy, acking the result for retry or as consumed. It then reports the elapsed time, measured
 * from construction, through the consumer's static logger and on standard output.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;

public class ConsumeMessageTimerTask implements TimerTask {
    private MQPullConsumerImpl consumer;
    private MQResult mqResult;
    private Thread thread;
    /**
     * Captured at construction; fired 2500 ms later, the alarm reports timeout[2500]ms.
     */
    private long startTime;

    public ConsumeMessageTimerTask(MQPullConsumerImpl consumer, MQResult mqResult, Thread thread) {
        this.consumer = consumer;
        this.mqResult = mqResult;
        this.thread = thread;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        long timeoutInMs = System.currentTimeMillis() - startTime;
        // Cancelled timeouts are ignored, so only a still-pending task acts.
        if (timeout != null && !timeout.isCancelled()) {
            MQMessageTimeoutStrategy strategy = consumer.getTimeoutStrategy();
            String action = null;
            switch (strategy) {
                case ALARM:
                    action = "please check.";
                    break;
                case ALARM_AND_RETRY:
                    action = "will retry this message later.";
                    // Only this single result is acked, unlike the batch task that acks a whole
                    // list.
                    this.consumer.ackMessage(mqResult, ConsumeStatus.RECONSUME_LATER);
                    break;
                case ALARM_AND_SKIP:
                    action = "will skip this message.";
                    this.consumer.ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS);
                    break;
                default:
                    break;
            }
            String errMsg =
                    "Thread [" + thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msgs["
                    + mqResult + "] " + action;

            MQPullConsumerImpl.logger.error("alarm object is null, alarm msg is: " + errMsg);
            // The same text also goes to standard output, so it appears even where the logger is
            // not configured.
            System.out.println("alarm object is null, alarm msg is: " + errMsg);
        }
    }
}
