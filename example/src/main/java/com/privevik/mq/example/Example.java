/*
 * Runs the three client kinds in turn against one StandinServer with a single account. The
 * producer sends three messages to DemoTopic, the pull consumer pulls and acks them, and the push
 * consumer, in another group, receives them again through its listener. Every client gets the same
 * settings, differing only in group key and name. Clients close in reverse order before the
 * server. The exit status is 0 only when three messages were pulled and the latch counted down
 * three times within 20 seconds.
 */
package com.privevik.mq.example;

import com.privevik.mq.api.CTGMQFactory;
import com.privevik.mq.api.IMQProducer;
import com.privevik.mq.api.IMQPullConsumer;
import com.privevik.mq.api.IMQPushConsumer;
import com.privevik.mq.api.bean.MQMessage;
import com.privevik.mq.api.bean.MQResult;
import com.privevik.mq.api.listener.ConsumerTopicStatus;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.apache.rocketmq.standin.StandinServer;

/**
 * A caller's part: send a few messages, read them with a pull consumer and ack them, receive them
 * with a push consumer's listener. It starts the stand-in server first; against a real deployment
 * leave that out and set namesrvAddr to the real name server.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        StandinServer server = StandinServer.start();
        // The account's four values match authId, authPwd, tenantID and clusterName in settings.
        server.addAccount("demo", "secret", "tenant", "cluster");

        IMQProducer producer = CTGMQFactory.createProducer(settings(server, "producerGroupName", "demoProducers"));
        producer.connect();
        for (int i = 1; i <= 3; i++) {
            String text = "hello " + i;
            producer.send(new MQMessage("DemoTopic", "key" + i, "demo", text.getBytes(StandardCharsets.UTF_8)));
            System.out.println("sent: " + text);
        }

        IMQPullConsumer pullConsumer = CTGMQFactory.createPullConsumer(settings(server, "consumerGroupName", "demoPullers"));
        pullConsumer.connect();
        int pulled = 0;
        // A pull may return fewer than three messages, so rounds go on, at most 10 of them, until
        // three have been acked.
        for (int round = 0; round < 10 && pulled < 3; round++) {
            List<MQResult> results = pullConsumer.consumeMessagesByTopic("DemoTopic", "*", 32, 3000);
            for (MQResult result : results) {
                System.out.println("pulled: " + new String(result.getMessage().getBody(), StandardCharsets.UTF_8));
                pullConsumer.ackMessage(result);
                pulled++;
            }
        }

        CountDownLatch received = new CountDownLatch(3);
        // A new group that starts from the first offset, so this listener gets all three messages
        // even though the pull group acked them.
        IMQPushConsumer pushConsumer = CTGMQFactory.createPushConsumer(settings(server, "consumerGroupName", "demoListeners"));
        pushConsumer.connect();
        pushConsumer.listenTopic("DemoTopic", "*", messages -> {
            for (MQResult result : messages) {
                System.out.println("received: " + new String(result.getMessage().getBody(), StandardCharsets.UTF_8));
                received.countDown();
            }
            // This listener reports its result through the returned status rather than through an
            // ack handler.
            return ConsumerTopicStatus.CONSUME_SUCCESS;
        });
        boolean all = received.await(20, TimeUnit.SECONDS);

        pushConsumer.close();
        pullConsumer.close();
        producer.close();
        server.shutdown();
        System.exit(all && pulled == 3 ? 0 : 1);
    }

    private static Properties settings(StandinServer server, String groupKey, String group) {
        Properties props = new Properties();
        props.put("namesrvAddr", server.getAddr());
        props.put("authId", "demo");
        props.put("authPwd", "secret");
        props.put("tenantID", "tenant");
        props.put("clusterName", "cluster");
        // The instance name is set to the group, so each of the three clients has its own.
        props.put("instanceName", group);
        props.put("consumeFromWhere", "CONSUME_FROM_FIRST_OFFSET");
        props.put(groupKey, group);
        return props;
    }
}
