/*
 * Exercises the pull side of MQConsumerImpl against the test server set up by ConsumerTestBase,
 * which each test drives through its send, consumer, code, bodies, await and waitUntil helpers.
 * Messages are sent straight into numbered queues, pulled by topic or by queue, and then acked,
 * retried or sent back, and the tests check what a later pull or a new client of the same group
 * sees. Groups are named per test so that committed offsets of one group never leak into another.
 * Failures are asserted as the numeric codes that code() reads from the thrown exception.
 */
package com.privevik.mq.api.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import org.junit.Test;

public class MQConsumerImplPullTest extends ConsumerTestBase {
    @Test
    public void consumeByTopicReturnsMatchingTagsAtMost32() throws Exception {
        // Each of the 4 queues gets 10 messages tagged A and 1 tagged B, so 40 match tag A. The
        // first pull asks for 50 but gets 32, and the second gets the remaining 8, for a total of
        // 40.
        for (int q = 0; q < 4; q++) {
            send("T", q, "A", "a0", "a1", "a2", "a3", "a4", "a5", "a6", "a7", "a8", "a9");
            send("T", q, "B", "b");
        }
        MQConsumerImpl c = consumer("g");
        List<MQResult> got = c.consumeMessagesByTopic("T", "A", 50, 3000);
        assertEquals(32, got.size());
        got.addAll(c.consumeMessagesByTopic("T", "A", 50, 3000));
        assertEquals(40, got.size());
        for (MQResult r : got) {
            assertEquals("A", r.getMessage().getTag());
        }
    }

    @Test
    public void pullArgumentsAndMissingTopicAreRefused() throws Exception {
        final MQConsumerImpl c = consumer("g");
        // Timeouts of 999 and 30001 and a batch size of 0 are all refused with 102, while 1000
        // passes in the other tests; a topic that was never created gets 111.
        assertEquals(102, code(() -> c.consumeMessagesByTopic("T", "*", 1, 999)));
        assertEquals(102, code(() -> c.consumeMessagesByTopic("T", "*", 1, 30001)));
        assertEquals(102, code(() -> c.consumeMessagesByQueue("T", "*", 0, 1000)));
        assertEquals(111, code(() -> c.consumeMessagesByTopic("none", "*", 1, 1000)));
    }

    @Test
    public void groupClientsSplitTheQueues() throws Exception {
        server.getBroker().createTopic("T");
        MQConsumerImpl a = consumer("g");
        MQConsumerImpl b = consumer("g");
        // The first pull of each client starts the group rebalance, and the wait lets both clients
        // settle on 2 queues each before any message is sent.
        a.consumeMessagesByTopic("T", "*", 1, 1000);
        b.consumeMessagesByTopic("T", "*", 1, 1000);
        waitUntil(() -> share(a) == 2 && share(b) == 2);
        for (int q = 0; q < 4; q++) {
            send("T", q, "A", "m" + q);
        }
        List<String> ofA = bodies(a.consumeMessagesByTopic("T", "*", 32, 1000));
        List<String> ofB = bodies(b.consumeMessagesByTopic("T", "*", 32, 1000));
        // Each client pulls only from its own two queues, so each gets two messages, and the union
        // shows that no message is lost or delivered twice.
        assertEquals(2, ofA.size());
        assertEquals(2, ofB.size());
        HashSet<String> all = new HashSet<String>(ofA);
        all.addAll(ofB);
        assertEquals(new HashSet<String>(Arrays.asList("m0", "m1", "m2", "m3")), all);
    }

    /**
     * Counts the queues of topic T that the rebalance has given to this client.
     */
    private static int share(MQConsumerImpl c) {
        return c.getPullConsumer().getDefaultMQPullConsumerImpl().getRebalanceImpl().getAssignedQueues("T").size();
    }

    @Test
    public void consumeByQueueKeepsOrderAndHoldsTheQueueUntilAcked() throws Exception {
        send("Q", 0, "A", "0", "1", "2", "3");
        final MQConsumerImpl c = consumer("g");
        List<MQResult> batch = c.consumeMessagesByQueue("Q", "*", 2, 1000);
        assertEquals(Arrays.asList("0", "1"), bodies(batch));
        // While "0" and "1" are still unacked, the queue stays held, so a second pull of the same
        // queue fails with 510.
        assertEquals(510, code(() -> c.consumeMessagesByQueue("Q", "*", 2, 1000)));
        // Acking the whole batch at once with ackMessages is refused with 120 here, so the test
        // then acks the two messages one by one.
        assertEquals(120, code(() -> {
            c.ackMessages(batch, ConsumeStatus.CONSUME_SUCCESS);
            return null;
        }));
        // a retried message is offered again together with the ones after it, in order
        c.ackMessage(batch.get(0));
        c.ackMessage(batch.get(1), ConsumeStatus.RECONSUME_LATER);
        // After "0" is acked and "1" is marked for retry, the next pull of up to 2 gives only "1",
        // and "2" and "3" follow only once that is acked.
        List<MQResult> again = c.consumeMessagesByQueue("Q", "*", 2, 1000);
        assertEquals(Arrays.asList("1"), bodies(again));
        c.ackMessage(again.get(0));
        assertEquals(Arrays.asList("2", "3"), bodies(c.consumeMessagesByQueue("Q", "*", 2, 1000)));
    }

    @Test
    public void ackedMessagesStayConsumedAfterRestart() throws Exception {
        send("T", 0, "A", "x", "y");
        send("T", 1, "A", "z");
        MQConsumerImpl c = consumer("g");
        List<MQResult> got = c.consumeMessagesByTopic("T", "*", 32, 1000);
        assertEquals(3, got.size());
        c.ackMessage(got.get(0));
        // Acking the same message a second time fails with 512.
        assertEquals(512, code(() -> {
            c.ackMessage(got.get(0));
            return null;
        }));
        c.ackMessages(got.subList(1, 3), ConsumeStatus.CONSUME_SUCCESS);
        // The closed client is taken out of the base class's consumers list; a fresh client of
        // group g then sees only the new message, because all three acks were committed.
        c.close();
        consumers.remove(c);
        send("T", 0, "A", "new");
        assertEquals(Arrays.asList("new"), bodies(consumer("g").consumeMessagesByTopic("T", "*", 32, 1000)));
    }

    @Test
    public void reconsumeLaterAndSendBackRedeliverThroughTheRetryTopic() throws Exception {
        send("T", 0, "A", "x", "y");
        final MQConsumerImpl c = consumer("g");
        List<MQResult> got = c.consumeMessagesByTopic("T", "*", 32, 1000);
        // One message is retried through RECONSUME_LATER and the other is sent back by hand and
        // then acked, so both should reach the retry topic of group g.
        c.ackMessage(got.get(0), ConsumeStatus.RECONSUME_LATER);
        c.sendMessageBack(got.get(1).getMessage());
        c.ackMessage(got.get(1));
        List<MQResult> back = await(2, () -> c.consumeSendBackMessage(32));
        assertEquals(new HashSet<String>(Arrays.asList("x", "y")), new HashSet<String>(bodies(back)));
        // A redelivered message names the retry topic as its source, keeps the original topic in
        // RETRY_TOPIC and counts one reconsume, and nothing is left to pull from T itself.
        assertEquals("%RETRY%g", back.get(0).getMessage().getSourceName());
        assertEquals("T", back.get(0).getMessage().getProperties().get("RETRY_TOPIC"));
        assertEquals(1, back.get(0).getMessage().getReconsumeTimes());
        assertTrue(c.consumeMessagesByTopic("T", "*", 32, 1000).isEmpty());
    }

    @Test
    public void deprecatedPullsReachTheSameImplementation() throws Exception {
        send("T1", 0, "A", "1");
        send("T2", 0, "A", "2");
        send("T3", 0, "A", "3", "4");
        send("T4", 0, "B", "5");
        MQConsumerImpl c = consumer("g");
        // Each overload under test reads a topic of its own, so each assertion shows what that
        // overload alone returned: one message, tag A, a batch of 1 out of 2, and nothing where
        // the only message is tagged B.
        assertEquals("1", new String(c.consumeMessageByTopic("T1", 1000).getMessage().getBody()));
        assertEquals(Arrays.asList("2"), bodies(c.consumeMessagesByTopicInBalance("T2", "A", 5, 1000, true)));
        assertEquals(Arrays.asList("3"), bodies(c.consumeMessagesByQueue("T3", 1, 1000)));
        assertTrue(c.consumeMessagesByTopic("T4", "A", 5, 1000, true).isEmpty());
    }

    @Test
    public void nullPropertiesReadMqProperties() throws Exception {
        send("T", 0, "A", "x");
        // With null Properties the settings come from elsewhere, so the group name is read as
        // "fileGroup", and only the name server address is set by hand.
        MQConsumerImpl c = new MQConsumerImpl((Properties) null);
        consumers.add(c);
        c.setNameSrvAddr(server.getAddr());
        assertEquals("fileGroup", c.getConsumerGroup());
        assertEquals(Arrays.asList("x"), bodies(c.consumeMessagesByTopic("T", "*", 1, 1000)));
    }

    @Test
    public void consumeFromWhereDecidesWhereANewGroupStarts() throws Exception {
        send("T", 0, "A", "old");
        // Group "last" starts after the existing message "old" and sees only "new", while group
        // "suggest", created without consumeFromWhere, starts from "old".
        MQConsumerImpl last = consumer("last", "consumeFromWhere", "CONSUME_FROM_LAST_OFFSET");
        assertTrue(last.consumeMessagesByTopic("T", "*", 32, 1000).isEmpty());
        send("T", 0, "A", "new");
        assertEquals(Arrays.asList("new"), bodies(last.consumeMessagesByTopic("T", "*", 32, 1000)));
        assertEquals(Arrays.asList("old", "new"), bodies(consumer("suggest").consumeMessagesByTopic("T", "*", 32, 1000)));
    }

    @Test
    public void tooManyUnackedMessagesStopThePull() throws Exception {
        send("T", 0, "A", "0", "1", "2");
        final MQConsumerImpl c = consumer("g");
        // With a span limit of 3 and "0" and "1" still unacked, the next pull of up to 2 is
        // refused with 114; after both are acked, the pull goes on and gives "2".
        c.setMaxSpanNotAck(3);
        List<MQResult> got = c.consumeMessagesByTopic("T", "*", 2, 1000);
        assertEquals(114, code(() -> c.consumeMessagesByTopic("T", "*", 2, 1000)));
        c.ackMessages(got, ConsumeStatus.CONSUME_SUCCESS);
        assertEquals(Arrays.asList("2"), bodies(c.consumeMessagesByTopic("T", "*", 2, 1000)));
    }

    @Test
    public void unackedMessagesTimeOutByStrategy() throws Exception {
        send("T", 0, "A", "x");
        final MQConsumerImpl retry = timedOut("retry", "ALARM_AND_RETRY");
        MQConsumerImpl skip = timedOut("skip", "ALARM_AND_SKIP");
        MQConsumerImpl alarm = timedOut("alarm", "ALARM");
        // Each group pulled x and left it unacked, and the 1500 ms sleep outlasts the 1-second
        // consume timeout. ALARM_AND_RETRY resends x and commits offset 1, ALARM_AND_SKIP commits
        // offset 1 without resending, and ALARM leaves the offset at -1; no strategy offers x
        // again on a plain pull.
        Thread.sleep(1500);
        assertEquals(Arrays.asList("x"), bodies(await(1, () -> retry.consumeSendBackMessage(32))));
        assertEquals(1, server.getBroker().queryOffset("retry", "T", 0));
        assertEquals(1, server.getBroker().queryOffset("skip", "T", 0));
        assertEquals(-1, server.getBroker().queryOffset("alarm", "T", 0));
        assertTrue(skip.consumeMessagesByTopic("T", "*", 32, 1000).isEmpty());
        assertTrue(alarm.consumeMessagesByTopic("T", "*", 32, 1000).isEmpty());
    }

    /**
     * Builds a consumer with a one-second consume timeout and the given strategy, and pulls the
     * single message x so that it is pending, unacked, when the timeout runs out.
     */
    private MQConsumerImpl timedOut(String group, String strategy) throws Exception {
        MQConsumerImpl c = consumer(group, "ctg.mq.consumeTimeoutInSec", "1", "ctg.mq.timeoutStrategy", strategy);
        assertEquals(1, c.consumeMessagesByTopic("T", "*", 32, 1000).size());
        return c;
    }
}
