/*
 * Netty TimerTask run when a message's concurrent consumption has taken too long. The constructor
 * captures the message, the consuming thread and a start time. When the timer fires and its
 * Timeout was not cancelled, run reads the push consumer's current timeout strategy and may ack
 * the message by id, as RECONSUME_LATER or as CONSUME_SUCCESS. It then logs an alarm with the
 * elapsed time and interrupts the captured thread. The elapsed time is measured from construction,
 * not from when the timer was scheduled.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.consumer.listener.ConsumeConcurrentlyContextV2;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.ext.api.impl.ProcessResultContext;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;

public class LightConsumeMessageConcurrentlyTimerTask implements TimerTask {

    private static final Logger logger = ClientLogger.getLog();

    private LightConsumeMessageConcurrentlyService service;

    private MessageExt msg;

    private ConsumeConcurrentlyContextV2 context;

    private LightConsumeMessageConcurrentlyService.ConsumeRequest request;

    /**
     * The thread doing the consumption, captured at construction. It is the one named in the alarm
     * and interrupted on timeout.
     */
    private Thread thread;

    ProcessResultContext resContext;

    private long startTime;


    public LightConsumeMessageConcurrentlyTimerTask(LightConsumeMessageConcurrentlyService service, MessageExt msg,
                                                    ConsumeConcurrentlyContextV2 context, LightConsumeMessageConcurrentlyService.ConsumeRequest request,
                                                    Thread currentThread, ProcessResultContext resContext) {
        this.service = service;
        this.msg = msg;
        this.context = context;
        this.request = request;
        this.thread = currentThread;
        this.resContext = resContext;
        // Wall-clock start used for the elapsed milliseconds reported in the alarm.
        this.startTime = System.currentTimeMillis();
    }

    public LightConsumeMessageConcurrentlyService getService() {
        return service;
    }

    public void setService(LightConsumeMessageConcurrentlyService service) {
        this.service = service;
    }

    public MessageExt getMsg() {
        return msg;
    }

    public void setMsg(MessageExt msg) {
        this.msg = msg;
    }

    public ConsumeConcurrentlyContextV2 getContext() {
        return context;
    }

    public void setContext(ConsumeConcurrentlyContextV2 context) {
        this.context = context;
    }

    public LightConsumeMessageConcurrentlyService.ConsumeRequest getRequest() {
        return request;
    }

    public void setRequest(LightConsumeMessageConcurrentlyService.ConsumeRequest request) {
        this.request = request;
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        // Computed before the cancel check. For example, a task built at t=1000 that fires at
        // t=4200 reports 3200 ms.
        long timeoutInMs = System.currentTimeMillis() - startTime;
        // 定时任务已被取消时不告警、不中断用户线程
        if (timeout != null && !timeout.isCancelled()) {

            // The strategy is read when the timer fires, not when it is created, so a change on
            // the consumer affects timers already pending.
            MQMessageTimeoutStrategy timeoutStrategy = this.service.getDefaultMQPushConsumer().getTimeoutStrategy();
            String action = null;
            switch (timeoutStrategy) {
                case ALARM:
                    action = "please check.";
                    break;
                case ALARM_AND_RETRY:
                    action = "will put messages to retry topic, and retry it later.";
                    try {
                        // Acks by message id as RECONSUME_LATER so the message goes to the retry
                        // topic. The third argument is false here, whereas the orderly timer
                        // passes true. Ack failures are only logged, so the alarm and interrupt
                        // still happen.
                        this.service.getDefaultMQPushConsumer().ackMessageWithId(msg.getMsgId(),
                                ConsumeStatus.RECONSUME_LATER, false, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                    } catch (Exception e) {
                        logger.warn("ack message exception.", e);
                    }
                    break;
                case ALARM_AND_SKIP:
                    action = "will skip this message.";
                    try {
                        // Acks as CONSUME_SUCCESS so the message is treated as consumed and not
                        // redelivered.
                        this.service.getDefaultMQPushConsumer().ackMessageWithId(msg.getMsgId(),
                                ConsumeStatus.CONSUME_SUCCESS, false, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                    } catch (Exception e) {
                        logger.warn("ack message exception.", e);
                    }
                    break;
                default:
                    // Any other strategy sends no ack, and action stays null, so the alarm text
                    // ends with "null".
                    ;
            }
            String errMsg = "Thread [" + thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msg [" + msg + "] " + action;
            logger.error("alarm object is null, alarm msg is: " + errMsg);
            // The alarm goes both to the client logger and to standard output.
            System.out.println("alarm object is null, alarm msg is: " + errMsg);
            // Interrupting only stops listener work that checks the interrupt flag or is blocked
            // in an interruptible call.
            thread.interrupt();
        }
    }
}
