/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.producer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.ext.stat.ProducerStatsManager;
import org.apache.rocketmq.client.hook.SendMessageContext;
import org.apache.rocketmq.client.hook.SendMessageHook;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.MessageQueueSelector;
import org.apache.rocketmq.client.producer.SendCallback;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.ServiceState;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.standin.StandinBroker;
import org.slf4j.Logger;

/**
 * Sends a producer's messages: checks them, picks a queue (round robin, or the selector's), gives
 * each a unique id (property UNIQ_KEY), runs the send hooks and stores the message on the broker.
 */
public class DefaultMQProducerImpl {
    /** Code of a message the broker refuses (no topic, empty or too large body). */
    public static final int MESSAGE_ILLEGAL = 13;
    private static final Logger log = ClientLogger.getLog();

    private final DefaultMQProducer defaultMQProducer;
    private final ProducerStatsManager producerStatsManager = new ProducerStatsManager();
    private final List<SendMessageHook> sendMessageHookList = new ArrayList<SendMessageHook>();
    private final AtomicInteger sendWhichQueue = new AtomicInteger();
    private ExecutorService asyncSenderExecutor;
    private volatile ServiceState serviceState = ServiceState.CREATE_JUST;
    private MQClientInstance mQClientFactory;

    public DefaultMQProducerImpl(DefaultMQProducer defaultMQProducer) {
        this.defaultMQProducer = defaultMQProducer;
    }

    /**
     * Calling start while the producer is already running returns quietly, and a producer that was
     * shut down can start again. The RocketMQ client instead throws an MQClientException for any
     * state other than CREATE_JUST.
     */
    public synchronized void start() throws MQClientException {
        if (serviceState == ServiceState.RUNNING) {
            return;
        }
        if (defaultMQProducer.getProducerGroup() == null || defaultMQProducer.getProducerGroup().isEmpty()) {
            throw new MQClientException(-1, "producerGroup is null");
        }
        mQClientFactory = MQClientManager.getInstance().getAndCreateMQClientInstance(defaultMQProducer);
        mQClientFactory.start();
        asyncSenderExecutor = Executors.newFixedThreadPool(Math.max(1, defaultMQProducer.getClientCallbackExecutorThreads()));
        serviceState = ServiceState.RUNNING;
    }

    public synchronized void shutdown() {
        if (serviceState == ServiceState.RUNNING) {
            mQClientFactory.shutdown();
            asyncSenderExecutor.shutdown();
            producerStatsManager.shutdown();
            serviceState = ServiceState.SHUTDOWN_ALREADY;
        }
    }

    public void registerSendMessageHook(SendMessageHook hook) {
        sendMessageHookList.add(hook);
    }

    public SendResult send(Message msg, MessageQueueSelector selector, Object arg)
            throws MQClientException, RemotingException, MQBrokerException, InterruptedException {
        checkRunning();
        checkMessage(msg);
        StandinBroker broker = mQClientFactory.getBroker();
        broker.createTopic(msg.getTopic());
        List<MessageQueue> mqs = new ArrayList<MessageQueue>();
        for (int i = 0; i < StandinBroker.QUEUE_NUMS; i++) {
            mqs.add(new MessageQueue(msg.getTopic(), StandinBroker.BROKER_NAME, i));
        }
        MessageQueue mq = selector == null ? mqs.get(Math.abs(sendWhichQueue.getAndIncrement() % mqs.size()))
                : selector.select(mqs, msg, arg);
        if (msg.getProperty(MessageConst.PROPERTY_UNIQ_CLIENT_MESSAGE_ID_KEYIDX) == null) {
            // The unique id here is a random UUID in upper-case hex without dashes. RocketMQ
            // builds it from the client's IP, process id, time and a counter instead.
            msg.putProperty(MessageConst.PROPERTY_UNIQ_CLIENT_MESSAGE_ID_KEYIDX,
                    UUID.randomUUID().toString().replace("-", "").toUpperCase());
        }
        SendMessageContext context = new SendMessageContext();
        context.setProducerGroup(defaultMQProducer.getProducerGroup());
        context.setMessage(msg);
        context.setMq(mq);
        context.setBrokerAddr(broker.getAddr());
        for (SendMessageHook hook : sendMessageHookList) {
            hook.sendMessageBefore(context);
        }
        MessageExt stored = broker.putMessage(msg, mq.getQueueId(),
                new InetSocketAddress(defaultMQProducer.getClientIP(), 0));
        // The status is always SEND_OK here, and a failed store throws at once with no retry.
        SendResult result = new SendResult(SendStatus.SEND_OK,
                msg.getProperty(MessageConst.PROPERTY_UNIQ_CLIENT_MESSAGE_ID_KEYIDX), stored.getMsgId(), mq,
                stored.getQueueOffset());
        context.setSendResult(result);
        for (SendMessageHook hook : sendMessageHookList) {
            try {
                hook.sendMessageAfter(context);
            } catch (RuntimeException e) {
                log.warn("send hook {} failed", hook.hookName(), e);
            }
        }
        return result;
    }

    public void sendAsync(final Message msg, final SendCallback sendCallback) throws MQClientException {
        checkRunning();
        asyncSenderExecutor.submit(() -> {
            try {
                sendCallback.onSuccess(send(msg, null, null));
            } catch (Exception e) {
                sendCallback.onException(e);
            }
        });
    }

    private void checkRunning() throws MQClientException {
        if (serviceState != ServiceState.RUNNING) {
            throw new MQClientException(-1, "The producer service state not OK, " + serviceState);
        }
    }

    private void checkMessage(Message msg) throws MQClientException {
        if (msg == null || msg.getTopic() == null || msg.getTopic().trim().isEmpty()) {
            throw new MQClientException(MESSAGE_ILLEGAL, "the message topic is blank");
        }
        if (msg.getBody() == null || msg.getBody().length == 0) {
            throw new MQClientException(MESSAGE_ILLEGAL, "the message body length is zero");
        }
        if (msg.getBody().length > defaultMQProducer.getMaxMessageSize()) {
            throw new MQClientException(MESSAGE_ILLEGAL, "the message body size over max value, MAX: "
                    + defaultMQProducer.getMaxMessageSize());
        }
    }

    public ServiceState getServiceState() {
        return serviceState;
    }

    public MQClientInstance getmQClientFactory() {
        return mQClientFactory;
    }

    public ProducerStatsManager getProducerStatsManager() {
        return producerStatsManager;
    }
}
