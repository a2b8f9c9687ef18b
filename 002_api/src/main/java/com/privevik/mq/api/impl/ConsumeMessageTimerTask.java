/*
 * Netty timer task for a single result pulled through MQPullConsumerImpl. If it fires without
 * being cancelled, it acks the result according to the consumer's timeout strategy. It then raises
 * an alarm, or logs and prints the text when the consumer has no alarm object.
 */
package com.privevik.mq.api.impl;

import com.alibaba.rocketmq.common.alarm.MQAlarm;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQMessageTimeoutStrategy;
import com.privevik.mq.api.bean.MQResult;

import io.netty.util.Timeout;
import io.netty.util.TimerTask;

/**
 * @ClassName ConsumeMessageTimerTask
 * @Description 消费消息定时任务
 */
public class ConsumeMessageTimerTask implements TimerTask {

	private MQPullConsumerImpl pullConsumer;
	private MQResult mqResult;
	private Thread thread;
	private long startTime;

	public ConsumeMessageTimerTask(MQPullConsumerImpl pullConsumer, MQResult mqResult, Thread thread) {
        this.pullConsumer = pullConsumer;
        this.mqResult = mqResult;
        this.thread = thread;
        this.startTime = System.currentTimeMillis();
    }

	@Override
	public void run(Timeout timeout) throws Exception {
		// Milliseconds since the task was built; a task built at 2000 ms that fires at 5000 ms
		// reports 3000.
		long timeoutInMs = System.currentTimeMillis() - startTime;
		//如果任务没有在超时时间内完成，则进入给任务是任务超时。
		if(timeout == null || timeout.isCancelled()) {
			// A null or cancelled timeout leaves the result unacked and raises no alarm.
			return;
		}
		
		MQMessageTimeoutStrategy strategy = pullConsumer.getTimeoutStrategy();
		String action = null;
		// Retry acks the one result as RECONSUME_LATER, skip acks it as CONSUME_SUCCESS, and ALARM
		// leaves it unacked.
		switch(strategy) {
		case ALARM:
			action = "please check.";
			break;
		case ALARM_AND_RETRY:
			action = "will retry this message later.";
			pullConsumer.ackMessage(mqResult, ConsumeStatus.RECONSUME_LATER);
			break;
		case ALARM_AND_SKIP:
			action = "will skip this message.";
			pullConsumer.ackMessage(mqResult, ConsumeStatus.CONSUME_SUCCESS);
			break;
			default:
				break;
		}
		// The result appears through its string form, followed by the action chosen above.
		String errMsg = "Thread [" + thread.getName() + "] consume message timeout[" + timeoutInMs + "]ms, msgs[" + mqResult + "] " + action;

		MQAlarm alarm = pullConsumer.getAlarm();
		// Without an alarm object, the text goes to the pull consumer's logger and also to
		// standard output.
		if(alarm == null) {
			MQPullConsumerImpl.logger.error("alarm object is null, alarm msg is: " + errMsg);
			System.out.println("alarm object is null, alarm msg is: " + errMsg);
		}else {
			alarm.alarm("MQ", "CONSUME_MESSAGE_TIMEOUT", errMsg);
		}
	}

}
