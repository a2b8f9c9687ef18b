/*
 * Background thread that sends consumer acks asynchronously: callers put records on a bounded
 * queue, and run() takes them one at a time and passes each to the ack handler. A success ack is
 * queued as the bare message id, and a retry ack as "msgId%level", where level is the delay
 * level's integer value; run() tells the two apart by the '%' character. If an ack fails with an
 * exception that asks for async ack, the record is put back on the queue after a growing sleep;
 * any other failure is logged and the record is dropped. failTimes is changed only inside run()
 * and goes back to zero after each successful ack.
 */
package com.privevik.mq.api.impl.consumer;

import com.alibaba.rocketmq.common.ServiceThread;
import com.privevik.mq.api.IMQAckHandler;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.impl.common.transaction.MQConstants;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncAckMessageService extends ServiceThread {
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    private final IMQAckHandler ackHandler;
    //asyncAckMessage msg id queue
    private final LinkedBlockingQueue<String> ackMessageQueue;

    /**
     * Counts consecutive failed acks of both kinds; it sets the backoff sleep and throttles the
     * debug log.
     */
    private long failTimes = 0;

    public AsyncAckMessageService(IMQAckHandler ackHandler, int asyncAckQueueCapacity) {
        this.ackHandler = ackHandler;
        // The capacity limits how many acks can wait; once the queue is full, offer blocks.
        this.ackMessageQueue = new LinkedBlockingQueue<String>(asyncAckQueueCapacity);
    }

    public void shutdown() {
        super.shutdown(true);
        // Reports how many queued acks were still unsent when the service stopped.
        logger.info("Shutdown service [{}] unprocessedAckMessageCount[{}]", getServiceName(), ackMessageQueue.size());
    }

    /**
     * 消息应答成功，放入队列，异步应答；如果超出队列容量最多阻塞5秒钟
     */
    public void asyncAckMessageSuccess(String msgId) {
        // A null or empty id is ignored without any log.
        if (msgId != null && !msgId.isEmpty()) {
            try {
                // Waits up to MQCONSUMER_ACK_MESSAGE_TIMEOUT (5000 ms) for space; if the queue is
                // still full, the ack is lost and only an error is logged.
                if (!this.ackMessageQueue.offer(msgId, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT,
                        TimeUnit.MILLISECONDS)) {
                    logger.error("fail to insert msgId[{}] to asyncAckMessageQueue, current size is [{}]", msgId, this.ackMessageQueue.size());
                }
            } catch (InterruptedException e) {
                // On interruption the ack is dropped and only logged.
                logger.error("async ack message [" + msgId + "] InterruptedException.");
            }
        }
    }

    /**
     * 消息应答失败，放入队列，异步应答；如果超出队列容量最多阻塞5秒钟
     */
    public void asyncAckMessageRetry(String msgId, MessageDelayLevel msgDelayLevel) {
        if (msgId != null && !msgId.isEmpty()) {
            try {
                // Record format is "msgId%level". msgDelayLevel must not be null, and msgId must
                // not contain '%', because run() splits the record on that character.
                if (!this.ackMessageQueue.offer(msgId + "%" + msgDelayLevel.valueOf(), MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                    logger.error("fail to insert msgId[{}] to asyncAckMessageQueue, current size is [{}]", msgId, this.ackMessageQueue.size());
                }
            } catch (InterruptedException e) {
                logger.error("async ack message retry [" + msgId + "] InterruptedException.");
            }
        }


    }

    /**
     * 异步处理应答
     */
    @Override
    public void run() {
        logger.info(this.getServiceName() + " service started");

        // take() blocks while the queue is empty; the loop ends only when the stop flag is set.
        while (!this.isStoped()) {
            try {
                String record = this.ackMessageQueue.take();

                if (record != null) {
                    //消息应答成功
                    if (!record.contains("%")) {
                        try {
                            ackHandler.ackMessageSuccess(record);
                            failTimes = 0;
                        } catch (MQAckException e) {
                            if (e.needAsyncAck()) { // 消息应答失败，异步应答
                                // The debug line is written only when failTimes is a multiple of
                                // 100 (0, 100, 200...), so a long run of failures logs only now
                                // and then.
                                if (failTimes % 100 == 0 && logger.isDebugEnabled()) {
                                    logger.debug("async ack message success exception, code[{}], errorMsg[{}], msgToAsyncAckCount[{}]",
                                            e.getErrorCode(), e.getExpDesc(), this.ackMessageQueue.size());
                                }
                                failTimes++;
                                // Backoff: 5 * failTimes ms while failTimes is 1..19 (5, 10, ...
                                // 95 ms), then a fixed 100 ms. For example, a third failure in a
                                // row sleeps 15 ms.
                                Thread.sleep((failTimes < 20) && (failTimes > 0) ? 5 * failTimes : 100);
                                // Re-queues the record at the tail, so other pending acks go
                                // first. When the queue is full, this service thread itself can
                                // block for up to 5 s.
                                this.asyncAckMessageSuccess(record);
                            } else {  // 消息应答失败，不需要进行异步应答
                                logger.warn("ackMessageSuccess exception, will not add to asyncAckQueue, " +
                                        "msgID [{}] errorCode[{}] errorMsg[{}]", record, e.getErrorCode(), e.getExpDesc());
                            }
                        }
                    } else {
                        // items[0] is the message id; items[1] is the delay level's integer value
                        // written by asyncAckMessageRetry.
                        String[] items = record.split("%");
                        String msgId = items[0];
                        MessageDelayLevel delayLevel = MessageDelayLevel.valueOf(Integer.parseInt(items[1]));
                        //消息应答失败
                        try {
                            ackHandler.ackMessageRetry(msgId, delayLevel);
                            failTimes = 0;
                        } catch (MQAckException e) {
                            if (e.needAsyncAck()) { // 消息应答失败，异步应答
                                if (failTimes % 100 == 0 && logger.isDebugEnabled()) {
                                    logger.debug("async ack message retry exception, code[{}], errorMsg[{}], msgToAsyncAckCount[{}]",
                                            e.getErrorCode(), e.getExpDesc(), this.ackMessageQueue.size());
                                }
                                failTimes++;
                                Thread.sleep((failTimes < 20) && (failTimes > 0) ? 5 * failTimes : 100);
                                // Re-queues a new "msgId%level" record built from the parsed
                                // parts.
                                this.asyncAckMessageRetry(msgId, delayLevel);
                            } else {  // 消息应答失败，不需要进行异步应答
                                logger.warn("ackMessageRetry exception, will not add to asyncAckQueue, " +
                                        "msgID [{}] errorCode[{}] errorMsg[{}]", msgId, e.getErrorCode(), e.getExpDesc());
                            }
                        }
                    }
                }
            } catch (InterruptedException ignored) {
            } catch (Exception e) {
                // Any other exception, such as a record that cannot be parsed, loses that record;
                // the loop goes on with the next one.
                logger.error("Async Ack Message Service Run Method exception", e);
            }
        }

        logger.info(this.getServiceName() + " service end");
    }

    @Override
    public String getServiceName() {
        return this.getClass().getSimpleName();
    }
}
