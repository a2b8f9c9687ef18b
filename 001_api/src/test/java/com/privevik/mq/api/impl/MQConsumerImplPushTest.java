/*
 * Exercises the push side of MQConsumerImpl: listeners are registered per topic or per queue,
 * messages are sent to the test server, and the test waits until the listener threads have
 * recorded what they received. The shared synchronized list got collects results from those
 * threads, and each test polls it through waitUntil or checks it after a short sleep. Besides
 * end-to-end delivery, the tests cover how listener statuses become RocketMQ statuses, what
 * happens to retried messages, how the commit offset behaves when messages finish out of order,
 * authentication failures, tracing, and the thread, threshold and batch settings.
 */
package com.privevik.mq.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.listener.ConsumerQueueListener;
import com.privevik.mq.api.listener.ConsumerQueueStatus;
import com.privevik.mq.api.listener.ConsumerTopicListener;
import com.privevik.mq.api.listener.ConsumerTopicStatus;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.ConsumeOrderlyStatus;
import org.apache.rocketmq.client.ext.trace.dispatch.impl.AsyncArrayDispatcher;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;
import org.junit.Test;

public class MQConsumerImplPushTest extends ConsumerTestBase {
    /**
     * Written by consumer threads and read by the test thread, hence the synchronized wrapper.
     */
    private final List<String> got = Collections.synchronizedList(new ArrayList<String>());

    @Test
    public void listenTopicDeliversMatchingTagsAndRetriesLater() throws Exception {
        MQConsumerImpl c = consumer("g");
        AtomicBoolean failedOnce = new AtomicBoolean();
        c.listenTopic("T", "A", msgs -> {
            for (MQResult r : msgs) {
                got.add(new String(r.getMessage().getBody()) + "/" + r.getMessage().getReconsumeTimes());
            }
            // The first call returns RECONSUME_LATER and every later call succeeds, so x arrives
            // twice, as "x/0" and then "x/1"; y carries tag B and is never delivered.
            return failedOnce.getAndSet(true) ? ConsumerTopicStatus.CONSUME_SUCCESS : ConsumerTopicStatus.RECONSUME_LATER;
        });
        send("T", 0, "A", "x");
        send("T", 1, "B", "y");
        waitUntil(() -> got.size() == 2);
        assertEquals(Arrays.asList("x/0", "x/1"), got);
        // After unListenTopic, a new message z must not reach the listener within the 300 ms wait.
        c.unListenTopic("T");
        send("T", 0, "A", "z");
        Thread.sleep(300);
        assertEquals(2, got.size());
    }

    @Test
    public void listenQueueDeliversInOrderAndOffersSuspendedMessagesAgain() throws Exception {
        send("Q", 0, "A", "1", "2", "3");
        MQConsumerImpl c = consumer("g", "consumeMessageBatchMaxSize", "2", "consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET");
        AtomicBoolean suspendedOnce = new AtomicBoolean();
        c.listenQueue("Q", "*", msgs -> {
            got.add(bodies(msgs).toString());
            // The first batch, [1, 2], suspends the queue and is offered again whole before [3],
            // which shows that the order and the batch size of 2 both hold.
            return suspendedOnce.getAndSet(true) ? ConsumerQueueStatus.SUCCESS
                    : ConsumerQueueStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT;
        });
        waitUntil(() -> got.size() == 3);
        assertEquals(Arrays.asList("[1, 2]", "[1, 2]", "[3]"), got);
        c.unListenQueue("Q");
        send("Q", 0, "A", "4");
        Thread.sleep(300);
        assertEquals(3, got.size());
    }

    @Test
    public void committedOffsetHoldsWhenTheFirstMessageFinishesLast() throws Exception {
        MQConsumerImpl c = consumer("g");
        // Message "0" blocks until the five others have counted down, so it finishes last; the
        // committed offset can only pass all six once "0" is done.
        CountDownLatch later = new CountDownLatch(5);
        c.listenTopic("T", "*", msgs -> {
            // Uses only the first body of each call; got reaches 6 entries only if each message
            // arrives in a call of its own.
            String body = bodies(msgs).get(0);
            try {
                if (body.equals("0")) {
                    later.await(5, TimeUnit.SECONDS);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            got.add(body);
            later.countDown();
            return ConsumerTopicStatus.CONSUME_SUCCESS;
        });
        send("T", 0, "A", "0", "1", "2", "3", "4", "5");
        waitUntil(() -> got.size() == 6);
        assertEquals("0", got.get(5));
        // The pause lets the offset reached after "0" be committed before close; the new client of
        // group g must then see only "new" and none of the six again.
        Thread.sleep(300);
        c.close();
        consumers.remove(c);
        got.clear();
        consumer("g").listenTopic("T", "*", msgs -> {
            got.addAll(bodies(msgs));
            return ConsumerTopicStatus.CONSUME_SUCCESS;
        });
        send("T", 0, "A", "new");
        waitUntil(() -> got.contains("new"));
        assertEquals(Arrays.asList("new"), got);
    }

    @Test
    public void deprecatedListenCallsSubscribeEverything() throws Exception {
        ConsumerTopicListener topics = msgs -> {
            got.addAll(bodies(msgs));
            return ConsumerTopicStatus.CONSUME_SUCCESS;
        };
        MQConsumerImpl t = consumer("g1");
        // The tagless overloads subscribe with no tag filter, so messages tagged A, B and C all
        // arrive, and the queue listener keeps "c" before "d".
        t.listenTopic("T1", topics);
        t.listenTopics(Arrays.asList("T2"), topics);
        MQConsumerImpl q = consumer("g2");
        // The cast picks the ConsumerQueueListener overload for the lambda.
        q.listenQueue("Q1", (ConsumerQueueListener) msgs -> {
            got.addAll(bodies(msgs));
            return ConsumerQueueStatus.SUCCESS;
        });
        send("T1", 0, "A", "a");
        send("T2", 1, "B", "b");
        send("Q1", 2, "C", "c", "d");
        waitUntil(() -> got.size() == 4);
        assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c", "d")), new HashSet<String>(got));
        assertTrue(got.indexOf("c") < got.indexOf("d"));
    }

    @Test
    public void wrongOrMissingPasswordRefusesTheListen() throws Exception {
        MQConsumerImpl c = consumer("g", "authPwd", "wrong");
        // A wrong password makes listenTopic fail with 717, and a null password makes listenQueue
        // fail with 802.
        assertEquals(717, code(() -> {
            c.listenTopic("T", "*", msgs -> ConsumerTopicStatus.CONSUME_SUCCESS);
            return null;
        }));
        MQConsumerImpl none = consumer("g", "authPwd", null);
        assertEquals(802, code(() -> {
            none.listenQueue("Q", "*", msgs -> ConsumerQueueStatus.SUCCESS);
            return null;
        }));
    }

    @Test
    public void aConsumerListensToTopicsOrToQueuesNotBoth() throws Exception {
        MQConsumerImpl topics = consumer("g1");
        topics.listenTopic("T", "*", msgs -> ConsumerTopicStatus.CONSUME_SUCCESS);
        // Once a client listens by topic it cannot also listen by queue, and the reverse holds
        // too; both attempts fail with 102.
        assertEquals(102, code(() -> {
            topics.listenQueue("Q", "*", msgs -> ConsumerQueueStatus.SUCCESS);
            return null;
        }));
        MQConsumerImpl queues = consumer("g2");
        queues.listenQueue("Q", "*", msgs -> ConsumerQueueStatus.SUCCESS);
        assertEquals(102, code(() -> {
            queues.listenTopic("T", "*", msgs -> ConsumerTopicStatus.CONSUME_SUCCESS);
            return null;
        }));
    }

    @Test
    public void traceOnRecordsConsumedMessages() throws Exception {
        MQConsumerImpl c = consumer("g", "traceOn", "1");
        c.listenTopic("T", "*", msgs -> ConsumerTopicStatus.CONSUME_SUCCESS);
        // The message is put straight into queue 0 through the broker, so the consumer's trace
        // record is the only one written for this msgId.
        String msgId = server.getBroker().putMessage(new Message("T", "A", "", "x".getBytes()), 0, null).getMsgId();
        waitUntil(() -> traces().contains("SubAfter") && traces().contains(msgId));
        assertTrue(traces().contains("SubAfter|"));
        // The consume trace record carries the group, topic, message id and tag between pipe
        // separators.
        assertTrue(traces().contains("|g|T|" + msgId + "|A|"));
    }

    /**
     * Concatenates the bodies of up to 100 messages from each of queues 0 to 3 of the trace topic.
     */
    private String traces() {
        StringBuilder text = new StringBuilder();
        for (int q = 0; q < 4; q++) {
            for (MessageExt m : server.getBroker().getMessages(AsyncArrayDispatcher.TRACE_TOPIC, q, 0, 100)) {
                text.append(new String(m.getBody()));
            }
        }
        return text.toString();
    }

    @Test
    public void threadBatchAndThresholdSettingsTakeEffect() throws Exception {
        // Three consume threads let 3 calls block at once; with 5 threads and
        // pushThresholdForQueue of 2, only 2 do; a batch size of 4 turns 8 messages into 2 calls
        // of 4.
        assertEquals(3, mostAtOnce(consumer("threads", "consumeThreadMin", "3", "consumeThreadMax", "3"), "T1"));
        assertEquals(2, mostAtOnce(consumer("threshold", "pushThresholdForQueue", "2", "consumeThreadMin", "5",
                "consumeThreadMax", "5"), "T2"));
        send("T3", 0, "A", "1", "2", "3", "4", "5", "6", "7", "8");
        consumer("batch", "consumeMessageBatchMaxSize", "4", "consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET")
                .listenTopic("T3", "*", msgs -> {
                    got.add(String.valueOf(msgs.size()));
                    return ConsumerTopicStatus.CONSUME_SUCCESS;
                });
        waitUntil(() -> got.size() == 2);
        assertEquals(Arrays.asList("4", "4"), got);
    }

    /** How many of 8 messages of one queue the listener holds at once while it blocks. */
    private int mostAtOnce(MQConsumerImpl c, String topic) throws Exception {
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        CountDownLatch release = new CountDownLatch(1);
        c.listenTopic(topic, "*", msgs -> {
            // Raises most to the current number of callers inside whenever a new call enters.
            most.accumulateAndGet(inside.incrementAndGet(), Math::max);
            try {
                release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            inside.decrementAndGet();
            return ConsumerTopicStatus.CONSUME_SUCCESS;
        });
        send(topic, 0, "A", "1", "2", "3", "4", "5", "6", "7", "8");
        // Once two calls are inside, the extra 300 ms gives any further thread time to enter
        // before release opens the latch and lets every blocked call finish.
        waitUntil(() -> most.get() >= 2);
        Thread.sleep(300);
        release.countDown();
        return most.get();
    }

    @Test
    public void dispatchRoutesRetriesAndMapsStatuses() {
        MQConsumerImpl c = consumer("g");
        // The inner listener objects are built and called directly, with maps filled by hand, so
        // routing and status mapping are checked without the broker.
        MQConsumerImpl.ConsumerTopicListenerImpl topics = c.new ConsumerTopicListenerImpl();
        MQConsumerImpl.ConsumerQueueListenerImpl queues = c.new ConsumerQueueListenerImpl();
        c.subscribeTopic.put("T", msgs -> null);
        c.subscribeQueue.put("T", msgs -> null);
        // a null status: delivered again
        assertEquals(ConsumeConcurrentlyStatus.RECONSUME_LATER, topics.consumeMessage(msg("T", null), null));
        // For a listener that returns null, the topic side maps this to RECONSUME_LATER and the
        // queue side to SUSPEND_CURRENT_QUEUE_A_MOMENT.
        assertEquals(ConsumeOrderlyStatus.SUSPEND_CURRENT_QUEUE_A_MOMENT, queues.consumeMessage(msg("T", null), null));
        // no listener for the topic: taken as consumed
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, topics.consumeMessage(msg("other", null), null));
        assertEquals(ConsumeOrderlyStatus.SUCCESS, queues.consumeMessage(msg("other", null), null));
        // a retried message reaches the listener of its RETRY_TOPIC
        c.subscribeTopic.put("T", msgs -> {
            got.add(msgs.get(0).getMessage().getSourceName());
            return ConsumerTopicStatus.CONSUME_SUCCESS;
        });
        // A message from retry topic %RETRY%g whose RETRY_TOPIC is T goes to the listener
        // registered for T, and that listener still sees %RETRY%g as its source name.
        assertEquals(ConsumeConcurrentlyStatus.CONSUME_SUCCESS, topics.consumeMessage(msg("%RETRY%g", "T"), null));
        assertEquals(Arrays.asList("%RETRY%g"), got);
    }

    /**
     * Builds a one-message list for the given topic with body "x", setting RETRY_TOPIC from
     * retryTopic, or to an empty string when that is null.
     */
    private static List<MessageExt> msg(String topic, String retryTopic) {
        MessageExt m = new MessageExt();
        m.setTopic(topic);
        m.setBody("x".getBytes());
        m.putProperty("RETRY_TOPIC", retryTopic == null ? "" : retryTopic);
        return Arrays.asList(m);
    }
}
