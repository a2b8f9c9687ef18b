/*
 * Tests the push consumer: listeners registered with listenTopic, listenTopics or listenQueue
 * receive batches together with an IMQAckHandler. The tests check delivery, order, retry, consume
 * timeouts, the pull threshold and RocketMQ consume hooks. Messages reach the test thread through
 * blocking queues filled by the listeners, and next waits for each one. Acks go through the static
 * ack helper, which a listener calls directly or the test thread calls later with a handler it
 * saved.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.CTGMQFactory;
import com.privevik.mq.api.IMQAckHandler;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.bean.MessageStatus;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.listener.ConsumeListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.apache.rocketmq.client.hook.ConsumeMessageContext;
import org.apache.rocketmq.client.hook.ConsumeMessageHook;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MQPushConsumerImplTest extends LightConsumerTestBase {
    static final String T2 = "light-topic-2";

    /**
     * The consumer joins clients before connect, so a consumer whose connect throws is still
     * recorded.
     */
    MQPushConsumerImpl consumer(boolean orderly, String... extra) throws MQException {
        MQPushConsumerImpl c = (MQPushConsumerImpl) CTGMQFactory.createBDBPushConsumer(props(orderly, extra));
        clients.add(c);
        c.connect();
        return c;
    }

    /** A listener that records every message and acks it as consumed, or for retry when told so. */
    static ConsumeListener recorder(BlockingQueue<MQResult> got, String retryTag) {
        return (msgs, handler) -> {
            for (MQResult r : msgs) {
                got.add(r);
                // A message is retried only on its first delivery with the matching tag. Its
                // redelivery, with reconsumeTimes 1, is acked as consumed. With a null retryTag
                // the equals test is false, so every message is acked.
                boolean retry = r.getMessage().getTag().equals(retryTag) && r.getMessage().getReconsumeTimes() == 0;
                ack(handler, r, !retry);
            }
        };
    }

    /**
     * Wraps the checked MQAckException in IllegalStateException so the listener lambdas can call
     * this helper. A retry here always uses the one-second delay.
     */
    static void ack(IMQAckHandler handler, MQResult r, boolean success) {
        try {
            if (success) {
                handler.ackMessageSuccess(r);
            } else {
                handler.ackMessageRetry(r, MessageDelayLevel.DELAY_ONE_SECOND);
            }
        } catch (MQAckException e) {
            throw new IllegalStateException(e);
        }
    }

    static MQResult next(BlockingQueue<MQResult> got) throws InterruptedException {
        // Waits up to 8 seconds, and fails the test with "no message delivered" instead of
        // returning null.
        MQResult r = got.poll(8, TimeUnit.SECONDS);
        assertNotNull("no message delivered", r);
        return r;
    }

    @Test
    public void connectLogsInAndMissingSettingsGive802AndCloseStopsAcks() throws Exception {
        for (String key : new String[] {"authId", "authPwd", "clusterName", "tenantID"}) {
            // Each of the four login settings must be present (802 if one is null) and the
            // password must be right (717).
            assertEquals(key, 802, code(() -> consumer(false, key, null)));
        }
        assertEquals(717, code(() -> consumer(false, "authPwd", "wrong")));
        MQPushConsumerImpl c = (MQPushConsumerImpl) CTGMQFactory.createBDBPushConsumer(props(false));
        clients.add(c);
        assertEquals(0, c.connect());
        c.close();
        // After close, an ack fails with 707 even though "id" names no message.
        assertEquals(707, code(() -> {
            c.ackMessageSuccess("id");
            return null;
        }));
    }

    @Test
    public void listenTopicDeliversEachMessageAndRetriesUntilAcked() throws Exception {
        MQPushConsumerImpl c = consumer(false);
        BlockingQueue<MQResult> got = new LinkedBlockingQueue<>();
        // A null filter is used, and recorder retries the message tagged "retry" once.
        c.listenTopic(T, null, recorder(got, "retry"));
        String ok = send(T, 0, "ok");
        String retry = send(T, 1, "retry");
        // The first two deliveries come from queues 0 and 1 in no fixed order, so only membership
        // is checked. The third delivery is the retry, sent again with reconsumeTimes 1 after its
        // one-second delay.
        List<String> first = Arrays.asList(next(got).getMessage().getMessageID(),
                next(got).getMessage().getMessageID());
        assertTrue(first.containsAll(Arrays.asList(ok, retry)));
        MQResult again = next(got);
        assertEquals(retry, again.getMessage().getMessageID());
        assertEquals(1, again.getMessage().getReconsumeTimes());
        // recorder acks the redelivery on the listener's side, so the test awaits its status. ok
        // was already acked on its first delivery.
        assertEquals(MessageStatus.CONSUMED, await(() -> status(c, retry), s -> s == MessageStatus.CONSUMED));
        assertEquals(MessageStatus.CONSUMED, status(c, ok));
        // After unListenTopic, a new message is not delivered within 500 ms and stays TO_CONSUME.
        c.unListenTopic(T);
        String after = send(T, 2, "ok");
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(MessageStatus.TO_CONSUME, status(c, after));
    }

    @Test
    public void listenQueueDeliversInOrderNextBatchAfterAck() throws Exception {
        // Orderly, with batches of at most 2: five messages on queue 1 arrive as batches of 2, 2
        // and 1.
        MQPushConsumerImpl c = consumer(true, "consumeMessageBatchMaxSize", "2");
        BlockingQueue<List<MQResult>> batches = new LinkedBlockingQueue<>();
        BlockingQueue<IMQAckHandler> handlers = new LinkedBlockingQueue<>();
        // The listener never acks. It hands each batch and its handler to the test thread, which
        // acks later.
        c.listenQueue(T, null, (msgs, handler) -> {
            batches.add(msgs);
            handlers.add(handler);
        });
        List<String> sent = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            sent.add(send(T, 1, "x"));
        }
        List<String> received = new ArrayList<>();
        for (int b = 0; b < 3; b++) {
            List<MQResult> batch = batches.poll(8, TimeUnit.SECONDS);
            assertNotNull(batch);
            // No further batch may arrive while the current batch is unacked.
            assertNull(batches.poll(300, TimeUnit.MILLISECONDS));
            received.addAll(ids(batch));
            IMQAckHandler handler = handlers.take();
            for (MQResult r : batch) {
                ack(handler, r, true);
            }
        }
        // The IDs from the three batches, joined, must match the send order exactly.
        assertEquals(sent, received);
        // After unListenQueue, a new message on the queue is not delivered.
        c.unListenQueue(T);
        send(T, 1, "x");
        assertNull(batches.poll(500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void unackedMessageIsRetriedAfterConsumeTimeout() throws Exception {
        // Consume timeout of 1 with ALARM_AND_RETRY. The first delivery sleeps 5 seconds without
        // acking. The timeout must interrupt that sleep and deliver the message again with
        // reconsumeTimes 1, and that delivery is acked at once.
        MQPushConsumerImpl c = consumer(false, "ctg.mq.consumeTimeoutInSec", "1",
                "ctg.mq.timeoutStrategy", "ALARM_AND_RETRY");
        BlockingQueue<MQResult> got = new LinkedBlockingQueue<>();
        AtomicBoolean interrupted = new AtomicBoolean();
        c.listenTopic(T, null, (msgs, handler) -> {
            got.addAll(msgs);
            if (msgs.get(0).getMessage().getReconsumeTimes() > 0) {
                ack(handler, msgs.get(0), true);
                return;
            }
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                interrupted.set(true);
            }
        });
        String id = send(T, 0, "x");
        assertEquals(id, next(got).getMessage().getMessageID());
        MQResult again = next(got);
        assertEquals(id, again.getMessage().getMessageID());
        assertEquals(1, again.getMessage().getReconsumeTimes());
        assertTrue(interrupted.get());
    }

    @Test
    public void orderedTimeoutSkipAcksAsConsumedAndTheQueueGoesOn() throws Exception {
        // Orderly with ALARM_AND_SKIP. The listener never acks and sleeps 1600 ms on "slow", past
        // the timeout. It fails if it is interrupted.
        MQPushConsumerImpl c = consumer(true, "ctg.mq.consumeTimeoutInSec", "1",
                "ctg.mq.timeoutStrategy", "ALARM_AND_SKIP");
        BlockingQueue<MQResult> got = new LinkedBlockingQueue<>();
        c.listenQueue(T, null, (msgs, handler) -> {
            got.addAll(msgs);
            try {
                Thread.sleep(msgs.get(0).getMessage().getTag().equals("slow") ? 1600 : 0);
            } catch (InterruptedException e) {
                throw new IllegalStateException("the ordered timer must not interrupt", e);
            }
        });
        // Both messages go to queue 3. The skip alone must leave slow CONSUMED, after which fast
        // follows. Nothing more comes within 300 ms: slow is not redelivered, and fast is not
        // delivered again though it was never acked.
        String slow = send(T, 3, "slow");
        String fast = send(T, 3, "fast");
        assertEquals(slow, next(got).getMessage().getMessageID());
        assertEquals(MessageStatus.CONSUMED, await(() -> status(c, slow), s -> s == MessageStatus.CONSUMED));
        assertEquals(fast, next(got).getMessage().getMessageID());
        assertNull(got.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void listenersAreChosenByTopic() throws Exception {
        MQPushConsumerImpl c = consumer(false);
        BlockingQueue<MQResult> first = new LinkedBlockingQueue<>();
        BlockingQueue<MQResult> second = new LinkedBlockingQueue<>();
        // The first listener covers T and T2. The later listenTopic for T2 takes T2 over, so T2's
        // message reaches second only and first receives just a.
        c.listenTopics(Arrays.asList(T, T2), null, recorder(first, null));
        c.listenTopic(T2, null, recorder(second, null));
        String a = send(T, 0, "x");
        String b = send(T2, 0, "x");
        assertEquals(a, next(first).getMessage().getMessageID());
        assertEquals(b, next(second).getMessage().getMessageID());
        assertNull(first.poll(300, TimeUnit.MILLISECONDS));
    }

    @Test
    public void pullPausesAtThresholdUntilAck() throws Exception {
        // With pushThresholdForQueue at 1 and one message on queue 2 held unacked, the next
        // message on that queue is not delivered and stays TO_CONSUME. Acking the held message
        // releases it.
        MQPushConsumerImpl c = consumer(false, "pushThresholdForQueue", "1");
        BlockingQueue<MQResult> got = new LinkedBlockingQueue<>();
        BlockingQueue<IMQAckHandler> handlers = new LinkedBlockingQueue<>();
        c.listenTopic(T, null, (msgs, handler) -> {
            got.addAll(msgs);
            handlers.add(handler);
        });
        send(T, 2, "x");
        MQResult held = next(got);
        String waiting = send(T, 2, "x");
        assertNull(got.poll(500, TimeUnit.MILLISECONDS));
        assertEquals(MessageStatus.TO_CONSUME, status(c, waiting));
        ack(handlers.take(), held, true);
        assertEquals(waiting, next(got).getMessage().getMessageID());
    }

    @Test
    public void hooksRunBeforeConsumeAndAfterAck() throws Exception {
        MQPushConsumerImpl c = consumer(false);
        List<String> events = Collections.synchronizedList(new ArrayList<>());
        // Registers a RocketMQ ConsumeMessageHook on the underlying DefaultMQPushConsumerImpl.
        // Before consume it records the first message's ID and queue; after, it records the status
        // and the success flag.
        c.pushConsumer.getDefaultMQPushConsumerImpl().registerConsumeMessageHook(new ConsumeMessageHook() {
            public String hookName() {
                return "recorder";
            }

            public void consumeMessageBefore(ConsumeMessageContext ctx) {
                events.add("before " + ctx.getMsgList().get(0).getMsgId() + " " + ctx.getMq().getQueueId());
            }

            public void consumeMessageAfter(ConsumeMessageContext ctx) {
                events.add("after " + ctx.getMsgList().get(0).getMsgId() + " " + ctx.getStatus() + " "
                        + ctx.isSuccess());
            }
        });
        BlockingQueue<MQResult> got = new LinkedBlockingQueue<>();
        c.listenTopic(T, null, recorder(got, null));
        // Sent to queue 1, which the before event must report. recorder acks it as consumed, so
        // exactly one before event and one after event, with CONSUME_SUCCESS and true, are
        // expected.
        String id = send(T, 1, "x");
        next(got);
        await(() -> events.size(), n -> n == 2);
        assertEquals(Arrays.asList("before " + id + " 1", "after " + id + " CONSUME_SUCCESS true"), events);
    }
}
