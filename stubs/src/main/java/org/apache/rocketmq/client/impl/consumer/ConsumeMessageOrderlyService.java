/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerOrderly;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.slf4j.Logger;

/**
 * Calls a {@link MessageListenerOrderly} for one queue at a time, in queue order, with batches of
 * at most consumeMessageBatchMaxSize messages. SUCCESS commits the batch; SUSPEND_CURRENT_QUEUE_A_MOMENT
 * (also a null status or an exception) puts it back and offers the same messages again after the
 * context's suspend time (default 1 s), before anything later in the queue.
 */
public class ConsumeMessageOrderlyService extends AbstractConsumeMessageService {
    private static final Logger log = ClientLogger.getLog();
    private static final long SUSPEND_MILLIS = 1000;
    private final MessageListenerOrderly messageListener;
    private final MessageQueueLock messageQueueLock = new MessageQueueLock();
    /** Until when a suspended queue waits. */
    private final ConcurrentMap<MessageQueue, Long> suspendedUntil = new ConcurrentHashMap<MessageQueue, Long>();

    public ConsumeMessageOrderlyService(DefaultMQPushConsumerImpl defaultMQPushConsumerImpl,
            MessageListenerOrderly messageListener) {
        super(defaultMQPushConsumerImpl);
        this.messageListener = messageListener;
    }

    @Override
    public void submitConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, MessageQueue messageQueue,
            boolean dispathToConsume) {
        consumeExecutor.execute(() -> consume(processQueue, messageQueue));
    }

    private void consume(ProcessQueue pq, MessageQueue mq) {
        // No broker-side queue lock is checked before consuming. In clustering mode, the RocketMQ
        // client consumes only while the process queue holds an unexpired lock, and otherwise
        // tries to lock it again later.
        synchronized (messageQueueLock.fetchLockObject(mq)) {
            Long until = suspendedUntil.get(mq);
            if (until != null && until > System.currentTimeMillis()) {
                return;
            }
            int batch = Math.max(1, defaultMQPushConsumer.getConsumeMessageBatchMaxSize());
            while (!pq.isDropped()) {
                List<MessageExt> msgs = pq.takeMessags(batch);
                if (msgs.isEmpty()) {
                    return;
                }
                ConsumeOrderlyContext context = new ConsumeOrderlyContext(mq);
                ConsumeMessageContext hookContext = executeHookBefore(msgs, mq);
                ConsumeOrderlyStatus status = null;
                try {
                    status = messageListener.consumeMessage(Collections.unmodifiableList(msgs), context);
                } catch (Throwable e) {
                    log.warn("consumeMessage exception, group {}, msgs {}", defaultMQPushConsumer.getConsumerGroup(), msgs, e);
                }
                if (status == null) {
                    status = ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
                }
                if (hookContext != null) {
                    hookContext.setStatus(status.toString());
                    hookContext.setSuccess(status == ConsumeOrderlyStatus.SUCCESS);
                    defaultMQPushConsumerImpl.executeHookAfter(hookContext);
                }
                // The context's autoCommit flag is ignored here. In the RocketMQ client, with
                // autoCommit off, SUCCESS leaves the batch uncommitted.
                if (status == ConsumeOrderlyStatus.SUCCESS) {
                    long offset = pq.commit();
                    if (offset >= 0 && !pq.isDropped()) {
                        defaultMQPushConsumerImpl.updateConsumeOffset(mq, offset);
                    }
                } else {
                    pq.makeMessageToConsumeAgain(msgs);
                    long wait = context.getSuspendCurrentQueueTimeMillis() > 0
                            ? context.getSuspendCurrentQueueTimeMillis() : SUSPEND_MILLIS;
                    suspendedUntil.put(mq, System.currentTimeMillis() + wait);
                    scheduledExecutorService.schedule(() -> {
                        suspendedUntil.remove(mq);
                        submitConsumeRequest(msgs, pq, mq, true);
                    }, wait, TimeUnit.MILLISECONDS);
                    return;
                }
            }
        }
    }
}
