/*
 * Runs a light push consumer's listener on many threads at once. Each pulled list is cut into
 * batches of at most consumeMessageBatchMaxSize, and each batch becomes a ConsumeRequest on a
 * daemon thread pool. A request skips its batch if the process queue was dropped, arms a timer
 * task per message when a timeout and a timer are set, gives the batch to the V2 listener, and
 * then cancels the pending timeouts and clears the interrupt flag. Nothing here acks the messages
 * or releases them from the caches.
 */
package com.privevik.mq.api.impl.consumer;

import com.privevik.mq.api.consumer.listener.MessageListenerConcurrentlyV2;
import com.privevik.mq.api.impl.consumer.listener.ConsumeConcurrentlyContextV2;

import io.netty.util.Timer;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.rocketmq.client.ext.api.impl.ProcessResultContext;
import org.apache.rocketmq.client.impl.consumer.ConsumeMessageService;
import org.apache.rocketmq.client.impl.consumer.ProcessQueue;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.slf4j.Logger;

/**
 * 轻量级push消费者的并发消费服务：消息按consumeMessageBatchMaxSize分批交给监听器，由监听器逐条确认。
 * With a consume timeout each message of a batch gets a timer task while the listener runs.
 */
public class LightConsumeMessageConcurrentlyService implements ConsumeMessageService {

    private static final Logger log = ClientLogger.getLog();

    private final LightMQPushConsumer defaultMQPushConsumer;

    private final MessageListenerConcurrentlyV2 messageListener;

    private final ThreadPoolExecutor consumeExecutor;

    public LightConsumeMessageConcurrentlyService(LightMQPushConsumerImpl defaultMQPushConsumerImpl,
            MessageListenerConcurrentlyV2 messageListener) {
        this.defaultMQPushConsumer = defaultMQPushConsumerImpl.getDefaultMQPushConsumer();
        this.messageListener = messageListener;
        this.consumeExecutor = newConsumeExecutor(defaultMQPushConsumer, "LightConsumeMessageThread_");
    }

    /**
     * Shared with the orderly service. The maximum is raised to at least the minimum, because
     * ThreadPoolExecutor throws when the core size is above the maximum. With the unbounded queue,
     * the pool does not grow past its core size, so consumeThreadMin is the number of threads in
     * use; with min 20 and max 64 that is 20. Threads are daemons named by the prefix plus a
     * counter starting at 1.
     */
    static ThreadPoolExecutor newConsumeExecutor(LightMQPushConsumer consumer, String prefix) {
        AtomicInteger index = new AtomicInteger();
        return new ThreadPoolExecutor(consumer.getConsumeThreadMin(),
                Math.max(consumer.getConsumeThreadMin(), consumer.getConsumeThreadMax()), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), r -> {
                    Thread t = new Thread(r, prefix + index.incrementAndGet());
                    t.setDaemon(true);
                    return t;
                });
    }

    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
        // Queued requests still run. Submissions after this are rejected, and submitConsumeRequest
        // logs them.
        consumeExecutor.shutdown();
    }

    @Override
    public void updateCorePoolSize(int corePoolSize) {
        // A size below 1 or above the pool's maximum is ignored without notice.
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
        // A batch size of 0 or less is treated as 1, which also keeps the loop advancing. For
        // example, 70 messages with a batch size of 32 give the sublists 0-32, 32-64 and 64-70.
        int batchSize = Math.max(1, defaultMQPushConsumer.getConsumeMessageBatchMaxSize());
        for (int from = 0; from < msgs.size(); from += batchSize) {
            try {
                // Each request gets a subList view of msgs. By the List contract, a structural
                // change to msgs while requests run leaves those views undefined.
                consumeExecutor.execute(new ConsumeRequest(msgs.subList(from, Math.min(from + batchSize, msgs.size())),
                        processQueue, messageQueue));
            } catch (RejectedExecutionException e) {
                log.warn("consume request rejected, the service is shut down: {}", messageQueue);
            }
        }
    }

    public LightMQPushConsumer getDefaultMQPushConsumer() {
        return defaultMQPushConsumer;
    }

    class ConsumeRequest implements Runnable {
        private final List<MessageExt> msgs;
        private final ProcessQueue processQueue;
        private final MessageQueue messageQueue;

        ConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, MessageQueue messageQueue) {
            this.msgs = msgs;
            this.processQueue = processQueue;
            this.messageQueue = messageQueue;
        }

        public ProcessQueue getProcessQueue() {
            return processQueue;
        }

        public MessageQueue getMessageQueue() {
            return messageQueue;
        }

        @Override
        public void run() {
            // A queue that rebalance or unsubscribe dropped is skipped, and its batch never
            // reaches the listener.
            if (processQueue.isDropped()) {
                return;
            }
            ConsumeConcurrentlyContextV2 context = new ConsumeConcurrentlyContextV2(messageQueue);
            Timer timer = defaultMQPushConsumer.getTimer();
            long consumeTimeoutInSec = defaultMQPushConsumer.getConsumeTimeoutInSec();
            // Timeouts are armed only when the timeout is positive and the consumer has a shared
            // timer. Each task is keyed by message id and gets this consuming thread, the batch's
            // context and this request.
            if (consumeTimeoutInSec > 0 && timer != null) {
                for (MessageExt msg : msgs) {
                    context.addToTimer(msg.getMsgId(), timer.newTimeout(new LightConsumeMessageConcurrentlyTimerTask(
                            LightConsumeMessageConcurrentlyService.this, msg, context, this, Thread.currentThread(),
                            new ProcessResultContext()), consumeTimeoutInSec, TimeUnit.SECONDS));
                }
            }
            try {
                messageListener.consumeMessageV2(msgs, context);
            } catch (Throwable e) {
                log.warn("consumeMessageV2 exception, group {} mq {}", defaultMQPushConsumer.getConsumerGroup(),
                        messageQueue, e);
            } finally {
                // Cancels every timeout still pending, so a batch that finished in time triggers
                // no timer action.
                context.cancelAllTimeout();
                // a timer task that fired interrupts this thread; the flag must not reach the next request
                Thread.interrupted();
            }
        }
    }
}
