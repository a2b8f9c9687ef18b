/*
 * Exercises MQAdminImpl login, message queries and queue listing, and MQOffsetAdminImpl resets by
 * timestamp, against the test server. Messages go through a plain RocketMQ producer whose selector
 * picks the queue, consumed positions come from offsets committed by plain pull consumers, and the
 * admin then reports status per group from them. setUp builds the producer and a correctly
 * logged-in admin; tearDown closes the admin, any offset admin, every consumer and then the
 * producer.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.CTGMQFactory;
import com.privevik.mq.api.StandinTestBase;
import com.privevik.mq.api.bean.MQMessageExt;
import com.privevik.mq.api.bean.MQMessageQueue;
import com.privevik.mq.api.bean.MessageStatus;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.exception.MQException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.apache.rocketmq.client.consumer.DefaultMQPullConsumer;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.common.admin.RollbackStats;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageQueue;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class MQAdminImplTest extends StandinTestBase {
    private DefaultMQProducer producer;
    private final List<DefaultMQPullConsumer> consumers = new ArrayList<DefaultMQPullConsumer>();
    private MQAdminImpl admin;
    private MQOffsetAdminImpl offsetAdmin;

    @Before
    public void setUp() throws Exception {
        producer = new DefaultMQProducer();
        producer.setNamesrvAddr(server.getAddr());
        producer.setProducerGroup("P");
        producer.start();
        admin = admin("pwd");
    }

    @After
    public void tearDown() throws Exception {
        admin.close();
        if (offsetAdmin != null) {
            offsetAdmin.close();
        }
        for (DefaultMQPullConsumer c : consumers) {
            c.shutdown();
        }
        producer.shutdown();
    }

    /**
     * Login settings with only the address, id and given password; no tenant or cluster is set.
     */
    private MQAdminImpl admin(String pwd) {
        Properties p = new Properties();
        p.setProperty("namesrvAddr", server.getAddr());
        p.setProperty("authId", "id");
        p.setProperty("authPwd", pwd);
        return new MQAdminImpl(p);
    }

    /**
     * Kept in the field so tearDown closes it; the caller gets it already connected.
     */
    private MQOffsetAdminImpl offsetAdmin() throws MQException {
        offsetAdmin = new MQOffsetAdminImpl(server.getAddr(), "A", "offsetAdmin");
        offsetAdmin.setAuthID("id");
        offsetAdmin.setAuthPWD("pwd");
        offsetAdmin.connect();
        return offsetAdmin;
    }

    /**
     * The selector takes the queueId-th entry of the queue list, so each test chooses the queue a
     * message lands in.
     */
    private SendResult send(String topic, String key, final int queueId) throws Exception {
        Message msg = new Message(topic, "tag", key, "body".getBytes());
        return producer.send(msg, (mqs, m, arg) -> mqs.get(queueId), null);
    }

    private DefaultMQPullConsumer consumer(String group) throws Exception {
        DefaultMQPullConsumer c = new DefaultMQPullConsumer();
        c.setNamesrvAddr(server.getAddr());
        c.setConsumerGroup(group);
        c.start();
        consumers.add(c);
        return c;
    }

    /**
     * Sets the group's offset and persists it to the broker at once, so the status queries that
     * follow see the commit.
     */
    private void commit(DefaultMQPullConsumer c, MessageQueue mq, long offset) throws Exception {
        c.updateConsumeOffset(mq, offset);
        c.getDefaultMQPullConsumerImpl().getOffsetStore().persistSync(mq);
    }

    /**
     * A null group turns the status query off; ten results and a maximal end time leave room for
     * every message these tests send with one key.
     */
    private QueryCondition byKey(String topic, String key, String group) {
        QueryCondition q = new QueryCondition();
        q.setTopic(topic);
        q.setKey(key);
        q.setMaxNum(10);
        q.setEndTime(Long.MAX_VALUE);
        q.setNeedQueryStatus(group != null);
        q.setGroupName(group);
        return q;
    }

    /**
     * fail() throws an AssertionError, which the catch does not take, so a query that succeeds
     * fails the test.
     */
    private static void assertCode(int code, QueryCondition q, MQAdminImpl admin) {
        try {
            admin.queryMessage(q);
            fail();
        } catch (MQException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void connectLogsInWithIdAndPasswordAndCloses() throws Exception {
        // connect returns 0 when the login succeeds; a wrong password fails with code 717.
        assertEquals(0, admin.connect());
        MQAdminImpl wrong = admin("bad");
        try {
            wrong.connect();
            fail();
        } catch (MQException e) {
            assertEquals(717, e.getErrorCode());
        }
    }

    @Test
    public void queryByMessageIdAndByKeyCarriesStatusAndBrokerName() throws Exception {
        SendResult first = send("T", "k", 0);
        send("T", "k", 1);
        // Committing the first message's offset plus one, e.g. 1 after offset 0, marks it consumed
        // for G, while the message in queue 1 stays unconsumed.
        commit(consumer("G"), first.getMessageQueue(), first.getQueueOffset() + 1);
        admin.connect();
        QueryCondition byId = new QueryCondition();
        byId.setMessageId(first.getOffsetMsgId());
        byId.setNeedQueryStatus(true);
        byId.setGroupName("G");
        MQMessageExt found = admin.queryMessage(byId).getMessageList().get(0);
        assertEquals(first.getOffsetMsgId(), found.getMessageID());
        assertEquals("broker-a", found.getBrokerName());
        assertEquals(MessageStatus.CONSUMED, found.getConsumerStatus());
        List<MQMessageExt> both = admin.queryMessage(byKey("T", "k", "G")).getMessageList();
        assertEquals(2, both.size());
        // The asserts rely on the key query returning the committed queue 0 message first and the
        // queue 1 one second.
        assertEquals(MessageStatus.CONSUMED, both.get(0).getConsumerStatus());
        assertEquals(MessageStatus.TO_CONSUME, both.get(1).getConsumerStatus());
        assertEquals("broker-a", both.get(1).getBrokerName());
    }

    @Test
    public void statusIsPerGroup() throws Exception {
        SendResult sent = send("T", "k", 2);
        commit(consumer("G1"), sent.getMessageQueue(), sent.getQueueOffset() + 1);
        admin.connect();
        assertEquals(MessageStatus.CONSUMED,
                admin.queryMessage(byKey("T", "k", "G1")).getMessageList().get(0).getConsumerStatus());
        // G2 committed nothing, so the same message is still to consume for it.
        assertEquals(MessageStatus.TO_CONSUME,
                admin.queryMessage(byKey("T", "k", "G2")).getMessageList().get(0).getConsumerStatus());
    }

    @Test
    public void queryRejectsIncompleteConditionsWith102AndFindsNothingWith22() throws Exception {
        send("T", "k", 0);
        admin.connect();
        // Code 102 covers an empty condition, a status query without group, a missing topic, a
        // maxNum of 0 and a begin time after the end time.
        assertCode(102, new QueryCondition(), admin);
        QueryCondition noGroup = byKey("T", "k", null);
        noGroup.setNeedQueryStatus(true);
        assertCode(102, noGroup, admin);
        assertCode(102, byKey(null, "k", null), admin);
        QueryCondition noMax = byKey("T", "k", null);
        noMax.setMaxNum(0);
        assertCode(102, noMax, admin);
        QueryCondition reversed = byKey("T", "k", null);
        reversed.setBeginTime(10);
        reversed.setEndTime(5);
        assertCode(102, reversed, admin);
        // Code 22 means nothing matched, here an unused key.
        assertCode(22, byKey("T", "other", null), admin);
        QueryCondition unknownId = new QueryCondition();
        // Keeps the first 16 characters of a real id and appends a fixed suffix, giving an id of
        // the right form that no stored message has.
        unknownId.setMessageId(send("T", "k", 0).getOffsetMsgId().substring(0, 16) + "00000000000003E7");
        assertCode(22, unknownId, admin);
    }

    @Test
    public void fetchMessageQueuesListsTheTopicsWritableQueues() throws Exception {
        send("T", "k", 0);
        admin.connect();
        List<String> names = new ArrayList<String>();
        for (MQMessageQueue mq : admin.fetchMessageQueues("T")) {
            names.add(mq.getTopic() + "/" + mq.getBrokerName() + "/" + mq.getQueueId());
        }
        java.util.Collections.sort(names);
        // The topic has four writable queues, 0 to 3, all on broker-a; sorting keeps the string
        // independent of return order.
        assertEquals("[T/broker-a/0, T/broker-a/1, T/broker-a/2, T/broker-a/3]", names.toString());
    }

    private MQConsumerImpl pullConsumer(String group) {
        // A nano-time suffix gives each consumer its own instance name, and the first-offset start
        // lets a new group read from the beginning.
        Properties p = props("consumerGroupName", group, "instanceName", group + System.nanoTime(),
                "consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET");
        return (MQConsumerImpl) CTGMQFactory.createPullConsumer(p);
    }

    /**
     * Pulls three rounds of up to 32 messages, acks each, closes the consumer and returns how many
     * it got.
     */
    private int consumeAndAckAll(MQConsumerImpl c) throws Exception {
        int n = 0;
        for (int round = 0; round < 3; round++) {
            for (com.privevik.mq.api.bean.MQResult r : c.consumeMessagesByTopic("T", "*", 32, 1000)) {
                c.ackMessage(r);
                n++;
            }
        }
        c.close();
        return n;
    }

    @Test
    public void resetByTimestampMovesEveryQueueBackAndTheGroupRereads() throws Exception {
        long before = System.currentTimeMillis();
        for (int q = 0; q < 4; q++) {
            send("T", "k", q);
        }
        // The first consumer reads one message from each of the four queues; a second one in the
        // same group finds nothing, as the acks moved the group past them.
        assertEquals(4, consumeAndAckAll(pullConsumer("G")));
        assertEquals(0, consumeAndAckAll(pullConsumer("G")));
        // before was taken ahead of every send, so each of the four queues goes back to offset 0
        // from broker and consumer offsets of 1.
        List<RollbackStats> stats = offsetAdmin().resetOffsetByTimestamp("G", "T", before);
        assertEquals(4, stats.size());
        for (RollbackStats s : stats) {
            assertEquals(1, s.getBrokerOffset());
            assertEquals(1, s.getConsumerOffset());
            assertEquals(0, s.getRollbackOffset());
        }
        assertEquals(4, consumeAndAckAll(pullConsumer("G")));
    }

    @Test
    public void resetToATimeBetweenTwoMessagesLandsOnTheLaterOne() throws Exception {
        send("T", "a", 0);
        // The sleeps put between after a is sent and before b is sent.
        Thread.sleep(3);
        long between = System.currentTimeMillis();
        Thread.sleep(3);
        send("T", "b", 0);
        // Offset 2 marks both messages in queue 0 as consumed before the reset.
        commit(consumer("G"), new MessageQueue("T", "broker-a", 0), 2);
        List<RollbackStats> stats = offsetAdmin().resetOffsetByTimestamp("G", "T", between);
        // Queue 0, first in the stats, goes back to offset 1, the message b; the second entry, a
        // queue with no messages, gets 0, and the broker then holds offset 1 for G.
        assertEquals(1, stats.get(0).getRollbackOffset());
        assertEquals(0, stats.get(1).getRollbackOffset());
        assertEquals(1, server.getBroker().queryOffset("G", "T", 0));
    }
}
