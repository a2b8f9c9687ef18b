/*
 * Stand-in for the vendor's RocketMQ client fork (see stubs/ in the README).
 */
package org.apache.rocketmq.client.impl.consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.apache.rocketmq.client.impl.factory.MQClientInstance;
import org.apache.rocketmq.common.message.MessageQueue;
import org.apache.rocketmq.common.protocol.heartbeat.MessageModel;
import org.apache.rocketmq.common.protocol.heartbeat.SubscriptionData;
import org.apache.rocketmq.remoting.exception.RemotingException;

/**
 * Splits each subscribed topic's queues over the group's clients: with CLUSTERING the sorted
 * queues are cut into even consecutive shares, one per client id in sorted order; with
 * BROADCASTING every client gets all. The queues this client holds have a {@link ProcessQueue};
 * a queue it loses is marked dropped.
 */
public class RebalanceImpl {
    protected final ConcurrentMap<String, SubscriptionData> subscriptionInner = new ConcurrentHashMap<String, SubscriptionData>();
    protected final ConcurrentMap<MessageQueue, ProcessQueue> processQueueTable = new ConcurrentHashMap<MessageQueue, ProcessQueue>();
    private final ConcurrentMap<String, Set<MessageQueue>> assignedTable = new ConcurrentHashMap<String, Set<MessageQueue>>();
    protected String consumerGroup;
    protected MessageModel messageModel = MessageModel.CLUSTERING;
    protected MQClientInstance mQClientFactory;

    public void init(String consumerGroup, MessageModel messageModel, MQClientInstance mQClientFactory) {
        this.consumerGroup = consumerGroup;
        this.messageModel = messageModel;
        this.mQClientFactory = mQClientFactory;
    }

    /**
     * Recomputes this client's queues of every subscribed topic, and gives up those of a topic no
     * longer subscribed. isOrder needs nothing more here:
     * a queue belongs to one client of the group at a time.
     */
    public synchronized void doRebalance(boolean isOrder) {
        if (mQClientFactory == null) {
            return;
        }
        for (String topic : subscriptionInner.keySet()) {
            List<MessageQueue> mqAll = new ArrayList<MessageQueue>(mQClientFactory.topicQueues(topic));
            Collections.sort(mqAll);
            Set<MessageQueue> mine = new HashSet<MessageQueue>();
            if (messageModel == MessageModel.BROADCASTING) {
                mine.addAll(mqAll);
            } else {
                List<String> cids;
                try {
                    cids = mQClientFactory.getBroker().consumerIds(consumerGroup);
                } catch (RemotingException e) {
                    continue;
                }
                int index = cids.indexOf(mQClientFactory.getClientId());
                if (index >= 0) {
                    int from = index * mqAll.size() / cids.size();
                    int to = (index + 1) * mqAll.size() / cids.size();
                    mine.addAll(mqAll.subList(from, to));
                }
            }
            Set<MessageQueue> before = assignedTable.put(topic, mine);
            updateProcessQueueTable(topic, mine);
            if (before == null || !before.equals(mine)) {
                messageQueueChanged(topic, new HashSet<MessageQueue>(mqAll), mine);
            }
        }
        for (String topic : assignedTable.keySet()) {
            if (!subscriptionInner.containsKey(topic)) {
                assignedTable.remove(topic);
                updateProcessQueueTable(topic, new HashSet<MessageQueue>());
            }
        }
    }

    private void updateProcessQueueTable(String topic, Set<MessageQueue> mine) {
        for (Iterator<Map.Entry<MessageQueue, ProcessQueue>> it = processQueueTable.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<MessageQueue, ProcessQueue> entry = it.next();
            if (entry.getKey().getTopic().equals(topic) && !mine.contains(entry.getKey())) {
                entry.getValue().setDropped(true);
                it.remove();
                removeUnnecessaryMessageQueue(entry.getKey(), entry.getValue());
            }
        }
        for (MessageQueue mq : mine) {
            if (!processQueueTable.containsKey(mq)) {
                ProcessQueue pq = new ProcessQueue();
                processQueueTable.put(mq, pq);
                addMessageQueue(mq, pq);
            }
        }
    }

    /**
     * Told when this client gets a queue; a push consumer starts pulling it.
     */
    protected void addMessageQueue(MessageQueue mq, ProcessQueue pq) {
    }

    /**
     * Told when this client loses a queue.
     */
    protected void removeUnnecessaryMessageQueue(MessageQueue mq, ProcessQueue pq) {
    }

    /**
     * Told when a topic's share of this client changed.
     */
    protected void messageQueueChanged(String topic, Set<MessageQueue> mqAll, Set<MessageQueue> mqDivided) {
    }

    /**
     * This client's queues of the topic after the last rebalance.
     */
    public Set<MessageQueue> getAssignedQueues(String topic) {
        Set<MessageQueue> mine = assignedTable.get(topic);
        return mine == null ? new HashSet<MessageQueue>() : new HashSet<MessageQueue>(mine);
    }

    public ConcurrentMap<String, SubscriptionData> getSubscriptionInner() {
        return subscriptionInner;
    }

    public ConcurrentMap<MessageQueue, ProcessQueue> getProcessQueueTable() {
        return processQueueTable;
    }
}
