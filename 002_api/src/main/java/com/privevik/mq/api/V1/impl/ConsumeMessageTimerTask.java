/*
 * Netty timer task that handles a batch of consumed messages when the batch is not finished in
 * time. Unless its timeout was cancelled, it applies the consumer's timeout strategy to every
 * result in the batch. It then raises an alarm through the consumer's alarm object, or logs and
 * prints the text when there is none. Elapsed time counts from when the task was built, not from
 * when it was scheduled.
 */
package com.privevik.mq.api.V1.impl;

import com.alibaba.rocketmq.common.alarm.MQAlarm;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.impl.MQConsumerImpl;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import java.util.List;

public class ConsumeMessageTimerTask implements TimerTask {

    private MQConsumerImpl consumer;
    private List<MQResult> resultList;
    private Thread thread;
    private long startTime;
    
    
    public ConsumeMessageTimerTask(MQConsumerImpl consumer, List<MQResult> resultList, Thread thread) {
        this.consumer = consumer;
        this.resultList = resultList;
        this.thread = thread;
        this.startTime = System.currentTimeMillis();
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        // Elapsed milliseconds since construction; for example, a task built at 1000 ms that fires
        // at 4000 ms reports 3000.
        long timeoutInMs = System.currentTimeMillis() - startTime;
        //如果任务没有在超时时间内完成，则进入给任务是任务超时。
        if(timeout == null || timeout.isCancelled()) {
            // A null or cancelled timeout ends the task with no ack and no alarm.
            return;
        }
        
        MQMessageTimeoutStrategy strategy = consumer.getTimeoutStrategy();
        String action = null;
        // ALARM only reports; the retry and skip cases ack each result as RECONSUME_LATER or
        // CONSUME_SUCCESS before the alarm text is built.
        switch(strategy) {
            case ALARM:
                action = "please check.";
                break;
            case ALARM_AND_RETRY:
                action = "will retry this message later.";
                for(MQResult result : resultList){
                	consumer.ackMessage(result, ConsumeStatus.RECONSUME_LATER);
                }
                break;
            case ALARM_AND_SKIP:
                action = "will skip this message.";
                for(MQResult result : resultList){
                	consumer.ackMessage(result, ConsumeStatus.CONSUME_SUCCESS);
                }
                break;
            default:
                break;
        }
        String errMsg = "Thread [" + thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msgs[" + resultList + "] " + action;
        
        // With no alarm object, the text goes to both the consumer's logger and standard output.
        MQAlarm alarm = consumer.getAlarm();
        if(alarm == null) {
            MQConsumerImpl.logger.error("alarm object is null, alarm msg is: " + errMsg);
            System.out.println("alarm object is null, alarm msg is: " + errMsg);
        }else {
            alarm.alarm("MQ", "CONSUME_MESSAGE_TIMEOUT", errMsg);
        }

    }

}
