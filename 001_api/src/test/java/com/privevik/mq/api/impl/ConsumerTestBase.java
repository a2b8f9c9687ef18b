package com.privevik.mq.api.impl;

import com.privevik.mq.api.CTGMQFactory;
import com.privevik.mq.api.StandinTestBase;

import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.exception.MQException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;
import org.apache.rocketmq.common.message.Message;
import org.junit.After;

/** A started stand-in server with one account, and consumers of it that are closed after each test. */
public abstract class ConsumerTestBase extends StandinTestBase {
    protected final List<MQConsumerImpl> consumers = new ArrayList<MQConsumerImpl>();

    @After
    public void closeConsumers() throws Exception {
        for (MQConsumerImpl c : consumers) {
            c.close();
        }
    }

    protected MQConsumerImpl consumer(String group, String... settings) {
        Properties p = props(with(settings, "consumerGroupName", group));
        MQConsumerImpl c = (MQConsumerImpl) CTGMQFactory.createPullConsumer(p);
        consumers.add(c);
        return c;
    }

    protected void send(String topic, int queueId, String tag, String... bodies) {
        for (String body : bodies) {
            server.getBroker().putMessage(new Message(topic, tag, "", body.getBytes()), queueId, null);
        }
    }

    static List<String> bodies(List<MQResult> results) {
        List<String> out = new ArrayList<String>();
        for (MQResult r : results) {
            out.add(new String(r.getMessage().getBody()));
        }
        return out;
    }

    /** Pulls until n messages came (retried messages become visible after a delay) or 8 s passed. */
    static List<MQResult> await(int n, Callable<List<MQResult>> pull) throws Exception {
        List<MQResult> got = new ArrayList<MQResult>();
        for (long end = System.currentTimeMillis() + 8000; got.size() < n && System.currentTimeMillis() < end; ) {
            try {
                got.addAll(pull.call());
            } catch (MQException e) {
                // the retry topic does not exist yet, or is not yet assigned to this client
            }
            Thread.sleep(50);
        }
        return got;
    }

    /** Waits at most 8 s for the condition. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 8000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
    }
}
