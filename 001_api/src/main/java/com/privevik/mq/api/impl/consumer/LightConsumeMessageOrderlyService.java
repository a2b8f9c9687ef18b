/*
 * Runs a light push consumer's listener in queue order. A submission only schedules a
 * ConsumeRequest for the queue, and that request then drains the queue's ProcessQueue in batches
 * of at most consumeMessageBatchMaxSize. Two locks keep each queue to one thread at a time: the
 * queue's object from MessageQueueLock and the process queue's consume lock. Each batch runs with
 * per-message timeouts like the concurrent service and is committed on the process queue
 * afterwards. A single daemon scheduler submits a queue again after a delay.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.consumer.listener.MessageListenerOrderlyV2;
import com.privevik.mq.api.impl.consumer.listener.ConsumeOrderlyContextV2;

import io.netty.util.Timer;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;

import org.apache.rocketmq.client.ext.api.impl.ProcessResultContext;
import org.apache.rocketmq.client.impl.consumer.ConsumeMessageService;
import org.apache.rocketmq.client.impl.consumer.MessageQueueLock;
import org.apache.rocketmq.client.impl.consumer.ProcessQueue;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.slf4j.Logger;

/**
 * 轻量级push消费者的顺序消费服务：同一队列的消息在一个线程上按顺序交给监听器，每批最多consumeMessageBatchMaxSize条。
 * The broker hands a queue's next batch only after the previous one is acked.
 */
public class LightConsumeMessageOrderlyService implements ConsumeMessageService {

    private static final Logger log = ClientLogger.getLog();

    private final LightMQPushConsumer defaultMQPushConsumer;

    private final MessageListenerOrderlyV2 messageListener;

    private final ThreadPoolExecutor consumeExecutor;

    private final ScheduledExecutorService scheduledExecutorService;

    /**
     * Gives one lock object per MessageQueue to every ConsumeRequest, so two requests never drain
     * the same queue at once.
     */
    private final MessageQueueLock messageQueueLock = new MessageQueueLock();

    public LightConsumeMessageOrderlyService(LightMQPushConsumerImpl defaultMQPushConsumerImpl,
            MessageListenerOrderlyV2 messageListener) {
        this.defaultMQPushConsumer = defaultMQPushConsumerImpl.getDefaultMQPushConsumer();
        this.messageListener = messageListener;
        // Reuses the concurrent service's pool factory, so the threads are daemons and
        // consumeThreadMin sets how many run.
        this.consumeExecutor = LightConsumeMessageConcurrentlyService.newConsumeExecutor(defaultMQPushConsumer,
                "LightConsumeMessageOrderlyThread_");
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "LightConsumeMessageOrderlyScheduled");
            t.setDaemon(true);
            return t;
        });
    }

    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
        // The scheduler is closed first. With ScheduledThreadPoolExecutor defaults, tasks already
        // delayed may still run after this; the closed pool then rejects their submission, and it
        // is logged.
        scheduledExecutorService.shutdown();
        consumeExecutor.shutdown();
    }

    @Override
    public void updateCorePoolSize(int corePoolSize) {
        if (corePoolSize > 0 && corePoolSize <= consumeExecutor.getMaximumPoolSize()) {
            consumeExecutor.setCorePoolSize(corePoolSize);
        }
    }

    @Override
    public int getCorePoolSize() {
        return consumeExecutor.getCorePoolSize();
    }

    @Override
    public void submitConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, MessageQueue messageQueue,
            boolean dispathToConsume) {
        // The messages passed in are not read here: pullMessage has already put them into the
        // process queue, which the request drains. Without dispathToConsume nothing is scheduled,
        // and those messages wait for the next request on that queue.
        if (dispathToConsume) {
            try {
                consumeExecutor.execute(new ConsumeRequest(processQueue, messageQueue));
            } catch (RejectedExecutionException e) {
                log.warn("consume request rejected, the service is shut down: {}", messageQueue);
            }
        }
    }

    /**
     * Consumes the queue again after a pause, e.g. once a stuck listener's locks were reset.
     */
    public void tryLockLaterAndReconsume(MessageQueue mq, ProcessQueue processQueue, long delayMills) {
        try {
            // Passing null messages works because submitConsumeRequest never reads them in this
            // service.
            scheduledExecutorService.schedule(() -> submitConsumeRequest(null, processQueue, mq, true), delayMills,
                    TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            log.warn("reconsume rejected, the service is shut down: {}", mq);
        }
    }

    public MessageQueueLock getMessageQueueLock() {
        return messageQueueLock;
    }

    public LightMQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }

    class ConsumeRequest implements Runnable {
        private final ProcessQueue processQueue;
        private final MessageQueue messageQueue;

        ConsumeRequest(ProcessQueue processQueue, MessageQueue messageQueue) {
            this.processQueue = processQueue;
            this.messageQueue = messageQueue;
        }

        public ProcessQueue getProcessQueue() {
            return processQueue;
        }

        public MessageQueue getMessageQueue() {
            return messageQueue;
        }

        /**
         * Takes the queue's cached messages batch by batch, in order, under the queue's lock object
         * and consume lock.
         */
        @Override
        public void run() {
            // Requests for different queues run in parallel. A second request for the same queue
            // waits here and, once inside, finds only what is still cached.
            synchronized (messageQueueLock.fetchLockObject(messageQueue)) {
                Lock consumeLock = processQueue.getLockConsume();
                consumeLock.lock();
                try {
                    List<MessageExt> msgs;
                    // The batch size is read again on each pass, so a new
                    // consumeMessageBatchMaxSize applies from the next batch, and values below 1
                    // count as 1. The loop stops when the queue is dropped or no cached message is
                    // left.
                    while (!processQueue.isDropped() && !(msgs = processQueue.takeMessags(
                            Math.max(1, defaultMQPushConsumer.getConsumeMessageBatchMaxSize()))).isEmpty()) {
                        consume(msgs);
                    }
                } finally {
                    consumeLock.unlock();
                }
            }
        }

        private void consume(List<MessageExt> msgs) {
            ConsumeOrderlyContextV2 context = new ConsumeOrderlyContextV2(messageQueue);
            Timer timer = defaultMQPushConsumer.getTimer();
            long consumeTimeoutInSec = defaultMQPushConsumer.getConsumeTimeoutInSec();
            if (consumeTimeoutInSec > 0 && timer != null) {
                for (MessageExt msg : msgs) {
                    context.addToTimer(msg.getMsgId(), timer.newTimeout(new LightConsumeMessageOrderlyTimerTask(
                            LightConsumeMessageOrderlyService.this, msg, context, this, Thread.currentThread(),
                            new ProcessResultContext()), consumeTimeoutInSec, TimeUnit.SECONDS));
                }
            }
            try {
                // Unlike the concurrent service, this runs inside both locks, so a slow listener
                // holds up every later batch of the queue.
                messageListener.consumeMessageV2(msgs, context);
            } catch (Throwable e) {
                log.warn("consumeMessageV2 exception, group {} mq {}", defaultMQPushConsumer.getConsumerGroup(),
                        messageQueue, e);
            } finally {
                context.cancelAllTimeout();
                // Sits in the finally block, so the batch is committed whether the listener
                // returned or threw.
                processQueue.commit();
            }
        }
    }
}
