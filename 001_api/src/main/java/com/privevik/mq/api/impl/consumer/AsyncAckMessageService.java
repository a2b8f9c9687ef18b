/*
 * Buffers consumer acknowledgements in a bounded queue and hands them to an IMQAckHandler on its
 * own service thread. Callers use asyncAckMessageSuccess or asyncAckMessageRetry, which encode a
 * record as either a bare message id or "id%level". run takes records one at a time, decodes each
 * and calls the matching handler method. A failed ack whose exception reports needAsyncAck is put
 * back on the same queue after a growing sleep, so the queue is both input and retry buffer. Other
 * failures are logged and dropped.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.IMQAckHandler;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.impl.common.transaction.MQConstants;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.rocketmq.common.ServiceThread;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AsyncAckMessageService extends ServiceThread {
    public static final Logger logger = LoggerFactory.getLogger("CtgMQClient");

    private final IMQAckHandler ackHandler;

    private final LinkedBlockingQueue<String> ackMessageQueue;

    /**
     * Counts consecutive retriable failures across both record kinds and is reset to 0 by any
     * successful ack. It drives the backoff sleep and throttles the debug log to one line in every
     * 100 failures. Only the run loop touches it.
     */
    private long failTimes = 0;

    public AsyncAckMessageService(final IMQAckHandler ackHandler, final int asyncAckQueueCapacity) {
        this.ackHandler = ackHandler;
        // The capacity bounds how many acks may wait. LinkedBlockingQueue rejects a capacity of
        // zero or less with IllegalArgumentException.
        this.ackMessageQueue = new LinkedBlockingQueue<String>(asyncAckQueueCapacity);
    }

    public void shutdown() {
        // Passing true asks the RocketMQ ServiceThread base to interrupt the worker as it stops.
        // Records still queued are not delivered; they are only counted in the log line.
        super.shutdown(true);
        logger.info("Shutdown service [{}] unprocessedAckMessageCount[{}]", this.getServiceName(),
                this.ackMessageQueue.size());
    }

    public void asyncAckMessageSuccess(final String msgId) {
        // Null or empty ids are ignored without logging.
        if (msgId == null || msgId.isEmpty()) {
            return;
        }

        try {
            // Waits up to MQCONSUMER_ACK_MESSAGE_TIMEOUT (5000 ms) for space. If the queue stays
            // full, the ack is logged and lost.
            if (!this.ackMessageQueue.offer(msgId, MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT,
                    TimeUnit.MILLISECONDS)) {
                logger.error("fail to insert msgId[{}] to asyncAckMessageQueue, current size is [{}]", msgId,
                        this.ackMessageQueue.size());
            }
        } catch (InterruptedException e) {
            logger.error("async ack message [" + msgId + "] InterruptedException.");
        }
    }

    public void asyncAckMessageRetry(final String msgId, final MessageDelayLevel msgDelayLevel) {
        if (msgId == null || msgId.isEmpty()) {
            return;
        }

        try {
            // Encodes the retry as id + "%" + numeric level, for example "abc%3". The "%" is what
            // run uses to tell retry records from success records.
            if (!this.ackMessageQueue.offer(msgId + "%" + msgDelayLevel.valueOf(),
                    MQConstants.MQCONSUMER_ACK_MESSAGE_TIMEOUT, TimeUnit.MILLISECONDS)) {
                logger.error("fail to insert msgId[{}] to asyncAckMessageQueue, current size is [{}]", msgId,
                        this.ackMessageQueue.size());
            }
        } catch (InterruptedException e) {
            logger.error("async ack message retry [" + msgId + "] InterruptedException.");
        }
    }

    @Override
    public void run() {
        logger.info(this.getServiceName() + " service started");
        while (!this.isStopped()) {
            try {
                // take() blocks until a record arrives. An interrupt during shutdown lands in the
                // empty InterruptedException catch, and the loop then re-checks isStopped.
                String record = this.ackMessageQueue.take();
                if (record == null) {
                    continue;
                }

                if (!record.contains("%")) {
                    try {
                        this.ackHandler.ackMessageSuccess(record);
                        failTimes = 0;
                    } catch (MQAckException e) {
                        if (e.needAsyncAck()) {
                            // 连续失败时限制日志打印频率
                            if (failTimes % 100 == 0 && logger.isDebugEnabled()) {
                                logger.debug("async ack message success exception, code[{}], errorMsg[{}], msgToAsyncAckCount[{}]", e.getErrorCode(), e.getExpDesc(), ackMessageQueue.size());
                            }
                            failTimes += 1;
                            // The sleep grows by 5 ms per consecutive failure: the first sleeps 5
                            // ms, the third 15 ms and the nineteenth 95 ms. From the twentieth on,
                            // it stays at 100 ms.
                            Thread.sleep((failTimes < 20 && failTimes > 0) ? 5 * failTimes : 100);
                            // Puts the same id back at the tail, so other pending acks are tried
                            // first. This call can itself block for up to 5 s if the queue is
                            // full.
                            this.asyncAckMessageSuccess(record);
                        } else {
                            logger.warn("ackMessageSuccess exception, will not add to asyncAckQueue, msgID [{}] errorCode[{}] errorMsg[{}]", record, e.getErrorCode(), e.getExpDesc());
                        }
                    }
                } else {
                    String[] items = record.split("%");
                    String msgId = items[0];
                    // items[1] is the number written by asyncAckMessageRetry, turned back into a
                    // level through MessageDelayLevel.valueOf(int).
                    MessageDelayLevel delayLevel = MessageDelayLevel.valueOf(Integer.parseInt(items[1]));
                    try {
                        this.ackHandler.ackMessageRetry(msgId, delayLevel);
                        failTimes = 0;
                    } catch (MQAckException e) {
                        if (e.needAsyncAck()) {
                            if (failTimes % 100 == 0 && logger.isDebugEnabled()) {
                                logger.debug("async ack message retry exception, code[{}], errorMsg[{}], msgToAsyncAckCount[{}]", e.getErrorCode(), e.getExpDesc(), ackMessageQueue.size());
                            }
                            failTimes += 1;
                            Thread.sleep((failTimes < 20 && failTimes > 0) ? 5 * failTimes : 100);
                            this.asyncAckMessageRetry(msgId, delayLevel);
                        } else {
                            logger.warn("ackMessageRetry exception, will not add to asyncAckQueue, msgID [{}] errorCode[{}] errorMsg[{}]", msgId, e.getErrorCode(), e.getExpDesc());
                        }
                    }
                }
            } catch (InterruptedException e) {
            } catch (Exception e) {
                // Any other exception, such as a record whose level part does not parse, is logged
                // and the loop moves on.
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
