/*
 * Stand-in server (see stubs/ in the README): the broker's half messages of transactions.
 */
package org.apache.rocketmq.standin;

import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.apache.rocketmq.client.log.ClientLogger;
import org.apache.rocketmq.client.producer.LocalTransactionState;
import org.apache.rocketmq.client.producer.TransactionCheckListener;
import org.apache.rocketmq.client.producer.TransactionMQProducer;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageConst;
import org.apache.rocketmq.common.message.MessageExt;

/**
 * A half message is written to the commit log under {@value #HALF_TOPIC}, so no queue and no key
 * query sees it. COMMIT gives it back its topic and appends it to its queue, ROLLBACK drops it, and
 * while it is undecided the broker asks the check listener of a producer of its group again every
 * check interval. Everything is guarded by the broker's lock; check listeners run outside it.
 */
public class StandinTransactions {
    public static final String HALF_TOPIC = "RMQ_SYS_TRANS_HALF_TOPIC";
    private static final String PROPERTY_REAL_TOPIC = "REAL_TOPIC";

    private final StandinBroker broker;
    /** Undecided half messages, with the time of their next check. */
    private final Map<MessageExt, Long> halves = new LinkedHashMap<MessageExt, Long>();
    private final Map<String, Set<TransactionMQProducer>> producers = new LinkedHashMap<String, Set<TransactionMQProducer>>();
    private volatile long checkIntervalMillis = 1000;
    private ScheduledExecutorService checkService;

    StandinTransactions(StandinBroker broker) {
        this.broker = broker;
    }

    public void setCheckIntervalMillis(long checkIntervalMillis) {
        this.checkIntervalMillis = checkIntervalMillis;
    }

    public void register(String group, TransactionMQProducer producer) {
        synchronized (broker) {
            producers.computeIfAbsent(group, g -> new LinkedHashSet<TransactionMQProducer>()).add(producer);
        }
    }

    public void unregister(String group, TransactionMQProducer producer) {
        synchronized (broker) {
            Set<TransactionMQProducer> set = producers.get(group);
            if (set != null) {
                set.remove(producer);
            }
        }
    }

    /**
     * Stores a half message (the caller holds the broker's lock) and returns a copy of it; its
     * queueOffset is -1 until it is committed.
     */
    MessageExt prepare(Message msg, int queueId, SocketAddress bornHost) {
        MessageExt stored = broker.newStoredMessage(msg, queueId, bornHost);
        stored.putProperty(PROPERTY_REAL_TOPIC, stored.getTopic());
        stored.setTopic(HALF_TOPIC);
        stored.setQueueOffset(-1);
        halves.put(stored, System.currentTimeMillis() + checkIntervalMillis);
        if (checkService == null) {
            checkService = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "StandinTransactionCheck-" + broker.getAddr());
                t.setDaemon(true);
                return t;
            });
            checkService.scheduleWithFixedDelay(this::checkDue, 50, 50, TimeUnit.MILLISECONDS);
        }
        return stored.copy();
    }

    /**
     * Ends the transaction of the half message with that offset msgId; nothing when it is already decided.
     */
    public void endTransaction(String offsetMsgId, LocalTransactionState state) {
        synchronized (broker) {
            for (MessageExt stored : halves.keySet()) {
                if (stored.getMsgId().equals(offsetMsgId)) {
                    resolve(stored, state);
                    return;
                }
            }
        }
    }

    private void resolve(MessageExt stored, LocalTransactionState state) {
        if (state == LocalTransactionState.COMMIT_MESSAGE) {
            halves.remove(stored);
            stored.setTopic(stored.getProperty(PROPERTY_REAL_TOPIC));
            stored.clearProperty(PROPERTY_REAL_TOPIC);
            stored.clearProperty(MessageConst.PROPERTY_TRANSACTION_PREPARED);
            broker.appendToQueue(stored);
        } else if (state == LocalTransactionState.ROLLBACK_MESSAGE) {
            halves.remove(stored);
        } else {
            halves.put(stored, System.currentTimeMillis() + checkIntervalMillis);
        }
    }

    /**
     * Asks a producer of each due half message's group for its state; with no producer, or no
     * answer, the message waits for the next check.
     */
    private void checkDue() {
        List<MessageExt> due = new ArrayList<MessageExt>();
        List<MessageExt> views = new ArrayList<MessageExt>();
        List<TransactionCheckListener> listeners = new ArrayList<TransactionCheckListener>();
        synchronized (broker) {
            long now = System.currentTimeMillis();
            for (Map.Entry<MessageExt, Long> entry : halves.entrySet()) {
                Set<TransactionMQProducer> group = producers.get(entry.getKey().getProperty(MessageConst.PROPERTY_PRODUCER_GROUP));
                if (entry.getValue() <= now && group != null && !group.isEmpty()
                        && group.iterator().next().getTransactionCheckListener() != null) {
                    entry.setValue(now + checkIntervalMillis);
                    MessageExt view = entry.getKey().copy();
                    view.setTopic(view.getProperty(PROPERTY_REAL_TOPIC));
                    due.add(entry.getKey());
                    views.add(view);
                    listeners.add(group.iterator().next().getTransactionCheckListener());
                }
            }
        }
        for (int i = 0; i < due.size(); i++) {
            LocalTransactionState state = null;
            try {
                state = listeners.get(i).checkLocalTransactionState(views.get(i));
            } catch (Throwable e) {
                ClientLogger.getLog().warn("check of half message {} failed", views.get(i).getMsgId(), e);
            }
            synchronized (broker) {
                if (halves.containsKey(due.get(i))) {
                    resolve(due.get(i), state);
                }
            }
        }
    }

    void shutdown() {
        synchronized (broker) {
            if (checkService != null) {
                checkService.shutdownNow();
            }
        }
    }
}
