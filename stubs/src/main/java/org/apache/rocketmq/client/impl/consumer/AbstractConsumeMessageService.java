/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;

/**
 * What both consume services of the push consumer share: consumeThreadMin..consumeThreadMax
 * consume threads and one thread for delayed work.
 */
public abstract class AbstractConsumeMessageService implements ConsumeMessageService {
    protected final DefaultMQPushConsumerImpl defaultMQPushConsumerImpl;
    protected final DefaultMQPushConsumer defaultMQPushConsumer;
    protected final ThreadPoolExecutor consumeExecutor;
    protected final ScheduledExecutorService scheduledExecutorService;

    protected AbstractConsumeMessageService(DefaultMQPushConsumerImpl defaultMQPushConsumerImpl) {
        this.defaultMQPushConsumerImpl = defaultMQPushConsumerImpl;
        this.defaultMQPushConsumer = defaultMQPushConsumerImpl.getDefaultMQPushConsumer();
        this.consumeExecutor = new ThreadPoolExecutor(defaultMQPushConsumer.getConsumeThreadMin(),
                Math.max(defaultMQPushConsumer.getConsumeThreadMin(), defaultMQPushConsumer.getConsumeThreadMax()),
                60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                daemonThreads("ConsumeMessageThread_"));
        this.scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(daemonThreads("ConsumeMessageScheduledThread_"));
    }

    private static ThreadFactory daemonThreads(final String prefix) {
        final AtomicInteger index = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + index.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }

    /**
     * Runs the registered hooks before a batch; the context for the after-hooks, or null without hooks.
     */
    protected ConsumeMessageContext executeHookBefore(List<MessageExt> msgs, MessageQueue mq) {
        if (!defaultMQPushConsumerImpl.hasHook()) {
            return null;
        }
        ConsumeMessageContext hookContext = new ConsumeMessageContext();
        hookContext.setConsumerGroup(defaultMQPushConsumer.getConsumerGroup());
        hookContext.setMq(mq);
        hookContext.setMsgList(msgs);
        defaultMQPushConsumerImpl.executeHookBefore(hookContext);
        return hookContext;
    }

    /**
     * start does nothing in this stub, unlike the RocketMQ client. There the concurrent service
     * schedules periodic cleanup of expired messages, and the orderly service, in clustering mode,
     * periodically locks its queues on the broker.
     */
    @Override
    public void start() {
    }

    @Override
    public void shutdown() {
        scheduledExecutorService.shutdown();
        consumeExecutor.shutdown();
    }

    @Override
    public void updateCorePoolSize(int corePoolSize) {
        consumeExecutor.setCorePoolSize(corePoolSize);
    }

    @Override
    public int getCorePoolSize() {
        return consumeExecutor.getCorePoolSize();
    }
}
