/*
 * Netty TimerTask that fires when consuming a message in orderly mode takes too long. It mirrors
 * the concurrent timer task: it records the message, the thread and a start time. When it fires
 * without being cancelled, it acks according to the push consumer's timeout strategy and then
 * raises or logs a CONSUME_MESSAGE_TIMEOUT alarm. Its acks pass true as the third argument of
 * ackMessageWithId, where the concurrent task passes false. The class also has continueConsume,
 * which releases the ordered queue's consume locks and schedules a relock-and-reconsume through
 * the service.
 */
package com.privevik.mq.api.impl.consumer;

import com.alibaba.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import com.alibaba.rocketmq.client.impl.consumer.ProcessResultContext;
import com.alibaba.rocketmq.client.log.ClientLogger;
import com.alibaba.rocketmq.common.alarm.MQAlarm;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.consumer.listener.ConsumeOrderlyContextV2;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import org.slf4j.Logger;

public class LightConsumeMessageOrderlyTimerTask implements TimerTask {
    private final static Logger logger = ClientLogger.getLog();
    private LightConsumeMessageOrderlyService service;
    private MessageExt msg;
    private ConsumeOrderlyContextV2 context;
    private LightConsumeMessageOrderlyService.ConsumeRequest request;
    /**
     * Only this thread's name is used, in the alarm text.
     */
    private Thread thread;
    private ProcessResultContext resContext;
    private long startTime;


    public LightConsumeMessageOrderlyTimerTask(LightConsumeMessageOrderlyService service, MessageExt msg, ConsumeOrderlyContextV2 context,
                                               LightConsumeMessageOrderlyService.ConsumeRequest request, Thread thread, ProcessResultContext resContext) {
        this.service = service;
        this.msg = msg;
        this.context = context;
        this.request = request;
        this.thread = thread;
        this.resContext = resContext;
        // Elapsed time counts from construction, not from when the timer was scheduled.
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

    private void continueConsume(ConsumeOrderlyStatus status) {
        // Both the queue's lock object and the process queue's consume lock are reset before the
        // relock is scheduled.
        this.service.getMessageQueueLock().resetLockObject(this.request.getMessageQueue());
        this.request.getProcessQueue().resetLockConsume();
        // Passes 100 to tryLockLaterAndReconsume for this message queue and process queue; the
        // status argument is not read by this method.
        this.service.tryLockLaterAndReconsume(this.request.getMessageQueue(), this.request.getProcessQueue(), 100);
    }

    @Override
    public void run(Timeout timeout) throws Exception {
        // Elapsed ms since construction, taken before the cancel check; for example, 2500 if the
        // task fires 2.5 s after creation.
        long timeoutInMs = System.currentTimeMillis() - startTime;
        // A null or cancelled timeout returns at once, with no ack and no alarm.
        if (null == timeout || timeout.isCancelled()) {
            return;
        }
        MQMessageTimeoutStrategy timeoutStrategy = this.service.getDefaultMQPushConsumer().getTimeoutStrategy();

        String retryModeMsg = null;
        // A null strategy makes this switch throw NullPointerException before any alarm is raised.
        switch (timeoutStrategy) {
            case ALARM:
                retryModeMsg = "please check.";
                break;
            case ALARM_AND_SKIP:
                retryModeMsg = "will skip this message.";
                try {
                    // Skips the message by acking it as CONSUME_SUCCESS; a failure here is only
                    // logged and the alarm still follows.
                    this.service.getDefaultMQPushConsumer().ackMessageWithId(this.msg.getMsgId(), ConsumeStatus.CONSUME_SUCCESS, true, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                } catch (Exception e) {
                    logger.warn("ack message exception.", e);
                }
                break;
            case ALARM_AND_RETRY:
                retryModeMsg = "will retry this message later.";
                try {
                    // Acks as RECONSUME_LATER so the message is consumed again; exceptions are
                    // logged and do not stop the alarm.
                    this.service.getDefaultMQPushConsumer().ackMessageWithId(this.msg.getMsgId(), ConsumeStatus.RECONSUME_LATER, true, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                } catch (Exception e) {
                    logger.warn("ack message exception.", e);
                }
                break;
        }

        String alarmMsg = "Thread [" + this.thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msg [" + this.msg + "] " + retryModeMsg;
        MQAlarm mqAlarm = this.service.getDefaultMQPushConsumer().getMQAlarm();
        // With no alarm object, the alarm text is written to both the error log and standard
        // output.
        if (mqAlarm == null) {
            logger.error("alarm object is null, alarm msg is: " + alarmMsg);
            System.out.println("alarm object is null, alarm msg is: " + alarmMsg);
        } else {
            mqAlarm.alarm("MQ", "CONSUME_MESSAGE_TIMEOUT", alarmMsg);
        }
    }
}
