/*
 * Tests the pull consumer: each test builds connected consumers through the consumer helper, sends
 * messages with send, pulls them by topic or by queue, and checks message IDs, error codes and
 * each message's status as it moves from TO_CONSUME through CONSUMING to CONSUMED. Several cases
 * depend on timers, such as the retry delay and the consume timeout. Those cases poll through
 * await rather than expecting a result at once.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.CTGMQFactory;
import com.privevik.mq.api.bean.ConsumeStatus;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageDelayLevel;
import com.privevik.mq.api.bean.MessageStatus;
import com.privevik.mq.api.exception.MQAckException;
import com.privevik.mq.api.exception.MQException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MQPullConsumerImplTest extends LightConsumerTestBase {

    /**
     * Each extra key-value pair is passed on to props. The consumer joins clients before connect,
     * so a consumer whose connect throws is still recorded.
     */
    MQPullConsumerImpl consumer(boolean orderly, String... extra) throws MQException {
        MQPullConsumerImpl c = (MQPullConsumerImpl) CTGMQFactory.createBDBPullConsumer(props(orderly, extra));
        clients.add(c);
        c.connect();
        return c;
    }

    @Test
    public void connectLogsInAndMissingSettingsGive802() throws Exception {
        for (String key : new String[] {"authId", "authPwd", "clusterName", "tenantID"}) {
            // Leaving out any one of the four login settings must make connect fail with 802. A
            // wrong password must give 717 instead.
            assertEquals(key, 802, code(() -> consumer(false, key, null)));
        }
        assertEquals(717, code(() -> consumer(false, "authPwd", "wrong")));
        // Built by hand rather than through consumer so that the return value of connect can be
        // checked: 0 on a good login.
        MQPullConsumerImpl c = (MQPullConsumerImpl) CTGMQFactory.createBDBPullConsumer(props(false));
        clients.add(c);
        assertEquals(0, c.connect());
    }

    @Test
    public void consumeByTopicHandsEachMessageOutOnce() throws Exception {
        MQPullConsumerImpl c = consumer(false);
        String a = send(T, 0, "a");
        String b = send(T, 2, "b");
        send(T, 3, "c");
        // Filter "a" hands out only the first message. b and c, which carry other tags, are left
        // for the unfiltered pull. A third pull is empty because nothing already handed out is
        // given again while it is unacked. The unacked a stays CONSUMING.
        assertEquals(Arrays.asList(a), ids(c.consumeMessagesByTopic(T, "a", 10, 1000)));
        List<String> rest = ids(c.consumeMessagesByTopic(T, 10));
        assertEquals(2, rest.size());
        assertTrue(rest.contains(b));
        assertTrue(c.consumeMessagesByTopic(T, 10).isEmpty());
        assertEquals(MessageStatus.CONSUMING, status(c, a));
    }

    @Test
    public void consumeFromWhereDecidesWhereANewGroupStarts() throws Exception {
        String old = send(T, 0, "x");
        // A group that starts at the last offset sees nothing sent before it connected, only the
        // later message.
        MQPullConsumerImpl last = consumer(false, "consumeFromWhere", "CONSUME_FROM_LAST_OFFSET");
        assertTrue(last.consumeMessagesByTopic(T, 10).isEmpty());
        String later = send(T, 0, "x");
        assertEquals(Arrays.asList(later), ids(last.consumeMessagesByTopic(T, 10)));
        // A second group with the default start sees both messages, so each group keeps its own
        // progress.
        MQPullConsumerImpl first = consumer(false, "consumerGroupName", "first-group");
        assertEquals(Arrays.asList(old, later), ids(first.consumeMessagesByTopic(T, 10)));
    }

    @Test
    public void consumeByQueueGivesNextBatchOnlyAfterAck() throws Exception {
        MQPullConsumerImpl c = consumer(true);
        String m0 = send(T, 1, "x");
        String m1 = send(T, 1, "x");
        String m2 = send(T, 1, "x");
        // Three messages go to queue 1 and the first batch takes two. Until every message in that
        // batch is acked, both forms of consumeMessagesByQueue fail with 510, even after one of
        // the two acks. Only then does m2 come out.
        List<MQResult> batch = c.consumeMessagesByQueue(T, 2);
        assertEquals(Arrays.asList(m0, m1), ids(batch));
        assertEquals(510, code(() -> c.consumeMessagesByQueue(T, null, 2, 1000)));
        c.ackMessageSuccess(batch.get(0));
        assertEquals(510, code(() -> c.consumeMessagesByQueue(T, 2)));
        c.ackMessageSuccess(batch.get(1));
        assertEquals(Arrays.asList(m2), ids(c.consumeMessagesByQueue(T, 2)));
    }

    @Test
    public void acksMarkConsumedOrHandOutAgain() throws Exception {
        MQPullConsumerImpl c = consumer(false);
        // One message per queue, 0 to 3, each acked a different way: success on the result,
        // success by ID, async success, and retry by ID with a one-second delay.
        String[] m = {send(T, 0, "x"), send(T, 1, "x"), send(T, 2, "x"), send(T, 3, "x")};
        assertEquals(MessageStatus.TO_CONSUME, status(c, m[0]));
        List<MQResult> all = c.consumeMessagesByTopic(T, 10);
        assertEquals(4, all.size());
        for (MQResult r : all) {
            String id = r.getMessage().getMessageID();
            if (id.equals(m[0])) {
                c.ackMessageSuccess(r);
            } else if (id.equals(m[1])) {
                c.ackMessage(id, ConsumeStatus.CONSUME_SUCCESS);
            } else if (id.equals(m[2])) {
                c.ackMessageSuccessAsync(r);
            } else {
                c.ackMessageRetry(id, MessageDelayLevel.DELAY_ONE_SECOND);
            }
        }
        // All three success forms, the async one included, must show CONSUMED here. The retried
        // m[3] is back to TO_CONSUME.
        for (int i = 0; i < 3; i++) {
            assertEquals(MessageStatus.CONSUMED, status(c, m[i]));
        }
        assertEquals(MessageStatus.TO_CONSUME, status(c, m[3]));
        // After the delay, m[3] is handed out again with reconsumeTimes 1. An async retry,
        // followed by a success ack of its next delivery, leaves it CONSUMED.
        List<MQResult> again = await(() -> c.consumeMessagesByTopic(T, 10), l -> !l.isEmpty());
        assertEquals(Arrays.asList(m[3]), ids(again));
        assertEquals(1, again.get(0).getMessage().getReconsumeTimes());
        c.ackMessageRetryAsync(again.get(0), MessageDelayLevel.DELAY_ONE_SECOND);
        c.ackMessage(await(() -> c.consumeMessagesByTopic(T, 10), l -> !l.isEmpty()).get(0),
                ConsumeStatus.CONSUME_SUCCESS);
        assertEquals(MessageStatus.CONSUMED, status(c, m[3]));
    }

    @Test
    public void unackedMessageIsRetriedAfterConsumeTimeout() throws Exception {
        // With a consume timeout of 1 and ALARM_AND_RETRY, a message that is pulled and never
        // acked is handed out again and counted as one retry.
        MQPullConsumerImpl c = consumer(false, "ctg.mq.consumeTimeoutInSec", "1",
                "ctg.mq.timeoutStrategy", "ALARM_AND_RETRY");
        String id = send(T, 0, "x");
        assertEquals(Arrays.asList(id), ids(c.consumeMessagesByTopic(T, 10)));
        List<MQResult> again = await(() -> c.consumeMessagesByTopic(T, 10), l -> !l.isEmpty());
        assertEquals(Arrays.asList(id), ids(again));
        assertEquals(1, again.get(0).getMessage().getReconsumeTimes());
    }

    @Test
    public void closeStopsAcks() throws Exception {
        MQPullConsumerImpl c = consumer(false);
        send(T, 0, "x");
        MQResult r = c.consumeMessagesByTopic(T, 10).get(0);
        // After close, any ack fails with 707, even an ack of a message pulled before close.
        c.close();
        assertEquals(707, code(() -> {
            c.ackMessageSuccess(r);
            return null;
        }));
    }

    @Test
    public void ackErrorCodes() throws Exception {
        MQPullConsumerImpl c = consumer(false);
        String handedOut = send(T, 0, "x");
        String notHandedOut = send(T, 0, "y");
        // Filter "x" hands out only handedOut. Acking it a second time gives 511, a retry of the
        // message never handed out gives 512, and an ID that matches no message gives 514.
        c.consumeMessagesByTopic(T, "x", 10, 1000);
        c.ackMessageSuccess(handedOut);
        assertEquals(511, code(() -> {
            c.ackMessageSuccess(handedOut);
            return null;
        }));
        assertEquals(512, code(() -> {
            c.ackMessageRetry(notHandedOut);
            return null;
        }));
        assertEquals(514, code(() -> {
            c.ackMessage("not-an-id", ConsumeStatus.CONSUME_SUCCESS);
            return null;
        }));
    }

    @Test
    public void asyncAckServiceRetriesAllButAlreadyAckedAndNotConsuming() throws Exception {
        for (int failing : new int[] {301, 500, 510, 511, 512}) {
            AtomicInteger calls = new AtomicInteger();
            // Overrides ackMessageSuccess(String) so that calls 1 and 2 throw the code under test
            // and call 3 returns. The async service is started directly, without connect.
            MQPullConsumerImpl c = new MQPullConsumerImpl(props(false)) {
                @Override
                public void ackMessageSuccess(String msgID) throws MQAckException {
                    if (calls.incrementAndGet() < 3) {
                        throw new MQAckException(failing, "fails");
                    }
                }
            };
            clients.add(c);
            c.asyncAckMessageService.start();
            c.asyncAckMessageService.asyncAckMessageSuccess("id");
            // Codes 301, 500 and 510 must be retried up to the third call, which succeeds. Codes
            // 511 and 512 must stop after the first call.
            boolean retried = failing != 511 && failing != 512;
            // For the codes that are not retried, the pause gives an unwanted retry time to happen
            // before await sees calls reach 1 and the count is checked.
            Thread.sleep(retried ? 0 : 300);
            assertEquals(retried ? 3 : 1, (int) await(calls::get, n -> n >= (retried ? 3 : 1)));
        }
    }

    @Test
    public void orderedRetryHoldsQueueUntilDueAndCountsRetries() throws Exception {
        // Two messages on queue 2 are pulled one at a time. Each retry keeps the queue empty until
        // the delay is due, then gives m0 again with reconsumeTimes one higher: 0, then 1, then 2
        // after the loop. Only its success ack lets m1 out.
        MQPullConsumerImpl c = consumer(true);
        String m0 = send(T, 2, "x");
        String m1 = send(T, 2, "x");
        MQResult head = c.consumeMessagesByQueue(T, 1).get(0);
        for (int times = 0; times < 2; times++) {
            assertEquals(Arrays.asList(m0), ids(Arrays.asList(head)));
            assertEquals(times, head.getMessage().getReconsumeTimes());
            c.ackMessageRetry(head);
            assertTrue(c.consumeMessagesByQueue(T, 2).isEmpty());
            head = await(() -> c.consumeMessagesByQueue(T, 1), l -> !l.isEmpty()).get(0);
        }
        assertEquals(2, head.getMessage().getReconsumeTimes());
        c.ackMessageSuccess(head);
        assertEquals(Arrays.asList(m1), ids(c.consumeMessagesByQueue(T, 2)));
    }

    @Test
    public void timeoutStrategiesSkipOrOnlyAlarm() throws Exception {
        // Two groups pull the same message, each with a consume timeout of 1. Under
        // ALARM_AND_SKIP, the unacked message ends CONSUMED without any ack.
        MQPullConsumerImpl skip = consumer(false, "ctg.mq.consumeTimeoutInSec", "1",
                "ctg.mq.timeoutStrategy", "ALARM_AND_SKIP");
        MQPullConsumerImpl alarm = consumer(false, "consumerGroupName", "alarm-group",
                "ctg.mq.consumeTimeoutInSec", "1", "ctg.mq.timeoutStrategy", "ALARM");
        String id = send(T, 0, "x");
        skip.consumeMessagesByTopic(T, 10);
        alarm.consumeMessagesByTopic(T, 10);
        long pulled = System.currentTimeMillis();
        await(() -> status(skip, id), s -> s == MessageStatus.CONSUMED);
        // Sleeps only what is left of 1500 ms counted from the pull, whatever the await above
        // used, so the timeout has passed. Under ALARM the message is still not handed out again,
        // and the late ack must still be accepted.
        Thread.sleep(Math.max(0, pulled + 1500 - System.currentTimeMillis()));
        assertTrue(alarm.consumeMessagesByTopic(T, 10).isEmpty());
        alarm.ackMessageSuccess(id);
    }
}
