/*
 * Tests the transaction producer against the server from StandinTestBase. Each test sends a
 * transactional message whose local outcome is fixed by send, then checks with a key query whether
 * it was delivered and how often the broker asked the checker. The checker built in setUp answers
 * Unknow the first time and COMMIT_MESSAGE after that, counting its calls in checks. The broker's
 * check interval is cut to 100 ms so that checks come quickly.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.CTGMQFactory;
import com.privevik.mq.api.StandinTestBase;
import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQSendResult;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.bean.QueryResult;
import com.privevik.mq.api.exception.MQException;
import com.privevik.mq.api.transaction.MQTransactionStatus;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

public class MQTransactionProducerImplTest extends StandinTestBase {
    private final AtomicInteger checks = new AtomicInteger();
    private MQTransactionProducerImpl producer;

    @Before
    public void setUp() throws MQException {
        server.getBroker().getTransactions().setCheckIntervalMillis(100);
        // asked once: undecided; asked again: commit
        producer = login((MQTransactionProducerImpl) CTGMQFactory.createTransactionProducer(props(), m ->
                checks.incrementAndGet() < 2 ? MQTransactionStatus.Unknow : MQTransactionStatus.COMMIT_MESSAGE));
    }

    @After
    public void tearDown() throws MQException {
        producer.close();
    }

    private Properties props() {
        return props("producerGroupName", "txGroup");
    }

    /**
     * Tenant and cluster must be set before connect, which must return 0; the producer is returned
     * so setUp can assign it in one step.
     */
    private MQTransactionProducerImpl login(MQTransactionProducerImpl p) throws MQException {
        p.setTenantID("tenant");
        p.setClusterName("cluster");
        assertEquals(0, p.connect());
        return p;
    }

    private MQSendResult send(String key, MQTransactionStatus status) throws MQException {
        // The local-transaction lambda ignores its arguments and returns the given status. The
        // message's key and body both come from the key string.
        return producer.sendTransactionMessage(new MQMessage("txTopic", key, "tag", key.getBytes()), (m, a) -> status, null);
    }

    private QueryResult query(String key) throws MQException {
        QueryCondition c = new QueryCondition();
        c.setTopic("txTopic");
        c.setKey(key);
        c.setMaxNum(10);
        // Searches the topic up to the present moment for at most 10 messages carrying the key.
        c.setEndTime(System.currentTimeMillis());
        return producer.queryMessage(c);
    }

    @Test
    public void commitDeliversTheMessageUnderTheReturnedIds() throws Exception {
        // A committed send returns a transaction ID, plus a message ID that the key query finds.
        // The topic shows 4 queues, and the checker is never asked.
        MQSendResult result = send("k1", MQTransactionStatus.COMMIT_MESSAGE);
        assertNotNull(result.getTransactionID());
        assertEquals(result.getMessageID(), query("k1").getMessageList().get(0).getMessageID());
        assertEquals(4, producer.fetchMessageQueues("txTopic").size());
        assertEquals(0, checks.get());
    }

    @Test
    public void rollbackNeverDelivers() throws Exception {
        send("k2", MQTransactionStatus.ROLLBACK_MESSAGE);
        // The 500 ms wait spans five check intervals, so any check would have happened. The query
        // then fails with 22 because nothing carries k2, and checks stays 0.
        Thread.sleep(500);
        try {
            query("k2");
            fail();
        } catch (MQException e) {
            assertEquals(22, e.getErrorCode());
        }
        assertEquals(0, checks.get());
    }

    @Test
    public void unknownIsCheckedBackUntilTheCheckerCommits() throws Exception {
        // Polls the query every 50 ms for up to 5 s while it throws. The message shows up only
        // after two checks: the first answers Unknow and the second commits.
        send("k3", MQTransactionStatus.Unknow);
        long deadline = System.currentTimeMillis() + 5000;
        QueryResult found = null;
        while (found == null && System.currentTimeMillis() < deadline) {
            try {
                found = query("k3");
            } catch (MQException e) {
                Thread.sleep(50);
            }
        }
        assertEquals("k3", new String(found.getMessageList().get(0).getBody()));
        assertEquals(2, checks.get());
    }

    @Test
    public void connectNeedsAChecker() throws MQException {
        // With a null checker, connect fails with 802. Setting a checker afterward lets login
        // connect.
        MQTransactionProducerImpl p = (MQTransactionProducerImpl) CTGMQFactory.createTransactionProducer(props(), null);
        try {
            p.connect();
            fail();
        } catch (MQException e) {
            assertEquals(802, e.getErrorCode());
        }
        p.setChecker(m -> MQTransactionStatus.Unknow);
        login(p).close();
    }
}
