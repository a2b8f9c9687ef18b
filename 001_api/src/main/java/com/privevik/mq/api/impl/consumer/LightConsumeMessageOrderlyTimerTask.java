/*
 * Netty TimerTask run when a message's orderly consumption has taken too long, mirroring the
 * concurrent variant. When it fires and its Timeout was not cancelled, it applies the push
 * consumer's timeout strategy by acking the message by id with the orderly flag set to true, then
 * logs an alarm with the time elapsed since construction. Unlike the concurrent task, it neither
 * prints to standard output nor interrupts the consuming thread. The thread is kept only to name
 * it in the alarm. continueConsume resets a message queue's locks and schedules a
 * relock-and-reconsume on the service.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.consumer.listener.ConsumeOrderlyContextV2;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.ext.api.impl.ProcessResultContext;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.message.MessageExt;
import org.slf4j.Logger;

public class LightConsumeMessageOrderlyTimerTask implements TimerTask {

    private static final Logger logger = ClientLogger.getLog();

    private LightConsumeMessageOrderlyService service;

    private MessageExt msg;

    private ConsumeOrderlyContextV2 context;

    private LightConsumeMessageOrderlyService.ConsumeRequest request;

    /**
     * Thread captured at construction, used only to name it in the alarm.
     */
    private Thread thread;

    private ProcessResultContext resContext;

    private long startTime;

    public LightConsumeMessageOrderlyTimerTask(LightConsumeMessageOrderlyService service, MessageExt msg,
                                               ConsumeOrderlyContextV2 context, LightConsumeMessageOrderlyService.ConsumeRequest request,
                                               Thread currentThread, ProcessResultContext resContext) {

        this.service = service;
        this.msg = msg;
        this.context = context;
        this.request = request;
        this.thread = currentThread;
        this.resContext = resContext;
        // Wall-clock start for the elapsed time reported in the alarm.
        this.startTime = System.currentTimeMillis();
    }

    public LightConsumeMessageOrderlyService getService() {
        return service;
    }

    public void setService(LightConsumeMessageOrderlyService service) {
        this.service = service;
    }

    public MessageExt getMsg() {
        return msg;
    }

    public void setMsg(MessageExt msg) {
        this.msg = msg;
    }

    public ConsumeOrderlyContextV2 getContext() {
        return context;
    }

    public void setContext(ConsumeOrderlyContextV2 context) {
        this.context = context;
    }

    public LightConsumeMessageOrderlyService.ConsumeRequest getRequest() {
        return request;
    }

    public void setRequest(LightConsumeMessageOrderlyService.ConsumeRequest request) {
        this.request = request;
    }

    /**
     * Clears the lock object held for the request's message queue and the process queue's
     * lock-consume state. It then asks the service to try the lock again and reconsume after 100
     * ms. Without the resets, the later lock attempt would find the old lock state still set.
     */
    private void continueConsume(ConsumeOrderlyStatus status) {
        this.service.getMessageQueueLock().resetLockObject(this.request.getMessageQueue());
        this.request.getProcessQueue().resetLockConsume();
        this.service.tryLockLaterAndReconsume(
                this.request.getMessageQueue(), this.request.getProcessQueue(), 100L);
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        // Milliseconds since construction. For example, a task built at t=500 that fires at t=6500
        // reports 6000 ms.
        long timeoutInMs = System.currentTimeMillis() - startTime;
        // 定时任务已被取消时不告警
        if (timeout != null && !timeout.isCancelled()) {
            // The strategy is read at fire time, so it reflects the consumer's setting at that
            // moment.
            MQMessageTimeoutStrategy timeoutStrategy = this.service.getDefaultMQPushConsumer().getTimeoutStrategy();
            String action = null;
            switch (timeoutStrategy) {
                case ALARM:
                    action = "please check.";
                    break;
                case ALARM_AND_RETRY:
                    action = "will retry this message later.";
                    try {
                        // Acks as RECONSUME_LATER with the third argument true, where the
                        // concurrent timer passes false. Ack failures are only logged so the alarm
                        // is still written.
                        this.service.getDefaultMQPushConsumer().ackMessageWithId(msg.getMsgId(),
                                ConsumeStatus.RECONSUME_LATER, true, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                    } catch (Exception e) {
                        logger.warn("ack message exception.", e);
                    }
                    break;
                case ALARM_AND_SKIP:
                    action = "will skip this message.";
                    try {
                        // Acks as CONSUME_SUCCESS so the message is skipped rather than retried.
                        this.service.getDefaultMQPushConsumer().ackMessageWithId(msg.getMsgId(),
                                ConsumeStatus.CONSUME_SUCCESS, true, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                    } catch (Exception e) {
                        logger.warn("ack message exception.", e);
                    }
                    break;
                default:
                    // Other strategies send no ack and leave action null, which then appears as
                    // "null" in the alarm.
                    ;
            }
            String errMsg = "Thread [" + thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msg [" + msg + "] " + action;
            // Only logs the alarm. The consuming thread is not interrupted and keeps running its
            // listener.
            logger.error("alarm object is null, alarm msg is: " + errMsg);
        }
    }
}
