/*
 * Shared helpers for light consumer tests: settings for the fixed group G, writes straight into
 * the broker, lookups of message ids and per-group status, and a polling wait. Consumers the
 * subclasses add to clients are closed after each test.
 */
package com.privevik.mq.api.impl;

import com.privevik.mq.api.StandinTestBase;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MessageStatus;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.exception.MQException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.Predicate;
import org.apache.rocketmq.common.message.Message;
import org.junit.After;

import static org.junit.Assert.assertTrue;

/**
 * A started stand-in server, the light consumers' settings and what their tests share.
 */
public abstract class LightConsumerTestBase extends StandinTestBase {
    static final String T = "light-topic";
    static final String G = "light-group";
    final List<MQAbstractConsumer> clients = new ArrayList<>();

    @After
    public void stop() throws Exception {
        for (MQAbstractConsumer c : clients) {
            c.close();
        }
    }

    /**
     * Sets group G, the orderly flag and a first-offset start; the extra pairs come after them and
     * so override them.
     */
    Properties props(boolean orderly, String... extra) {
        return props(with(extra, "consumerGroupName", G, "consumeOrderly", String.valueOf(orderly),
                "consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET"));
    }

    /**
     * Writes into the given queue of the broker directly, with the tag as the body, and returns
     * the new message's id.
     */
    String send(String topic, int queueId, String tag) {
        return server.getBroker().putMessage(new Message(topic, tag, null, tag.getBytes()), queueId,
                server.getBroker().getStoreHost()).getMsgId();
    }

    static List<String> ids(List<MQResult> results) {
        List<String> ids = new ArrayList<>();
        for (MQResult r : results) {
            ids.add(r.getMessage().getMessageID());
        }
        return ids;
    }

    static MessageStatus status(MQAbstractConsumer c, String id) throws MQException {
        QueryCondition q = new QueryCondition();
        q.setMessageId(id);
        q.setGroupName(G);
        q.setNeedQueryStatus(true);
        // Queries by id with group G and status on, and reads the status of the first message
        // found.
        return c.queryMessage(q).getMessageList().get(0).getConsumerStatus();
    }

    /**
     * Calls step once before checking, then every 50 ms until done holds or 8 s pass, asserts done
     * on the last value and returns it.
     */
    static <V> V await(Callable<V> step, Predicate<V> done) throws Exception {
        long deadline = System.currentTimeMillis() + 8000;
        V v = step.call();
        while (!done.test(v) && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            v = step.call();
        }
        assertTrue("not reached: " + v, done.test(v));
        return v;
    }
}
