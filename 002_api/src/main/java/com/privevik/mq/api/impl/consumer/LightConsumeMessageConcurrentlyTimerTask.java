/*
 * Netty TimerTask that fires when consuming one message in concurrent mode takes too long. At
 * construction it records the message, the consuming thread and a start time. When the timer fires
 * and the timeout has not been cancelled, it applies the push consumer's timeout strategy: ALARM
 * only reports, ALARM_AND_SKIP acks the message as CONSUME_SUCCESS, and ALARM_AND_RETRY acks it as
 * RECONSUME_LATER. It then raises a CONSUME_MESSAGE_TIMEOUT alarm, or writes the text to the log
 * and stdout when no alarm object is set.
 */
package com.privevik.mq.api.impl.consumer;

import com.alibaba.rocketmq.client.impl.consumer.ProcessResultContext;
import com.alibaba.rocketmq.client.log.ClientLogger;
import com.alibaba.rocketmq.common.alarm.MQAlarm;
import com.alibaba.rocketmq.common.message.MessageExt;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;
import com.privevik.mq.api.impl.common.transaction.MQConstants;
import com.privevik.mq.api.impl.consumer.listener.ConsumeConcurrentlyContextV2;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

import org.slf4j.Logger;

public class LightConsumeMessageConcurrentlyTimerTask implements TimerTask {
    private final static Logger logger = ClientLogger.getLog();
    private LightConsumeMessageConcurrentlyService service;
    private MessageExt msg;
    private ConsumeConcurrentlyContextV2 context;
    private LightConsumeMessageConcurrentlyService.ConsumeRequest request;
    /**
     * The thread that was consuming the message; run() uses only its name, in the alarm text.
     */
    private Thread thread;
    ProcessResultContext resContext;
    private long startTime;

    public LightConsumeMessageConcurrentlyTimerTask(LightConsumeMessageConcurrentlyService service, MessageExt msg, ConsumeConcurrentlyContextV2 context,
                                                    LightConsumeMessageConcurrentlyService.ConsumeRequest request, Thread thread, ProcessResultContext resContext) {
        this.service = service;
        this.msg = msg;
        this.context = context;
        this.request = request;
        this.thread = thread;
        this.resContext = resContext;
        // The clock starts at construction, so the reported elapsed time includes any delay before
        // the task was scheduled.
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
        // Elapsed time is measured before the cancel check. For example, a task created at t and
        // fired at t+3000 reports 3000 ms.
        long timeoutInMs = System.currentTimeMillis() - startTime;
        // A null or cancelled timeout means no ack and no alarm.
        if (null == timeout || timeout.isCancelled()) {
            return;
        }
        MQMessageTimeoutStrategy timeoutStrategy = this.service.getDefaultMQPushConsumer().getTimeoutStrategy();

        String retryModeMsg = null;
        // The strategy must not be null, because a switch on a null enum throws
        // NullPointerException.
        switch (timeoutStrategy) {
            case ALARM:
                retryModeMsg = "please check.";
                break;
            case ALARM_AND_SKIP:
                retryModeMsg = "will skip this message.";
                try {
                    // Ack failures are only logged as warnings, and the alarm below is still
                    // raised.
                    this.service.getDefaultMQPushConsumer().ackMessageWithId(this.msg.getMsgId(), ConsumeStatus.CONSUME_SUCCESS, false, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                } catch (Exception e) {
                    logger.warn("ack message exception.", e);
                }
                break;
            case ALARM_AND_RETRY:
                retryModeMsg = "will put messages to retry topic, and retry it later.";
                try {
                    this.service.getDefaultMQPushConsumer().ackMessageWithId(this.msg.getMsgId(), ConsumeStatus.RECONSUME_LATER, false, MQConstants.MQ_ACK_DEFAULT_RETRY_INTERVAL, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT);
                } catch (Exception e) {
                    logger.warn("ack message exception.", e);
                }
                break;
        }

        String alarmMsg = "Thread [" + this.thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msg [" + this.msg + "] " + retryModeMsg;
        MQAlarm mqAlarm = this.service.getDefaultMQPushConsumer().getMQAlarm();
        // With no alarm object, the alarm text goes to both the error log and standard output.
        if (mqAlarm == null) {
            logger.error("alarm object is null, alarm msg is: " + alarmMsg);
            System.out.println("alarm object is null, alarm msg is: " + alarmMsg);
        } else {
            mqAlarm.alarm("MQ", "CONSUME_MESSAGE_TIMEOUT", alarmMsg);
        }
    }
}
