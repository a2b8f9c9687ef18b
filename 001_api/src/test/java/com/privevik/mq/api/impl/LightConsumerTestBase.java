package com.privevik.mq.api.impl;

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
import org.apache.rocketmq.standin.StandinServer;
import org.junit.After;
import org.junit.Before;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * A started stand-in server, the light consumers' settings and what their tests share.
 */
public abstract class LightConsumerTestBase {
    static final String T = "light-topic";
    static final String G = "light-group";
    StandinServer server;
    final List<MQAbstractConsumer> clients = new ArrayList<>();

    @Before
    public void start() {
        server = StandinServer.start();
        server.addAccount("id", "pwd", "tenant", "cluster");
    }

    @After
    public void stop() throws Exception {
        for (MQAbstractConsumer c : clients) {
            c.close();
        }
        server.shutdown();
    }

    Properties props(boolean orderly, String... extra) {
        Properties p = new Properties();
        p.setProperty("namesrvAddr", server.getAddr());
        p.setProperty("consumerGroupName", G);
        p.setProperty("consumeOrderly", String.valueOf(orderly));
        p.setProperty("authId", "id");
        p.setProperty("authPwd", "pwd");
        p.setProperty("clusterName", "cluster");
        p.setProperty("tenantID", "tenant");
        for (int i = 0; i < extra.length; i += 2) {
            if (extra[i + 1] == null) {
                p.remove(extra[i]);
            } else {
                p.setProperty(extra[i], extra[i + 1]);
            }
        }
        return p;
    }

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
        return c.queryMessage(q).getMessageList().get(0).getConsumerStatus();
    }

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

    static int code(Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (MQException e) {
            return e.getErrorCode();
        }
        fail("no MQException");
        return 0;
    }
}
