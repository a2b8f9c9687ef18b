/*
 * Exercises MQProducerImpl end to end against the test server inherited from StandinTestBase.
 * setUp builds and connects a producer of group pg for each test, and tearDown closes it; tests
 * that need other settings build their own producer with a distinct group and instance name and
 * close it themselves. Messages are sent in every mode, read back through queryMessage by id or by
 * key, and the broker's offsets and the producer's send statistics, reached by reflection, confirm
 * where they went. Failures are asserted as the numeric codes returned by code().
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.CTGMQFactory;
import com.privevik.mq.api.IMQProducer;
import com.privevik.mq.api.StandinTestBase;
import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MQSendCallback;
import com.privevik.mq.api.bean.MQSendResult;
import com.privevik.mq.api.bean.MQSendStatus;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.exception.MQException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.apache.rocketmq.client.ext.trace.dispatch.impl.AsyncArrayDispatcher;
import org.apache.rocketmq.client.ext.stat.ProducerStatsManager;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.standin.StandinServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class MQProducerImplTest extends StandinTestBase {
    private MQProducerImpl producer;

    @Before
    public void setUp() throws Exception {
        producer = (MQProducerImpl) CTGMQFactory.createProducer(props());
        // connect reports success as 0.
        assertEquals(0, producer.connect());
    }

    @After
    public void tearDown() throws Exception {
        producer.close();
    }

    private Properties props() {
        return props("producerGroupName", "pg");
    }

    private static MQMessage message(String topic, String key) {
        return new MQMessage(topic, key, "tagA", key.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Queries by topic and key with an end time of Long.MAX_VALUE, so matches are never cut off by
     * the end of the time range.
     */
    private List<MQMessageExt> byKey(String topic, String key, int maxNum) throws MQException {
        QueryCondition qc = new QueryCondition();
        qc.setTopic(topic);
        qc.setKey(key);
        qc.setMaxNum(maxNum);
        qc.setEndTime(Long.MAX_VALUE);
        return producer.queryMessage(qc).getMessageList();
    }

    @Test
    public void connectRefusesWrongPasswordMissingSettingsAndAbsentServer() throws Exception {
        // A wrong password gives 717, and each of the four required settings left without a value
        // gives 802.
        assertEquals(717, code(() -> CTGMQFactory.createProducer(props("authPwd", "nope")).connect()));
        for (String key : new String[] {"authId", "authPwd", "clusterName", "tenantID"}) {
            assertEquals(key, 802, code(() -> CTGMQFactory.createProducer(props(key, null)).connect()));
        }
        // A client pointed at a server that cannot be reached also gets 717; its own instance name
        // keeps it from sharing the client instance of setUp's producer.
        assertEquals(717, code(() -> CTGMQFactory.createProducer(
                props("namesrvAddr", "127.0.0.1:1", "instanceName", "elsewhere")).connect()));
    }

    @Test
    public void sendStoresTheMessageAndReportsWhereAndUnderWhichIds() throws Exception {
        MQSendResult result = producer.send(message("T1", "k1"));
        assertEquals(MQSendStatus.SEND_OK, result.getSendStatus());
        assertNotNull(result.getUniqMsgId());
        assertEquals("T1", result.getMessageQueue().getTopic());
        QueryCondition qc = new QueryCondition();
        qc.setMessageId(result.getMessageID());
        MQMessageExt stored = producer.queryMessage(qc).getMessageList().get(0);
        assertEquals("k1", new String(stored.getBody(), StandardCharsets.UTF_8));
        assertEquals(result.getMessageQueue().getQueueId(), stored.getQueueId());
        assertEquals("broker-a", stored.getBrokerName());
        // The uniq id reported by send is stored in the message's UNIQ_KEY property.
        assertEquals(result.getUniqMsgId(), stored.getProperties().get("UNIQ_KEY"));
        MQSendResult again = null;
        // With 4 queues visited in turn, the 5th send (the last of this loop) lands on the same
        // queue as the first send, at queue offset 1 behind it.
        for (int i = 0; i < 4; i++) {
            again = producer.send(message("T1", "k" + i));
        }
        assertEquals(result.getMessageQueue(), again.getMessageQueue());
        assertEquals(1, again.getQueueOffset());
        // An empty body and an empty topic are both refused with 102.
        assertEquals(102, code(() -> producer.send(new MQMessage("T1", new byte[0]))));
        assertEquals(102, code(() -> producer.send(new MQMessage("", "x".getBytes()))));
    }

    @Test
    public void sendByGroupIdKeepsAGroupOnOneQueue() throws Exception {
        MQMessage first = message("T2", "g");
        first.setGroupId("order-7");
        int queue = producer.sendByGroupId(first).getMessageQueue().getQueueId();
        for (int i = 0; i < 5; i++) {
            MQMessage next = message("T2", "g" + i);
            next.setGroupId("order-7");
            // Every message with group id order-7 lands on the queue the first one chose; a
            // message without a group id is refused with 102.
            assertEquals(queue, producer.sendByGroupId(next).getMessageQueue().getQueueId());
        }
        assertEquals(102, code(() -> producer.sendByGroupId(message("T2", "none"))));
    }

    @Test
    public void onewayAndAsyncSendsAreStored() throws Exception {
        producer.sendOneway(message("T3", "one"));
        assertEquals(1, byKey("T3", "one", 10).size());
        // The future turns the callback into something the test can wait on for up to 5 seconds,
        // and it fails if onException fires.
        CompletableFuture<MQSendResult> done = new CompletableFuture<MQSendResult>();
        producer.sendAsync(message("T3", "async"), new MQSendCallback() {
            @Override
            public void onSuccess(MQSendResult sendResult) {
                done.complete(sendResult);
            }

            @Override
            public void onException(Throwable e) {
                done.completeExceptionally(e);
            }
        });
        assertEquals(MQSendStatus.SEND_OK, done.get(5, TimeUnit.SECONDS).getSendStatus());
        assertEquals(1, byKey("T3", "async", 10).size());
    }

    @Test
    public void keyQueryGivesTheNewestMatchesFirstAndAtMostMaxNum() throws Exception {
        for (int i = 0; i < 5; i++) {
            // Five messages share the key "same" and a null tag, and a sixth message with another
            // key must not be counted.
            producer.send(new MQMessage("T4", "same", null, ("m" + i).getBytes()));
        }
        producer.send(message("T4", "other"));
        List<MQMessageExt> found = byKey("T4", "same", 3);
        // With maxNum 3, newest first gives m4, m3, m2, so m2 is the last of the three.
        assertEquals(3, found.size());
        assertEquals("m4", new String(found.get(0).getBody()));
        assertEquals("m2", new String(found.get(2).getBody()));
        // A key with no matches gets 22, while maxNum 0, a null topic, an empty condition and a
        // begin time after the end time all get 102.
        assertEquals(22, code(() -> byKey("T4", "absent", 3)));
        assertEquals(102, code(() -> byKey("T4", "same", 0)));
        assertEquals(102, code(() -> byKey(null, "same", 3)));
        assertEquals(102, code(() -> producer.queryMessage(new QueryCondition())));
        QueryCondition backwards = new QueryCondition();
        backwards.setTopic("T4");
        backwards.setKey("same");
        backwards.setMaxNum(1);
        backwards.setBeginTime(10);
        backwards.setEndTime(5);
        assertEquals(102, code(() -> producer.queryMessage(backwards)));
        QueryCondition unknownId = new QueryCondition();
        // The id keeps the start of a real message id but changes its tail, so it points at no
        // stored message and the query gets 22.
        unknownId.setMessageId(producer.send(message("T4", "x")).getMessageID().substring(0, 16) + "00000000000FFFFF");
        assertEquals(22, code(() -> producer.queryMessage(unknownId)));
    }

    @Test
    public void fetchMessageQueuesGivesTheTopicsWritableQueues() throws Exception {
        producer.send(message("T5", "k"));
        Set<MQMessageQueue> queues = producer.fetchMessageQueues("T5");
        // The first send creates T5 with 4 writable queues, all on one broker; a topic that was
        // never created gets 17.
        assertEquals(4, queues.size());
        for (MQMessageQueue q : queues) {
            assertEquals("broker-a", q.getBrokerName());
        }
        assertEquals(17, code(() -> producer.fetchMessageQueues("NoSuchTopic")));
    }

    @Test
    public void closedProducerSendsNoMore() throws Exception {
        producer.close();
        try {
            producer.send(message("T6", "k"));
            fail("sent after close");
        } catch (MQException expected) {
            // the stand-in refuses: the producer is shut down
        }
    }

    @Test
    public void traceOnLeavesATraceRecordAndStatsCountEachSend() throws Exception {
        Properties traced = props("traceOn", "1", "producerGroupName", "traced", "instanceName", "traced");
        IMQProducer tracing = CTGMQFactory.createProducer(traced);
        tracing.connect();
        try {
            MQSendResult result = tracing.send(message("T7", "k"));
            // Status 0 for T7 and group traced counts exactly this one send.
            assertEquals(1, stats(tracing).getCount(0, "T7", "traced"));
            long deadline = System.currentTimeMillis() + 5000;
            List<MQMessageExt> traces = null;
            // The trace record is written asynchronously, so the key query is retried every 50 ms
            // for up to 5 seconds until the trace topic holds a record keyed by the uniq id.
            while (traces == null && System.currentTimeMillis() < deadline) {
                try {
                    traces = byKey(AsyncArrayDispatcher.TRACE_TOPIC, result.getUniqMsgId(), 1);
                } catch (MQException notYet) {
                    Thread.sleep(50);
                }
            }
            assertNotNull(traces);
            // A send trace body begins with "Pub|".
            assertTrue(new String(traces.get(0).getBody(), StandardCharsets.UTF_8).startsWith("Pub|"));
        } finally {
            tracing.close();
        }
    }

    /**
     * Reads MQProducerImpl's private field producer by reflection to reach the stats manager of
     * the DefaultMQProducer it wraps.
     */
    private static ProducerStatsManager stats(IMQProducer producer) throws Exception {
        java.lang.reflect.Field field = MQProducerImpl.class.getDeclaredField("producer");
        field.setAccessible(true);
        return ((DefaultMQProducer) field.get(producer)).getDefaultMQProducerImpl().getProducerStatsManager();
    }

    @Test
    public void sendRetriesAsConfiguredWhenTheServerIsGone() throws Exception {
        StandinServer gone = StandinServer.start();
        gone.addAccount("id", "pwd", "tenant", "cluster");
        IMQProducer retrying = CTGMQFactory.createProducer(props("namesrvAddr", gone.getAddr(),
                "instanceName", "retrying", "producerGroupName", "retrying", "sendMaxRetryTimes", "2"));
        retrying.connect();
        // The server is shut down after connect, so the send can reach no broker.
        gone.shutdown();
        try {
            assertEquals(201, code(() -> retrying.send(message("T9", "k"))));
            // One first attempt plus sendMaxRetryTimes of 2 makes 3 failures counted under 201.
            assertEquals(3, stats(retrying).getCount(201, "T9", "retrying"));
        } finally {
            retrying.close();
        }
    }

    @Test
    public void delayedMessageIsNotDeliveredBeforeItsDelay() throws Exception {
        MQMessage delayed = message("T8", "later");
        delayed.setDelayTimeLevel(1);
        int queueId = producer.send(delayed).getMessageQueue().getQueueId();
        // A max offset of 0 right after the send shows the delayed message is not yet in its
        // queue, and after 1100 ms the max offset is 1.
        assertEquals(0, server.getBroker().maxOffset("T8", queueId));
        Thread.sleep(1100);
        assertEquals(1, server.getBroker().maxOffset("T8", queueId));
    }
}
