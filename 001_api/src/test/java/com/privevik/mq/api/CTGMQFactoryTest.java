/*
 * Checks that each client kind built by CTGMQFactory connects to the test server and does its
 * basic job: a producer sends, a transaction producer commits and finds its message by key, and
 * the pull, push and BDB consumers receive what a producer sent, with the BDB ones also acking it.
 * Each consumer test sends through a fresh producer first and only then builds its consumer.
 */
package com.privevik.mq.api;

import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.bean.MQSendStatus;
import com.privevik.mq.api.bean.QueryCondition;
import com.privevik.mq.api.listener.ConsumerTopicStatus;
import com.privevik.mq.api.transaction.MQTransactionStatus;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Each create method of the factory gives a client that does its first job. */
public class CTGMQFactoryTest extends StandinTestBase {
    /**
     * Every client made by connected, kept so closeClients can close each one after the test, even
     * a failed one.
     */
    private final List<IMQClient> clients = new ArrayList<IMQClient>();

    @After
    public void closeClients() throws Exception {
        for (IMQClient client : clients) {
            client.close();
        }
    }

    /**
     * Consumer settings: the group key and name, the group as instanceName, and a start at the
     * first offset, since each test sends before its consumer exists.
     */
    private Properties props(String groupKey, String group) {
        return props("instanceName", group, "consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET", groupKey, group);
    }

    /**
     * Adds the client to the list before connecting, so one whose connect throws is still closed
     * afterwards.
     */
    private <T extends IMQClient> T connected(T client) throws Exception {
        clients.add(client);
        client.connect();
        return client;
    }

    private void send(String topic, String body) throws Exception {
        IMQProducer producer = connected(CTGMQFactory.createProducer(props("producerGroupName", "P")));
        assertEquals(MQSendStatus.SEND_OK, producer.send(new MQMessage(topic, "k", "t", body.getBytes())).getSendStatus());
    }

    @Test
    public void producerSends() throws Exception {
        send("F1", "hello");
    }

    @Test
    public void transactionProducerCommits() throws Exception {
        // Both the check listener and the local transaction callback answer COMMIT_MESSAGE, so the
        // message becomes visible and the key query below finds exactly one.
        IMQTransactionProducer producer = connected(CTGMQFactory.createTransactionProducer(
                props("producerGroupName", "TP"), message -> MQTransactionStatus.COMMIT_MESSAGE));
        producer.sendTransactionMessage(new MQMessage("F2", "tx", "t", "b".getBytes()),
                (message, arg) -> MQTransactionStatus.COMMIT_MESSAGE, null);
        QueryCondition qc = new QueryCondition();
        qc.setTopic("F2");
        qc.setKey("tx");
        qc.setMaxNum(1);
        qc.setEndTime(Long.MAX_VALUE);
        assertEquals(1, producer.queryMessage(qc).getMessageList().size());
    }

    @Test
    public void pullConsumerReadsWhatWasSent() throws Exception {
        send("F3", "pulled");
        IMQPullConsumer consumer = connected(CTGMQFactory.createPullConsumer(props("consumerGroupName", "C3")));
        // Pulls up to 32 messages of any tag; the first body shows the earlier send reached this
        // group.
        List<MQResult> results = consumer.consumeMessagesByTopic("F3", "*", 32, 3000);
        assertEquals("pulled", new String(results.get(0).getMessage().getBody()));
    }

    @Test
    public void pushConsumerHearsWhatWasSent() throws Exception {
        send("F4", "pushed");
        // Carries the body from the listener thread to the test thread; get with a 10 s bound
        // fails the test instead of hanging if nothing arrives.
        CompletableFuture<String> got = new CompletableFuture<String>();
        IMQPushConsumer consumer = connected(CTGMQFactory.createPushConsumer(props("consumerGroupName", "C4")));
        consumer.listenTopic("F4", "*", messages -> {
            got.complete(new String(messages.get(0).getMessage().getBody()));
            return ConsumerTopicStatus.CONSUME_SUCCESS;
        });
        assertEquals("pushed", got.get(10, TimeUnit.SECONDS));
    }

    @Test
    public void bdbPullConsumerReadsAndAcks() throws Exception {
        send("F5", "light");
        IMQBDBPullConsumer consumer = connected(CTGMQFactory.createBDBPullConsumer(props("consumerGroupName", "C5")));
        List<MQResult> results = consumer.consumeMessagesByTopic("F5", "*", 32, 3000);
        assertEquals("light", new String(results.get(0).getMessage().getBody()));
        consumer.ackMessageSuccess(results.get(0));
    }

    @Test
    public void bdbPushConsumerHearsAndAcks() throws Exception {
        send("F6", "light push");
        CompletableFuture<String> got = new CompletableFuture<String>();
        IMQBDBPushConsumer consumer = connected(CTGMQFactory.createBDBPushConsumer(props("consumerGroupName", "C6")));
        // Acks before completing, so a failing ack completes the future exceptionally and get
        // throws instead of returning the body.
        consumer.listenTopic("F6", "*", (messages, handler) -> {
            try {
                handler.ackMessageSuccess(messages.get(0));
                got.complete(new String(messages.get(0).getMessage().getBody()));
            } catch (Exception e) {
                got.completeExceptionally(e);
            }
        });
        assertEquals("light push", got.get(10, TimeUnit.SECONDS));
    }
}
