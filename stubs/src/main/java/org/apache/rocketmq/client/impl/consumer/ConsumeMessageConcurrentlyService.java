/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import io.netty.util.Timeout;
import io.netty.util.Timer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyContext;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.ext.api.bean.MQMessageTimeoutStrategy;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.slf4j.Logger;

/**
 * Calls a {@link MessageListenerConcurrently} on consumeThreadMin..consumeThreadMax threads with
 * batches of at most consumeMessageBatchMaxSize messages. CONSUME_SUCCESS commits them;
 * RECONSUME_LATER (also a null status or an exception) sends them back to the retry topic with the
 * context's delay level, and a message that could not be sent back is consumed again here 5 s
 * later. With the fork's timer and consumeTimeoutInSec above 0, a call that runs longer is handled
 * by the timeout strategy: ALARM logs, ALARM_AND_RETRY sends back, ALARM_AND_SKIP commits; the
 * listener's late answer is then ignored.
 */
public class ConsumeMessageConcurrentlyService extends AbstractConsumeMessageService {
    private static final Logger log = ClientLogger.getLog();
    private final MessageListenerConcurrently messageListener;

    public ConsumeMessageConcurrentlyService(DefaultMQPushConsumerImpl defaultMQPushConsumerImpl,
            MessageListenerConcurrently messageListener) {
        super(defaultMQPushConsumerImpl);
        this.messageListener = messageListener;
    }

    @Override
    public void submitConsumeRequest(List<MessageExt> msgs, ProcessQueue processQueue, MessageQueue messageQueue,
            boolean dispathToConsume) {
        int batch = Math.max(1, defaultMQPushConsumer.getConsumeMessageBatchMaxSize());
        for (int from = 0; from < msgs.size(); from += batch) {
            List<MessageExt> part = new ArrayList<MessageExt>(msgs.subList(from, Math.min(from + batch, msgs.size())));
            consumeExecutor.execute(() -> consume(part, processQueue, messageQueue));
        }
    }

    private void consume(List<MessageExt> msgs, ProcessQueue pq, MessageQueue mq) {
        if (pq.isDropped()) {
            return;
        }
        ConsumeConcurrentlyContext context = new ConsumeConcurrentlyContext(mq);
        ConsumeMessageContext hookContext = executeHookBefore(msgs, mq);
        AtomicBoolean done = new AtomicBoolean(false);
        Timeout timeout = scheduleTimeout(msgs, pq, context, done);
        ConsumeConcurrentlyStatus status = null;
        try {
            status = messageListener.consumeMessage(Collections.unmodifiableList(msgs), context);
        } catch (Throwable e) {
            log.warn("consumeMessage exception, group {}, msgs {}", defaultMQPushConsumer.getConsumerGroup(), msgs, e);
        }
        if (timeout != null) {
            timeout.cancel();
        }
        if (status == null) {
            status = ConsumeConcurrentlyStatus.RECONSUME_LATER;
        }
        if (hookContext != null) {
            hookContext.setStatus(status.toString());
            hookContext.setSuccess(status == ConsumeConcurrentlyStatus.CONSUME_SUCCESS);
            defaultMQPushConsumerImpl.executeHookAfter(hookContext);
        }
        if (done.compareAndSet(false, true)) {
            processConsumeResult(status, context, msgs, pq);
        }
    }

    private Timeout scheduleTimeout(final List<MessageExt> msgs, final ProcessQueue pq,
            final ConsumeConcurrentlyContext context, final AtomicBoolean done) {
        Timer timer = defaultMQPushConsumer.getTimer();
        final long seconds = defaultMQPushConsumer.getConsumeTimeoutInSec();
        if (timer == null || seconds <= 0) {
            return null;
        }
        return timer.newTimeout(t -> {
            MQMessageTimeoutStrategy strategy = defaultMQPushConsumer.getTimeoutStrategy();
            log.error("consume message timeout [{}s], strategy {}, msgs {}", seconds, strategy, msgs);
            if (strategy != MQMessageTimeoutStrategy.ALARM && done.compareAndSet(false, true)) {
                processConsumeResult(strategy == MQMessageTimeoutStrategy.ALARM_AND_SKIP
                        ? ConsumeConcurrentlyStatus.CONSUME_SUCCESS : ConsumeConcurrentlyStatus.RECONSUME_LATER,
                        context, msgs, pq);
            }
        }, seconds, TimeUnit.SECONDS);
    }

    private void processConsumeResult(ConsumeConcurrentlyStatus status, ConsumeConcurrentlyContext context,
            List<MessageExt> msgs, ProcessQueue pq) {
        if (pq.isDropped()) {
            return;
        }
        List<MessageExt> done = new ArrayList<MessageExt>(msgs);
        // The status here covers the whole batch, because the context's ackIndex is never read. In
        // the RocketMQ client, ackIndex marks how many leading messages count as consumed, and
        // only the rest are sent back.
        if (status == ConsumeConcurrentlyStatus.RECONSUME_LATER) {
            if (defaultMQPushConsumer.getMessageModel() == MessageModel.BROADCASTING) {
                log.warn("BROADCASTING, the message consume failed, drop it, {}", msgs);
            } else {
                final List<MessageExt> failed = new ArrayList<MessageExt>();
                for (MessageExt msg : msgs) {
                    if (!defaultMQPushConsumerImpl.sendMessageBack(msg, context.getDelayLevelWhenNextConsume())) {
                        failed.add(msg);
                    }
                }
                done.removeAll(failed);
                // Messages that could not be sent back are resubmitted without raising their
                // reconsume times. The RocketMQ client adds one to each before consuming it again
                // locally.
                if (!failed.isEmpty()) {
                    scheduledExecutorService.schedule(() -> submitConsumeRequest(failed, pq, context.getMessageQueue(), true),
                            5, TimeUnit.SECONDS);
                }
            }
        }
        long offset = pq.removeMessage(done);
        if (offset >= 0) {
            defaultMQPushConsumerImpl.updateConsumeOffset(context.getMessageQueue(), offset);
        }
    }
}
