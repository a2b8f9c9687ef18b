/*
 * Netty timer task that fires when a batch of consumed messages is still running after the
 * scheduled delay, and applies the consumer's timeout strategy to the whole batch. The constructor
 * records the start time, so elapsed time is measured from creation, not from scheduling. On
 * firing, the task acks every result for later redelivery or as consumed, depending on the
 * strategy, and then logs an error naming the thread, the elapsed time and the batch.
 */
package com.privevik.mq.api.V1.impl;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.impl.MQConsumerImpl;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.List;

import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.log.ClientLogger;
import org.slf4j.Logger;

public class ConsumeMessageTimerTask implements TimerTask {

    private static final Logger logger = ClientLogger.getLog();

    private MQConsumerImpl consumer;
    private List<MQResult> resultList;
    private Thread thread;
    /**
     * Set in the constructor and read in run; created at 1000 ms and fired at 4000 ms gives a
     * reported timeout of 3000 ms.
     */
    private long startTime;

    public ConsumeMessageTimerTask(MQConsumerImpl consumer, List<MQResult> resultList, Thread thread) {
        this.consumer = consumer;
        this.resultList = resultList;
        this.thread = thread;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        long timeoutInMs = System.currentTimeMillis() - startTime;
        // A cancelled timeout does nothing, so only timeouts still live when the timer fires
        // trigger the strategy.
        if (timeout != null && !timeout.isCancelled()) {
            MQMessageTimeoutStrategy strategy = consumer.getTimeoutStrategy();
            String action = null;
            switch (strategy) {
                case ALARM:
                    action = "please check.";
                    break;
                case ALARM_AND_RETRY:
                    action = "will retry this message later.";
                    // Each result in the batch is acked RECONSUME_LATER, so the whole batch is
                    // retried together, not just the slow message.
                    for (MQResult result : resultList) {
                        this.consumer.ackMessage(result, ConsumeStatus.RECONSUME_LATER);
                    }
                    break;
                case ALARM_AND_SKIP:
                    action = "will skip this message.";
                    // Each result is acked CONSUME_SUCCESS, so the batch counts as done and is not
                    // delivered again.
                    for (MQResult result : resultList) {
                        this.consumer.ackMessage(result, ConsumeStatus.CONSUME_SUCCESS);
                    }
                    break;
                default:
                    break;
            }
            // The message is built after any acks, so it is logged for every strategy, including
            // plain ALARM.
            String errMsg = "Thread [" + thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msgs["
                + resultList + "] " + action;

            logger.error("alarm object is null, alarm msg is: " + errMsg);
        }
    }
}
