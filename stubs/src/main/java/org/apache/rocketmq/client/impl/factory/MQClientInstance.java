/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.factory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.rocketmq.client.ClientConfig;
import org.apache.rocketmq.client.exception.MQBrokerException;
import org.apache.rocketmq.client.exception.MQClientException;
import org.apache.rocketmq.client.impl.MQAdminImpl;
import org.apache.rocketmq.client.impl.MQClientAPIImpl;
import org.apache.rocketmq.client.impl.MQClientManager;
import org.apache.rocketmq.client.impl.consumer.MQConsumerInner;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.route.TopicRouteData;
import org.apache.rocketmq.remoting.exception.RemotingConnectException;
import org.apache.rocketmq.remoting.exception.RemotingException;
import org.apache.rocketmq.standin.StandinBroker;
import org.apache.rocketmq.standin.StandinServer;

/**
 * The connection of the clients that share one client id to the name server and broker. Every
 * request other than the login goes to the stand-in server registered under namesrvAddr.
 */
public class MQClientInstance {
    private final ClientConfig clientConfig;
    private final String clientId;
    private final MQClientAPIImpl mQClientAPIImpl;
    private final MQAdminImpl mQAdminImpl;
    private final ConcurrentMap<String, MQConsumerInner> consumerTable = new ConcurrentHashMap<String, MQConsumerInner>();
    private ScheduledExecutorService scheduledExecutorService;
    private int users = 0;

    public MQClientInstance(ClientConfig clientConfig, String clientId) {
        this.clientConfig = clientConfig;
        this.clientId = clientId;
        this.mQClientAPIImpl = new MQClientAPIImpl(this);
        this.mQAdminImpl = new MQAdminImpl(this);
    }

    /**
     * The broker of the server at namesrvAddr; a connect error when none is running there.
     */
    public StandinBroker getBroker() throws RemotingConnectException {
        StandinServer server = StandinServer.lookup(clientConfig.getNamesrvAddr());
        if (server == null) {
            throw new RemotingConnectException(String.valueOf(clientConfig.getNamesrvAddr()));
        }
        return server.getBroker();
    }

    /**
     * The name of the broker at storeAddr ("brokerName") and, when asked, the message's consume
     * status for the group ("consumerStatus", a MessageStatus name).
     */
    public Map<String, String> fetchBrokerNameAndMessageStatus(String group, String storeAddr, String topic,
            int queueId, long queueOffset, boolean needQueryStatus) throws RemotingConnectException, MQClientException {
        StandinBroker broker = getBroker();
        if (!broker.getAddr().equals(storeAddr)) {
            throw new MQClientException(-1, "no broker at " + storeAddr);
        }
        Map<String, String> result = new HashMap<String, String>();
        result.put("brokerName", StandinBroker.BROKER_NAME);
        if (needQueryStatus) {
            result.put("consumerStatus", broker.messageStatus(group, topic, queueId, queueOffset));
        }
        return result;
    }

    /**
     * The address of the master of a broker, or null when no broker has that name.
     */
    public String findBrokerAddressInPublish(String brokerName) {
        try {
            StandinBroker broker = getBroker();
            return StandinBroker.BROKER_NAME.equals(brokerName) ? broker.getAddr() : null;
        } catch (RemotingConnectException e) {
            return null;
        }
    }

    /**
     * The first start begins the heartbeat and rebalance of the registered consumers, every second.
     */
    public synchronized void start() {
        if (users++ == 0) {
            scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "MQClientInstance-" + clientId);
                t.setDaemon(true);
                return t;
            });
            scheduledExecutorService.scheduleWithFixedDelay(() -> {
                try {
                    sendHeartbeatToAllBrokerWithLockWithException();
                    doRebalance();
                } catch (Exception e) {
                    // no server for now: try again on the next tick
                }
            }, 1, 1, TimeUnit.SECONDS);
        }
    }

    /**
     * Ends one client's use of the instance; the last one stops it and removes it from the manager.
     */
    public synchronized void shutdown() {
        if (--users <= 0) {
            if (scheduledExecutorService != null) {
                scheduledExecutorService.shutdown();
            }
            MQClientManager.getInstance().removeClientFactory(clientId);
        }
    }

    public boolean registerConsumer(String group, MQConsumerInner consumer) {
        return consumerTable.putIfAbsent(group, consumer) == null;
    }

    public void unregisterConsumer(String group) {
        consumerTable.remove(group);
        try {
            getBroker().unregisterConsumer(group, clientId);
        } catch (RemotingConnectException e) {
            // the server is gone, and with it the registration
        }
    }

    /**
     * Whether the name server has a route for the topic.
     */
    public boolean updateTopicRouteInfoFromNameServer(String topic) {
        try {
            return getBroker().route(topic) != null;
        } catch (RemotingConnectException e) {
            return false;
        }
    }

    /**
     * The readable queues of a topic; empty when it has no route.
     */
    public Set<MessageQueue> topicQueues(String topic) {
        Set<MessageQueue> mqs = new HashSet<MessageQueue>();
        try {
            TopicRouteData route = getBroker().route(topic);
            if (route != null) {
                route.getQueueDatas().forEach(qd -> {
                    for (int i = 0; i < qd.getReadQueueNums(); i++) {
                        mqs.add(new MessageQueue(topic, qd.getBrokerName(), i));
                    }
                });
            }
        } catch (RemotingConnectException e) {
            // no server: no queues
        }
        return mqs;
    }

    /**
     * Registers this client with the broker for the group of every consumer it holds.
     */
    public void sendHeartbeatToAllBrokerWithLockWithException()
            throws RemotingException, MQBrokerException, InterruptedException, MQClientException {
        StandinBroker broker = getBroker();
        for (String group : consumerTable.keySet()) {
            broker.heartbeat(group, clientId);
        }
    }

    public void doRebalance() {
        for (MQConsumerInner consumer : consumerTable.values()) {
            consumer.doRebalance();
        }
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public String getClientId() {
        return clientId;
    }

    public MQClientAPIImpl getMQClientAPIImpl() {
        return mQClientAPIImpl;
    }

    public MQAdminImpl getMQAdminImpl() {
        return mQAdminImpl;
    }
}
